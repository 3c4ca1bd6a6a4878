// Stand-in for the Adjust SDK (test class path only): the members that ThirdPartyConsentManager
// finds by reflection. It keeps the GDPR consent flags it was given.
package com.adjust.sdk;

public final class Adjust {
    public static final class PrivacyConsent {
    }

    public static Boolean gdprAdPersonalizationConsent;
    public static Boolean gdprAnalyticsConsent;
    public static Boolean gdprAdStorageConsent;

    public static void setGdprAdPersonalizationConsent(boolean granted) {
        gdprAdPersonalizationConsent = granted;
    }

    public static void setGdprAnalyticsConsent(boolean granted) {
        gdprAnalyticsConsent = granted;
    }

    public static void setGdprAdStorageConsent(boolean granted) {
        gdprAdStorageConsent = granted;
    }
}
