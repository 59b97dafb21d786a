/*
 * Shows OverviewScreen for the given AppState and turns its broker-list callback into starting
 * UserListActivity, using the context read from the current composition.
 */
package galletix.Admin.ui

import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import galletix.Admin.UserListActivity
import galletix.Admin.ledger.AppState

@Composable
fun OverviewScreenHost(appState: AppState) {
    val context = LocalContext.current
    OverviewScreen(
        appState = appState,
        onOpenBrokerList = { context.startActivity(Intent(context, UserListActivity::class.java)) }
    )
}
