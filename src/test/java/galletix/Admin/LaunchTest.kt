/*
 * Launches MainActivity the way the launcher would. It checks that the overview's buttons start
 * the expected activities. It then checks that an admin ID saved on the settings screen appears on
 * the overview once that activity is restarted.
 */
package galletix.Admin

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest : BackendTest() {
    @Test fun launcherOpensItsScreensAndShowsSavedSettingsOnReturn() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        val shown = texts(main.get())
        println("Screen: " + shown.joinToString(" | "))
        // 0 is the admin_id default, because no settings have been saved yet.
        assertTrue(shown.containsAll(listOf("Admin ID: 0", "Settings", "Add sales time", "Brokers")))
        for ((button, screen) in listOf("Add sales time" to AddTimeActivity::class.java, "Brokers" to UserListActivity::class.java)) {
            click(main.get(), button)
            assertEquals(screen.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        }

        click(main.get(), "Settings")
        val settings = shadowOf(main.get()).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, settings.component!!.className)
        // Stopping and later restarting MainActivity gives the lifecycle changes that make the
        // overview read AdminPrefs again. Without them the old ID would stay on screen.
        main.pause().stop()
        val account = Robolectric.buildActivity(AccountActivity::class.java, settings).setup().get()
        // Types 7 into the first node that accepts text.
        nodes(account).first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!(AnnotatedString("7"))
        click(account, "Save")
        click(account, "Back")
        main.restart().resume()
        assertTrue("Admin ID: 7" in texts(main.get()))
    }
}
