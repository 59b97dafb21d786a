package galletix.Admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import galletix.Admin.ledger.AppState

/** The start screen: the admin's current settings and the way to the broker list. */
@Composable
fun OverviewScreen(appState: AppState, onOpenBrokerList: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Galletix Admin", style = MaterialTheme.typography.titleLarge)
        Text("Admin ID: ${appState.adminId}")
        Text("Date: ${appState.selectedDate.ifEmpty { "-" }}")
        Text("Sales time: ${appState.selectedTimeStr.ifEmpty { "-" }}")
        Button(onClick = onOpenBrokerList) { Text("Brokers") }
    }
}
