/*
 * Supplies the calendar widget's day list by creating a WidgetRemoteFactory for each bound adapter
 * intent.
 */
package it.galvivio.app

import widgets.WidgetRemoteFactory
import android.content.Intent
import android.widget.RemoteViewsService

class WidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return WidgetRemoteFactory(applicationContext, intent)
    }
}
