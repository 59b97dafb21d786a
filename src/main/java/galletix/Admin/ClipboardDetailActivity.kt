/*
 * Shows the original text next to an editable list of ParsedItem rows and returns the edited list
 * to the caller. onCreate reads the text, group index and items from the intent and copies each
 * item into editingItems. DetailItemAdapter writes edits and deletes straight into that same list
 * and calls updateTotal after amount changes and deletes. Save puts the list and the unchanged
 * group index in the result with RESULT_OK. Back and Cancel just finish, so no result is set.
 */
package galletix.Admin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import galletix.Admin.utils.ParsedItem

class ClipboardDetailActivity : AppCompatActivity() {

    private lateinit var rvDetailItems: RecyclerView
    private lateinit var tvTotal: TextView
    private lateinit var tvOriginalText: TextView
    private lateinit var btnSave: Button
    private lateinit var btnCancel: Button
    private lateinit var btnBack: ImageView
    private var originalText: String = ""
    /**
     * Stays -1 when the caller passed no group index, and is echoed back as is on Save.
     */
    private var groupIndex: Int = -1
    /**
     * The adapter receives this exact list, so edits and deletes in the rows change what Save
     * returns without any extra copy step.
     */
    private val editingItems = mutableListOf<ParsedItem>()
    private lateinit var adapter: DetailItemAdapter

    companion object {
        const val EXTRA_ORIGINAL_TEXT = "original_text"
        const val EXTRA_ITEMS = "items"
        const val EXTRA_GROUP_INDEX = "group_index"
        const val RESULT_ITEMS = "result_items"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipboard_detail)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        rvDetailItems = findViewById(R.id.rvDetailItems)
        tvTotal = findViewById(R.id.tvTotal)
        tvOriginalText = findViewById(R.id.tvOriginalText)
        btnSave = findViewById(R.id.btnSave)
        btnCancel = findViewById(R.id.btnCancel)
        btnBack = findViewById(R.id.btnBack)

        originalText = intent.getStringExtra(EXTRA_ORIGINAL_TEXT) ?: ""
        groupIndex = intent.getIntExtra(EXTRA_GROUP_INDEX, -1)
        // If the extra is missing or is not an ArrayList, the safe cast gives null and the list
        // stays empty, so the total shows 0.
        val items = intent.getSerializableExtra(EXTRA_ITEMS) as? ArrayList<ParsedItem>
        items?.forEach { editingItems.add(it.copy()) }

        tvOriginalText.text = originalText

        setupRecyclerView()
        updateTotal()

        btnBack.setOnClickListener { finish() }
        btnCancel.setOnClickListener { finish() }
        btnSave.setOnClickListener {
            val resultIntent = Intent()
            // Wrapping the list in an ArrayList lets it go as a Serializable extra, matching how
            // the items arrived.
            resultIntent.putExtra(RESULT_ITEMS, ArrayList(editingItems))
            resultIntent.putExtra(EXTRA_GROUP_INDEX, groupIndex)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun setupRecyclerView() {
        // The callback recomputes the total from the whole list, so the adapter never needs to
        // know how the total is shown.
        adapter = DetailItemAdapter(editingItems) { updateTotal() }
        rvDetailItems.layoutManager = LinearLayoutManager(this)
        rvDetailItems.adapter = adapter
    }

    private fun updateTotal() {
        // For example, amounts 1500 and 2500 sum to 4000, shown as "Total: 4,000" in a locale that
        // groups with commas.
        val total = editingItems.sumOf { it.amount }
        val formatter = DecimalFormat("#,###")
        tvTotal.text = "Total: ${formatter.format(total)}"
    }

    inner class DetailItemAdapter(
        private val items: MutableList<ParsedItem>,
        private val onChange: () -> Unit
    ) : RecyclerView.Adapter<DetailItemAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val etNumber: EditText = view.findViewById(R.id.etNumber)
            val etAmount: EditText = view.findViewById(R.id.etAmount)
            val btnDelete: ImageView = view.findViewById(R.id.btnDelete)
            var amountWatcher: TextWatcher? = null
            var numberWatcher: TextWatcher? = null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_detail_row, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            // Remove old watchers BEFORE setting text
            holder.numberWatcher?.let { holder.etNumber.removeTextChangedListener(it) }
            holder.amountWatcher?.let { holder.etAmount.removeTextChangedListener(it) }

            // Set text
            holder.etNumber.setText(item.number)
            // The watchers are attached only after this, so filling in the stored values neither
            // writes back to the list nor recomputes the total.
            holder.etAmount.setText(item.amount.toString())

            // Always show keyboard on click
            holder.etNumber.setOnClickListener {
                it.requestFocus()
                showKeyboard(it)
            }
            holder.etAmount.setOnClickListener {
                it.requestFocus()
                showKeyboard(it)
            }
            // Focus can also arrive without a click, for example when the IME moves to the next
            // field, so this shows the keyboard in that case too.
            holder.etNumber.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) showKeyboard(v) }
            holder.etAmount.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) showKeyboard(v) }

            holder.numberWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The position is read when the text changes rather than captured at bind
                    // time, so it still points at the right item after earlier rows are deleted.
                    // NO_POSITION is skipped while the row is detached or a layout update is
                    // pending.
                    val pos = holder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        val newNum = s.toString()
                        items[pos] = items[pos].copy(number = newNum)
                    }
                }
            }
            holder.etNumber.addTextChangedListener(holder.numberWatcher)

            holder.amountWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val pos = holder.adapterPosition
                    if (pos != RecyclerView.NO_POSITION) {
                        // Empty or non-numeric text, or a value outside Int range, is stored as 0.
                        // For example, "12a" counts as 0 toward the total.
                        val newAmt = s.toString().toIntOrNull() ?: 0
                        items[pos] = items[pos].copy(amount = newAmt)
                        onChange() // Only update total for amount
                    }
                }
            }
            holder.etAmount.addTextChangedListener(holder.amountWatcher)

            // Delete reads the live position the same way the watchers do, so a stale bind
            // position is never removed.
            holder.btnDelete.setOnClickListener {
                val pos = holder.adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    items.removeAt(pos)
                    notifyItemRemoved(pos)
                    // Rebinds the rows that moved up, so their views and watchers pick up their
                    // new positions.
                    notifyItemRangeChanged(pos, items.size)
                    onChange()
                }
            }
        }

        override fun getItemCount(): Int = items.size

        private fun showKeyboard(view: View) {
            // The adapter is an inner class, so this calls the enclosing activity's
            // getSystemService.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
