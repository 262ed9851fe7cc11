/*
 * Shows small previews of asset images and serves as the snapping preview strip inside the main
 * adapter's header. Each holder starts with a back listener from init. onBindViewHolder replaces
 * that listener, so any bound item instead reports its position to the repository through
 * fromSmall.
 */
package com.ixvoro.theme.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.request.LoadRequestBuilder

import com.ixvoro.theme.AppRepository
import com.ixvoro.theme.R

class PreviewSmallAdapter(private val appRepository: AppRepository, private val screens: List<String>
) : RecyclerView.Adapter<PreviewSmallAdapter.Companion.ScreenPreviewHolder>() {
    private val mInflater: LayoutInflater = appRepository.activity.layoutInflater

    override fun getItemCount(): Int {
        return screens.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenPreviewHolder {
        val view = mInflater.inflate(R.layout.small_screen, parent, false)
        return ScreenPreviewHolder(appRepository, view)
    }

    override fun onBindViewHolder(holder: ScreenPreviewHolder, position: Int) {
        holder.bind(screens[position])
        // The position is captured at bind time, so the value passed is the index this item had
        // when it was last bound.
        holder.itemView.setOnClickListener { appRepository.fromSmall(position) }
    }

    companion object {
        class ScreenPreviewHolder(appRepository: AppRepository, listPageView: View
        ) : RecyclerView.ViewHolder(listPageView) {
            private val preview = listPageView.findViewById<ImageView>(R.id.preview)

            fun bind(model: String) {
                val context = preview.context
                val loader: ImageLoader = Coil.imageLoader(context)
                // The model is appended to the assets images path, so it must be a file name
                // relative to that folder.
                loader.execute(LoadRequestBuilder(context).data("file:///android_asset/images/$model").target(preview).build())
            }

            init {
                listPageView.setOnClickListener { appRepository.backPressed() }
            }
        }
    }
}
