package fr.evbeno.ludovive.play

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Accent for icons, highlights and secondary text; dark enough to stay readable on white. */
val gold = Color(0xFF8A6500)

/** Main text colour. */
val ink = Color(0xFF1C1B2E)

/** An icon button labelled for accessibility; disabled, it turns grey. */
@Composable
fun Tool(icon: ImageVector, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick, enabled = enabled) {
        Icon(icon, label, tint = if (enabled) gold else Color(0xFF9E9E9E))
    }
}

/** Pages swiped sideways, one at a time. */
@Composable
fun Pages(pageCount: Int, content: @Composable (Int) -> Unit) {
    HorizontalPager(rememberPagerState { pageCount }) { page -> content(page) }
}

/**
 * A person as a circle: the photo from the game's server when there is one, else a solid circle
 * with the name's initial. [flag] rings it in gold.
 */
@Composable
fun Medallion(
    access: GameAccess,
    theme: String,
    icon: String,
    name: String,
    photo: String,
    modifier: Modifier,
    flag: Boolean,
    id: String,
) {
    val ring = if (flag) Modifier.border(3.dp, gold, CircleShape) else Modifier
    Box(modifier.testTag(id).then(ring).clip(CircleShape).background(ink), contentAlignment = Alignment.Center) {
        Text(name.take(1).uppercase(), color = Color.White, fontSize = 22.sp)
        if (photo.isNotBlank()) AsyncImage(
            access.endpoint + photo,
            name,
            modifier = Modifier.matchParentSize(),
            error = ColorPainter(Color.Transparent),
            contentScale = ContentScale.Crop,
        )
    }
}
