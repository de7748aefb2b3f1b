/*
 * Runs as a JUnit class started from main. JUnitCore runs homeScreen, which seeds the preferences
 * and lets the shadow AppWidgetManager build both widgets. It then flattens each widget's view
 * tree into text through shown. The optional activity step reports either that the activity
 * finished or the channel calls that were recorded.
 */
package it.galvivio.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start, not a test: Robolectric stands in for Android and its home screen. Loads the
 * widget_data JSON file named by -Dstart.data into HomeWidgetPreferences (its song_count,
 * liturgy_count and filter_status too), places a stats and a calendar widget and prints what they
 * show; given an intent action in -Dstart.action, starts MainActivity with it and prints what
 * reached Flutter.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun homeScreen() {
        val context = RuntimeEnvironment.getApplication()
        // Without -Dstart.data the property is null and File throws, which fails homeScreen and
        // makes main exit with 1.
        val data = File(System.getProperty("start.data")).readText()
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", 0).edit().putString("widget_data", data)
        for (key in listOf("song_count", "liturgy_count", "filter_status")) {
            // Only keys present in the JSON are copied, and a number such as "song_count": 12 is
            // stored as the string "12".
            JSONObject(data).optString(key, null)?.let { prefs.putString(key, it) }
        }
        prefs.commit()

        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val stats = widgets.createWidget(StatsWidgetProvider::class.java, R.layout.widget_stats_layout)
        println("== Stats widget\n" + shown(widgets.getViewFor(stats)!!))
        val calendar = widgets.createWidget(CalendarioWidgetProvider::class.java, R.layout.widget_calendario)
        println("== Calendar widget\n" + shown(widgets.getViewFor(calendar)!!))

        val action = System.getProperty("start.action") ?: return
        val activity = Robolectric.buildActivity(
            MainActivity::class.java, Intent(context, MainActivity::class.java).setAction(action)
        ).setup().get()
        println(
            "== MainActivity started with $action; " +
                if (activity.isFinishing) "refreshed the day list and finished" else "reached Flutter: ${activity.channel.invocations}"
        )
    }

    /** The visible texts, a line for each vertical layout's child; a calendar cell is its number and dots. */
    private fun shown(view: View): String = when {
        // Hidden and gone views print nothing, and the parent's filter then drops the blank
        // result.
        view.visibility != View.VISIBLE -> ""
        // Cell numbers are padded to two characters, so "7" becomes " 7" and the columns line up;
        // the dots text is left as it is.
        view is TextView -> view.text.toString().let { if (view.id == R.id.cal_dots) it else it.padStart(2) }
        view is ViewGroup -> (0 until view.childCount).map { shown(view.getChildAt(it)) }.filter { it.isNotBlank() }
            .joinToString(
                when {
                    // A cell joins its number and its dots with no gap, as in " 7●●".
                    view.id == R.id.cal_cell_root -> ""
                    view is LinearLayout && view.orientation == LinearLayout.VERTICAL -> "\n"
                    else -> " "
                }
            )
        else -> ""
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Makes Robolectric instrument the android jars at runtime instead of using
            // preinstrumented ones; it must be set before JUnitCore starts.
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit code is 0 only when the run passed, and 1 otherwise.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
