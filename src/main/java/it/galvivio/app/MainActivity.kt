/*
 * Hosts the Flutter UI and turns incoming intents from widgets and deep links into action strings
 * sent to Dart over the actions MethodChannel. configureFlutterEngine creates the channel and
 * records the engine in EngineHolder. handleIntent normalises each intent and invokes newAction
 * only when both the engine and the channel exist; otherwise the string stays in pendingAction.
 * FORCE_REFRESH intents bypass this path and only ask the calendar widgets to reload their day
 * lists, finishing the activity when it was started just for that.
 */
package it.galvivio.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * Set only in configureFlutterEngine; handleIntent checks isInitialized before using it.
     */
    lateinit var channel: MethodChannel
    /**
     * Holds the last action that could not be sent yet; it is cleared once delivered.
     */
    @JvmField
    var pendingAction: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The activity only refreshes the widget list and closes; nothing is handed to Flutter.
        if (intent.action == "FORCE_REFRESH") {
            super.onCreate(savedInstanceState)
            Log.d(TAG, "[LIFECYCLE] Received FORCE_REFRESH action. Triggering widget update and finishing activity.")
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val componentName = ComponentName(packageName, CalendarioWidgetProvider::class.java.name)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            // Only the day-list collection is refreshed; the rest of each widget is not redrawn
            // here.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.cal_day_list)
            finish()
            return
        }
        super.onCreate(savedInstanceState)
        // A cold start from a widget tap or a deep link: the engine and channel are ready now.
        handleIntent(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        EngineHolder.engine = flutterEngine
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "[LIFECYCLE] onNewIntent: App was already running. Handling new intent.")

        // Unlike the same branch in onCreate, this one leaves the running activity open.
        if (intent.action == "FORCE_REFRESH") {
            Log.d(TAG, "[LIFECYCLE] Received FORCE_REFRESH action in onNewIntent. Triggering widget update.")
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val componentName = ComponentName(packageName, CalendarioWidgetProvider::class.java.name)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.cal_day_list)
        } else {
            handleIntent(intent)
        }
    }

    fun handleIntent(intent: Intent?) {
        var action = intent?.action
        val extrasString = intent?.extras?.keySet()?.joinToString()
        Log.d(TAG, "[INTENT] handleIntent: Received intent. Action: [$action], Extras: [$extrasString]")

        // Handle the special case of a specific liturgy view action
        if (action == "VIEW_LITURGY") {
            val liturgyId = intent?.getStringExtra("LITURGY_ID")
            if (liturgyId != null) {
                Log.d(TAG, "[INTENT] 'VIEW_LITURGY' action received. Reconstructing URI with ID: $liturgyId")
                action = "myapp://liturgy-detail/$liturgyId"
            } else {
                Log.w(TAG, "[INTENT] 'VIEW_LITURGY' action received but LITURGY_ID is null.")
                action = null // Clear the action
            }
        } else if (action == Intent.ACTION_VIEW && intent?.data != null) {
            // Handle standard deep links
            action = intent.data.toString()
        } else if (action == null || action == Intent.ACTION_MAIN || action == "FORCE_REFRESH") {
            // Treat generic launches as a normal app start
            action = null
        }

        // Proceed only if we have a valid, handleable action
        if (action != null) {
            Log.d(TAG, "[INTENT] handleIntent: Storing action for Flutter: [$action]")
            pendingAction = action
            // Without the engine or the channel, the action stays in pendingAction instead of
            // being sent.
            if (EngineHolder.engine != null && ::channel.isInitialized) {
                Log.d(TAG, "[CHANNEL] Invoking newAction with: $pendingAction")
                channel.invokeMethod("newAction", pendingAction, null)
                pendingAction = null
            }
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        const val defaultCode = 0
        const val CHANNEL = "it.galvivio.app/actions"
    }
}
