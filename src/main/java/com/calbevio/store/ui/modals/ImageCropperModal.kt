/*
 * Shows a full-screen dialog that loads an image from a Uri, lets the user rotate it in 90° steps
 * and drag a crop box over it, then writes the chosen pixels to a cache file. Data flows one way:
 * decodeBitmapWithOrientation fills rawBitmap, the rotation effect turns that into activeBitmap,
 * and the fitting effect lays activeBitmap into the canvas as imageRect and places a default
 * selection. Drag gestures then change only selection, and Crop & Apply maps selection back to
 * bitmap pixels through imageRect. imageRect and selection share one space, canvas pixels, and
 * selection means nothing until the fitting effect has run and set showCropper.
 */
package com.calbevio.store.ui.modals

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs

/**
 * Entry point of the cropper. When isCircle is true it changes the title, locks corner drags to a
 * square, draws a ring and writes a circular PNG; otherwise it writes a rectangular JPEG. The
 * close icon, Cancel and the dialog's dismiss request all call onDismiss. A successful crop calls
 * only onCropSuccess, so the dialog stays until the caller removes it.
 */
@Composable
fun ImageCropperModal(
    imageUri: Uri,
    isCircle: Boolean,
    onCropSuccess: (Bitmap, Uri) -> Unit,
    onDismiss: () -> Unit
) {
    // Needed for the content resolver reads in decodeBitmapWithOrientation and for cacheDir when
    // the crop is exported.
    val context = LocalContext.current
    // Converts the dp touch radius and minimum box size into the pixel space that drag offsets and
    // selection use.
    val density = LocalDensity.current

    // States
    var rawBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Total rotation, cycled 0 → 90 → 180 → 270 → 0 by the modulo in the Rotate button. It is
    // always applied to the unrotated rawBitmap, so repeated taps never stack rotations on an
    // already rotated copy.
    var rotationAngle by remember { mutableFloatStateOf(0f) }
    // The bitmap that is drawn and cropped. A new instance re-runs the fitting effect, rebuilds
    // the ImageBitmap and restarts the pointerInput block, because all three are keyed on it.
    var activeBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Set while a crop runs. It is checked at the top of the click handler and also disables the
    // button.
    var isProcessing by remember { mutableStateOf(false) }

    // Mathematical boundarys
    var imageRect by remember { mutableStateOf(RectF()) } // actual coords of the rendered image on canvas
    // Kept in canvas pixel coordinates, like imageRect. Each drag step replaces it with a new
    // RectF instead of mutating it, so the state change triggers a redraw.
    var selection by remember { mutableStateOf(RectF()) } // the current bounding rectangle selected by user
    // Only ever set to true. After a rotation the canvas stays on screen while the fitting effect
    // recomputes imageRect and selection for the new bitmap.
    var showCropper by remember { mutableStateOf(false) }
    // Chosen once in onDragStart and read on every onDrag event of the same gesture.
    var dragHandle by remember { mutableStateOf(DragHandle.NONE) }

    // Initial load & setup
    LaunchedEffect(imageUri) {
        // Runs in the effect's coroutine with no dispatcher switch. If it returns null, both
        // bitmaps stay null: the spinner stays up and Crop & Apply stays disabled.
        val loaded = decodeBitmapWithOrientation(context, imageUri)
        // rawBitmap stays the unrotated source that every later rotation is computed from.
        rawBitmap = loaded
        activeBitmap = loaded
    }

    // Rotate logic
    LaunchedEffect(rawBitmap, rotationAngle) {
        // Returns until the initial decode has produced a bitmap.
        val src = rawBitmap ?: return@LaunchedEffect
        // At 0° the source instance itself is reused, so Reset after a rotation shows rawBitmap
        // again without making a copy.
        if (rotationAngle == 0f) {
            activeBitmap = src
        } else {
            // Rotates about the origin. createBitmap shifts the result so it lands fully in the
            // new bitmap, and for 90° and 270° it swaps the dimensions: a 1200 × 1600 source
            // becomes 1600 × 1200.
            val matrix = Matrix().apply { postRotate(rotationAngle) }
            // The filter flag turns on bilinear filtering while the matrix is applied.
            activeBitmap = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        }
    }

    // Full screen modal configuration
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            decorFitsSystemWindows = true,
            usePlatformDefaultWidth = false,
            dismissOnClickOutside = false
        )
    ) {
        // Custom backdrop
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0F172A))
        ) {
            // SpaceBetween pins the header to the top and the controls to the bottom. The canvas
            // frame takes the remaining height through weight(1f).
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ── Header: Title and Close ──
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = if (isCircle) "Crop Profile Picture" else "Crop Payment Slip",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Drag corners or box with your finger to select area",
                            color = Color(0xFF94A3B8),
                            fontSize = 12.sp
                        )
                    }
                    // Close Button
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF1E293B))
                            .border(1.dp, Color(0xFF334155), CircleShape)
                            .clickable { onDismiss() },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White
                        )
                    }
                }

                // ── Cropper Canvas Frame ──
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(vertical = 12.dp)
                ) {
                    // These are pixel constraints. The maximum height is whatever the weighted
                    // slot leaves after the header and controls.
                    val viewWidth = constraints.maxWidth.toFloat()
                    val viewHeight = constraints.maxHeight.toFloat()

                    // At density 2 this is 72 px. A touch counts for a corner when both its x and
                    // y distances are under this value, so the grab zone is a square, not a
                    // circle.
                    val touchRadius = with(density) { 36.dp.toPx() } // Grabbable radius around each corner
                    // At density 2 this is 160 px. It is enforced on both width and height after
                    // every drag step.
                    val minSelectionSize = with(density) { 80.dp.toPx() }

                    // Runs again on every rotation and on every canvas resize. Each run rebuilds
                    // imageRect and replaces the user's selection with the default box.
                    LaunchedEffect(activeBitmap, viewWidth, viewHeight) {
                        val bmp = activeBitmap ?: return@LaunchedEffect
                        // Skips the run while layout has not yet produced a usable size, so the
                        // ratio math never divides by zero.
                        if (viewWidth == 0f || viewHeight == 0f) return@LaunchedEffect

                        // Automatically size and scale the image to fit inside canvas frame
                        val bmpRatio = bmp.width.toFloat() / bmp.height.toFloat()
                        val canvasRatio = viewWidth / viewHeight

                        var w: Float
                        var h: Float
                        var offsetX: Float
                        var offsetY: Float

                        // Letterbox fit that keeps the aspect ratio. Example: canvas 1000 × 1500
                        // (ratio 0.667) and bitmap 1600 × 1200 (ratio 1.333) take the fit-to-width
                        // branch, giving w = 1000, h = 750, offsetY = 375.
                        if (bmpRatio > canvasRatio) {
                            // Fit to width
                            w = viewWidth
                            h = w / bmpRatio
                            offsetX = 0f
                            offsetY = (viewHeight - h) / 2f
                        } else {
                            // Fit to height
                            h = viewHeight
                            w = h * bmpRatio
                            offsetY = 0f
                            offsetX = (viewWidth - w) / 2f
                        }
                        // Continuing the example, imageRect becomes (0, 375, 1000, 1125). Drawing,
                        // clamping and pixel mapping all use this rect.
                        imageRect = RectF(offsetX, offsetY, offsetX + w, offsetY + h)

                        // Set default selection box (Circle or Rect)
                        val coverage = 0.85f // 85% of the image initially
                        // In the example newW = 850 and newH = 637.5. Centering them gives sx = 75
                        // and sy = 375 + 56.25 = 431.25.
                        val newW = w * coverage
                        val newH = h * coverage
                        val sx = offsetX + (w - newW) / 2f
                        val sy = offsetY + (h - newH) / 2f

                        // The circle square is 0.8 of the shorter covered side, centered in the
                        // covered box. In the example side = 510 and the rect is (245, 495, 755,
                        // 1005), whose center (500, 750) is also the center of the image.
                        selection = if (isCircle) {
                            // Square selection for circles
                            val side = minOf(newW, newH) * 0.8f
                            RectF(sx + (newW - side) / 2f, sy + (newH - side) / 2f,
                                sx + (newW - side) / 2f + side, sy + (newH - side) / 2f + side)
                        } else {
                            RectF(sx, sy, sx + newW, sy + newH)
                        }
                        // Only from this point do imageRect and selection hold real values, so
                        // this flag gates the canvas and the crop button.
                        showCropper = true
                    }

                    // Both conditions are required, because the gesture code and the drawing read
                    // selection and imageRect, which are empty until the fitting effect has run.
                    if (activeBitmap != null && showCropper) {
                        // Keyed on the bitmap, so the conversion happens once per loaded or
                        // rotated bitmap instead of on every redraw during a drag.
                        val imageBitmap = remember(activeBitmap) { activeBitmap!!.asImageBitmap() }

                        // Gesture listener
                        Canvas(
                            modifier = Modifier
                                .fillMaxSize()
                                .pointerInput(activeBitmap) {
                                    // The lambdas read selection, imageRect and dragHandle through
                                    // their state delegates, so each event sees current values
                                    // even though this block restarts only when activeBitmap
                                    // changes.
                                    detectDragGestures(
                                        onDragStart = { offset ->
                                            val l = selection.left
                                            val t = selection.top
                                            val r = selection.right
                                            val b = selection.bottom

                                            dragHandle = when {
                                                // Corners are tested before BODY, so a touch
                                                // within touchRadius of a corner resizes even when
                                                // it lands inside the box. If corner zones overlap,
                                                // the first matching branch wins.
                                                abs(offset.x - l) < touchRadius && abs(offset.y - t) < touchRadius -> DragHandle.TOP_LEFT
                                                abs(offset.x - r) < touchRadius && abs(offset.y - t) < touchRadius -> DragHandle.TOP_RIGHT
                                                abs(offset.x - l) < touchRadius && abs(offset.y - b) < touchRadius -> DragHandle.BOTTOM_LEFT
                                                abs(offset.x - r) < touchRadius && abs(offset.y - b) < touchRadius -> DragHandle.BOTTOM_RIGHT
                                                // A touch outside every corner zone and outside the
                                                // box gives NONE, which leaves the edges where they
                                                // are for the whole gesture.
                                                offset.x >= l && offset.x <= r && offset.y >= t && offset.y <= b -> DragHandle.BODY
                                                else -> DragHandle.NONE
                                            }
                                        },
                                        onDrag = { change, dragAmount ->
                                            change.consume()
                                            val imageLeft = imageRect.left
                                            val imageTop = imageRect.top
                                            val imageRight = imageRect.right
                                            val imageBottom = imageRect.bottom

                                            var newLeft = selection.left
                                            var newTop = selection.top
                                            var newRight = selection.right
                                            var newBottom = selection.bottom

                                            when (dragHandle) {
                                                // Moves all four edges by the same delta, so the
                                                // size never changes. The checks below then push the
                                                // box back inside the image by the amount it
                                                // overshot.
                                                DragHandle.BODY -> {
                                                    newLeft += dragAmount.x
                                                    newRight += dragAmount.x
                                                    newTop += dragAmount.y
                                                    newBottom += dragAmount.y

                                                    // Constrain inside imageRect bounds
                                                    if (newLeft < imageLeft) {
                                                        // The opposite edge shifts by the same overshoot, so
                                                        // the width is kept. Example: imageLeft 0, box at
                                                        // left 10 with width 300, drag by −25 gives left −15
                                                        // and right 285; after the shift, left is 0 and
                                                        // right is 300.
                                                        newRight += (imageLeft - newLeft)
                                                        newLeft = imageLeft
                                                    }
                                                    if (newTop < imageTop) {
                                                        // The vertical counterpart: bottom moves down by the
                                                        // amount top went above the image, so the height is
                                                        // kept.
                                                        newBottom += (imageTop - newTop)
                                                        newTop = imageTop
                                                    }
                                                    if (newRight > imageRight) {
                                                        // A right-side overshoot pulls left back by the same
                                                        // amount. If the box were wider than the image, left
                                                        // would then fall below imageLeft, which these
                                                        // checks do not revisit.
                                                        newLeft -= (newRight - imageRight)
                                                        newRight = imageRight
                                                    }
                                                    if (newBottom > imageBottom) {
                                                        // The bottom counterpart: top moves up by the amount
                                                        // bottom went past the image.
                                                        newTop -= (newBottom - imageBottom)
                                                        newBottom = imageBottom
                                                    }
                                                }
                                                DragHandle.TOP_LEFT -> {
                                                    if (isCircle) {
                                                        // For this corner, outward is negative x and y. min
                                                        // takes whichever component moves the corner further
                                                        // out, and both edges move by that same d, so the
                                                        // box stays square. Example: a drag of (−6, 2) gives
                                                        // d = −6, and the square grows by 6 px.
                                                        val d = minOf(dragAmount.x, dragAmount.y)
                                                        newLeft += d
                                                        newTop += d
                                                    } else {
                                                        // In rectangle mode each edge follows its own axis,
                                                        // so the aspect ratio is free. Edges can even cross,
                                                        // and the minimum-size step below then rebuilds the
                                                        // box from the fixed side.
                                                        newLeft += dragAmount.x
                                                        newTop += dragAmount.y
                                                    }
                                                }
                                                DragHandle.TOP_RIGHT -> {
                                                    if (isCircle) {
                                                        // For the top-right corner, growth is +x and -y.
                                                        // newRight += d and newTop -= d change width and
                                                        // height by the same d, keeping the square.
                                                        val d = minOf(dragAmount.x, -dragAmount.y)
                                                        // Example: a drag of (6, −2) gives d = min(6, 2) =
                                                        // 2, so right moves out 2 px and top moves up 2 px.
                                                        // A drag of (6, 3) gives d = −3, and the square
                                                        // shrinks by 3 px.
                                                        newRight += d
                                                        newTop -= d
                                                    } else {
                                                        newRight += dragAmount.x
                                                        newTop += dragAmount.y
                                                    }
                                                }
                                                DragHandle.BOTTOM_LEFT -> {
                                                    if (isCircle) {
                                                        // For this corner, growth is −x and +y, and min
                                                        // takes the smaller of the two. Example: a drag of
                                                        // (−4, 10) gives d = min(4, 10) = 4, so left moves
                                                        // out 4 px and bottom moves down 4 px.
                                                        val d = minOf(-dragAmount.x, dragAmount.y)
                                                        newLeft -= d
                                                        newBottom += d
                                                    } else {
                                                        newLeft += dragAmount.x
                                                        newBottom += dragAmount.y
                                                    }
                                                }
                                                DragHandle.BOTTOM_RIGHT -> {
                                                    if (isCircle) {
                                                        // For this corner, both axes grow in the positive
                                                        // direction, and max takes the larger component.
                                                        // Example: a drag of (3, 8) gives d = 8, so the
                                                        // square grows by 8 px on both sides.
                                                        val d = maxOf(dragAmount.x, dragAmount.y)
                                                        newRight += d
                                                        newBottom += d
                                                    } else {
                                                        newRight += dragAmount.x
                                                        newBottom += dragAmount.y
                                                    }
                                                }
                                                // Nothing moves here, but the minimum-size and clamp
                                                // steps below still run on the unchanged selection.
                                                DragHandle.NONE -> {}
                                            }

                                            // Boundary enforcement and minimals
                                            if (newRight - newLeft < minSelectionSize) {
                                                // Only the dragged side is moved to restore the
                                                // minimum. BODY and NONE fall to the else branch
                                                // and push right or bottom. Example at density 2:
                                                // the minimum is 160 px, so a left-handle drag that
                                                // shrinks width to 120 sets newLeft = newRight - 160.
                                                if (dragHandle == DragHandle.TOP_LEFT || dragHandle == DragHandle.BOTTOM_LEFT) newLeft = newRight - minSelectionSize
                                                else newRight = newLeft + minSelectionSize
                                            }
                                            if (newBottom - newTop < minSelectionSize) {
                                                // The same rule vertically: top handles move top up
                                                // to restore the minimum, while every other handle
                                                // pushes bottom down.
                                                if (dragHandle == DragHandle.TOP_LEFT || dragHandle == DragHandle.TOP_RIGHT) newTop = newBottom - minSelectionSize
                                                else newBottom = newTop + minSelectionSize
                                            }

                                            // A circle's square can't outgrow the image's shorter side, or the
                                            // clamps below would push its far edge out; such a drag is dropped.
                                            if (isCircle && newRight - newLeft > minOf(imageRight - imageLeft, imageBottom - imageTop)) return@detectDragGestures

                                            // Clamp to rendered image rect
                                            if (newLeft < imageLeft) { newLeft = imageLeft; if (isCircle) newRight = newLeft + (newBottom - newTop) }
                                            if (newTop < imageTop) { newTop = imageTop; if (isCircle) newBottom = newTop + (newRight - newLeft) }
                                            if (newRight > imageRight) { newRight = imageRight; if (isCircle) newLeft = newRight - (newBottom - newTop) }
                                            if (newBottom > imageBottom) { newBottom = imageBottom; if (isCircle) newTop = newBottom - (newRight - newLeft) }

                                            selection = RectF(newLeft, newTop, newRight, newBottom)
                                        }
                                    )
                                }
                        ) {
                            // Render Image
                            drawImage(
                                image = imageBitmap,
                                dstOffset = IntOffset(imageRect.left.toInt(), imageRect.top.toInt()),
                                dstSize = IntSize(imageRect.width().toInt(), imageRect.height().toInt())
                            )

                            // Draw semi-transparent overlay mask over areas outside selection
                            val maskColor = Color(0xAA000000) // semi-transparent black

                            // Top area
                            if (selection.top > 0) {
                                // The mask spans the whole canvas, including the letterbox bands,
                                // not just imageRect. The top and bottom strips cover the full
                                // width.
                                drawRect(maskColor, topLeft = Offset(0f, 0f), size = androidx.compose.ui.geometry.Size(size.width, selection.top))
                            }
                            // Bottom area
                            if (selection.bottom < size.height) {
                                // Covers everything below the box, across the full canvas width.
                                drawRect(maskColor, topLeft = Offset(0f, selection.bottom), size = androidx.compose.ui.geometry.Size(size.width, size.height - selection.bottom))
                            }
                            // Left area
                            if (selection.left > 0) {
                                // The side strips cover only the box's vertical span, so they meet
                                // the top and bottom strips without overlapping. Overlap would
                                // darken the corners twice.
                                drawRect(maskColor, topLeft = Offset(0f, selection.top), size = androidx.compose.ui.geometry.Size(selection.left, selection.height()))
                            }
                            // Right area
                            if (selection.right < size.width) {
                                // The right-hand strip, over the same vertical span as the left
                                // one.
                                drawRect(maskColor, topLeft = Offset(selection.right, selection.top), size = androidx.compose.ui.geometry.Size(size.width - selection.right, selection.height()))
                            }

                            // Grid lines inside the selection
                            val overlayGridColor = Color.White.copy(alpha = 0.35f)
                            // Thirds of the box. The two vertical and two horizontal lines below
                            // divide it into a 3 × 3 grid.
                            val gridDivWidth = selection.width() / 3f
                            val gridDivHeight = selection.height() / 3f

                            // Grid subdivisions
                            drawLine(overlayGridColor, Offset(selection.left + gridDivWidth, selection.top), Offset(selection.left + gridDivWidth, selection.bottom), strokeWidth = 1f)
                            drawLine(overlayGridColor, Offset(selection.left + 2 * gridDivWidth, selection.top), Offset(selection.left + 2 * gridDivWidth, selection.bottom), strokeWidth = 1f)
                            drawLine(overlayGridColor, Offset(selection.left, selection.top + gridDivHeight), Offset(selection.right, selection.top + gridDivHeight), strokeWidth = 1f)
                            drawLine(overlayGridColor, Offset(selection.left, selection.top + 2 * gridDivHeight), Offset(selection.right, selection.top + 2 * gridDivHeight), strokeWidth = 1f)

                            // Draw Circle ring overlay if circular formatting
                            if (isCircle) {
                                // An inscribed ring of radius width / 2. It fits exactly because
                                // circle mode keeps width equal to height. The exported PNG is
                                // masked to the same inscribed circle.
                                drawCircle(
                                    color = Color(0xFF10B981).copy(alpha = 0.8f),
                                    radius = selection.width() / 2f,
                                    center = Offset(selection.centerX(), selection.centerY()),
                                    style = Stroke(width = 2.dp.toPx())
                                )
                            }

                            // Crop outline
                            drawRect(
                                color = Color(0xFF10B981),
                                topLeft = Offset(selection.left, selection.top),
                                size = androidx.compose.ui.geometry.Size(selection.width(), selection.height()),
                                style = Stroke(width = 2.dp.toPx())
                            )

                            // Draw 4 handle cursors (L bent crop designs)
                            val handleSize = 18.dp.toPx()
                            // Lines are stroked on their center line, so half of each 4 dp handle
                            // stroke falls outside the selection edge.
                            val handleThick = 4.dp.toPx()
                            val handleColor = Color.White

                            // Top Left
                            drawLine(handleColor, Offset(selection.left, selection.top), Offset(selection.left + handleSize, selection.top), strokeWidth = handleThick)
                            // Each corner is an L of two legs: one along the horizontal edge and
                            // one along the vertical edge, both starting at the corner point.
                            drawLine(handleColor, Offset(selection.left, selection.top), Offset(selection.left, selection.top + handleSize), strokeWidth = handleThick)

                            // Top Right
                            drawLine(handleColor, Offset(selection.right - handleSize, selection.top), Offset(selection.right, selection.top), strokeWidth = handleThick)
                            drawLine(handleColor, Offset(selection.right, selection.top), Offset(selection.right, selection.top + handleSize), strokeWidth = handleThick)

                            // Bottom Left
                            drawLine(handleColor, Offset(selection.left, selection.bottom), Offset(selection.left + handleSize, selection.bottom), strokeWidth = handleThick)
                            drawLine(handleColor, Offset(selection.left, selection.bottom - handleSize), Offset(selection.left, selection.bottom), strokeWidth = handleThick)

                            // Bottom Right
                            drawLine(handleColor, Offset(selection.right - handleSize, selection.bottom), Offset(selection.right, selection.bottom), strokeWidth = handleThick)
                            drawLine(handleColor, Offset(selection.right, selection.bottom - handleSize), Offset(selection.right, selection.bottom), strokeWidth = handleThick)
                        }
                    } else {
                        // Shown while loading and also after a failed decode, since nothing sets
                        // activeBitmap in that case.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = Color(0xFF10B981))
                        }
                    }
                }

                // ── Controls & Actions ──
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Control Strip
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Rotate 90 Button
                        Button(
                            onClick = {
                                rotationAngle = (rotationAngle + 90f) % 360f
                            },
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF1E293B)
                            )
                        ) {
                            // This button label is identical in layout to the Reset label below;
                            // only the text differs.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Default.Refresh,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = Color.White
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    "Rotate 90°",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }

                        // Reset view action button
                        Button(
                            onClick = {
                                rotationAngle = 0f
                                if (imageRect.width() > 0) {
                                    // The box is computed from the current imageRect. If the angle
                                    // was not 0, the new bitmap triggers a refit that replaces
                                    // this selection with the default one.
                                    val w = imageRect.width()
                                    val h = imageRect.height()
                                    val coverage = 0.85f
                                    val newW = w * coverage
                                    val newH = h * coverage

                                    // Unlike the initial fit, coverage is not applied before the
                                    // 0.8 factor. For a 1000 × 750 image rect, the square is 600
                                    // px here, versus 510 px after loading.
                                    val side = if (isCircle) minOf(w, h) * 0.8f else newW
                                    val finalH = if (isCircle) side else newH

                                    // Centers the box in imageRect. In rectangle mode it is the
                                    // 85% box; in circle mode it is the square.
                                    val sx = imageRect.left + (w - side) / 2f
                                    val sy = imageRect.top + (h - finalH) / 2f

                                    selection = RectF(sx, sy, sx + side, sy + finalH)
                                }
                            },
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF1E293B)
                            )
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Default.Refresh,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = Color.White
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    "Reset",
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }

                    // Grand bottom action row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Cancel
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier
                                .weight(1f)
                                .height(50.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = Color.White
                            ),
                            border = BorderStroke(1.dp, Color(0xFF475569))
                        ) {
                            Text("Cancel", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }

                        // Crop & Apply
                        Button(
                            onClick = {
                                val src = activeBitmap ?: return@Button
                                if (!showCropper || isProcessing) return@Button

                                isProcessing = true
                                try {
                                    // Calculate scale factors from original bitmap pixel size to screen coordinate boxes
                                    val offX = imageRect.left
                                    // Because the image is scaled uniformly, scaleW and scaleH are
                                    // about equal. Example: a 1600-pixel-wide source drawn 1000 px
                                    // wide gives a scale of 1.6 source pixels per canvas pixel.
                                    val offY = imageRect.top
                                    val scaleW = src.width / imageRect.width()
                                    // imageRect has a non-zero size whenever showCropper is true,
                                    // so these divisions have a real divisor.
                                    val scaleH = src.height / imageRect.height()

                                    // Project picked screen bounds to bitmap pixels
                                    val bmpLeft = ((selection.left - offX) * scaleW).toInt().coerceIn(0, src.width - 1)
                                    // Example: selection top 495 and offY 375 give 120 × 1.6 =
                                    // 192. Truncation and the clamp keep the origin a valid pixel
                                    // inside the bitmap.
                                    val bmpTop = ((selection.top - offY) * scaleH).toInt().coerceIn(0, src.height - 1)
                                    // Example: a 510 px box gives 816 px. The upper bound is at
                                    // least 1 because bmpLeft is at most width − 1, so coerceIn
                                    // always has a valid range and the crop stays inside src.
                                    val bmpWidth = (selection.width() * scaleW).toInt().coerceIn(1, src.width - bmpLeft)
                                    // The same bound vertically, so createBitmap never reaches
                                    // past the bottom row.
                                    val bmpHeight = (selection.height() * scaleH).toInt().coerceIn(1, src.height - bmpTop)

                                    // Perform core crop
                                    var finalBmp = Bitmap.createBitmap(src, bmpLeft, bmpTop, bmpWidth, bmpHeight)

                                    // Apply actual clip circle crop drawing to bitmap canvas when required
                                    if (isCircle) {
                                        // Truncation can leave the crop one pixel off square. The
                                        // smaller side is used, and drawing at 0,0 simply clips
                                        // the extra row or column.
                                        val side = minOf(finalBmp.width, finalBmp.height)
                                        // ARGB_8888 has an alpha channel, so pixels outside the
                                        // circle stay transparent.
                                        val result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
                                        val canvas = android.graphics.Canvas(result)
                                        // Anti-aliasing softens the circle's edge in the mask, and
                                        // SRC_IN carries that soft edge over to the image.
                                        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

                                        // Draw circle mask, then keep only the bitmap pixels inside it
                                        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint)
                                        // SRC_IN keeps the bitmap's pixels only where the circle
                                        // was already drawn, using the circle's alpha, and
                                        // discards the rest.
                                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                                        // The same paint is reused, so its anti-alias flag also
                                        // applies to this bitmap draw.
                                        canvas.drawBitmap(finalBmp, 0f, 0f, paint)

                                        // From here on the export and the callback use the masked
                                        // square instead of the rectangular crop.
                                        finalBmp = result
                                    }

                                    // Export finalBmp to a file Uri via application cache
                                    val extension = if (isCircle) ".png" else ".jpg"
                                    // A millisecond timestamp names the file. Each crop adds a new
                                    // file to cacheDir, and nothing here deletes older ones.
                                    val suffix = System.currentTimeMillis()
                                    // Saved under the app's own cache directory. Uri.fromFile
                                    // below turns this path into a file URI.
                                    val file = File(context.cacheDir, "crop_$suffix$extension")
                                    // use closes the stream even if compress throws. The exception
                                    // then reaches the catch below.
                                    FileOutputStream(file).use { out ->
                                        if (isCircle) {
                                            // PNG keeps the transparent corners. Being lossless,
                                            // it ignores the quality value.
                                            finalBmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                                        } else {
                                            // JPEG at quality 90 has no alpha, which is fine
                                            // because rectangular crops are fully opaque.
                                            finalBmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
                                        }
                                    }

                                    // Called synchronously inside the try, so an exception thrown
                                    // by the callback is also caught and only printed.
                                    onCropSuccess(finalBmp, Uri.fromFile(file))
                                } catch (ex: Exception) {
                                    // A failure only prints the stack trace. The dialog stays open
                                    // with the same selection, and the user gets no message.
                                    ex.printStackTrace()
                                } finally {
                                    // Runs on every path, so the button is enabled again after a
                                    // failed crop.
                                    isProcessing = false
                                }
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(50.dp),
                            enabled = activeBitmap != null && showCropper && !isProcessing,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF10B981)
                            )
                        ) {
                            // isProcessing is set and cleared within the same synchronous click
                            // handler.
                            if (isProcessing) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Text(
                                    text = "✅ Crop & Apply",
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── Safe helper bitmap loading and EXIF orientation handling ──
private fun decodeBitmapWithOrientation(context: Context, uri: Uri): Bitmap? {
    // Any exception while reading or decoding makes the function return null, which leaves the
    // cropper showing its spinner.
    return try {
        // First measure dimensions
        val options = BitmapFactory.Options().apply {
            // With this flag, decodeStream fills only outWidth and outHeight and allocates no
            // pixels.
            inJustDecodeBounds = true
        }
        // The stream is consumed by the bounds read, so the real decode below opens a new one.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, options)
        }

        // Memory cap for high definition image safety
        var sampleSize = 1
        // The cap applies to each side separately. The loop picks the smallest power of two that
        // brings both sides to 1600 or less.
        val maxSize = 1600
        // Example: 4000 × 3000 gives 2000 × 1500 at 2, which still has a side over 1600, then 1000
        // × 750 at 4, so sampleSize ends at 4.
        while (options.outWidth / sampleSize > maxSize || options.outHeight / sampleSize > maxSize) {
            sampleSize *= 2
        }

        // Uses a fresh Options object, because the first one still has inJustDecodeBounds set.
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // A null stream or a failed decode returns null at once.
        val bmp = context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, decodeOptions)
        } ?: return null

        // Resolve EXIF orientation
        val orientation = try {
            // A third stream is opened just to read EXIF. Any failure falls back to normal
            // orientation instead of aborting the load.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val exif = ExifInterface(stream)
                // Images with no orientation tag count as normal, so no rotation is applied.
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
        } catch (e: Exception) {
            // A failed EXIF read does not discard the already decoded bitmap; it only skips
            // rotation.
            ExifInterface.ORIENTATION_NORMAL
        }

        // Only the three pure rotations are handled. Mirrored and transposed orientation values
        // leave the matrix as identity, so those images are used as decoded.
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }

        // Skips the copy when no rotation is needed. With rotation, the dimensions swap for 90°
        // and 270°.
        if (!matrix.isIdentity) {
            Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
        } else {
            bmp
        }
    } catch (e: Exception) {
        // Errors are only printed. The caller sees just the null result.
        e.printStackTrace()
        null
    }
}
