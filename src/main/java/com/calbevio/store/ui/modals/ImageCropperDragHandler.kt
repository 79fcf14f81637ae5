/*
 * Turns drag gestures into edits of a shared crop rectangle bounded by the displayed image
 * rectangle. When a drag starts, the touch point picks a corner within handleRadiusPx or the body,
 * and the choice is stored in activeDragHandle. Each later drag delta then shifts the whole
 * rectangle or moves that corner while the opposite edges stay fixed. Corner drags keep every side
 * at least minSizePx long and, for circle crops, keep the rectangle square.
 */
package com.calbevio.store.ui.modals

import android.graphics.RectF
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.sqrt

/**
 * Holds no state of its own: the chosen handle, the crop and the image bounds all live in the
 * passed MutableState objects, so they persist between gestures.
 */
private class ImageCropperDragHandler(
    private val handleRadiusPx: Float,
    private val cropRect: MutableState<RectF>,
    private val activeDragHandle: MutableState<DragHandle>,
    private val minSizePx: Float,
    private val isCircle: Boolean,
    private val displayedRect: MutableState<RectF>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // onDragStart fires once the touch slop is passed, onDrag fires per movement, and
        // onDragEnd or onDragCancel resets the handle to NONE.
        detectDragGestures(
            onDragStart = { offset: Offset ->
                val px = offset.x
                val py = offset.y
                val currentCrop = cropRect.value
                // Corners take priority over the body of the crop rectangle.
                val handle = when {
                    // Checked in this order, so when the handle circles overlap on a small
                    // rectangle, TOP_LEFT wins; a touch just outside the rectangle but near a
                    // corner still grabs that corner.
                    distance(px, py, currentCrop.left, currentCrop.top) < handleRadiusPx -> DragHandle.TOP_LEFT
                    distance(px, py, currentCrop.right, currentCrop.top) < handleRadiusPx -> DragHandle.TOP_RIGHT
                    distance(px, py, currentCrop.left, currentCrop.bottom) < handleRadiusPx -> DragHandle.BOTTOM_LEFT
                    distance(px, py, currentCrop.right, currentCrop.bottom) < handleRadiusPx -> DragHandle.BOTTOM_RIGHT
                    currentCrop.contains(px, py) -> DragHandle.BODY
                    else -> DragHandle.NONE
                }
                activeDragHandle.value = handle
            },
            onDragEnd = {
                activeDragHandle.value = DragHandle.NONE
            },
            onDragCancel = {
                activeDragHandle.value = DragHandle.NONE
            },
            onDrag = { change: PointerInputChange, dragAmount: Offset ->
                change.consume()
                val dx = dragAmount.x
                val dy = dragAmount.y
                val r = RectF(cropRect.value)
                val dispRect = displayedRect.value

                when (activeDragHandle.value) {
                    DragHandle.BODY -> {
                        var newLeft = r.left + dx
                        var newTop = r.top + dy
                        var newRight = r.right + dx
                        var newBottom = r.bottom + dy
                        
                        // Shift the whole rectangle back inside the displayed image.
                        if (newLeft < dispRect.left) { newRight += (dispRect.left - newLeft); newLeft = dispRect.left }
                        // Each overshoot moves both edges by the same amount, so the size is kept.
                        // For example, with display right 300, crop right 290 and dx 20, newRight
                        // is 310, so both edges shift left by 10 and the right edge lands at 300.
                        if (newRight > dispRect.right) { newLeft -= (newRight - dispRect.right); newRight = dispRect.right }
                        if (newTop < dispRect.top) { newBottom += (dispRect.top - newTop); newTop = dispRect.top }
                        if (newBottom > dispRect.bottom) { newTop -= (newBottom - dispRect.bottom); newBottom = dispRect.bottom }
                        
                        // A new RectF is assigned rather than r being mutated, because mutating
                        // the held object would not notify readers of the state.
                        cropRect.value = RectF(newLeft, newTop, newRight, newBottom)
                    }
                    // The coerceIn ranges stop the corner at the image edge and keep each side at
                    // least minSizePx long.
                    DragHandle.TOP_LEFT -> {
                        var newL = (r.left + dx).coerceIn(dispRect.left, r.right - minSizePx)
                        var newT = (r.top + dy).coerceIn(dispRect.top, r.bottom - minSizePx)
                        // The smaller side wins and the corner is pulled toward the fixed
                        // bottom-right. From (50,50,150,150) with dx -20 and dy 10, width 120 and
                        // height 90 give size 90, so the result is (60,60,150,150).
                        if (isCircle) {
                            val size = minOf(r.right - newL, r.bottom - newT)
                            newL = r.right - size
                            newT = r.bottom - size
                        }
                        cropRect.value = RectF(newL, newT, r.right, r.bottom)
                    }
                    // Mirrors TOP_LEFT, with the left and bottom edges held fixed.
                    DragHandle.TOP_RIGHT -> {
                        var newR = (r.right + dx).coerceIn(r.left + minSizePx, dispRect.right)
                        var newT = (r.top + dy).coerceIn(dispRect.top, r.bottom - minSizePx)
                        if (isCircle) {
                            val size = minOf(newR - r.left, r.bottom - newT)
                            newR = r.left + size
                            newT = r.bottom - size
                        }
                        cropRect.value = RectF(r.left, newT, newR, r.bottom)
                    }
                    DragHandle.BOTTOM_LEFT -> {
                        var newL = (r.left + dx).coerceIn(dispRect.left, r.right - minSizePx)
                        var newB = (r.bottom + dy).coerceIn(r.top + minSizePx, dispRect.bottom)
                        if (isCircle) {
                            val size = minOf(r.right - newL, newB - r.top)
                            newL = r.right - size
                            newB = r.top + size
                        }
                        cropRect.value = RectF(newL, r.top, r.right, newB)
                    }
                    DragHandle.BOTTOM_RIGHT -> {
                        var newR = (r.right + dx).coerceIn(r.left + minSizePx, dispRect.right)
                        var newB = (r.bottom + dy).coerceIn(r.top + minSizePx, dispRect.bottom)
                        // Here the top-left corner is the anchor, so squaring trims the right or
                        // bottom edge.
                        if (isCircle) {
                            val size = minOf(newR - r.left, newB - r.top)
                            newR = r.left + size
                            newB = r.top + size
                        }
                        cropRect.value = RectF(r.left, r.top, newR, newB)
                    }
                    // A drag that began outside the rectangle and away from every corner leaves
                    // the crop untouched, though the change is still consumed above.
                    DragHandle.NONE -> {}
                }
            }
        )
    }

    /**
     * Euclidean distance between two points, used for the corner hit test.
     */
    private fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x1 - x2
        val dy = y1 - y2
        return sqrt(dx * dx + dy * dy)
    }
}
