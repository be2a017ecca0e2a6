/*
 * Passes each drag event's x and y offsets to the caller, consuming every pointer change so other
 * gesture handlers can see it was handled.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.dragToMove(
    onDrag: (dx: Float, dy: Float) -> Unit
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        onDrag(dragAmount.x, dragAmount.y)
    }
}
