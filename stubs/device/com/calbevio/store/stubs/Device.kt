// Device stand-in: runs MainActivity under Robolectric (this project's host instead of a phone) and
// lets a person or a test use it: read the screen's texts, tap, type, scroll, go back, answer an
// image picker, take a screenshot, and see toasts, the clipboard, started intents and saved files.
// It also does what the phone's DownloadManager would: fetch each enqueued download to its file.
package com.calbevio.store.stubs

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.calbevio.store.MainActivity
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import sun.misc.Unsafe

class Device {
    private val roots = mutableListOf<ViewRootForTest>()
    private var controller: ActivityController<MainActivity>? = null
    private var toastsSeen = 0
    private val downloadsDone = mutableSetOf<Long>()

    val activity: MainActivity get() = controller!!.get()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    init {
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
    }

    fun launch(): Device {
        freshUiDispatcher()
        // FileProvider caches each authority's folders, which Robolectric makes anew for every test.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return this
    }

    /**
     * Robolectric gives each test a new Choreographer and main looper queue, while Compose keeps the
     * main thread's UI dispatcher, bound to the first ones, in a static lazy: put a fresh one there.
     */
    private fun freshUiDispatcher() {
        val constructor = AndroidUiDispatcher::class.java.getDeclaredConstructor(Choreographer::class.java, Handler::class.java)
        constructor.isAccessible = true
        val dispatcher = constructor.newInstance(Choreographer.getInstance(), Handler.createAsync(Looper.getMainLooper()))
        val field = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate")
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), lazyOf(dispatcher + dispatcher.frameClock))
    }

    /** A new MainActivity, as after the app was closed and opened again; app data is kept. */
    fun restart() {
        controller?.pause()?.stop()?.destroy()
        roots.clear()
        launch()
    }

    fun close() {
        controller?.pause()?.stop()?.destroy()
        ViewRootForTest.onViewCreatedCallback = null
    }

    /** Lets frames and posted work run for [millis] of app time, giving background threads real time too. */
    fun idle(millis: Long = 200) {
        var left = millis
        while (left > 0) {
            // As Compose's own test rule does: state written outside a composition reaches it now.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // Nothing draws here, and Compose lays out again in its draw pass: do that pass's layout.
            liveRoots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(4)
            left -= 16
        }
        completeDownloads()
    }

    private fun liveRoots() = roots.filter { (it as View).isAttachedToWindow }

    /** The nodes inside their window (a closed drawer lies off-screen to the left). */
    private fun nodes(merged: Boolean): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            val bounds = node.boundsInWindow
            if (bounds.right > 0f && bounds.bottom > 0f) out.add(node)
            node.children.forEach(::walk)
        }
        // The last attached root is the topmost window (a dialog over the activity).
        liveRoots().reversed().forEach {
            walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode)
        }
        return out
    }

    private fun texts(node: SemanticsNode): List<String> {
        val c = node.config
        return (c.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (c.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    /** Texts and content descriptions on screen, topmost window first, one a line. */
    fun screen(): List<String> = nodes(merged = false).flatMap(::texts).filter { it.isNotBlank() }

    fun has(text: String) = screen().any { it.contains(text) }

    private fun find(text: String): SemanticsNode? = nodes(merged = true).firstOrNull { n -> texts(n).any { it.contains(text) } }

    /**
     * Taps the first clickable whose text or description is [text], else the first that contains it,
     * else the clickable that holds the first node containing it.
     */
    fun tap(text: String) {
        val clickables = nodes(merged = true).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        var node = clickables.firstOrNull { n -> texts(n).any { it == text } }
            ?: clickables.firstOrNull { n -> texts(n).any { it.contains(text) } }
            ?: find(text) ?: throw IllegalStateException("Nothing on screen contains \"$text\"")
        while (node.config.getOrNull(SemanticsActions.OnClick) == null) {
            node = node.parent ?: throw IllegalStateException("\"$text\" is not clickable")
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the field whose label, placeholder or value contains [label]. */
    fun type(label: String, text: String) {
        val field = nodes(merged = true).firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null && texts(n).any { it.contains(label) }
        } ?: throw IllegalStateException("No field \"$label\"")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Scrolls the screen's lists until [text] shows. */
    fun scroll(text: String) {
        repeat(40) {
            if (has(text)) return
            // The topmost window's longest list.
            val scrollable = nodes(merged = true).filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                .groupBy { it.root }.values.firstOrNull()?.maxByOrNull { it.size.height } ?: throw IllegalStateException("Nothing scrolls")
            scrollable.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 500f)
            idle(100)
        }
        throw IllegalStateException("\"$text\" did not show")
    }

    fun back() {
        val decor = (liveRoots().lastOrNull() as? View)?.rootView ?: activity.window.decorView
        decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    /** Waits up to [seconds] for [text] to show. */
    fun waitFor(text: String, seconds: Int = 20): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            if (has(text)) return true
            idle(100)
        }
        return has(text)
    }

    /** Answers the open image picker with [file]. */
    fun pick(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: throw IllegalStateException("No picker is open")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
        idle()
    }

    /** Saves what the screen shows (the activity and any dialogs over it) as a PNG. */
    fun screenshot(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        liveRoots().map { (it as View).rootView }.distinct().filter { it != decor }.forEach { window ->
            canvas.save()
            canvas.translate((decor.width - window.width) / 2f, (decor.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
        ImageIO.write(image, "png", file)
    }

    /** Toasts shown since last asked. */
    fun toasts(): List<String> {
        val shown = shadowOf(context as android.app.Application).shownToasts
        // ShadowToast keeps each toast's text in a private field.
        val text = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }
        val new = shown.drop(toastsSeen).map { text.get(shadowOf(it))?.toString() ?: "" }
        toastsSeen = shown.size
        return new
    }

    fun clipboard(): String? {
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        return clip?.getItemAt(0)?.text?.toString()
    }

    /** Activities started since last asked, oldest first. */
    fun intents(): List<Intent> = generateSequence { shadowOf(context as android.app.Application).nextStartedActivity }.toList().reversed()

    /** Files saved to the public Downloads folder and the app's own downloads, with sizes. */
    fun files(): List<File> = listOfNotNull(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        context.filesDir
    ).flatMap { dir -> dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".json") && !it.name.endsWith(".xml") } ?: emptyList() }

    /** The phone's DownloadManager: fetches every enqueued request to its destination. */
    private fun completeDownloads() {
        // ShadowDownloadManager keeps its requests by id in a private map.
        @Suppress("UNCHECKED_CAST")
        val requests = ShadowDownloadManager::class.java.getDeclaredField("requestMap").apply { isAccessible = true }
            .get(null) as Map<Long, DownloadManager.Request>
        for ((id, request) in requests.toMap()) {
            if (!downloadsDone.add(id)) continue
            val shadow = shadowOf(request)
            val target = File(shadow.destination.path!!)
            target.parentFile?.mkdirs()
            try {
                URL(shadow.uri.toString()).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
                shadow.status = DownloadManager.STATUS_SUCCESSFUL
            } catch (e: Exception) {
                shadow.status = DownloadManager.STATUS_FAILED
            }
        }
    }
}
