/*
 * Runs the theme catalogue screen. create() inflates the layout, sets up a two-column grid and a
 * horizontal preview pager, decides once whether a rating prompt is due, and then starts
 * WebRepository.load with this repository. The results come back through success() or failed().
 * The internal methods handle user actions such as opening a store page, previewing, applying,
 * rating, sharing and the about dialog. Timestamps in SharedPreferences tie applyTheme(), rate()
 * and showRateAlert() to shouldShowRate(). The destroyed flag, set by destroy(), stops dialogs
 * from being shown once the activity is torn down.
 */
package com.ixvoro.theme

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.RatingBar
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixvoro.theme.adapter.MainAdapter
import com.ixvoro.theme.adapter.PreviewAdapter
import com.ixvoro.theme.model.App
import com.ixvoro.theme.network.WebRepository
import com.ixvoro.theme.network.isInstalled
import com.ixvoro.theme.network.isNetworkConnected
import com.ixvoro.theme.snaprecycler.RVPagerSnapHelperListenable
import com.startapp.sdk.adsbase.StartAppAd
import kotlin.random.Random

/**
 * Every view is looked up lazily from the activity, so create() must call setContentView before
 * recyclerView, recyclerViewScreen or the span lookup first touch them; otherwise findViewById
 * would find nothing.
 */
class AppRepository(val activity: Activity) {

    companion object {
        /**
         * These are preference keys for the number of rate taps and for the times of the last rate
         * tap, the last successful theme apply and the last prompt shown, all in epoch
         * milliseconds except the count.
         */
        const val KEY_RATE_COUNT = "count"
        const val KEY_RATE_TIME = "rate_epochtime"
        const val KEY_APPLY_TIME = "apply_epochtime"
        const val KEY_RATE_SHOW_TIME = "show_epochtime"

        /**
         * These asset names feed PreviewAdapter, so the positions passed to fromSmall() are
         * positions in this five-item pager.
         */
        val previews = listOf("scr_1.webp", "scr_2.webp", "scr_3.webp", "scr_4.webp", "scr_5.webp")

        /**
         * These hold the target package and class for applyTheme(). Both start empty, and a null
         * or blank PACKAGE makes applyTheme() show an error dialog instead of launching anything.
         */
        internal var PACKAGE: String? = ""
        internal var CLASS: String? = ""
    }

    private val pref by lazy {
        activity.getSharedPreferences(
            "main_pref",
            Context.MODE_PRIVATE
        )
    }
    private val recyclerView by lazy { activity.findViewById<RecyclerView>(R.id.recycler_main) }
    private val recyclerViewScreen by lazy { activity.findViewById<RecyclerView>(R.id.recycler_screen) }
    private val mainAdapter by lazy { MainAdapter(this) }

    /**
     * showRateAlert() and info() check this flag, so no dialog is shown after destroy().
     */
    private var destroyed = false

    /**
     * create() sets this once, and the first success() clears it, so the prompt appears at most
     * once per create().
     */
    private var isRate = false

    fun create() {
        activity.setContentView(R.layout.main)

        val layoutManager = GridLayoutManager(activity, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // App items take one of the two columns, and every other view type spans the full
                // row.
                return if (mainAdapter.getItemViewType(position) == MainAdapter.VIEW_TYPE_APP)
                    1
                else
                    2
            }
        }

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mainAdapter

        screenPager()

        // This is evaluated before the load starts, so success() can read it from the values left
        // by earlier sessions.
        isRate = shouldShowRate()
        WebRepository.load(this)
    }

    fun destroy() {
        destroyed = true
    }

    /**
     * Returns true when the press closed the full-screen preview pager, so Main skips the default
     * handling. nextInt(3) yields 0, 1 or 2, so about one in three such closes also calls
     * StartAppAd.onBackPressed.
     */
    internal fun backPressed(): Boolean {
        if (recyclerViewScreen.visibility == View.VISIBLE) {
            recyclerViewScreen.visibility = View.GONE

            if (Random.nextInt(3) == 1)
                StartAppAd.onBackPressed(activity)
            return true
        }
        return false
    }

    private fun screenPager() {
        recyclerViewScreen.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recyclerViewScreen.adapter = PreviewAdapter(this, previews)

        val snapHelper = RVPagerSnapHelperListenable()
        snapHelper.attachToRecyclerView(recyclerViewScreen)

        // Elevation exists only from API 21. It is 6 scaled by density, for example 6 × 2.0 = 12
        // px on a density-2 screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            recyclerViewScreen.elevation = 6f * activity.resources.displayMetrics.density
        }
    }

    internal fun failed() {
        mainAdapter.error()
    }

    internal fun success(themes: List<App>) {
        mainAdapter.success(themes)

        // The prompt waits until the list has arrived and appears only if create() found it due.
        if (isRate)
            showRateAlert()
    }

    private fun showRateAlert() {
        // Clearing the flag and stamping the show time first means a later success() cannot reopen
        // the prompt, and shouldShowRate() waits an hour before the next one.
        isRate = false
        pref.edit().putLong(KEY_RATE_SHOW_TIME, System.currentTimeMillis()).apply()

        val view = activity.layoutInflater.inflate(R.layout.rate, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()

        val ratingBar = view.findViewById<RatingBar>(R.id.rating)
        val btnLater = view.findViewById<Button>(R.id.tv_later)
        val btnNow = view.findViewById<Button>(R.id.tv_now)

        // Both buttons start disabled. Later unlocks when the intro animation ends or is
        // cancelled, and Now unlocks only while the rating is above zero.
        btnLater.isEnabled = false
        btnNow.isEnabled = false
        // Ratings above 3 label the button for the store and 3 or below for feedback, so 4 stars
        // gives rate-now and 2 stars gives send-feedback.
        ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
            btnNow.isEnabled = rating > 0
            btnNow.setText(
                if (rating > 3)
                    R.string.btn_rate_now
                else
                    R.string.btn_send_feedback
            )
        }
        val dismiss = View.OnClickListener { dialog.dismiss() }
        btnLater.setOnClickListener(dismiss)
        btnNow.setOnClickListener {
            // This reads the bar's value at click time, using the same threshold as the label, so
            // the button does what its text says.
            if (ratingBar.rating > 3)
                rate()
            else feedback()
        }

        // The bar sweeps from 1 to 5 stars after a 500 ms delay over 1000 ms. Setting the rating
        // fires the change listener, so Now ends enabled with the rate label unless the user
        // changes it.
        val animator = ObjectAnimator.ofFloat(ratingBar, "rating", 1.0f, 2.0f, 3.0f, 4.0f, 5.0f)
            .apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 1000
                startDelay = 500
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        btnLater.isEnabled = true
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                        super.onAnimationCancel(animation)
                        btnLater.isEnabled = true

                        // Cancelling jumps to 5 stars, so the bar ends as a finished sweep would.
                        ratingBar.rating = 5f
                    }
                })
            }

        // The dialog and animator are built but not shown if destroy() already ran.
        if (destroyed)
            return

        // runOnUiThread lets this path run from whichever thread calls success().
        activity.runOnUiThread {
            dialog.show()
            animator.start()
        }
    }

    internal fun open(app: App) {
        openGooglePlay(app.appPackage)
    }

    /**
     * This tries the store app's market scheme first. If starting it throws, for example because
     * no app handles it, it falls back to the store web page.
     */
    private fun openGooglePlay(appPackageName: String) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
            )
        } catch (anfe: Exception) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                )
            )
        }
    }

    /**
     * Opens the full-screen pager at the tapped preview, and backPressed() hides it again.
     */
    internal fun fromSmall(position: Int) {
        recyclerViewScreen.visibility = View.VISIBLE
        recyclerViewScreen.scrollToPosition(position)
    }

    internal fun applyTheme() {

        // With no target package, an online device gets a plain error dialog, while an offline one
        // gets a Retry that reruns WebRepository.load.
        if (PACKAGE.isNullOrBlank()) {
            if (isNetworkConnected(activity.applicationContext)) {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.error_alert)
                    .setMessage(R.string.error_alert_msg2)
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
            } else {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.error_alert)
                    .setMessage(R.string.error_alert_msg)
                    .setPositiveButton(R.string.retry) { _, _ ->
                        WebRepository.load(this)
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show()
            }

            return
        }

        // PACKAGE is non-blank here. CLASS!! sits inside the try, so a null CLASS ends in the
        // toast like any other launch failure.
        val packName = PACKAGE!!
        if (isInstalled(activity.applicationContext, packName)) {
            try {
                // Starts the named class of the target package in a new task and passes this app's
                // package name as the package extra.
                val intent = Intent(Intent.ACTION_VIEW)
                    .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                    .setClassName(packName, CLASS!!)
                    .putExtra("package", activity.packageName)
                activity.startActivity(intent)

                // The time is stamped only after startActivity returns without throwing, and
                // shouldShowRate() compares it with the last rate time.
                pref.edit().putLong(KEY_APPLY_TIME, System.currentTimeMillis()).apply()
            } catch (e: Exception) {
                Toast.makeText(activity, R.string.error_alert_msg2, Toast.LENGTH_LONG).show()
            }
        } else {
            // If the target is not installed, Yes opens its store page.
            AlertDialog.Builder(activity)
                .setTitle(R.string.error_noapp)
                .setMessage(R.string.error_noapp_msg)
                .setPositiveButton(R.string.yes) { _, _ -> openGooglePlay(packName) }
                .setNegativeButton(R.string.no, null)
                .create()
                .show()
        }
    }

    /**
     * Opens a mail chooser whose subject is built from app_name and whose body is empty. Any
     * exception is ignored.
     */
    private fun feedback() {
        try {
            val emailIntent = Intent(
                Intent.ACTION_SENDTO, Uri.parse(
                    "mailto:" + "feedback@app.example"
                )
            )
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Feedback of " + activity.getString(R.string.app_name)
            )

            emailIntent.putExtra(
                Intent.EXTRA_TEXT, ""
            )
            activity.startActivity(Intent.createChooser(emailIntent, "Send Feedback via"))
        } catch (ignore: Exception) {
        }
    }

    /**
     * Bumps the count and stamps the rate time before opening this app's store page. Once the
     * count exceeds 3 the prompt never returns, and a rate time newer than the last apply
     * suppresses it until the next apply.
     */
    internal fun rate() {
        pref.edit()
            .putInt(KEY_RATE_COUNT, pref.getInt(KEY_RATE_COUNT, 0) + 1)
            .putLong(KEY_RATE_TIME, System.currentTimeMillis())
            .apply()
        openGooglePlay(activity.packageName)
    }

    internal fun share() {
        try {
            // The store URL of this app fills the text_template argument.
            val shareBody = activity.getString(
                R.string.text_template,
                "https://play.google.com/store/apps/details?id=${activity.packageName}"
            )
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, shareBody)
            val chooser = Intent.createChooser(intent, "Share...")
            activity.startActivity(chooser)
        } catch (e: Exception) {
        }
    }

    /**
     * Asks the system to uninstall this app. It is reached only from the about dialog.
     */
    private fun delete() {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_DELETE, Uri.parse("package:${activity.packageName}"))
            )
        } catch (e: Exception) {
        }
    }

    internal fun info() {
        val view = activity.layoutInflater.inflate(R.layout.about, null)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // Both entries dismiss the dialog before starting their intent.
        view.findViewById<View>(R.id.tv_privacy_policy).setOnClickListener {
            try {
                dialog.dismiss()
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://203.0.113.24/")
                    )
                )
            } catch (e: Exception) {
            }
        }
        view.findViewById<View>(R.id.tv_delete).setOnClickListener {
            dialog.dismiss()
            delete()
        }

        if (destroyed)
            return

        activity.runOnUiThread {
            dialog.show()
        }
    }

    /**
     * The prompt is due only when a theme was applied after the last rate tap, there have been at
     * most 3 rate taps, and the last prompt is over an hour old. Example: apply at 10:00, never
     * rated (0), count 0, last shown 09:30, now 10:45. Then 10:00 > 0, and 75 min > 60 min gives
     * true. A rate at 11:00 makes the apply time older, which gives false.
     */
    private fun shouldShowRate(): Boolean {
        var result = false

        val applyTime = pref.getLong(KEY_APPLY_TIME, 0)
        // If a theme was never applied, no prompt is ever shown.
        if (applyTime == 0L)
            return false

        if (applyTime > pref.getLong(KEY_RATE_TIME, 0)) {
            if (pref.getInt(KEY_RATE_COUNT, 0) > 3)
                return false

            val showEpoch = pref.getLong(KEY_RATE_SHOW_TIME, 0)
            if (System.currentTimeMillis() - showEpoch > 60 * 60 * 1000)
                result = true
        }

        return result
    }
}
