/*
 * Feeds the calendar widget's day list. On each data change it reparses widget_data from
 * HomeWidgetPreferences, rebuilds the theme and keeps the entries array stored under the widget's
 * picked day. getCount and getViewAt only read that array, so the list stays empty until
 * onDataSetChanged has run.
 */
package widgets

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import dates.DateHelper
import it.galvivio.app.R
import org.json.JSONArray
import org.json.JSONObject

/** Rows of the calendar widget's day list: the entries of the day picked in that widget. */
class WidgetRemoteFactory(private val context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {
    private val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
    private var entries = JSONArray()
    private var theme = WidgetTheme(context, null)

    override fun onCreate() {}

    // Runs on each notifyAppWidgetViewDataChanged, so the list follows the data and the pick.
    override fun onDataSetChanged() {
        val data = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            .getString("widget_data", null)
        // Unparseable JSON counts as no data, so the theme falls back to its defaults and the list
        // empties instead of throwing.
        val json = try { if (data != null) JSONObject(data) else null } catch (e: Exception) { null }
        theme = WidgetTheme(context, json)
        val day = DateHelper.selectedDate(context, widgetId)
        // Empty when nothing is picked, when the data is missing, or when calendar_days has no
        // array under the picked key.
        entries = day?.let { json?.optJSONObject("calendar_days")?.optJSONArray(it) } ?: JSONArray()
    }

    override fun onDestroy() {}

    override fun getCount() = entries.length()

    override fun getViewAt(position: Int): RemoteViews {
        val entry = entries.getJSONObject(position)
        val row = RemoteViews(context.packageName, R.layout.widget_calendario_item)
        row.setTextViewText(R.id.cal_item_title, entry.optString("title"))
        row.setTextColor(R.id.cal_item_title, theme.textColor)
        row.setTextColor(R.id.cal_item_dot, theme.colorFor(entry))
        // Merged into the list's template, it opens MainActivity on this entry.
        row.setOnClickFillInIntent(
            R.id.cal_item,
            Intent().setAction("VIEW_LITURGY").putExtra("LITURGY_ID", entry.optString("id"))
        )
        return row
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount() = 1

    /**
     * Ids are plain positions and hasStableIds is false, so rows keep no identity across
     * refreshes.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun hasStableIds() = false
}
