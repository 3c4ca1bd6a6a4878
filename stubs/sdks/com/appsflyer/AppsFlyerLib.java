// Stand-in for the AppsFlyer SDK (test class path only): the members that
// ThirdPartyConsentManager finds by reflection. It keeps the consent data it was given.
package com.appsflyer;

public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public AppsFlyerConsent consentData;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** Nothing here starts the SDK, as an app would. */
    public boolean isInit() {
        return false;
    }

    public void setConsentData(AppsFlyerConsent consent) {
        consentData = consent;
    }
}
