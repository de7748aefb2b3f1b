/*
 * Resolves every widget colour once, at construction. A string from the theme object goes through
 * Color.parseColor, and a null, missing or unparseable value falls back to its resource colour;
 * for an entry's colour the fallback is the accent.
 */
package widgets

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import it.galvivio.app.R
import org.json.JSONObject

/**
 * The widgets' colours from the "theme" object of widget_data. A missing or bad colour takes its
 * default from res/values/colors.xml.
 */
class WidgetTheme(context: Context, json: JSONObject?) {
    /**
     * Null when json is null or has no theme object, and then every colour takes its resource
     * default.
     */
    private val theme = json?.optJSONObject("theme")

    val backgroundColor = color(context, "background", R.color.widget_background)
    val textColor = color(context, "text", R.color.widget_text)
    val mutedColor = color(context, "muted", R.color.widget_muted)
    val accentColor = color(context, "accent", R.color.widget_accent)
    val selectedTextColor = color(context, "selected_text", R.color.widget_selected_text)
    val markerColor = color(context, "marker", R.color.widget_marker)

    /** Paints the background of the widget's root view. */
    fun applyTo(views: RemoteViews) {
        views.setInt(R.id.widget_root, "setBackgroundColor", backgroundColor)
    }

    /** The colour of a calendar entry; the accent colour when it has no good one. */
    fun colorFor(entry: JSONObject): Int = parse(entry.optString("color")) ?: accentColor

    private fun color(context: Context, key: String, default: Int): Int =
        parse(theme?.optString(key)) ?: context.getColor(default)

    /**
     * Missing keys arrive as "" from optString, a null theme gives null, and names like "blu"
     * arrive as they are; parseColor throws on all of these, and each becomes null.
     */
    private fun parse(value: String?): Int? = try {
        Color.parseColor(value)
    } catch (e: Exception) {
        null
    }
}
