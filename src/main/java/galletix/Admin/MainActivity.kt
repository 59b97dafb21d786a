/*
 * Entry activity: sets the Compose content to OverviewScreenHost inside a MaterialTheme and
 * Surface, passing it the AppState that rememberAppState returns.
 */
package galletix.Admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import galletix.Admin.ui.OverviewScreenHost
import galletix.Admin.ui.rememberAppState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { Surface { OverviewScreenHost(rememberAppState()) } } }
    }
}
