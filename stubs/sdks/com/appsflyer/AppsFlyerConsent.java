// Stand-in for the AppsFlyer SDK's consent data (test class path only).
package com.appsflyer;

public final class AppsFlyerConsent {
    public final boolean isUserSubjectToGDPR;
    public final boolean hasConsentForDataUsage;
    public final boolean hasConsentForAdsPersonalization;

    private AppsFlyerConsent(boolean gdpr, boolean dataUsage, boolean adsPersonalization) {
        isUserSubjectToGDPR = gdpr;
        hasConsentForDataUsage = dataUsage;
        hasConsentForAdsPersonalization = adsPersonalization;
    }

    /**
     * This stub has only the GDPR factory; the SDK also has forNonGDPRUser.
     */
    public static AppsFlyerConsent forGDPRUser(boolean hasConsentForDataUsage, boolean hasConsentForAdsPersonalization) {
        return new AppsFlyerConsent(true, hasConsentForDataUsage, hasConsentForAdsPersonalization);
    }
}
