package com.ixvoro.ant.land

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import com.ixvoro.theme.adapter.MainAdapter.Companion.VIEW_TYPE_APP
import com.ixvoro.theme.adapter.MainAdapter.Companion.VIEW_TYPE_EMPTY
import com.ixvoro.theme.adapter.MainAdapter.Companion.VIEW_TYPE_HEADER
import com.ixvoro.theme.adapter.MainAdapter.Companion.VIEW_TYPE_LOADER
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * Advances the paused main looper by the given time so that posted and delayed UI work runs;
 * idle(0) runs only what is already due.
 */
fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Waits until the catalogue's answer has replaced the row [shown] in the grid, then lays it out. */
fun Main.awaitCatalogue(shown: Int = VIEW_TYPE_LOADER): Main {
    val list = findViewById<RecyclerView>(R.id.recycler_main)
    // Polls up to 400 times at 10 ms, about four seconds, because the catalogue arrives from a
    // background thread; position 1 is the row right after the header.
    var tries = 400
    while (list.adapter!!.getItemViewType(1) == shown && tries-- > 0) {
        Thread.sleep(10)
        // Lets callbacks that the background thread posted to the main looper run, so the adapter
        // can change.
        idle(0)
    }
    // A final 100 ms idle lets the new rows lay out before the caller looks at them.
    idle()
    return this
}

/** The catalogue server at the catalogue_url setting, serving stubs/catalog. */
fun serveCatalogue(gate: CountDownLatch = CountDownLatch(0), catalogue: String? = null): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0).apply {
        createContext("/") {
            // Every request first waits on gate, so a test can hold the answer back and observe
            // the loading state; the default latch has count 0 and never blocks.
            gate.await()
            val path = it.requestURI.path
            // Only /apps.json is replaced by the given catalogue text. Any other path is read from
            // stubs/catalog plus the request path; for example, /apps.json maps to
            // stubs/catalog/apps.json.
            val body = if (catalogue != null && path == "/apps.json") catalogue.toByteArray() else File("stubs/catalog$path").readBytes()
            // The length is the byte count of body, so text with multi-byte characters is still
            // framed correctly.
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        start()
    }

@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * Set by start or by a test, and stopped in stopServer; it stays null when a test runs without
     * a server.
     */
    private var server: HttpServer? = null
    private val application get() = RuntimeEnvironment.getApplication()
    /**
     * The main_pref file that holds the apply time and rate state the tests seed and check.
     */
    private val prefs get() = application.getSharedPreferences("main_pref", Context.MODE_PRIVATE)

    @Before
    fun forgetLauncher() {
        // PACKAGE is static, and a successful load in an earlier test would leave it set; clearing
        // it lets catalogueFailureShowsEmptyRow prove that a failed load writes nothing.
        AppRepository.PACKAGE = ""
    }

    @After
    fun stopServer() {
        // stop(0) frees port 8080 at once, so the next test can bind it again.
        server?.stop(0)
    }

    private fun start(serve: Boolean = true): Main {
        // With serve = false no server exists and the fetch fails; a server the test created
        // beforehand is reused, so its own catalogue is served.
        if (serve && server == null) server = serveCatalogue()
        return Robolectric.buildActivity(Main::class.java).setup().get().awaitCatalogue()
    }

    private fun Main.list() = findViewById<RecyclerView>(R.id.recycler_main)
    /**
     * View types of every adapter position, in order, for example [HEADER, LOADER] while loading.
     */
    private fun Main.types() = (0 until list().adapter!!.itemCount).map { list().adapter!!.getItemViewType(it) }
    /**
     * Only bound, laid-out rows have a holder, so a position off screen fails the !!.
     */
    private fun Main.card(position: Int) = list().findViewHolderForAdapterPosition(position)!!.itemView
    private fun Main.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next started
     * activity, or null.
     */
    private fun Main.started() = shadowOf(this).nextStartedActivity
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun message() = dialog().findViewById<TextView>(android.R.id.message).text.toString()
    /**
     * Clicks a dialog button, then idles so the work the click posts can run.
     */
    private fun press(button: Int) = (dialog() as AlertDialog).getButton(button).performClick().also { idle() }
    private fun store(pkg: String) = "market://details?id=$pkg"

    @Test
    fun startShowsLoaderThenOneCardPerAppTwoToARow() {
        // While the gate is held the server does not answer, so the loader row and the hidden
        // views can be checked.
        val gate = CountDownLatch(1)
        server = serveCatalogue(gate)
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        assertEquals(listOf(VIEW_TYPE_HEADER, VIEW_TYPE_LOADER), main.types())
        assertEquals(View.GONE, main.findViewById<View>(R.id.recycler_screen).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_more).visibility)

        gate.countDown()
        main.awaitCatalogue()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_more).visibility)
        // Scrolling to position 3 binds the third card, so card(3) can find its holder.
        main.list().scrollToPosition(3)
        idle()
        val cards = (1..3).map { main.card(it) }
        assertEquals(listOf("Bee Hive", "Night Forest", "Sea Glass"), cards.map { it.findViewById<TextView>(R.id.tv_name).text.toString() })
        // Two cards share a row: the first two have the same top, and the third sits lower.
        assertEquals(cards[0].top, cards[1].top)
        assertTrue(cards[2].top > cards[0].top)
    }

    @Test
    fun catalogueFailureShowsEmptyRow() {
        // With no server the connection fails, and in the second start "<html>" is not JSON; both
        // end in the empty row.
        assertEquals(listOf(VIEW_TYPE_HEADER, VIEW_TYPE_EMPTY), start(serve = false).types())
        server = serveCatalogue(catalogue = "<html>")
        assertEquals(listOf(VIEW_TYPE_HEADER, VIEW_TYPE_EMPTY), start().types())
        // Failure leaves PACKAGE as forgetLauncher cleared it.
        assertEquals("", AppRepository.PACKAGE)
    }

    @Test
    fun tappingACardOpensItsStorePageOrTheWebPage() {
        val main = start()
        // Activity checks are off here, so the market: intent counts as started even though
        // nothing resolves it.
        main.card(1).performClick()
        assertEquals(store("org.example.theme.bee.hive"), main.started().dataString)

        // Nothing handles market: here, a browser handles https
        val web = "https://play.google.com/store/apps/details?id=org.example.theme.night.forest"
        // checkActivities(true) makes startActivity throw when nothing resolves, so the click must
        // fall back to the https link, which only the added browser entry resolves.
        shadowOf(application).checkActivities(true)
        shadowOf(application.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        main.card(2).performClick()
        assertEquals(web, main.started().dataString)
    }

    @Test
    fun previewsOpenFullScreenAndClose() {
        val main = start()
        val small = main.findViewById<RecyclerView>(R.id.recycler_small)
        val screen = main.findViewById<RecyclerView>(R.id.recycler_screen)
        // The strip holds five previews.
        assertEquals(5, small.adapter!!.itemCount)
        // Each pass opens preview 2 and closes the full screen a different way: tapping the
        // full-screen page, Back, and the ib_back button.
        for (close in listOf({ screen.findViewHolderForAdapterPosition(2)!!.itemView.performClick() }, main::onBackPressed, { main.click(R.id.ib_back) })) {
            small.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
            idle()
            assertEquals(View.VISIBLE, screen.visibility)
            // The full-screen list opens at the position of the tapped preview.
            assertEquals(2, (screen.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
            close()
            assertEquals(View.GONE, screen.visibility)
        }
        // Back only closed the full screen each time; with it closed, Back finishes Main.
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun aFlingMovesUpToFivePreviewsInTheStripAndOneFullScreen() {
        val main = start()
        for ((id, page) in listOf(R.id.recycler_small to 4, R.id.recycler_screen to 1)) {
            val recycler = main.findViewById<RecyclerView>(id)
            // The full-screen list is made visible so that it lays out with a size.
            recycler.visibility = View.VISIBLE
            idle()
            recycler.scrollBy(10, 0) // the drag that starts a fling
            // A velocity of 100000 on the x axis asks for far more pages than either list allows;
            // from position 0, the strip stops at 4 and the full screen stops at 1.
            assertEquals(page, (recycler.onFlingListener as SnapHelper).findTargetSnapPosition(recycler.layoutManager!!, 100_000, 0))
        }
    }

    @Test
    fun applyThemeFollowsTheLauncherAndTheNetwork() {
        // With no catalogue loaded, Apply shows error_alert_msg2.
        val main = start(serve = false)
        main.click(R.id.bt_apply)
        assertEquals(main.getString(R.string.error_alert_msg2), message())

        // Offline: Retry loads the catalogue again
        shadowOf(application.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        main.click(R.id.bt_apply)
        assertEquals(main.getString(R.string.error_alert_msg), message())
        server = serveCatalogue()
        // The positive button retries, and the new server answers.
        press(AlertDialog.BUTTON_POSITIVE)
        // After the failed load, the row to wait on is the empty row, not the loader.
        assertEquals(VIEW_TYPE_APP, main.awaitCatalogue(VIEW_TYPE_EMPTY).types()[1])

        // The catalogue is loaded but the launcher is not installed, so the dialog offers the
        // launcher's store page.
        main.click(R.id.bt_apply)
        assertEquals(main.getString(R.string.error_noapp_msg), message())
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(store("org.example.launcher"), main.started().dataString)

        // Once the launcher is installed, Apply starts its ApplyThemeActivity with this app's
        // package and stores the apply time.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.launcher" })
        main.click(R.id.bt_apply)
        val apply = main.started()
        assertEquals("org.example.launcher.ApplyThemeActivity", apply.component!!.className)
        assertEquals("com.ixvoro.ant.land", apply.getStringExtra("package"))
        assertTrue(prefs.getLong(AppRepository.KEY_APPLY_TIME, 0) > 0)
    }

    @Test
    fun ratePromptShowsOnlyAfterApplyWhenNotRatedNorPromptedLately() {
        // With an apply time set, the prompt shows at rate count 3 but not at 4. It does not show
        // when the rating came after the apply. A prompt half an hour ago suppresses it, while one
        // two hours ago does not.
        val now = System.currentTimeMillis()
        val hour = 60 * 60 * 1000L
        // apply time, rate time, prompt time, rate count: shown?
        val cases = mapOf(
            listOf(0, 0, 0, 0L) to false,
            listOf(now, 0, 0, 3L) to true,
            listOf(now, 0, 0, 4L) to false,
            listOf(now - 10, now, 0, 0L) to false,
            listOf(now, now - 10, 0, 0L) to true,
            listOf(now, 0, now - hour / 2, 0L) to false,
            listOf(now, 0, now - 2 * hour, 0L) to true,
        )
        for ((values, shows) in cases) {
            prefs.edit().putLong(AppRepository.KEY_APPLY_TIME, values[0]).putLong(AppRepository.KEY_RATE_TIME, values[1])
                .putLong(AppRepository.KEY_RATE_SHOW_TIME, values[2]).putInt(AppRepository.KEY_RATE_COUNT, values[3].toInt()).commit()
            // Dialogs are counted before start, so only a dialog shown by this start counts; the
            // assert message names the failing case.
            val shown = ShadowDialog.getShownDialogs().size
            start()
            assertEquals("$values", shows, ShadowDialog.getShownDialogs().size > shown)
        }
    }

    @Test
    fun ratePromptAnimatesToFiveStarsThenRatesOrAsksFeedback() {
        // A recent apply time with no rating history makes the prompt appear at start.
        prefs.edit().putLong(AppRepository.KEY_APPLY_TIME, System.currentTimeMillis()).commit()
        val main = start()
        val dialog = dialog()
        val now = dialog.findViewById<Button>(R.id.tv_now)
        val rating = dialog.findViewById<RatingBar>(R.id.rating)
        // Two seconds let the star animation reach 5 and enable Later.
        idle(2000)
        assertEquals(5f, rating.rating)
        assertTrue(dialog.findViewById<Button>(R.id.tv_later).isEnabled)

        // At five stars, Now opens this app's store page and counts one rating.
        now.performClick()
        assertEquals(store("com.ixvoro.ant.land"), main.started().dataString)
        assertEquals(1, prefs.getInt(AppRepository.KEY_RATE_COUNT, 0))

        // Below five stars, Now becomes send feedback and starts a chooser that wraps a mailto
        // intent.
        rating.rating = 3f
        assertEquals(main.getString(R.string.btn_send_feedback), now.text.toString())
        now.performClick()
        assertEquals("mailto:feedback@app.example", main.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)

        dialog.findViewById<Button>(R.id.tv_later).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun rateCountsAndOpensThisAppsStorePage() {
        val main = start()
        main.click(R.id.ib_rate)
        assertEquals(1, prefs.getInt(AppRepository.KEY_RATE_COUNT, 0))
        assertEquals(store("com.ixvoro.ant.land"), main.started().dataString)
    }

    @Test
    fun shareSendsTheStoreLinkThroughAChooser() {
        val main = start()
        main.click(R.id.ib_share)
        // The chooser's EXTRA_INTENT carries text_template filled with this app's store link.
        val text = main.getString(R.string.text_template, "https://play.google.com/store/apps/details?id=com.ixvoro.ant.land")
        assertEquals(text, main.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun infoShowsAboutWithPolicyAndDelete() {
        val main = start()
        main.click(R.id.ib_info)
        // The privacy policy link closes the dialog and starts a VIEW intent.
        dialog().findViewById<View>(R.id.tv_privacy_policy).performClick()
        assertFalse(dialog().isShowing)
        assertEquals(Intent.ACTION_VIEW, main.started().action)

        main.click(R.id.ib_info)
        assertTrue(dialog().isShowing)
        // Delete asks the system to uninstall this app's own package.
        dialog().findViewById<View>(R.id.tv_delete).performClick()
        val delete = main.started()
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:com.ixvoro.ant.land", delete.dataString)
    }

    @Test
    fun noDialogAfterDestroy() {
        server = serveCatalogue()
        val controller = Robolectric.buildActivity(Main::class.java).setup()
        controller.get().awaitCatalogue()
        // No dialog was shown earlier in this test, so the latest dialog stays null only if the
        // tap after destroy shows none.
        controller.pause().stop().destroy()
        controller.get().click(R.id.ib_info)
        assertNull(dialog())
    }
}
