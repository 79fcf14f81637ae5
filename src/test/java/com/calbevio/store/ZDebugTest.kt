package com.calbevio.store

import android.view.View
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import com.calbevio.store.stubs.Device
import com.calbevio.store.stubs.StoreServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZDebugTest {
    @Test
    fun dump() {
        val server = StoreServer(File("stubs/data"), File("stubs/files")).start(18787)
        val d = Device().launch()
        d.waitFor("Extensions")
        d.tap("Menu")
        d.idle(1000)
        val root = (d.activity.window.decorView as android.view.ViewGroup)
        fun findRoots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v) else if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { findRoots(v.getChildAt(it)) } else emptyList()
        val r = findRoots(root).first()
        fun dump(n: SemanticsNode, depth: Int) {
            println("  ".repeat(depth) + n.id + " " + n.boundsInWindow + " " + n.config.toString().take(150))
            n.children.forEach { dump(it, depth + 1) }
        }
        dump(r.semanticsOwner.unmergedRootSemanticsNode, 0)
        d.close(); server.stop()
    }
}
