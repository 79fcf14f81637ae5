/*
 * Shows a rounded banner carousel that pages through the given items. It warms the image caches
 * with every item's slider image, advances pages on a timer and draws a row of page dots.
 * TopBannerSlider owns one PagerState. Each page passes that state to applySliderAnimation, which
 * reads the current page and scroll fraction inside a graphicsLayer block and moves, scales,
 * rotates or fades the page in the style named by animationType. The preload and the displayed
 * images use the URL as both memory and disk cache key, so a page can find a preloaded entry. Taps
 * reach onItemClick only from pages whose slider item id is usable.
 */
package com.calbevio.store.ui.components

import android.content.res.Configuration
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.Coil
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.calbevio.store.models.ExtensionItem
import kotlinx.coroutines.delay

/**
 * pinSlideTimer is passed to coroutine delay, so it is in milliseconds; zero or a negative value
 * turns auto-advance off. animationType is handed unchanged to applySliderAnimation for every
 * page.
 */
@Composable
fun TopBannerSlider(
    items: List<ExtensionItem>,
    pinSlideTimer: Long,
    animationType: String,
    onItemClick: (ExtensionItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // With an empty list nothing is drawn, and no effect or pager state is created.
    if (items.isEmpty()) return

    val context = LocalContext.current
    // Preload slider images so page changes can paint from cache.
    LaunchedEffect(items) {
        // This is Coil's shared singleton loader, and the preload runs again whenever the items
        // list changes.
        val imageLoader = Coil.imageLoader(context)
        items.forEach { item ->
            val sliderUrl = item.sliderImageUrl
            // Items with an empty URL are not preloaded. Two items with the same URL queue two
            // requests under one cache key.
            if (sliderUrl.isNotEmpty()) {
                val preloadRequest = ImageRequest.Builder(context)
                    .data(sliderUrl)
                    .memoryCacheKey(sliderUrl)
                    .diskCacheKey(sliderUrl)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .networkCachePolicy(CachePolicy.ENABLED)
                    .build()
                // enqueue does not suspend, so the effect ends as soon as every request is queued
                // and does not wait for the downloads.
                imageLoader.enqueue(preloadRequest)
            }
        }
    }

    // The pager reads its page count from this lambda. The same state, and so the current page, is
    // kept across recompositions.
    val pagerState = rememberPagerState(pageCount = { items.size })
    // isDragged is a key of the auto-slide effect. Starting a drag cancels the loop, and releasing
    // it starts a new loop that waits a full interval first.
    val isDragged by pagerState.interactionSource.collectIsDraggedAsState()
    
    // Auto-slide logic
    LaunchedEffect(pagerState, pinSlideTimer, items.size, isDragged) {
        // A single item, a disabled timer or an active drag starts no loop.
        if (items.size <= 1 || pinSlideTimer <= 0 || isDragged) return@LaunchedEffect
        
        // This first wait means a restart never jumps to the next page straight away.
        delay(pinSlideTimer)
        while (true) {
            // A scroll that is still moving, such as a fling after release, is not interrupted.
            // That tick is skipped and the loop waits another full interval.
            if (!pagerState.isScrollInProgress && !isDragged) {
                // The index wraps to the start. With 4 items, page 3 gives (3 + 1) % 4 = 0, so the
                // pager animates back across all pages to the first.
                val nextPage = (pagerState.currentPage + 1) % items.size
                // This call suspends until the 720 ms animation ends, so the time between advances
                // is about pinSlideTimer + 720 ms. For example, 4000 gives about 4720 ms.
                pagerState.animateScrollToPage(
                    page = nextPage,
                    animationSpec = tween(
                        durationMillis = 720,
                        easing = FastOutSlowInEasing
                    )
                )
            }
            delay(pinSlideTimer)
        }
    }

    val configuration = LocalConfiguration.current
    // In landscape the banner height follows the screen height; in portrait it follows the
    // available width.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // maxWidth is measured after the Column's 12 dp side padding. A 360 dp wide portrait
        // screen gives 336 × 0.46 ≈ 154.6 dp, which is inside 135–210. In landscape, a
        // screenHeightDp of 360 gives 151.2 dp, which is inside 120–175.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Banner height depends on orientation
            val adaptiveHeight = if (isLandscape) {
                // In landscape, size relative to screen height
                (configuration.screenHeightDp * 0.42f).dp.coerceIn(120.dp, 175.dp)
            } else {
                // In portrait, size relative to available width
                (maxWidth * 0.46f).coerceIn(135.dp, 210.dp)
            }

            // The shadow is applied before the clip so it is drawn outside the rounded bounds. The
            // border and background come after the clip, so they follow the 16 dp corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(adaptiveHeight)
                    .shadow(6.dp, RoundedCornerShape(16.dp), spotColor = Color(0x33000000))
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f), RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center
            ) {
                // Zero spacing means one page of scroll equals one full page width. The
                // translations in applySliderAnimation multiply by that width.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    pageSpacing = 0.dp
                ) { page ->
                    val item = items.getOrNull(page) ?: return@HorizontalPager
                    // The image request below is built for every page, even when this URL is
                    // empty, unlike the preload.
                    val sliderUrl = item.sliderImageUrl
                    
                    // Only banners with a usable item id are clickable
                    val itemId = item.sliderItemId?.trim()
                    // The id is trimmed first. A blank id, or the literal text null or undefined
                    // in any letter case, counts as missing, so " NULL " leaves the banner not
                    // clickable.
                    val hasValidId = !itemId.isNullOrEmpty() && 
                            !itemId.equals("null", ignoreCase = true) && 
                            !itemId.equals("undefined", ignoreCase = true)

                    // The animation layer wraps both the optional click handler and the image, so
                    // the tappable page moves together with its transform.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .applySliderAnimation(pagerState, page, animationType)
                            .let { mod ->
                                if (hasValidId) {
                                    mod.clickable {
                                        onItemClick(item)
                                    }
                                } else {
                                    mod
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The keys and cache policies match the preload request, so a preloaded
                        // image can be found by its URL. Crossfade is off so a cached image shows
                        // at once when the page changes.
                        val imageRequest = ImageRequest.Builder(context)
                            .data(sliderUrl)
                            .memoryCacheKey(sliderUrl)
                            .diskCacheKey(sliderUrl)
                            .crossfade(false)
                            .memoryCachePolicy(CachePolicy.ENABLED)
                            .diskCachePolicy(CachePolicy.ENABLED)
                            .networkCachePolicy(CachePolicy.ENABLED)
                            .build()
                        // FillBounds stretches the image to the box without keeping its aspect
                        // ratio. The title is used as contentDescription, with a fixed fallback
                        // when it is null.
                        AsyncImage(
                            model = imageRequest,
                            contentDescription = item.title ?: "Slider Poster",
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(16.dp)),
                            alignment = Alignment.Center,
                            contentScale = ContentScale.FillBounds
                        )
                    }
                }

                // Page indicators at the bottom
                if (items.size > 1) {
                    // The row is declared after the pager inside the same Box, so it is drawn on
                    // top of the pages, centred at the bottom.
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 10.dp)
                            .background(Color(0x66000000), RoundedCornerShape(12.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // One dot is drawn for each item, in the same order as the pages.
                        for (pageIndex in items.indices) {
                            // The highlight follows currentPage, so it also moves when auto-slide
                            // changes the page.
                            val isSelected = pagerState.currentPage == pageIndex
                            // The dot's width animates over 280 ms between 6 dp (a dot) and 20 dp
                            // (the selected pill).
                            val animatedWidth by animateDpAsState(
                                targetValue = if (isSelected) 20.dp else 6.dp,
                                animationSpec = tween(
                                    durationMillis = 280,
                                    easing = FastOutSlowInEasing
                                ),
                                label = "indicatorWidth"
                            )
                            
                            // All dots are 6 dp high. The selected one uses a 3 dp corner radius,
                            // half its height, so it reads as a pill.
                            Box(
                                modifier = Modifier
                                    .height(6.dp)
                                    .width(animatedWidth)
                                    .clip(if (isSelected) RoundedCornerShape(3.dp) else CircleShape)
                                    .background(
                                        if (isSelected) {
                                            Brush.horizontalGradient(
                                                listOf(
                                                    Color(0xFF3B82F6),
                                                    Color(0xFF8B5CF6)
                                                )
                                            )
                                        } else {
                                            // This solid white is written as a two-stop gradient
                                            // so both branches are a Brush for background(brush).
                                            Brush.horizontalGradient(
                                                listOf(
                                                    Color.White.copy(alpha = 0.5f),
                                                    Color.White.copy(alpha = 0.5f)
                                                )
                                            )
                                        }
                                    )
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Applies the slide-motion style named by [animationType] to a pager page.
 */
private fun Modifier.applySliderAnimation(
    pagerState: PagerState,
    pageIndex: Int,
    animationType: String
): Modifier {
    // The state is read inside the graphicsLayer block, so scrolling updates each page's transform
    // in the layer phase rather than through recomposition.
    return this.graphicsLayer {
        // Signed offset of this page from the current one; absOffset is its magnitude clamped to [0, 1]
        // (0.0 = page fully in place, 1.0 = page a full width away)
        val pageOffset = (pagerState.currentPage - pageIndex) + pagerState.currentPageOffsetFraction
        val absOffset = Math.abs(pageOffset).coerceIn(0f, 1f)

        // Matching ignores surrounding spaces and letter case, and the digits 1 to 7 are aliases.
        // Any other value, including an empty string, uses the flip.
        when (animationType.trim().lowercase()) {
            // 1. 3D Flip / Cube spin
            "3d", "cube", "flip", "1" -> {
                // cameraDistance is given in pixels, so it is scaled by density to keep the same
                // perspective on every screen density.
                cameraDistance = 8f * density
                // The page on the left pivots on its right edge and the page on the right pivots
                // on its left edge, so the two meet at a shared edge like faces of a cube. At
                // offset 0.5 the page turns 45°, with alpha 0.775 and scale 0.95. At offset 1 it
                // is edge-on at 90°.
                if (pageOffset > 0f) {
                    // Slide item is moving out to the left
                    transformOrigin = TransformOrigin(1f, 0.5f)
                    // The clamp matters for pages more than one page away, such as offset 1.25,
                    // which would otherwise turn past 90°.
                    rotationY = (pageOffset * 90f).coerceIn(-90f, 90f)
                    alpha = (1f - absOffset * 0.45f).coerceIn(0.25f, 1f)
                    val sScale = (1f - absOffset * 0.1f)
                    scaleX = sScale
                    scaleY = sScale
                } else {
                    // Slide item is coming from off-screen to active
                    transformOrigin = TransformOrigin(0f, 0.5f)
                    rotationY = (pageOffset * 90f).coerceIn(-90f, 90f)
                    alpha = (1f - absOffset * 0.45f).coerceIn(0.25f, 1f)
                    val sScale = (1f - absOffset * 0.1f)
                    scaleX = sScale
                    scaleY = sScale
                }
            }

            // 2. Zoom / Scale Pop
            "pop", "zoom", "scale", "2" -> {
                // Example values: absOffset 0 gives scale 1 and alpha 1; 0.5 gives scale 0.84 and
                // alpha 0.7; 1 gives scale 0.68 and alpha 0.4.
                val sScale = (0.68f + (1f - absOffset) * 0.32f).coerceIn(0.68f, 1f)
                scaleX = sScale
                scaleY = sScale
                alpha = (0.4f + (1f - absOffset) * 0.6f).coerceIn(0.4f, 1f)
            }

            // 3. Deck / Depth Stacked Cards
            "card", "depth", "stack", "3" -> {
                // Here the page is to the right. Translating it by width × offset cancels the
                // pager's slide, so it waits in place beneath the page in front and grows. At -0.7
                // the scale is 0.804 and alpha is 0.65.
                if (pageOffset <= 0f && pageOffset >= -1f) {
                    // Moving to the left (swiping to next slide)
                    translationX = size.width * pageOffset
                    val sScale = (0.72f + (1f + pageOffset) * 0.28f).coerceIn(0.72f, 1f)
                    scaleX = sScale
                    scaleY = sScale
                    alpha = (0.5f + (1f + pageOffset) * 0.5f).coerceIn(0.5f, 1f)
                } else if (pageOffset >= 0f && pageOffset <= 1f) {
                    // Card stays in place and only fades
                    translationX = 0f
                    // Zero translation lets this page slide off with the pager's own scroll while
                    // it fades. At offset 0.5, alpha is 0.8.
                    scaleX = 1f
                    scaleY = 1f
                    alpha = (1f - absOffset * 0.4f).coerceIn(0.5f, 1f)
                } else {
                    // Pages more than a full page away are hidden.
                    alpha = 0f
                }
            }

            // 4. Parallax Translation
            "slide", "parallax", "4" -> {
                // Each page moves back toward the centre by 45% of its distance, so it appears to
                // travel at 55% of the swipe. Scale ranges from 0.88 to 1.
                translationX = pageOffset * size.width * 0.45f
                val sScale = (0.88f + (1f - absOffset) * 0.12f)
                scaleX = sScale
                scaleY = sScale
                alpha = (0.55f + (1f - absOffset) * 0.45f).coerceIn(0.55f, 1f)
            }

            // 5. Accordion / Book Fold
            "accordion", "book", "fold", "5" -> {
                cameraDistance = 8f * density
                if (pageOffset > 0f) {
                    // Folding left
                    transformOrigin = TransformOrigin(0f, 0.5f)
                    // Only scaleX shrinks, which narrows the page into a fold. At offset 0.5 it
                    // turns -35° with scaleX 0.8 and alpha 0.8. This branch uses the raw offset,
                    // so 1.25 gives scaleX 0.5.
                    rotationY = (pageOffset * -70f).coerceIn(-70f, 0f)
                    val sScale = (1f - pageOffset * 0.4f)
                    scaleX = sScale.coerceIn(0.4f, 1f)
                    alpha = sScale.coerceIn(0.5f, 1f)
                } else {
                    // Folding right
                    transformOrigin = TransformOrigin(1f, 0.5f)
                    // The mirror case for pages to the right: at offset -0.5 the page turns 35°
                    // with scaleX 0.8.
                    rotationY = (pageOffset * -70f).coerceIn(0f, 70f)
                    val sScale = (1f - absOffset * 0.4f)
                    scaleX = sScale.coerceIn(0.4f, 1f)
                    alpha = (1f - absOffset * 0.4f).coerceIn(0.5f, 1f)
                }
            }

            // 6. Fade / Dissolve
            "fade", "dissolve", "crossfade", "6" -> {
                alpha = (1f - absOffset).coerceIn(0f, 1f)
                val sScale = (0.94f + (1f - absOffset) * 0.06f)
                scaleX = sScale
                scaleY = sScale
                // This translation cancels the pager's scroll, so pages stay stacked and only
                // cross-fade. At offset 0.5 both pages have alpha 0.5 and scale 0.97.
                translationX = pageOffset * size.width
            }

            // 7. 3D Rotate / Gyroscopic Spin
            "rotate", "spin", "tilt", "float", "7" -> {
                cameraDistance = 8f * density
                // At offset 0.5 the page tilts -10° in plane and turns 12.5° in depth, with scale
                // 0.875 and alpha 0.725.
                rotationZ = (pageOffset * -20f).coerceIn(-20f, 20f)
                rotationY = (pageOffset * 25f).coerceIn(-25f, 25f)
                val sScale = (0.75f + (1f - absOffset) * 0.25f).coerceIn(0.75f, 1f)
                scaleX = sScale
                scaleY = sScale
                alpha = (0.45f + (1f - absOffset) * 0.55f).coerceIn(0.45f, 1f)
            }

            // Default case: 3D flip
            else -> {
                // This branch applies exactly the same transforms as the first case.
                cameraDistance = 8f * density
                if (pageOffset > 0f) {
                    transformOrigin = TransformOrigin(1f, 0.5f)
                    rotationY = (pageOffset * 90f).coerceIn(-90f, 90f)
                    alpha = (1f - absOffset * 0.45f).coerceIn(0.25f, 1f)
                    val sScale = (1f - absOffset * 0.1f)
                    scaleX = sScale
                    scaleY = sScale
                } else {
                    transformOrigin = TransformOrigin(0f, 0.5f)
                    rotationY = (pageOffset * 90f).coerceIn(-90f, 90f)
                    alpha = (1f - absOffset * 0.45f).coerceIn(0.25f, 1f)
                    val sScale = (1f - absOffset * 0.1f)
                    scaleX = sScale
                    scaleY = sScale
                }
            }
        }
    }
}
