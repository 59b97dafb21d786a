/*
 * Hosts the Compose settings screen in a Material theme, handing it a fresh AppState after
 * registering the application context with AppState, and closing the activity when the screen's
 * back callback fires.
 */
package galletix.Admin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import galletix.Admin.accounts.SettingsScreen
import galletix.Admin.ledger.AppState

class AccountActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    // Not wrapped in remember, so a new AppState is built each time this Surface
                    // content recomposes.
                    val appState = AppState()
                    // Give AppState the application context
                    AppState.setAppContext(applicationContext)
                    SettingsScreen(
                        appState = appState,
                        onBackClick = { finish() }
                    )
                }
            }
        }
    }
}
