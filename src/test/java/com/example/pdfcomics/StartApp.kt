package com.example.pdfcomics

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.pdfcomics.stubs.HostStandIns
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app on the Robolectric host as a user would, on a fresh install:
 * `mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dpdf=/path/file.pdf]`.
 * With -Dpdf the file is put in the device's Download folder and handed to MainActivity as a VIEW
 * intent (a content uri of the external-storage documents provider, as a file manager hands it).
 * The screen is drawn to target/screens/start.png (an open dialog to start-dialog.png) and the
 * texts shown are printed. Named so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        HostStandIns.install()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("pdf")?.takeIf { it.isNotBlank() }?.let { path ->
            val source = File(path)
            val copy = File(Environment.getExternalStorageDirectory(), "${Environment.DIRECTORY_DOWNLOADS}/${source.name}")
            copy.parentFile!!.mkdirs()
            source.copyTo(copy, overwrite = true)
            intent.setAction(Intent.ACTION_VIEW)
                .setDataAndType(HostStandIns.documentUriOf(copy), "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            println("handing over ${copy.name} as ${intent.data}")
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        // Settings, Room and imports run on background threads: give them real time, then let the
        // main looper run what they posted.
        repeat(20) {
            Thread.sleep(150)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }

        val dir = File("target/screens").apply { mkdirs() }
        println("activity finishing: ${activity.isFinishing}")
        draw(activity.window.decorView, File(dir, "start.png"))
        println("== texts shown ==")
        printTexts(activity.window.decorView)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val decor = dialog.window!!.decorView
            draw(decor, File(dir, "start-dialog.png"))
            println("== texts in the dialog ==")
            printTexts(decor)
        }
    }

    private fun draw(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("drawn ${file.path} (${bitmap.width}x${bitmap.height})")
    }

    private fun printTexts(view: View) {
        when {
            view is RootForTest -> printNode(view.semanticsOwner.unmergedRootSemanticsNode)
            view is TextView && view.isShown -> println(view.text)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun printNode(node: SemanticsNode) {
        val config = node.config
        config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        config.getOrNull(SemanticsProperties.EditableText)?.let { println("[field] ${it.text}") }
        config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[icon] $it") }
        node.children.forEach { printNode(it) }
    }
}
