/*
 * Lays out the cropper once the bitmap and container size are known. The image is scaled to fit
 * the container with a 5% margin and centred, and a starting crop is centred on it; isInitialized
 * is set last.
 */
package com.calbevio.store.ui.modals

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.runtime.MutableState

private class ImageCropperInitializer(
    private val currentBmp: Bitmap?,
    private val containerWidth: Float,
    private val containerHeight: Float,
    private val isCircle: Boolean,
    private val displayedRect: MutableState<RectF>,
    private val cropRect: MutableState<RectF>,
    private val isInitialized: MutableState<Boolean>
) {
    fun run() {
        // Returns early and leaves all three states unchanged until both a bitmap and a positive
        // container size exist.
        val bitmap = currentBmp ?: return
        if (containerWidth <= 0f || containerHeight <= 0f) return

        // Fit the image into the container with a small margin and center it.
        val imgW = bitmap.width.toFloat()
        val imgH = bitmap.height.toFloat()
        // The tighter axis ratio makes the whole image fit. A 1000x800 container with a 2000x1000
        // bitmap gives min(0.5, 0.8) * 0.95 = 0.475, so the image becomes 950x475 at left 25, top
        // 162.5.
        val scale = minOf(containerWidth / imgW, containerHeight / imgH) * 0.95f
        val newW = imgW * scale
        val newH = imgH * scale
        val left = (containerWidth - newW) / 2f
        val top = (containerHeight - newH) / 2f
        val dispRect = RectF(left, top, left + newW, top + newH)
        displayedRect.value = dispRect

        // Circle crops use 80% of the shorter displayed side, which is 380 in the example above.
        val targetCropSize = if (isCircle) {
            minOf(newW, newH) * 0.8f
        } else {
            newW * 0.85f
        }

        // Rectangular crops cover 85% of each displayed side, so they keep the image's aspect
        // ratio.
        val cropW = if (isCircle) targetCropSize else newW * 0.85f
        val cropH = if (isCircle) targetCropSize else newH * 0.85f
        val cropLeft = left + (newW - cropW) / 2f
        val cropTop = top + (newH - cropH) / 2f
        cropRect.value = RectF(cropLeft, cropTop, cropLeft + cropW, cropTop + cropH)
        isInitialized.value = true
    }
}
