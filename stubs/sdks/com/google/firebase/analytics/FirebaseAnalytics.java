// Stand-in for Firebase Analytics (test class path only): the members that
// FirebaseConsentManager finds by reflection. It keeps the consent it was given.
package com.google.firebase.analytics;

import android.content.Context;
import java.util.Map;

public final class FirebaseAnalytics {
    public enum ConsentType { AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION, ANALYTICS_STORAGE }

    public enum ConsentStatus { GRANTED, DENIED }

    private static FirebaseAnalytics instance;

    public Map<ConsentType, ConsentStatus> consent;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consent = consentSettings;
    }
}
