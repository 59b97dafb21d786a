/*
 * Draws a small add icon: the Material Add vector tinted white over a circular background in the
 * colour given to the constructor.
 */
package galletix.Admin.keypad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// White "add" icon on a filled circle of the given colour.
class AddIcon(private val lightPurple: Color) {
    /**
     * The composable invoke lets an instance be called like a function inside a composition, e.g.
     * AddIcon(colour)(). Because the padding comes after the background, the circle extends 4 dp
     * beyond the glyph on each side.
     */
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add",
            modifier = Modifier
                .background(
                    lightPurple, CircleShape
                )
                .padding(4.dp),
            tint = Color.White
        )
    }

}
