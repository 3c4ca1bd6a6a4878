/*
 * Drives JavaCMPManager against ConsentServerPage, a Robolectric WebView shadow that plays the
 * consent server's page and its user's clicks. manager() clears the shared instance before
 * getInstance, so each test gets this test's config and RecordingDelegate. Each completion appends
 * its JavaFriendlyResult to results. lastResult idles the main looper first, so that pending
 * completions have run before the newest result is read.
 */
package net.norrorel.java;

import static net.norrorel.cm_sdk_android_v3.FixturesKt.clearManagerInstance;
import static net.norrorel.cm_sdk_android_v3.FixturesKt.getUrlConfig;
import static net.norrorel.cm_sdk_android_v3.FixturesKt.idleMain;
import static net.norrorel.cm_sdk_android_v3.FixturesKt.shownWebView;
import static net.norrorel.cm_sdk_android_v3.FixturesKt.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import kotlin.Unit;
import net.norrorel.cm_sdk_android_v3.ConsentLayerUIConfig;
import net.norrorel.cm_sdk_android_v3.ConsentStatus;
import net.norrorel.cm_sdk_android_v3.JavaFriendlyResult;
import net.norrorel.cm_sdk_android_v3.OnClickLinkCallback;
import net.norrorel.cm_sdk_android_v3.RecordingDelegate;
import net.norrorel.cm_sdk_android_v3.UserChoiceStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.server.ConsentServerPage;

/** Jobs 9 and 17: the Java API. */
@RunWith(RobolectricTestRunner.class)
public class JavaCMPManagerTest {

    private final RecordingDelegate delegate = new RecordingDelegate();
    private final List<JavaFriendlyResult<Unit>> results = new ArrayList<>();
    /**
     * Function<..., Void> needs the lambda to return null.
     */
    private final Function<JavaFriendlyResult<Unit>, Void> completion = result -> {
        results.add(result);
        return null;
    };

    private JavaCMPManager manager() {
        clearManagerInstance();
        return JavaCMPManager.getInstance(RuntimeEnvironment.getApplication(), getUrlConfig(), new ConsentLayerUIConfig(), delegate);
    }

    private JavaFriendlyResult<Unit> lastResult() {
        idleMain();
        return results.get(results.size() - 1);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void consentIsRequiredWithoutConsentAndNotWithItAndNoLayerShows() {
        JavaCMPManager manager = manager();
        manager.setActivity(startActivity(Activity.class));
        List<Object> answers = new ArrayList<>();
        ConsentRequiredListener listener = new ConsentRequiredListener() {
            @Override public void onSuccess(boolean consentRequired) { answers.add(consentRequired); }
            @Override public void onFailure(Throwable error) { answers.add(error); }
        };

        // The two queries asked before any consent both answer true. After acceptAll both answer
        // false, which gives true, true, false, false.
        JavaCMPManagerIsConsentRequired.run(manager, listener);
        idleMain();
        manager.checkIfConsentIsRequired(answers::add);
        idleMain();
        manager.acceptAll(completion);
        idleMain();
        JavaCMPManagerIsConsentRequired.run(manager, listener);
        idleMain();
        manager.checkIfConsentIsRequired(answers::add);
        idleMain();

        assertEquals(Arrays.asList(true, true, false, false), answers);
        assertNull(shownWebView());
        // The dry check forwards and saves nothing: only acceptAll and the check brought a consent.
        assertEquals(2, delegate.getConsents().size());
        assertFalse(delegate.getEvents().contains("show"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void javaCallersGetTheSameResultsAndFailuresAsFailures() {
        JavaCMPManager manager = manager();
        // Without an activity, checkAndOpen fails with IllegalStateException.
        manager.checkAndOpen(false, completion);
        assertFalse(lastResult().isSuccess());
        assertTrue(lastResult().exceptionOrNull() instanceof IllegalStateException);

        manager.setActivity(startActivity(Activity.class));
        manager.checkAndOpen(false, completion);
        // Pausing before the looper idles cancels the pending check. Resuming is needed before the
        // next call.
        manager.onApplicationPause();
        assertEquals("Operation cancelled", lastResult().exceptionOrNull().getMessage());
        manager.onApplicationResume();

        // No consent is stored yet, so the page asks to open and a layer shows.
        manager.checkWithServerAndOpenIfNecessary(completion);
        assertTrue(lastResult().isSuccess());
        assertNotNull(shownWebView());
        List<String> links = new ArrayList<>();
        OnClickLinkCallback callback = url -> links.add(url);
        manager.setOnClickLinkCallback(callback);
        assertSame(callback, manager.getOnClickLinkCallback());
        // The click goes to the client first, which hands it to the callback.
        ConsentServerPage.clickLink("https://publisher.test/privacy");
        assertEquals(Arrays.asList("https://publisher.test/privacy"), links);
        ConsentServerPage.acceptAll();
        idleMain();
        assertEquals(UserChoiceStatus.CHOICE_EXISTS, manager.getUserStatus().getHasUserChoice());
        // After accept-all, the page's consent mode grants ad_storage.
        assertEquals("granted", manager.getGoogleConsentModeSettings().get("ad_storage"));

        // Worked from accept-all: rejecting purposes 1, 3 and 7 and vendors 755 and 28, then
        // accepting 3 and 28 again, leaves 1 and 7 disabled out of 5 purposes and 755 disabled out
        // of 4 vendors.
        manager.rejectPurposes(Arrays.asList("1", "3", "7"), false, completion);
        assertTrue(lastResult().isSuccess());
        manager.rejectVendors(Arrays.asList("755", "28"), completion);
        assertTrue(lastResult().isSuccess());
        manager.acceptPurposes(Arrays.asList("3"), false, completion);
        assertTrue(lastResult().isSuccess());
        manager.acceptVendors(Arrays.asList("28"), completion);
        assertTrue(lastResult().isSuccess());
        assertEquals(ConsentStatus.GRANTED, manager.getStatusForPurpose("3"));
        assertEquals(ConsentStatus.DENIED, manager.getStatusForVendor("755"));
        assertTrue(manager.hasUserChoice());
        assertTrue(manager.hasPurposeConsent("c51"));
        assertFalse(manager.hasVendorConsent("755"));
        assertEquals(Arrays.asList("3", "c51", "s2"), manager.getEnabledPurposesIDs());
        assertEquals(Arrays.asList("1", "7"), manager.getDisabledPurposesIDs());
        assertEquals(5, manager.getAllPurposesIDs().size());
        assertEquals(Arrays.asList("s26", "28", "c9"), manager.getEnabledVendorsIDs());
        assertEquals(Arrays.asList("755"), manager.getDisabledVendorsIDs());
        assertEquals(4, manager.getAllVendorsIDs().size());

        // The export is taken after these edits. After reject-all and a reset, which empties the
        // choice, importing it restores the same string.
        String exported = manager.exportCMPInfo();
        manager.rejectAll(completion);
        assertTrue(lastResult().isSuccess());
        assertEquals(ConsentStatus.DENIED, manager.getStatusForPurpose("c51"));
        manager.resetConsentManagementData();
        assertEquals(ConsentStatus.CHOICE_DOESNT_EXIST, manager.getStatusForPurpose("c51"));
        manager.importCMPInfo(exported, completion);
        assertTrue(lastResult().isSuccess());
        assertEquals(exported, manager.exportCMPInfo());

        // Jumping to the settings page adds cmpscreencustom to the URL.
        manager.forceOpen(true, completion);
        assertTrue(lastResult().isSuccess());
        assertTrue(shownWebView().getUrl().contains("cmpscreencustom"));
        ConsentServerPage.rejectAll();
        idleMain();
        manager.openConsentLayer(completion);
        assertTrue(lastResult().isSuccess());
        assertNotNull(shownWebView());

        // Destroying the activity removes the shown layer. After a bare WebView is set, acceptAll
        // still completes without an exception.
        manager.onActivityDestroyed();
        assertNull(shownWebView());
        manager.setWebView(new android.webkit.WebView(RuntimeEnvironment.getApplication()));
        manager.acceptAll(completion);
        assertNull(lastResult().exceptionOrNull());
    }
}
