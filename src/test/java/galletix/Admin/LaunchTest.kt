package galletix.Admin

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest : BackendTest() {
    @Test fun launcherShowsOverviewAndOpensBrokerList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val shown = texts(activity)
        println("Screen: " + shown.joinToString(" | "))
        assertTrue(shown.containsAll(listOf("Admin ID: 0", "Brokers")))
        click(activity, "Brokers")
        assertEquals(UserListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
