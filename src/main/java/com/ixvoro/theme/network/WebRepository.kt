/*
 * Fetches a JSON catalogue from the catalogue_url resource and parses it into a launcher package,
 * a class name and a list of App entries. It reports the result to the given AppRepository.
 * Alongside, it offers helpers that check connectivity and whether a package is installed. The
 * static AppRepository.PACKAGE and CLASS are written only on success, just before success is
 * called.
 */
package com.ixvoro.theme.network

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import com.ixvoro.theme.model.App
import org.json.JSONObject
import java.net.URL

object WebRepository {

    // Reads the catalogue off the main thread, then hands it to the repository on the main thread
    fun load(appRepository: AppRepository) {
        val activity = appRepository.activity
        val url = activity.getString(R.string.catalogue_url)
        Thread {
            // Any failure becomes null, so failed is called rather than success with a partial
            // list: an unreachable host, text that is not JSON, or a missing key such as "apps".
            val catalogue = try {
                val json = JSONObject(URL(url).readText())
                val list = json.getJSONArray("apps")
                // The Triple carries package, class and apps together, so all three are applied in
                // one step on the UI thread.
                Triple(json.getString("package"), json.getString("class"), (0 until list.length()).map { i ->
                    val app = list.getJSONObject(i)
                    App(app.getString("appName"), app.getString("appPackage"), app.getString("thumbUrl"))
                })
            } catch (e: Exception) {
                null
            }
            activity.runOnUiThread {
                if (catalogue == null) {
                    appRepository.failed()
                } else {
                    AppRepository.PACKAGE = catalogue.first
                    AppRepository.CLASS = catalogue.second
                    appRepository.success(catalogue.third)
                }
            }
        }.start()
    }
}

fun isNetworkConnected(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // A null activeNetworkInfo counts as offline.
    return manager.activeNetworkInfo?.isConnected == true
}

/**
 * getPackageInfo throws NameNotFoundException for an absent package, and only that exception maps
 * to false.
 */
fun isInstalled(context: Context, packageName: String) = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
