/*
 * Turns a Calendar into the yyyy-MM-dd key, using Locale.ROOT so the digits stay ASCII and adding
 * one to the zero-based month, and reads the day that a given calendar widget has picked.
 */
package dates

import android.content.Context
import java.util.Calendar
import java.util.Locale

object DateHelper {
    /** "yyyy-MM-dd", zero-padded: the keys of calendar_days and of the picked day. */
    @JvmStatic
    fun formatDate(day: Calendar): String = String.format(
        Locale.ROOT, "%04d-%02d-%02d",
        day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)
    )

    /** The day picked in the calendar widget, or null when none is. */
    @JvmStatic
    fun selectedDate(context: Context, widgetId: Int): String? =
        context.getSharedPreferences("widget_calendario", Context.MODE_PRIVATE).getString("scelto_$widgetId", null)
}
