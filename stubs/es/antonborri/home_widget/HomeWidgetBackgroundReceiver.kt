// Stand-in for the home_widget plugin's background receiver, which Maven Central does not serve:
// instead of waking the app's Dart background callback, it records the data URI of each broadcast.
package es.antonborri.home_widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

class HomeWidgetBackgroundReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        received.add(intent.data)
    }

    companion object {
        val received = mutableListOf<Uri?>()
    }
}
