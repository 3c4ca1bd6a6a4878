// Stand-in for the Branch SDK (test class path only): the members that ThirdPartyConsentManager
// finds by reflection.
package io.branch.referral;

import io.branch.referral.util.BranchUserData;

public final class Branch {
    private static final Branch INSTANCE = new Branch();

    private final BranchUserData userData = new BranchUserData();

    public static Branch getInstance() {
        return INSTANCE;
    }

    public BranchUserData getUserData() {
        return userData;
    }
}
