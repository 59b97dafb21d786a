/*
 * Builds one AppState per composition slot; only on the first composition does it pass the
 * application context, rather than the Activity's, to AppState's shared setter.
 */
package galletix.Admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import galletix.Admin.ledger.AppState

@Composable
fun rememberAppState(): AppState {
    val context = LocalContext.current
    return remember {
        AppState().also { AppState.setAppContext(context.applicationContext) }
    }
}
