// Stand-in for the Branch SDK's user data (test class path only). It keeps the flags it was given.
package io.branch.referral.util;

public final class BranchUserData {
    public Boolean trackingDisabled;
    public Boolean isGDPR;
    public Boolean dmaConsentStatus;

    public void setTrackingDisabled(boolean disabled) {
        trackingDisabled = disabled;
    }

    public void setIsGDPR(boolean gdpr) {
        isGDPR = gdpr;
    }

    public void setDMAConsentStatus(boolean granted) {
        dmaConsentStatus = granted;
    }
}
