// Starts the example under Robolectric (README: mvn -B test -Dtest=ExampleRun): the stand-in page
// opens the consent layer, the user accepts all, and the result is printed.
package example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.ConsentServerPage

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        println("consent layer showing: ${ShadowDialog.getLatestDialog()?.isShowing == true}")

        println("user: accepts all")
        ConsentServerPage.acceptAll()
        shadowOf(Looper.getMainLooper()).idle()

        val manager = controller.get().cmpManager
        println("getUserStatus: ${manager.getUserStatus()}")
        println("getGoogleConsentModeStatus: ${manager.getGoogleConsentModeStatus()}")
        controller.pause().stop().destroy()
    }
}
