package net.norrorel.java;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import kotlin.Unit;

import net.norrorel.cm_sdk_android_v3.CMPManager;
import net.norrorel.cm_sdk_android_v3.CMPManagerDelegate;
import net.norrorel.cm_sdk_android_v3.ConsentLayerUIConfig;
import net.norrorel.cm_sdk_android_v3.ConsentStatus;
import net.norrorel.cm_sdk_android_v3.JavaFriendlyResult;
import net.norrorel.cm_sdk_android_v3.OnClickLinkCallback;
import net.norrorel.cm_sdk_android_v3.UrlConfig;
import net.norrorel.cm_sdk_android_v3.UserConsentStatus;

/**
 * Java-friendly wrapper around the Kotlin CMPManager
 */
public class JavaCMPManager {

    /**
     * Every call goes through this delegate. The wrapper adds no state of its own besides the
     * WebView reference.
     */
    private final CMPManager cmpManager;
    private WebView webView;

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private JavaCMPManager(CMPManager cmpManager) {
        this.cmpManager = cmpManager;
    }

    /**
     * Each call builds a new wrapper, even when the Kotlin manager it wraps is the same object.
     * Anything stored on one wrapper is not seen through another.
     */
    public static JavaCMPManager getInstance(Context context, UrlConfig urlConfig,
                                             ConsentLayerUIConfig webViewConfig,
                                             CMPManagerDelegate delegate) {
        // The arguments are passed through unchanged. Whether this returns a shared manager is
        // decided by CMPManager, not here.
        CMPManager kotlinManager = CMPManager.Companion.getInstance(context, urlConfig, webViewConfig, delegate);
        return new JavaCMPManager(kotlinManager);
    }

    /**
     * The wrapped Kotlin manager, for the Kotlin helpers of this package.
     */
    CMPManager cmpManagerInternal() {
        return cmpManager;
    }

    /**
     * Sets the WebView instance for the CMP Manager
     *
     * @param view the WebView instance
     */
    public void setWebView(WebView view) {
        // The view is kept on this wrapper before it is handed on. That way the reference is
        // recorded even when there is no manager to forward it to.
        this.webView = view;
        // When the manager is null, only the local field is updated.
        if (cmpManager != null) {
            cmpManager.setWebView(view);
        }
    }


    /**
     * Sets the current activity for the CMP Manager
     */
    public void setActivity(Activity activity) {
        this.cmpManager.setActivity(activity);
    }

    /**
     * Get the current CMP user consent status
     *
     * @return user consent status
     */
    public UserConsentStatus getUserStatus() {
        return this.cmpManager.getUserStatus();
    }

    /**
     * Returns this user's consent status for a specific purpose
     *
     * @param purposeId to look up
     * @return consent status for this purpose
     */
    public ConsentStatus getStatusForPurpose(String purposeId)  {
        return this.cmpManager.getStatusForPurpose(purposeId);
    }

    /**
     * Returns this user's consent status for a specific vendor
     *
     * @param vendorId to look up
     * @return consent status for this vendor
     */
    public ConsentStatus getStatusForVendor(String vendorId) {
        return this.cmpManager.getStatusForVendor(vendorId);
    }

    /**
     * Whether the user has already made a consent choice
     *
     * @return true if user has made a choice
     */
    @Deprecated
    public boolean hasUserChoice() {
        return this.cmpManager.hasUserChoice();
    }

    /**
     * User's purpose consent status
     *
     * @param purposeID to look up
     * @return true if user gave consent
     */
    @Deprecated
    public boolean hasPurposeConsent(String purposeID) {
        return this.cmpManager.hasPurposeConsent(purposeID);
    }

    /**
     * User's vendor consent status
     *
     * @param vendorID to look up
     * @return true if user gave consent
     */
    @Deprecated
    public boolean hasVendorConsent(String vendorID) {
        return this.cmpManager.hasVendorConsent(vendorID);
    }

    /**
     * Read the current state of the consent layer to be used as a consent string
     *
     * @return consent string
     */
    @Deprecated
    public String exportCMPInfo() {
        return this.cmpManager.exportCMPInfo();
    }

    /**
     * Get all purpose IDs
     *
     * @return purpose IDs in a list
     */
    @Deprecated
    public List<String> getAllPurposesIDs() {
        return this.cmpManager.getAllPurposesIDs();
    }

    /**
     * Get enabled purposes IDs
     *
     * @return enabled purpose IDs in a list
     */
    @Deprecated
    public List<String> getEnabledPurposesIDs() {
        return this.cmpManager.getEnabledPurposesIDs();
    }

    /**
     * Get disabled purpose IDs
     *
     * @return disabled purpose IDs in a list
     */
    @Deprecated
    public List<String> getDisabledPurposesIDs() {
        return this.cmpManager.getDisabledPurposesIDs();
    }

    /**
     * Get all vendor IDs
     *
     * @return vendor IDs in a list
     */
    @Deprecated
    public List<String> getAllVendorsIDs() {
        return this.cmpManager.getAllVendorsIDs();
    }

    /**
     * Get enabled vendor IDs
     *
     * @return enabled vendor IDs in a list
     */
    @Deprecated
    public List<String> getEnabledVendorsIDs() {
        return this.cmpManager.getEnabledVendorsIDs();
    }

    /**
     * Get disabled vendor IDs
     *
     * @return disabled vendor IDs in a list
     */
    @Deprecated
    public List<String> getDisabledVendorsIDs() {
        return this.cmpManager.getDisabledVendorsIDs();
    }

    /**
     * Resets the local consent management data.
     */
    public void resetConsentManagementData() {
        this.cmpManager.resetConsentManagementData();
    }

    /**
     * Google Consent Mode settings
     *
     * @return a map with the Google Consent Mode status flags
     */
    public Map<String, String> getGoogleConsentModeSettings() {
        // The public name says "Settings" while the delegate method says "Status". The map is
        // returned exactly as the manager produces it.
        return cmpManager.getGoogleConsentModeStatus();
    }

    /**
     * It will check if the user already made a choice if not then it will open the layer.
     * @param jumpToSettings jump directly to the settings screen
     * @param completion callback as JavaFriendlyResult generic
     */
    public void checkAndOpen(boolean jumpToSettings, Function<JavaFriendlyResult<Unit>, Void> completion) {
        // The same guard-and-wrap pattern is repeated in each callback method below. Only the
        // forwarded arguments differ.
        this.cmpManager.checkAndOpen(jumpToSettings, result -> {
            // Function and Consumer from java.util.function exist only from API 24 (N) onward, so
            // the completion is called only on those devices. Below that, the Kotlin call still
            // runs, but its result is dropped and the caller's callback never fires. Every
            // callback wrapper in this class follows the same rule.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Each raw Kotlin result is wrapped in a new JavaFriendlyResult so Java callers
                // never touch the Kotlin result type directly. The Void return of completion is
                // ignored.
                completion.apply(new JavaFriendlyResult<>(result));
            }
            // The Kotlin callback type returns Unit, so a Java lambda must hand back Unit.INSTANCE
            // explicitly. It is returned on every path, including when the completion was skipped.
            return Unit.INSTANCE;
        });
    }

    /**
     * It will check if the user already made a choice if not then it will open the layer.
     * @param completion callback as JavaFriendlyResult generic
     */
    @Deprecated
    public void checkWithServerAndOpenIfNecessary(Function<JavaFriendlyResult<Unit>, Void> completion) {
        this.cmpManager.checkWithServerAndOpenIfNecessary(result -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                completion.apply(new JavaFriendlyResult<>(result));
            }
            return Unit.INSTANCE;
        });
    }


    /**
     * Opens the consent layer.
     * @param completion callback as JavaFriendlyResult generic
     */
    @Deprecated
    public void openConsentLayer(Function<JavaFriendlyResult<Unit>, Void> completion) {
        this.cmpManager.openConsentLayer(result -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                completion.apply(new JavaFriendlyResult<>(result));
            }
            return Unit.INSTANCE;
        });
    }


    /**
     * It will launch the layer
     * @param jumpToSettings jump directly to the settings screen
     * @param completion callback as JavaFriendlyResult generic
     */
    public void forceOpen(boolean jumpToSettings, Function<JavaFriendlyResult<Unit>, Void> completion) {
        this.cmpManager.forceOpen(jumpToSettings, result -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                completion.apply(new JavaFriendlyResult<>(result));
            }
            return Unit.INSTANCE;
        });
    }


    /**
     * It will import the consentString on the consents
     *
     * @param completion callback as JavaFriendlyResult generic
     */
    public void importCMPInfo(String info, Function<JavaFriendlyResult<Unit>, Void> completion) {
        // The info string is forwarded without any checks. Null or empty input is handled, or
        // rejected, by the manager.
        this.cmpManager.importCMPInfo(info, result -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                completion.apply(new JavaFriendlyResult<>(result));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Check if the consent is required.
     * @param completion is called with a Boolean indicating if a consent is required
     */
    @Deprecated
    public void checkIfConsentIsRequired(Consumer<Boolean> completion) {
        // Unlike the other callbacks, the Boolean is passed on as is, without a JavaFriendlyResult
        // wrapper. The same API 24 guard still applies, so on older devices no answer is
        // delivered.
        this.cmpManager.checkIfConsentIsRequired(isRequired -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                completion.accept(isRequired);
            }
            return Unit.INSTANCE;
        });
    }


    /**
     * It will accept the selected vendors on preferences
     *
     * @param vendorsIds as ids to be accepted
     * @param completion callback as JavaFriendlyResult generic
     */
    public void acceptVendors(List<String> vendorsIds, Function<JavaFriendlyResult<Unit>, Void> completion) {
        // The list of IDs is passed by reference. An empty list is forwarded like any other.
        this.cmpManager.acceptVendors(vendorsIds, result -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                completion.apply(new JavaFriendlyResult<>(result));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * It will reject the selected vendors on preferences
     *
     * @param vendorsIds as ids to be rejected
     * @param completion callback as JavaFriendlyResult generic
     */
    public void rejectVendors(List<String> vendorsIds, Function<JavaFriendlyResult<Unit>, Void> completion) {
        this.cmpManager.rejectVendors(vendorsIds, result -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                completion.apply(new JavaFriendlyResult<>(result));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * It will accept the selected purposes on preferences
     *
     * @param purposesIds as ids to be accepted
     * @param completion  callback as JavaFriendlyResult generic
     */
    public void acceptPurposes(List<String> purposesIds, boolean updateVendor, Function<JavaFriendlyResult<Unit>, Void> completion) {
        // updateVendor is forwarded unchanged. This wrapper does not interpret it.
        this.cmpManager.acceptPurposes(purposesIds, updateVendor, result -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                completion.apply(new JavaFriendlyResult<>(result));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * It will reject the selected purposes on preferences
     *
     * @param purposesIds as ids to be rejected
     * @param completion  callback as JavaFriendlyResult generic
     */
    public void rejectPurposes(List<String> purposesIds, boolean updateVendor, Function<JavaFriendlyResult<Unit>, Void> completion) {
        // updateVendor is forwarded unchanged, as in acceptPurposes.
        this.cmpManager.rejectPurposes(purposesIds, updateVendor, result -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                completion.apply(new JavaFriendlyResult<>(result));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * It will reject the full purpose and vendors on preferences
     *
     * @param completion callback as JavaFriendlyResult generic
     */
    public void rejectAll(Function<JavaFriendlyResult<Unit>, Void> completion) {
        this.cmpManager.rejectAll(result -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                completion.apply(new JavaFriendlyResult<>(result));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * It will accept the full purpose and vendors on preferences
     *
     * @param completion callback as JavaFriendlyResult generic
     */
    public void acceptAll(Function<JavaFriendlyResult<Unit>, Void> completion) {
        this.cmpManager.acceptAll(result -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                completion.apply(new JavaFriendlyResult<>(result));
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Notifies the CMP Manager that the application was paused.
     */
    public void onApplicationPause() {
        this.cmpManager.onApplicationPause();
    }


    /**
     * Notifies the CMP Manager that the application was resumed.
     */
    public void onApplicationResume() {
        this.cmpManager.onApplicationResume();
    }

    /**
     * This is a plain lifecycle pass-through, like onApplicationPause and onApplicationResume. The
     * wrapper keeps no activity state of its own.
     */
    public void onActivityDestroyed() {
        this.cmpManager.onActivityDestroyed();
    }

    /**
     * @param callback called when a link is clicked
     */
    public void setOnClickLinkCallback(OnClickLinkCallback callback) {
        // The callback is stored by the manager, not by this wrapper, so getOnClickLinkCallback
        // reads it back from the manager.
        this.cmpManager.setOnClickLinkCallback(callback);
    }

    /**
     * (Optional)
     * callback when a link is clicked
     */
    public OnClickLinkCallback getOnClickLinkCallback() {
        return cmpManager.getOnClickLinkCallback();
    }
}
