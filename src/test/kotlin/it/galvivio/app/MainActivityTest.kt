package it.galvivio.app

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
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
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun intent(action: String?) = Intent(context, MainActivity::class.java).setAction(action)

    /**
     * setup runs create, start, resume and visible, so the engine and the channel exist before any
     * assertion.
     */
    private fun start(action: String?) = Robolectric.buildActivity(MainActivity::class.java, intent(action)).setup()

    @Test
    fun widgetActionOnColdStartReachesFlutter() {
        val activity = start("new_song").get()
        assertEquals("it.galvivio.app/actions", activity.channel.name)
        assertEquals(listOf("newAction" to "new_song"), activity.channel.invocations)
        assertNull(activity.pendingAction)
    }

    @Test
    fun liturgyOnNewIntentReachesFlutterAsDeepLink() {
        val running = start(null)
        running.newIntent(intent("VIEW_LITURGY").putExtra("LITURGY_ID", "17"))
        assertEquals(listOf("newAction" to "myapp://liturgy-detail/17"), running.get().channel.invocations)
    }

    @Test
    fun forceRefreshOnColdStartFinishesAfterSuperOnCreate() {
        // Places a calendar widget first, so FORCE_REFRESH runs with a widget present.
        shadowOf(AppWidgetManager.getInstance(context))
            .createWidget(CalendarioWidgetProvider::class.java, R.layout.widget_calendario)
        // Only create runs here, so the finishing it checks must happen inside onCreate, after
        // super.onCreate.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent("FORCE_REFRESH")).create().get()
        assertTrue(activity.isFinishing)
        // Android's ActivityThread throws SuperNotCalledException when onCreate leaves this false.
        assertTrue(ReflectionHelpers.getField<Boolean>(activity, "mCalled"))
        assertEquals(emptyList<Any>(), activity.channel.invocations)
    }

    @Test
    fun forceRefreshWhenRunningStaysAndSendsNothing() {
        val running = start(null)
        running.newIntent(intent("FORCE_REFRESH"))
        assertFalse(running.get().isFinishing)
        assertEquals(emptyList<Any>(), running.get().channel.invocations)
    }

    @Test
    fun handleIntentSendsDeepLinksAndDropsWhatIsNoAction() {
        val activity = start(Intent.ACTION_MAIN).get()
        // A VIEW_LITURGY intent without LITURGY_ID sends nothing, while an ACTION_VIEW URI is
        // passed on as its string.
        activity.handleIntent(Intent("VIEW_LITURGY"))
        activity.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("myapp://song/3")))
        assertEquals(listOf("newAction" to "myapp://song/3"), activity.channel.invocations)

        // Before the engine and channel are ready, the action waits.
        val starting = Robolectric.buildActivity(MainActivity::class.java).get()
        starting.handleIntent(Intent("new_song"))
        assertEquals("new_song", starting.pendingAction)
    }
}
