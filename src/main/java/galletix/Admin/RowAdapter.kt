/*
 * A generic RecyclerView adapter. Each row shows one text and a container of controls rebuilt on
 * every bind: an optional Active switch, then one button per action pair in list order.
 * UserAdapter and AdminSubUserAdapter only supply the list, the shared info text and their
 * labelled callbacks. Only UserAdapter passes isActive, so only broker rows get a switch.
 */
package galletix.Admin

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat

/**
 * A list row: one text, an optional active switch, and a button with a word for each action.
 */
open class RowAdapter<T>(
    private val items: List<T>,
    private val text: (T) -> String,
    private val actions: List<Pair<String, (T) -> Unit>>,
    private val isActive: ((T) -> Boolean)? = null,
    private val onToggle: (T, Boolean) -> Unit = { _, _ -> }
) : RecyclerView.Adapter<RowAdapter.Holder>() {

    // The holder keeps no view references, so each bind looks the views up again.
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        holder.itemView.findViewById<TextView>(R.id.tvInfo).text = text(item)
        val row = holder.itemView.findViewById<LinearLayout>(R.id.actions)
        // Rows are recycled, so the previous item's controls must be removed first; otherwise
        // buttons would pile up with each rebind.
        row.removeAllViews()
        // The listener is attached after isChecked is set on a fresh switch, so setting the
        // initial state never calls onToggle.
        isActive?.let { active ->
            row.addView(SwitchCompat(context).apply {
                this.text = "Active"
                isChecked = active(item)
                setOnCheckedChangeListener { _, checked -> onToggle(item, checked) }
            })
        }
        actions.forEach { (word, action) ->
            row.addView(Button(context).apply { this.text = word; setOnClickListener { action(item) } })
        }
    }

    companion object {
        /**
         * "#,##0.##" keeps up to two decimals and at least one integer digit: 1234.5 shows as
         * "1,234.5", and 0.456 as "0.46".
         */
        private val money = DecimalFormat("#,##0.##")

        /**
         * For example, info(7, "x1", 10, 1000.0, 100.0, 900.0) gives "#7  x1  (10%)" on one line
         * and "Sales 1,000  Commission 100  Net 900" on the next.
         */
        fun info(displayId: Int, name: String, rate: Int, sales: Double, commission: Double, net: Double) =
            "#$displayId  $name  ($rate%)\nSales ${money.format(sales)}  Commission ${money.format(commission)}  Net ${money.format(net)}"
    }
}

/**
 * Broker rows get five buttons in this order, plus a switch that shows isActive and reports
 * changes through onToggle.
 */
class UserAdapter(
    list: List<User>,
    onToggle: (User, Boolean) -> Unit,
    onEdit: (User) -> Unit,
    onDelete: (User) -> Unit,
    onNumbers: (User) -> Unit,
    onVouchers: (User) -> Unit,
    onSubUsers: (User) -> Unit
) : RowAdapter<User>(
    list,
    { info(it.displayId, it.username, it.commissionRate, it.totalSales, it.commissionAmount, it.netAmount) },
    listOf("Edit" to onEdit, "Delete" to onDelete, "Numbers" to onNumbers, "Vouchers" to onVouchers, "Sub-users" to onSubUsers),
    { it.isActive },
    onToggle
)

/**
 * Sub-user rows pass no isActive, so they get no switch, and the default no-op onToggle is never
 * used.
 */
class AdminSubUserAdapter(
    list: List<AdminSubUser>,
    onEdit: (AdminSubUser) -> Unit,
    onDelete: (AdminSubUser) -> Unit,
    onEntryClick: (AdminSubUser) -> Unit,
    onClipboardClick: (AdminSubUser) -> Unit,
    onNumbersClick: (AdminSubUser) -> Unit,
    onVoucherListClick: (AdminSubUser) -> Unit
) : RowAdapter<AdminSubUser>(
    list,
    { info(it.displayId, it.username, it.commissionRate, it.totalSales, it.commissionAmount, it.netAmount) },
    listOf("Edit" to onEdit, "Delete" to onDelete, "Keypad" to onEntryClick, "Clipboard" to onClipboardClick,
        "Numbers" to onNumbersClick, "Vouchers" to onVoucherListClick)
)
