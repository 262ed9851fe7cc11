/*
 * Launches Main without starting a catalogue server and waits for pictures to load. It then prints
 * the visible view tree and saves a PNG of the whole window to target/main.png. Native graphics
 * mode and the fixed 360 by 760 dp screen make the drawing real and the image size steady.
 */
package com.ixvoro.ant.land

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** README's start command: starts Main, prints what its screen shows and draws it into target/main.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class StartMain {

    /**
     * Walks the view tree depth first, skipping hidden views together with their children, and
     * indents two spaces per level.
     */
    private fun show(view: View, indent: String = "") {
        if (view.visibility != View.VISIBLE) return
        // Only positive ids are looked up, so views without an id print no name.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        println("$indent${view.javaClass.simpleName} $id ${(view as? TextView)?.text ?: ""}".trimEnd())
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }

    @Test
    fun start() {
        val main = Robolectric.buildActivity(Main::class.java).setup().get().awaitCatalogue()
        // Lets Coil draw the pictures
        repeat(20) { Thread.sleep(50); idle(50) }
        val content = main.findViewById<View>(android.R.id.content)
        show(content)

        val window = main.window.decorView
        // The bitmap takes the laid-out size of the decor view, so the whole window, including
        // system decor, is drawn.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/main.png")
    }
}
