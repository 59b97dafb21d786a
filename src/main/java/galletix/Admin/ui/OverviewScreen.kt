/*
 * Shows the admin ID, working date and sales time from AppState, with buttons that start the
 * settings and add-time activities and one that hands control back to the caller to open the
 * broker list. AppState reads AdminPrefs on every property access and keeps no copy, so the text
 * is only as current as the last composition of the keyed block below. That keyed block is why
 * settings saved in AccountActivity appear here once this screen's lifecycle moves again.
 */
package galletix.Admin.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

import galletix.Admin.AccountActivity
import galletix.Admin.AddTimeActivity
import galletix.Admin.ledger.AppState

/** The start screen: the admin's current settings and the ways to settings, sales times and the broker list. */
@Composable
fun OverviewScreen(appState: AppState, onOpenBrokerList: () -> Unit) {
    val context = LocalContext.current
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Galletix Admin", style = MaterialTheme.typography.titleLarge)
        // Read again at each lifecycle change, so settings saved on another screen show on return.
        key(LocalLifecycleOwner.current.lifecycle.currentStateAsState().value) {
            Text("Admin ID: ${appState.adminId}")
            // AppState gives "" when no date or time has been saved, and that empty value shows as
            // "-" rather than as a blank after the label.
            Text("Date: ${appState.selectedDate.ifEmpty { "-" }}")
            Text("Sales time: ${appState.selectedTimeStr.ifEmpty { "-" }}")
        }
        // startActivity returns nothing to this screen, so saved settings reach it only through
        // the lifecycle-keyed re-read above.
        Button(onClick = { context.startActivity(Intent(context, AccountActivity::class.java)) }) { Text("Settings") }
        Button(onClick = { context.startActivity(Intent(context, AddTimeActivity::class.java)) }) { Text("Add sales time") }
        Button(onClick = onOpenBrokerList) { Text("Brokers") }
    }
}
