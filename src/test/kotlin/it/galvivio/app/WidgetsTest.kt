/*
 * Checks the stats widget, the calendar widget and its day-list factory under Robolectric, with
 * the shadow AppWidgetManager inflating real views from each provider's RemoteViews. Each test
 * writes data with save before creating a widget. It then taps views and idles the main looper so
 * the resulting broadcasts and starts run. Finally it reads back texts, colours, tints and the
 * started intents. Expected cells come from gridKeys, which rebuilds the month grid from today, so
 * the tests hold in whatever month they run.
 */
package it.galvivio.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import dates.DateHelper
import es.antonborri.home_widget.HomeWidgetBackgroundReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import widgets.WidgetTheme
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * createWidget runs the provider's update for a new id, and getViewFor returns the view
     * inflated for that id.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * Per-widget calendar state: offset_<id> for the month shown and scelto_<id> for the picked
     * day.
     */
    private val calendarPrefs = context.getSharedPreferences("widget_calendario", 0)
    private val today = Calendar.getInstance()
    private val todayKey = DateHelper.formatDate(today)
    /**
     * Every key is set and every colour differs, so each assertion shows which theme key a view
     * used.
     */
    private val theme = """{"background": "#FAFAFA", "text": "#102030", "muted": "#606060", "accent": "#AA0000",
        "selected_text": "#FFFFF0", "marker": "#0000AA"}"""

    // The 42 days of the shown month's grid, from the Monday on or before the 1st.
    private val gridKeys = (today.clone() as Calendar).run {
        set(Calendar.DAY_OF_MONTH, 1)
        // If the 1st is a Thursday this steps back three days; if it is a Monday it stays put.
        while (get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) add(Calendar.DAY_OF_MONTH, -1)
        // Each key is formatted before the day advances, so index 0 is that Monday and index 41 is
        // 41 days later.
        List(42) { DateHelper.formatDate(this).also { add(Calendar.DAY_OF_MONTH, 1) } }
    }
    /**
     * Always found: the grid starts at most six days before the 1st and covers 42 days, and no
     * month is longer than 31.
     */
    private val todayCell = gridKeys.indexOf(todayKey)
    /**
     * Any cell other than today: cell 0, or cell 1 when today sits in cell 0.
     */
    private val otherCell = if (todayCell == 0) 1 else 0

    private fun save(vararg pairs: Pair<String, String>) {
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", 0).edit()
        for ((key, value) in pairs) prefs.putString(key, value)
        // commit writes synchronously, so the widget created next reads these values.
        prefs.commit()
    }

    private fun <T : View> View.at(id: Int): T = findViewById<T>(id)!!
    private fun text(view: View, id: Int) = view.at<TextView>(id).text.toString()
    private fun color(view: View, id: Int) = view.at<TextView>(id).currentTextColor
    /**
     * Reads the tint as the colour of the ImageView's PorterDuffColorFilter; the cast fails when
     * no filter was set.
     */
    private fun tint(view: View, id: Int) =
        (view.at<ImageView>(id).colorFilter as PorterDuffColorFilter).color

    private fun tap(view: View, id: Int) {
        view.at<View>(id).performClick()
        // Idling the main looper delivers the broadcast or activity start that the click's
        // PendingIntent queued.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun opened(view: View, id: Int): Intent {
        tap(view, id)
        // Removes the intent it returns, so the next opened call does not see it again.
        return shadowOf(context).nextStartedActivity
    }

    private fun calendar() = widgets.createWidget(CalendarioWidgetProvider::class.java, R.layout.widget_calendario)
    private fun cells(view: View): List<View> {
        val grid = view.at<ViewGroup>(R.id.cal_grid)
        // Six rows of seven, flattened in reading order, so cells[i] matches gridKeys[i].
        return (0 until 6).flatMap { row -> (grid.getChildAt(row) as ViewGroup).let { r -> List(7) { r.getChildAt(it) } } }
    }

    /**
     * Taps the cell, then fetches the widget's view again so that assertions see the redrawn
     * state.
     */
    private fun pick(id: Int, cell: Int): View {
        tap(cells(widgets.getViewFor(id)!!)[cell], R.id.cal_cell_root)
        return widgets.getViewFor(id)!!
    }

    @Test
    fun statsWidgetShowsCountsInThemeColoursAndSendsItsTaps() {
        save("song_count" to "12", "liturgy_count" to "3", "filter_status" to "Avvento", "widget_data" to """{"theme": $theme}""")
        val view = widgets.getViewFor(widgets.createWidget(StatsWidgetProvider::class.java, R.layout.widget_stats_layout))!!
        assertEquals("12 canzoni", text(view, R.id.widget_song_text))
        assertEquals("3 liturgie", text(view, R.id.widget_liturgy_text))
        assertEquals("Avvento", text(view, R.id.filter_status_text))
        assertEquals(Color.parseColor("#102030"), color(view, R.id.widget_song_text))

        // The song text opens MainActivity with no action, while each icon carries its own action
        // string.
        val plain = opened(view, R.id.widget_song_text)
        assertEquals(MainActivity::class.java.name, plain.component!!.className)
        assertNull(plain.action)
        assertEquals("new_song", opened(view, R.id.icon_new_song).action)
        assertEquals("new_liturgy", opened(view, R.id.icon_new_liturgy).action)
        assertEquals("widget_settings", opened(view, R.id.icon_settings).action)
        // Refresh goes out as a broadcast to the home_widget receiver, not as an activity start.
        tap(view, R.id.icon_refresh)
        assertEquals(Uri.parse("galviVio://refresh_widget"), HomeWidgetBackgroundReceiver.received.last())
    }

    @Test
    fun calendarShowsTheMonthFromMondayWithTodayAndEntries() {
        // Four entries on today still give only three dots.
        val entries = List(4) { """{"id": "$it", "color": "#00AA00"}""" }.joinToString()
        save("widget_data" to """{"theme": $theme, "calendar_days": {"$todayKey": [$entries],
            "${gridKeys[otherCell]}": [{"id": "9", "color": "#00AA00"}, {"id": "8"}]}}""")
        val view = widgets.getViewFor(calendar())!!
        val month = CalendarioWidgetProvider.monthNames[today.get(Calendar.MONTH)]
        assertEquals("$month ${today.get(Calendar.YEAR)}", text(view, R.id.cal_period))
        val weekdays = view.at<ViewGroup>(R.id.cal_weekdays)
        assertEquals("LMMGVSD", List(7) { (weekdays.getChildAt(it) as TextView).text }.joinToString(""))

        val cells = cells(view)
        // substring(8) is the day part of yyyy-MM-dd, and toInt drops the leading zero, so "05" is
        // expected as "5".
        assertEquals(gridKeys.map { it.substring(8).toInt().toString() }, cells.map { text(it, R.id.cal_num) })
        val todayView = cells[todayCell]
        // Today gets a visible frame tinted with the accent and its number in selected_text.
        assertEquals(View.VISIBLE, todayView.at<View>(R.id.cal_frame).visibility)
        assertEquals(Color.parseColor("#AA0000"), tint(todayView, R.id.cal_frame))
        assertEquals(Color.parseColor("#FFFFF0"), color(todayView, R.id.cal_num))
        assertEquals("●●●", text(todayView, R.id.cal_dots))
        assertEquals("●●", text(cells[otherCell], R.id.cal_dots))
        assertEquals(Color.parseColor("#00AA00"), color(cells[otherCell], R.id.cal_dots))

        // A Sunday of the month in the accent colour; the last cell, always the next month's, dimmed.
        val sunday = cells[if (todayCell == 13) 20 else 13]
        assertEquals(Color.parseColor("#AA0000"), color(sunday, R.id.cal_num))
        // Cell 41 is at least 35 days after the 1st, so it always falls in the next month; its
        // number is muted #606060 at alpha 0x66, about 40%.
        assertEquals(0x66606060, color(cells[41], R.id.cal_num))
        assertEquals("Tocca un giorno per vederne le liturgie", text(view, R.id.cal_date))
    }

    @Test
    fun calendarArrowsMoveTheMonthAndClearThePick() {
        val id = calendar()
        pick(id, todayCell)
        tap(widgets.getViewFor(id)!!, R.id.cal_next)
        // The offset counts months from the current one: 1 after next, and back to 0 after prev.
        assertEquals(1, calendarPrefs.getInt("offset_$id", 0))
        assertFalse(calendarPrefs.contains("scelto_$id"))
        val next = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }
        assertEquals(
            "${CalendarioWidgetProvider.monthNames[next.get(Calendar.MONTH)]} ${next.get(Calendar.YEAR)}",
            text(widgets.getViewFor(id)!!, R.id.cal_period)
        )
        tap(widgets.getViewFor(id)!!, R.id.cal_prev)
        // The default of 9 means a missing key would fail, so this proves that 0 was stored rather
        // than removed.
        assertEquals(0, calendarPrefs.getInt("offset_$id", 9))
    }

    @Test
    fun pickedDayShowsItsDateLineListOrEmptyMessage() {
        save("widget_data" to """{"theme": $theme, "calendar_days": {"$todayKey": [{"id": "17", "title": "Messa"}]},
            "calendar_labels": {"$todayKey": "Festa"}}""")
        val id = calendar()
        var view = pick(id, todayCell)
        val month = CalendarioWidgetProvider.monthNames[today.get(Calendar.MONTH)].lowercase()
        // The date line is the day, the lowercase month name, then " · " and the label when
        // calendar_labels has one.
        assertEquals("${today.get(Calendar.DAY_OF_MONTH)} $month · Festa", text(view, R.id.cal_date))
        assertEquals(View.VISIBLE, view.at<View>(R.id.cal_day_list).visibility)
        assertEquals(View.GONE, view.at<View>(R.id.cal_empty).visibility)

        view = pick(id, otherCell)
        assertEquals(gridKeys[otherCell], calendarPrefs.getString("scelto_$id", null))
        assertFalse(text(view, R.id.cal_date).contains("·"))
        assertEquals(View.VISIBLE, view.at<View>(R.id.cal_empty).visibility)
        assertEquals(View.GONE, view.at<View>(R.id.cal_day_list).visibility)
        // A picked day that is not today gets the marker tint on its frame.
        assertEquals(Color.parseColor("#0000AA"), tint(cells(view)[otherCell], R.id.cal_frame))
    }

    @Test
    fun dayListRowsOpenTheLiturgyInFlutter() {
        // No theme here, so the rows use resource defaults apart from the entry's own colour.
        save("widget_data" to """{"calendar_days": {"$todayKey": [{"id": "17", "title": "Messa", "color": "#2E7D32"}]}}""")
        val id = calendar()
        val list = pick(id, todayCell).at<ListView>(R.id.cal_day_list)
        // Builds the factory for this widget id and loads it by hand, because no launcher calls
        // onDataSetChanged.
        val factory = Robolectric.setupService(WidgetService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        factory.onDataSetChanged()
        assertEquals(1, factory.count)
        // The launcher's part: the factory's rows in the widget's list.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = null
            override fun getItemId(position: Int) = factory.getItemId(position)
            // Marking each row a collection child lets the list merge the row's fill-in intent
            // into its click template when the item is clicked.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = factory.getViewAt(position)
                .apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(context, parent)
        }
        shadowOf(list).populateItems()
        assertEquals("Messa", text(list.getChildAt(0), R.id.cal_item_title))
        assertEquals(Color.parseColor("#2E7D32"), color(list.getChildAt(0), R.id.cal_item_dot))

        shadowOf(list).performItemClick(0)
        val opened = shadowOf(context).nextStartedActivity
        assertEquals("VIEW_LITURGY", opened.action)
        assertEquals("17", opened.getStringExtra("LITURGY_ID"))
        // Passing that intent to MainActivity follows the row all the way to the Flutter deep
        // link.
        val activity = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        assertEquals(listOf("newAction" to "myapp://liturgy-detail/17"), activity.channel.invocations)
    }

    @Test
    fun calendarButtonsOpenLiturgiesAndNewLiturgyOnTheDay() {
        val id = calendar()
        assertEquals("open_liturgies", opened(widgets.getViewFor(id)!!, R.id.cal_period).action)
        // The new button carries the day after new_liturgy:, today when nothing is picked,
        // otherwise the picked day.
        assertEquals("new_liturgy:$todayKey", opened(widgets.getViewFor(id)!!, R.id.cal_new).action)
        assertEquals("new_liturgy:${gridKeys[otherCell]}", opened(pick(id, otherCell), R.id.cal_new).action)
    }

    @Test
    fun removedCalendarLeavesNoState() {
        val id = calendar()
        // A second id's offset is seeded to show that deletion removes only the deleted widget's
        // keys.
        calendarPrefs.edit().putInt("offset_$id", 2).putString("scelto_$id", todayKey).putInt("offset_${id + 1}", 1).commit()
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, CalendarioWidgetProvider::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(calendarPrefs.contains("offset_$id"))
        assertFalse(calendarPrefs.contains("scelto_$id"))
        assertTrue(calendarPrefs.contains("offset_${id + 1}"))
    }

    @Test
    fun missingOrBadDataFallsBackToDefaults() {
        // With unparseable widget_data the stats widget still draws, with – for the missing counts
        // and resource colours.
        save("widget_data" to "not json")
        val view = widgets.getViewFor(widgets.createWidget(StatsWidgetProvider::class.java, R.layout.widget_stats_layout))!!
        assertEquals("– canzoni", text(view, R.id.widget_song_text))
        assertEquals(context.getColor(R.color.widget_background), (view.background as ColorDrawable).color)
        assertEquals(context.getColor(R.color.widget_text), color(view, R.id.widget_song_text))

        // A bad text colour and an unset marker both fall back to resources. The good accent is
        // used, including for an entry whose "blu" fails to parse.
        val partial = WidgetTheme(context, JSONObject("""{"theme": {"text": "nope", "accent": "#00FF00"}}"""))
        assertEquals(context.getColor(R.color.widget_text), partial.textColor)
        assertEquals(context.getColor(R.color.widget_marker), partial.markerColor)
        assertEquals(Color.GREEN, partial.accentColor)
        assertEquals(Color.GREEN, partial.colorFor(JSONObject("""{"color": "blu"}""")))
    }
}
