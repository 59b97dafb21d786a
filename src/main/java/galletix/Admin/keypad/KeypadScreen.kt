/*
 * A Compose keypad that builds batches of (number, amount) entries. All of its state lives in
 * remembered MutableStates and state lists created here. The same objects are passed to
 * KeypadKeyHandler for digit keys, KeypadActionHandler for the other keys and KeypadKeywordToggle,
 * so the screen and the handlers share one set of values. Each Batch records the text behind one
 * OK press, and each UiEntry row carries the id of its batch. Submit opens a dialog whose confirm
 * button hands the batches to onConfirm through CommitButton.
 */
package galletix.Admin.keypad

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import galletix.Admin.ledger.AppState

/** One OK press: the text typed and the entries it expanded to. */
class Batch(val originalText: String, val numbers: MutableList<Pair<String, Int>>) {
    /**
     * Ids come from a counter that starts at 1 and is never reset. Batches therefore get
     * increasing, distinct ids in creation order, even across keypad screens in the same process.
     */
    val id: Long = nextId++

    private companion object {
        var nextId = 1L
    }
}

/** One entry as the list shows it, tagged with the batch it came from. */
data class UiEntry(val number: String, val amount: Int, val uid: Long, val batchId: Long)

/** The field that digit keys type into. */
enum class ActiveField { Number, Amount }

/** Every keyword the keypad handlers and expandToEntries know. */
val KEYWORDS = listOf(
    "ထိပ်", "လယ်", "နောက်", "ရှေ့ပူး", "နောက်ပူး", "ဘရိတ်", "အပါ", "ထွိုင်",
    "ရှေ့စီးရီး", "လယ်စီးရီး", "နောက်စီးရီး", "ခွေ", "ခွေပူး", "အကပ်",
    "စုံရှေ့ကပ်", "စုံနောက်ကပ်", "စုံရှေ့နောက်", "မရှေ့ကပ်", "မနောက်ကပ်", "မရှေ့နောက်"
)

/**
 * Each pair is the label shown and the key string sent. Keys starting with a digit go to the digit
 * handler; all others, such as "DELETE", "/" and "R", go to the action handler.
 */
private val KEY_ROWS = listOf(
    listOf("1" to "1", "2" to "2", "3" to "3", "⌫" to "DELETE"),
    listOf("4" to "4", "5" to "5", "6" to "6", "C" to "DELETE_ALL"),
    listOf("7" to "7", "8" to "8", "9" to "9", "/" to "/"),
    listOf("R" to "R", "0" to "0", "Enter" to "ENTER", "OK" to "OK")
)

/**
 * The keypad: digits go through KeypadKeyHandler, the other keys through KeypadActionHandler, and
 * Submit asks before handing every batch to onConfirm with the date and sales time.
 */
@Composable
fun KeypadScreen(
    brandName: String,
    sessionName: String,
    state: AppState,
    onBack: () -> Unit,
    onConfirm: (List<Batch>, String, String) -> Unit
) {
    val context = LocalContext.current
    // Started on its own (by the host or a voucher row), the keypad gives AppState its context once.
    remember { AppState.setAppContext(context) }
    val batches = remember { mutableStateListOf<Batch>() }
    val displayEntries = remember { mutableStateListOf<UiEntry>() }
    // Digits go to the Number field until a box is tapped.
    val activeField = remember { mutableStateOf(ActiveField.Number) }
    val numberInput = remember { mutableStateOf("") }
    val amountDigits = remember { mutableStateOf("") }
    val reverseAmountDigits = remember { mutableStateOf("") }
    val editingReverse = remember { mutableStateOf(false) }
    val isReverse = remember { mutableStateOf(false) }
    val selectedKeyword = remember { mutableStateOf<String?>(null) }
    val amountUseSlash = remember { mutableStateOf(false) }
    val originalInputText = remember { mutableStateOf("") }
    val totalAmount = remember { mutableStateOf(0) }
    val newAmountExpected = remember { mutableStateOf(false) }
    val showKeywords = remember { mutableStateOf(false) }
    val showSubmitDialog = remember { mutableStateOf(false) }

    // remember without keys builds each handler once. The handlers hold the MutableState objects
    // themselves, not their values, so later changes stay visible to them.
    val onDigit = remember {
        KeypadKeyHandler(activeField, selectedKeyword, numberInput, newAmountExpected, amountDigits, editingReverse, reverseAmountDigits)
    }
    val onAction = remember {
        KeypadActionHandler(batches, activeField, numberInput, editingReverse, reverseAmountDigits, amountDigits, isReverse,
            selectedKeyword, amountUseSlash, originalInputText, displayEntries, totalAmount, newAmountExpected)
    }
    val toggleKeywords = remember { KeypadKeywordToggle(showKeywords) }

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Back") }
            Column {
                Text(brandName, fontWeight = FontWeight.Bold)
                Text("$sessionName  ${state.selectedDate}")
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The Number box shows the typed digits followed by the chosen keyword, separated by a
            // space.
            InputBox("Number", numberInput.value + (selectedKeyword.value?.let { " $it" } ?: ""), activeField, ActiveField.Number, Modifier.weight(1f))
            // The reverse part appears only while isReverse is on: " / " when amountUseSlash is
            // set, else " R ". For example, amount "100" with reverse "50" shows "100 R 50".
            val reverse = if (isReverse.value) (if (amountUseSlash.value) " / " else " R ") + reverseAmountDigits.value else ""
            InputBox("Amount", amountDigits.value + reverse, activeField, ActiveField.Amount, Modifier.weight(1f))
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // Rows are keyed by uid, and LazyColumn requires those keys to be unique across
            // displayEntries.
            items(displayEntries, key = { it.uid }) { Text("${it.number}  ${it.amount}", Modifier.padding(4.dp)) }
        }
        Text("Total: ${totalAmount.value}", fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = toggleKeywords) { Text(selectedKeyword.value ?: "Keyword") }
            Button(onClick = ShowSubmitDialog(showSubmitDialog), Modifier.padding(start = 8.dp)) { Text("Submit") }
        }
        // The keywords are laid out four per row, so 20 keywords make 5 rows.
        if (showKeywords.value) {
            KEYWORDS.chunked(4).forEach { row ->
                Row {
                    // Picking a keyword stores it and then calls toggleKeywords again.
                    row.forEach { keyword ->
                        TextButton(onClick = { selectedKeyword.value = keyword; toggleKeywords() }) { Text(keyword) }
                    }
                }
            }
        }
        KEY_ROWS.forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Routing depends only on the first character of the key string.
                row.forEach { (label, key) ->
                    Button(onClick = { if (key[0].isDigit()) onDigit(key) else onAction(key) }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) {
                        // AddIcon returns a composable that is invoked at once, so the OK key
                        // shows the icon before its label.
                        if (key == "OK") AddIcon(Color(0xFF9575CD))()
                        Text(label, maxLines = 1)
                    }
                }
            }
        }
    }

    // The dialog counts displayEntries rather than batches and shows the running Int total.
    if (showSubmitDialog.value) {
        AlertDialog(
            onDismissRequest = HideSubmitDialog(showSubmitDialog),
            confirmButton = { CommitButton(context, onConfirm, batches, showSubmitDialog) { Text("Confirm") }() },
            dismissButton = { DismissButton(showSubmitDialog) { Text("Cancel") }() },
            title = { Text("Submit") },
            text = { Text("${displayEntries.size} entries, total ${totalAmount.value}") }
        )
    }
}

/** A typed field; tapping it makes it the one digits go to. */
@Composable
private fun InputBox(label: String, value: String, activeField: MutableState<ActiveField>, field: ActiveField, modifier: Modifier) {
    // The field that digits go to is drawn in the primary colour; the other is gray.
    val color = if (activeField.value == field) MaterialTheme.colorScheme.primary else Color.Gray
    Column(modifier.border(2.dp, color).clickable { activeField.value = field }.padding(8.dp)) {
        Text(label, color = color)
        // An empty value is drawn as a space, so the box keeps its height.
        Text(value.ifEmpty { " " }, fontWeight = FontWeight.Bold)
    }
}
