/*
 * Draws a month-calendar home-screen widget from JSON that the app keeps in shared preferences,
 * and keeps navigation state for each placed widget. Taps on the arrows and on day cells come back
 * as broadcasts to onReceive, which updates the widget_calendario preferences (month offset and
 * chosen day) and then calls updateWidget to redraw the widget. updateWidget reads the shared
 * JSON, the offset and the chosen day, then rebuilds the header, the weekday strip, a fixed 6×7
 * day grid and the footer. It also hands the selected day's list to WidgetService through a remote
 * adapter. onDeleted removes the per-widget keys so no state is left behind for removed ids.
 */
package it.galvivio.app

import widgets.WidgetTheme
import dates.DateHelper
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject
import java.util.Calendar

class CalendarioWidgetProvider : AppWidgetProvider() {

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Offset and chosen-day keys carry the widget id as a suffix, so each placed instance
        // keeps its own month and selection; both keys are removed for every deleted id.
        val prefs = context.getSharedPreferences("widget_calendario", Context.MODE_PRIVATE).edit()
        for (id in appWidgetIds) {
            prefs.remove("offset_$id").remove("scelto_$id")
        }
        prefs.apply()
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) updateWidget(context, manager, id)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only broadcasts carrying a widget id are handled here; without one, the intent falls
        // through to the standard dispatch at the end.
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val prefs = context.getSharedPreferences("widget_calendario", Context.MODE_PRIVATE)
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            when (intent.action) {
                ACTION_PREV, ACTION_NEXT -> {
                    // Each arrow tap moves the offset one month from the current month, e.g. two
                    // next taps and one prev tap leave offset 1; the chosen day is dropped so no
                    // day stays selected after the month changes.
                    val delta = if (intent.action == ACTION_NEXT) 1 else -1
                    prefs.edit()
                        .putInt("offset_$widgetId", prefs.getInt("offset_$widgetId", 0) + delta)
                        .remove("scelto_$widgetId")
                        .apply()
                    updateWidget(context, AppWidgetManager.getInstance(context), widgetId)
                    // The custom actions return early, so only other actions reach
                    // super.onReceive.
                    return
                }
                ACTION_PICK_DAY -> {
                    // The extra "giorno" is set in updateWidget to the same formatted key that the
                    // grid compares against.
                    prefs.edit().putString("scelto_$widgetId", intent.getStringExtra("giorno")).apply()
                    updateWidget(context, AppWidgetManager.getInstance(context), widgetId)
                    return
                }
            }
        }
        super.onReceive(context, intent)
    }

    companion object {
        const val ACTION_PREV = "it.galvivio.app.CALENDARIO_PRIMA"
        const val ACTION_NEXT = "it.galvivio.app.CALENDARIO_DOPO"
        const val ACTION_PICK_DAY = "it.galvivio.app.CALENDARIO_GIORNO"

        @JvmField
        val monthNames = arrayOf(
            "Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno",
            "Luglio", "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre"
        )
        @JvmField
        val weekdayLabels = arrayOf("L", "M", "M", "G", "V", "S", "D")

        @JvmStatic
        fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int) {
            val data = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
                .getString("widget_data", null)
            // Missing or unparsable widget_data gives null, which leaves giorni as an empty object
            // and so shows no event dots.
            val json = try {
                if (data != null) JSONObject(data) else null
            } catch (e: Exception) {
                null
            }
            val theme = WidgetTheme(context, json)
            // calendar_days maps a date key to an array of event objects; the array's length sets
            // the dot count and its first entry sets the dot colour.
            val giorni = json?.optJSONObject("calendar_days") ?: JSONObject()

            val views = RemoteViews(context.packageName, R.layout.widget_calendario)
            theme.applyTo(views)
            val text = theme.textColor
            views.setTextColor(R.id.cal_period, text)
            views.setInt(R.id.cal_prev, "setColorFilter", text)
            views.setInt(R.id.cal_next, "setColorFilter", text)

            val prefs = context.getSharedPreferences("widget_calendario", Context.MODE_PRIVATE)
            val offset = prefs.getInt("offset_$widgetId", 0)

            val oggi = Calendar.getInstance()
            // The day is set to the 1st before shifting, so adding months always lands on day 1 of
            // the target month; starting from the 31st, a shift still cannot be clamped or roll
            // into another month.
            val primo = (oggi.clone() as Calendar).apply {
                set(Calendar.DAY_OF_MONTH, 1)
                add(Calendar.MONTH, offset)
            }
            // Calendar.MONTH is zero-based, so it indexes monthNames directly.
            views.setTextViewText(
                R.id.cal_period,
                "${monthNames[primo.get(Calendar.MONTH)]} ${primo.get(Calendar.YEAR)}"
            )

            val oggiKey = DateHelper.formatDate(oggi)
            // sceltoKey is null when no day is chosen; the footer text and the new-liturgy action
            // both branch on that.
            val sceltoKey = DateHelper.selectedDate(context, widgetId)

            // Frecce: invio in background (appWidgetId + action).
            views.setOnClickPendingIntent(
                R.id.cal_prev,
                buildBroadcastPendingIntent(
                    context,
                    widgetId,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ACTION_PREV,
                    98
                )
            )
            // Request codes are widgetId * 100 plus a fixed suffix (99 next, 98 prev, 97 period,
            // 96 new, 95 list), so widget 3 uses 398 and 399; PendingIntents of different widgets
            // and buttons therefore do not replace each other under FLAG_UPDATE_CURRENT.
            views.setOnClickPendingIntent(
                R.id.cal_next,
                buildBroadcastPendingIntent(
                    context,
                    widgetId,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ACTION_NEXT,
                    99
                )
            )

            // Tap sul mese: apre l'app sulle liturgie
            views.setOnClickPendingIntent(
                R.id.cal_period,
                PendingIntent.getActivity(
                    context,
                    widgetId * 100 + 97,
                    Intent(context, MainActivity::class.java).setAction("open_liturgies"),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            // Any children the layout already holds are removed, so only the seven labels added
            // below appear.
            views.removeAllViews(R.id.cal_weekdays)
            val soft = theme.mutedColor
            // Labels start on Monday, matching the grid's leading Monday.
            for (label in weekdayLabels) {
                RemoteViews(context.packageName, R.layout.widget_calendario_wday)
                    .also {
                        it.setTextViewText(R.id.wday_txt, label)
                        it.setTextColor(R.id.wday_txt, soft)
                        views.addView(R.id.cal_weekdays, it)
                    }
            }

            val cursore = primo.clone() as Calendar
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (dow + 5) % 7 counts the days
            // since Monday: a month starting on Wednesday (4) steps back (4 + 5) % 7 = 2 days, and
            // one starting on Sunday (1) steps back 6.
            cursore.add(Calendar.DAY_OF_MONTH, -((cursore.get(Calendar.DAY_OF_WEEK) + 5) % 7))

            views.removeAllViews(R.id.cal_grid)
            val accent = theme.accentColor
            // Six rows of seven cover any month from its leading Monday: the worst case is 6
            // leading days plus 31 = 37 of 42 cells, so the trailing cells spill into the next
            // month.
            for (riga in 0 until 6) {
                val row = RemoteViews(context.packageName, R.layout.widget_calendario_row)
                for (col in 0 until 7) {
                    val cell = RemoteViews(context.packageName, R.layout.widget_calendario_cell)
                    // Comparing months alone is enough, because the 42-cell window spans at most
                    // three consecutive months.
                    val inMese = cursore.get(Calendar.MONTH) == primo.get(Calendar.MONTH)
                    val key = DateHelper.formatDate(cursore)
                    val oggiCasella = key == oggiKey
                    val scelto = key == sceltoKey
                    val domenica = cursore.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                    // optJSONArray gives null when the day has no entry or the entry is not an
                    // array.
                    val eventi = giorni.optJSONArray(key)

                    cell.setTextViewText(R.id.cal_num, cursore.get(Calendar.DAY_OF_MONTH).toString())
                    cell.setTextColor(
                        R.id.cal_num,
                        when {
                            oggiCasella -> theme.selectedTextColor
                            // Today's colour wins over every other case; out-of-month days keep
                            // the muted colour's RGB with alpha 0x66, and Sundays get the accent
                            // only inside the shown month.
                            !inMese -> (soft and 0x00FFFFFF) or 0x66000000
                            domenica -> accent
                            else -> text
                        }
                    )

                    // Cornice per "oggi" o per il giorno scelto.
                    if (oggiCasella || scelto) {
                        // Today's frame takes the accent colour even when today is also the chosen
                        // day.
                        cell.setViewVisibility(R.id.cal_frame, View.VISIBLE)
                        cell.setInt(
                            R.id.cal_frame,
                            "setColorFilter",
                            if (oggiCasella) accent else theme.markerColor
                        )
                    }

                    if (eventi != null && eventi.length() > 0) {
                        // Fino a tre puntini sotto al numero, nel colore
                        // della prima liturgia del giorno.
                        val puntini = minOf(eventi.length(), 3)
                        // Three or more events show three dots, e.g. five events give "●●●".
                        cell.setTextViewText(R.id.cal_dots, "●".repeat(puntini))
                        cell.setTextColor(
                            R.id.cal_dots,
                            if (oggiCasella) theme.selectedTextColor
                            else theme.colorFor(eventi.getJSONObject(0))
                        )
                    } else {
                        cell.setTextViewText(R.id.cal_dots, " ")
                    }

                    // riga * 7 + col gives each of the 42 cells a code from 0 to 41 above the
                    // widget base, e.g. row 2, column 3 of widget 5 is 517; distinct codes keep
                    // each cell's "giorno" extra from being overwritten by the next cell's, since
                    // intent matching ignores extras.
                    cell.setOnClickPendingIntent(
                        R.id.cal_cell_root,
                        PendingIntent.getBroadcast(
                            context,
                            riga * 7 + widgetId * 100 + col,
                            Intent(context, CalendarioWidgetProvider::class.java)
                                .setAction(ACTION_PICK_DAY)
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                                .putExtra("giorno", key),
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    row.addView(R.id.cal_row, cell)
                    // The cursor also advances across rows, so each row starts the day after the
                    // previous row's Sunday.
                    cursore.add(Calendar.DAY_OF_MONTH, 1)
                }
                views.addView(R.id.cal_grid, row)
            }

            // Data scelta e pulsante "nuova liturgia" sotto la griglia
            views.setTextColor(R.id.cal_date, theme.mutedColor)
            views.setInt(R.id.cal_new, "setColorFilter", accent)
            // The chosen day, or today when none is chosen, is appended after a colon;
            // MainActivity.handleIntent passes such an action string on to Flutter unchanged.
            views.setOnClickPendingIntent(
                R.id.cal_new,
                PendingIntent.getActivity(
                    context,
                    widgetId * 100 + 96,
                    Intent(context, MainActivity::class.java)
                        .setAction("new_liturgy:" + (sceltoKey ?: oggiKey)),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            val elenco = sceltoKey?.let { giorni.optJSONArray(it) }
            if (sceltoKey == null) {
                views.setTextViewText(R.id.cal_date, "Tocca un giorno per vederne le liturgie")
            } else {
                // The key must split into three integers ordered year-month-day; the month is
                // one-based, hence mese - 1 for monthNames.
                val (_, mese, giorno) = sceltoKey.split("-").map { it.toInt() }
                // calendar_labels may map a date key to text that follows a middle dot; without a
                // label only day and month remain, e.g. "7 marzo".
                val label = json?.optJSONObject("calendar_labels")?.optString(sceltoKey, "") ?: ""
                val dataScelta = "$giorno ${monthNames[mese - 1].lowercase()}" +
                    if (label.isEmpty()) "" else " · $label"
                views.setTextViewText(R.id.cal_date, dataScelta)
            }
            // The empty-state text replaces the list only when a day is chosen but has no events;
            // with no choice, the list stays visible.
            val vuoto = sceltoKey != null && (elenco == null || elenco.length() == 0)
            views.setViewVisibility(
                R.id.cal_empty,
                if (vuoto) View.VISIBLE else View.GONE
            )
            views.setViewVisibility(R.id.cal_day_list, if (vuoto) View.GONE else View.VISIBLE)
            views.setTextColor(R.id.cal_empty, theme.mutedColor)

            // Elenco del giorno scelto, subito sotto al calendario.
            val svcIntent = Intent(context, WidgetService::class.java)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            // Intent equality ignores extras, so encoding the intent, widget id included, into its
            // data URI makes each widget's adapter intent distinct and gives it its own factory.
            svcIntent.data = Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME))
            views.setRemoteAdapter(R.id.cal_day_list, svcIntent)
            // List rows supply fill-in intents that are merged into this template, and Android 12
            // and later allow that only for a mutable PendingIntent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            views.setPendingIntentTemplate(
                R.id.cal_day_list,
                PendingIntent.getActivity(
                    context,
                    widgetId * 100 + 95,
                    Intent(context, MainActivity::class.java),
                    flags
                )
            )

            manager.updateAppWidget(widgetId, views)
            // The list is told to reload after the update, because the adapter intent may be
            // unchanged while the chosen day's rows have changed.
            manager.notifyAppWidgetViewDataChanged(widgetId, R.id.cal_day_list)
        }

        @JvmStatic
        fun buildBroadcastPendingIntent(
            context: Context,
            appWidgetId: Int,
            flags: Int,
            action: String,
            requestCode: Int
        ): PendingIntent {
            val intent = Intent(context, CalendarioWidgetProvider::class.java)
                .setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

            // The combined code is appWidgetId * 100 + requestCode, e.g. widget 4 with 99 gives
            // 499.
            return PendingIntent.getBroadcast(
                context,
                appWidgetId * 100 + requestCode,
                intent,
                flags
            )
        }
    }
}
