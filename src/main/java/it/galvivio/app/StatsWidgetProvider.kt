/*
 * Draws a statistics widget with song and liturgy counts and a filter status, all read as strings
 * from the HomeWidgetPreferences store, and themes it from the same widget_data JSON that the
 * calendar uses. Every id passed to onUpdate gets an identical RemoteViews. Taps open
 * MainActivity, either plainly or with the new_song, new_liturgy or widget_settings action. The
 * refresh icon sends a broadcast to the home_widget background receiver.
 */
package it.galvivio.app

import widgets.WidgetTheme
import es.antonborri.home_widget.HomeWidgetBackgroundReceiver
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import org.json.JSONObject

class StatsWidgetProvider : AppWidgetProvider() {

    @JvmField
    val logTag = "WidgetDebug"

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(logTag, "onUpdate called for StatsWidgetProvider (Clickable Text)")
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_stats_layout)
            val widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            // A missing or malformed JSON falls back to the default theme.
            val rawJson = widgetData.getString("widget_data", null)
            val themeJson = try { if (rawJson != null) JSONObject(rawJson) else null } catch (e: Exception) { null }
            val theme = WidgetTheme(context, themeJson)
            theme.applyTo(views)
            views.setTextColor(R.id.widget_song_text, theme.textColor)
            views.setTextColor(R.id.widget_liturgy_text, theme.textColor)
            views.setTextColor(R.id.filter_status_text, theme.mutedColor)
            views.setInt(R.id.icon_new_song, "setColorFilter", theme.accentColor)
            views.setInt(R.id.icon_new_liturgy, "setColorFilter", theme.accentColor)
            views.setInt(R.id.icon_settings, "setColorFilter", theme.textColor)
            views.setInt(R.id.icon_refresh, "setColorFilter", theme.textColor)


            // A missing count shows as a dash, e.g. "– canzoni", and a missing filter status as an
            // empty line.
            val songCount = widgetData.getString("song_count", "–")
            val liturgyCount = widgetData.getString("liturgy_count", "–")
            val filterStatus = widgetData.getString("filter_status", "")

            views.setTextViewText(R.id.widget_song_text, "$songCount canzoni")
            views.setTextViewText(R.id.widget_liturgy_text, "$liturgyCount liturgie")
            views.setTextViewText(R.id.filter_status_text, filterStatus)

            // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE is added
            // only there.
            val pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0

            // The fixed request codes 0 to 4 keep these five PendingIntents apart; every instance
            // of this widget gets identical intents, so sharing the codes across instances changes
            // nothing.
            val mainAppIntent = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), pendingIntentFlag)
            views.setOnClickPendingIntent(R.id.widget_song_text, mainAppIntent)
            views.setOnClickPendingIntent(R.id.widget_liturgy_text, mainAppIntent)

            val newSongIntent = PendingIntent.getActivity(context, 1, Intent(context, MainActivity::class.java).setAction("new_song"), pendingIntentFlag)
            views.setOnClickPendingIntent(R.id.icon_new_song, newSongIntent)

            val newLiturgyIntent = PendingIntent.getActivity(context, 2, Intent(context, MainActivity::class.java).setAction("new_liturgy"), pendingIntentFlag)
            views.setOnClickPendingIntent(R.id.icon_new_liturgy, newLiturgyIntent)

            val settingsIntent = PendingIntent.getActivity(context, 3, Intent(context, MainActivity::class.java).setAction("widget_settings"), pendingIntentFlag)
            views.setOnClickPendingIntent(R.id.icon_settings, settingsIntent)

            // The data URI is the only payload the broadcast carries, marking the request as a
            // widget refresh.
            val refreshIntent = Intent(context, HomeWidgetBackgroundReceiver::class.java).apply {
                action = "es.antonborri.home_widget.action.BACKGROUND"
                data = Uri.parse("galviVio://refresh_widget")
            }
            val refreshPendingIntent = PendingIntent.getBroadcast(context, 4, refreshIntent, pendingIntentFlag)
            views.setOnClickPendingIntent(R.id.icon_refresh, refreshPendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
