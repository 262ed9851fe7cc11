package com.ixvoro.theme.snaprecycler

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** Snaps to one page, and lets one fling move at most [maxPages] pages. */
class RVPagerSnapHelperListenable(private val maxPages: Int = 1) : PagerSnapHelper() {

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val target = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
        // A maxPages of 1 or less keeps PagerSnapHelper's one-page target.
        if (maxPages <= 1 || target == RecyclerView.NO_POSITION) return target
        val snapView = findSnapView(layoutManager) ?: return target

        // Pages that the fling would travel, bounded by maxPages
        val horizontal = layoutManager.canScrollHorizontally()
        val distance = calculateScrollDistance(velocityX, velocityY)[if (horizontal) 0 else 1]
        val page = if (horizontal) snapView.width else snapView.height
        // Division truncates: a 3000 px fling over 700 px pages gives 4, then the cap applies.
        // Zero-size pages fall back to the default target.
        val pages = if (page > 0) (distance / page).coerceIn(-maxPages, maxPages) else 0
        if (pages == 0) return target
        // Clamped so that a fling near either end stays on a real item.
        return (layoutManager.getPosition(snapView) + pages).coerceIn(0, layoutManager.itemCount - 1)
    }
}
