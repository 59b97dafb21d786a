/*
 * A Compose form that picks the admin id, working date and sales session. The drafts are local
 * state seeded from AppState, and nothing reaches AppState until Save, which runs only when the
 * date parses strictly. The list of times is fetched again whenever the admin id text changes, and
 * each successful answer replaces it. With no stored date, the field starts at today.
 */
package galletix.Admin.accounts

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import galletix.Admin.Api
import galletix.Admin.ledger.AppState

/**
 * Sets the admin id, the working date and the sales session (one of the admin's times from
 * get_times.php); Save writes them to AdminPrefs through the AppState.
 */
@Composable
fun SettingsScreen(appState: AppState, onBackClick: () -> Unit) {
    val context = LocalContext.current
    // isLenient = false makes parse reject impossible values, such as month 13, instead of rolling
    // them over.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false } }
    // An unset id (0 or less) shows as an empty field rather than "0".
    var adminId by remember { mutableStateOf(appState.adminId.takeIf { it > 0 }?.toString() ?: "") }
    var date by remember { mutableStateOf(appState.selectedDate.ifEmpty { dateFormat.format(Date()) }) }
    var timeId by remember { mutableIntStateOf(appState.selectedTimeId) }
    var timeStr by remember { mutableStateOf(appState.selectedTimeStr) }
    val times = remember { mutableStateListOf<Pair<Int, String>>() }

    // Keyed on adminId, so each change to the id starts a new request. An empty id requests the
    // times with no admin filter.
    LaunchedEffect(adminId) {
        val query = adminId.toIntOrNull()?.let { "?admin_id=$it" } ?: ""
        Api.call(context, "https://api.example/backend/get_times.php$query", null) { json ->
            val data = json.getJSONArray("data")
            // Clearing first makes the list hold only the latest successful answer.
            times.clear()
            for (i in 0 until data.length()) times.add(data.getJSONObject(i).let { it.getInt("id") to it.getString("time") })
        }
    }

    Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
        TextButton(onClick = onBackClick) { Text("Back") }
        // Only digits are kept, so toIntOrNull fails only on an empty field or a number too long
        // for Int; both are saved as 0.
        OutlinedTextField(value = adminId, onValueChange = { adminId = it.filter(Char::isDigit) }, label = { Text("Admin ID") })
        OutlinedTextField(value = date, onValueChange = { date = it }, label = { Text("Date (yyyy-MM-dd)") })
        Text("Sales time", Modifier.padding(top = 8.dp))
        // Selection matches by id. If the stored timeId is not among the fetched times, no radio
        // is selected, but Save still writes the old id and text.
        times.forEach { (id, time) ->
            Row(Modifier.clickable { timeId = id; timeStr = time }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = id == timeId, onClick = { timeId = id; timeStr = time })
                Text(time)
            }
        }
        Button(onClick = {
            if (runCatching { dateFormat.parse(date) }.isFailure) {
                Toast.makeText(context, "Date must be yyyy-MM-dd", Toast.LENGTH_SHORT).show()
            } else {
                // An empty id is stored as 0.
                appState.adminId = adminId.toIntOrNull() ?: 0
                appState.selectedDate = date
                appState.selectedTimeId = timeId
                appState.selectedTimeStr = timeStr
                Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show()
            }
        }) { Text("Save") }
    }
}
