/*
 * Drives a RecyclerView whose first row is always a header and whose other rows show either app
 * entries or a single status row. Until success or error is called, the loading flag makes row 1 a
 * loader. After that, row 1 becomes an empty placeholder if no apps were delivered; otherwise each
 * app takes one row, offset by one for the header. The header holds a snapping strip of small
 * previews and action buttons, all of which call the shared repository. App rows load their
 * thumbnails through Coil and open the app when tapped.
 */
package com.ixvoro.theme.adapter

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.request.LoadRequestBuilder

import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R
import com.ixvoro.theme.model.App
import com.ixvoro.theme.snaprecycler.RVPagerSnapHelperListenable

class MainAdapter(private val appRepository: AppRepository) : RecyclerView.Adapter<MainAdapter.Companion.BaseViewHolder>() {
    private val layoutInflater: LayoutInflater = appRepository.activity.layoutInflater
    private val applist = mutableListOf<App>()
    /**
     * Starts true so the first layout shows the loader row; success and error both clear it, and
     * nothing here sets it back to true.
     */
    private var loading = true

    // Header row plus either the apps or a single loader/empty row
    override fun getItemCount() = if (applist.isEmpty()) 2 else applist.count() + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return when (viewType) {
            VIEW_TYPE_APP -> AppViewHolder(layoutInflater.inflate(R.layout.app, parent, false))
            VIEW_TYPE_HEADER -> HeaderViewHolder(appRepository, layoutInflater.inflate(R.layout.header, parent, false))
            VIEW_TYPE_EMPTY -> BaseViewHolder(layoutInflater.inflate(R.layout.empty, parent, false))
            else -> BaseViewHolder(layoutInflater.inflate(R.layout.loader, parent, false))
        }
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        if (viewHolder is HeaderViewHolder) {
            viewHolder.bind(applist.isNotEmpty())
        } else if (viewHolder is AppViewHolder) {
            // The index shifts by one to skip the header: with three apps, positions 1 to 3 read
            // indices 0 to 2.
            val app = applist[position - 1]
            viewHolder.bind(app)
            // The listener captures this app, so a recycled holder gets a new listener for its new
            // app on each bind.
            viewHolder.itemView.setOnClickListener { appRepository.open(app) }
        }
    }

    /**
     * Order matters. The header check comes first so position 0 is never a loader or empty row.
     * Loading is tested before emptiness so that an empty list shows as still loading rather than
     * empty.
     */
    override fun getItemViewType(position: Int) =
        when {
            position == 0 -> VIEW_TYPE_HEADER
            loading -> VIEW_TYPE_LOADER
            applist.isEmpty() -> VIEW_TYPE_EMPTY
            else -> VIEW_TYPE_APP
        }

    internal fun success(themes: List<App>) {
        // Replaces the whole list and redraws every row, so the loader row turns into app rows or,
        // for an empty result, the empty row.
        loading = false
        applist.clear()
        applist.addAll(themes)
        notifyDataSetChanged()
    }

    internal fun error() {
        // Leaves any apps delivered earlier in place; with none, row 1 switches from the loader to
        // the empty row.
        loading = false
        notifyDataSetChanged()
    }

    companion object {
        const val VIEW_TYPE_APP = 2
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_EMPTY = 3
        const val VIEW_TYPE_LOADER = 4

        open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view)

        class HeaderViewHolder(appRepository: AppRepository, view: View) : BaseViewHolder(view) {
            private val recyclerViewScreen: RecyclerView = view.findViewById(R.id.recycler_small)
            private val tvMore: TextView = view.findViewById(R.id.tv_more)

            init {
                recyclerViewScreen.adapter = PreviewSmallAdapter(appRepository, AppRepository.previews)
                RVPagerSnapHelperListenable(5).attachToRecyclerView(recyclerViewScreen)

                view.findViewById<View>(R.id.bt_apply).setOnClickListener { appRepository.applyTheme() }
                view.findViewById<View>(R.id.ib_rate).setOnClickListener { appRepository.rate() }
                view.findViewById<View>(R.id.ib_share).setOnClickListener { appRepository.share() }
                view.findViewById<View>(R.id.ib_info).setOnClickListener { appRepository.info() }
                view.findViewById<View>(R.id.ib_back).setOnClickListener { appRepository.activity.onBackPressed() }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val metrics = view.context.resources.displayMetrics
                    // Elevations are in dp and are multiplied by density to get pixels; for
                    // example, 4 dp at density 3 is 12 px.
                    view.findViewById<ImageView>(R.id.im_logo).elevation = 4 * metrics.density
                    view.findViewById<View>(R.id.header_top).elevation = 2 * metrics.density
                    tvMore.elevation = 4 * metrics.density
                }
            }

            fun bind(show: Boolean) {
                // GONE rather than INVISIBLE, so the label takes no space when there are no apps.
                tvMore.visibility = if (show) View.VISIBLE else View.GONE
            }
        }

        class AppViewHolder(view: View) : BaseViewHolder(view) {
            private val nameView: TextView = view.findViewById(R.id.tv_name)
            private val thumbView: ImageView = view.findViewById(R.id.im_thumbnail)

            init {
                // Thumbnails fill half the screen width, minus a margin
                val metrics = view.context.resources.displayMetrics
                // At a width of 1080 px and density 3, this gives 540 - 24 = 516 px, and the
                // height below becomes 619 px.
                val width = (metrics.widthPixels / 2.0f - 8 * metrics.density).toInt()
                val height = (width * 1.2f).toInt()
                thumbView.layoutParams.width = width
                thumbView.layoutParams.height = height
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.elevation = 2 * metrics.density
                }
            }

            fun bind(app: App) {
                nameView.text = app.appName
                val context = thumbView.context
                val loader: ImageLoader = Coil.imageLoader(context)
                loader.execute(LoadRequestBuilder(context).data(app.thumbUrl).target(thumbView).build())
            }
        }
    }
}
