/*
 * Names the part of the crop rectangle a drag is moving, or none.
 */
package com.calbevio.store.ui.modals

enum class DragHandle { NONE, BODY, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
