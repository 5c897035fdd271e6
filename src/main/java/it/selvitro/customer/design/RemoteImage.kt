/*
 * Shows a picture loaded from a url by Coil's AsyncImage, with a vector icon as a placeholder
 * underneath it, inside a box that has a fixed background. LocalIsOffline carries a connectivity
 * flag down the composition tree, and RemoteImage reads it so that a change resets the load state
 * of each image.
 */
package it.selvitro.customer.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter

import it.selvitro.core.design.BkColor

/** Whether the app is currently offline; defaults to online. */
val LocalIsOffline = compositionLocalOf { false }

/**
 * A designed placeholder that stays on screen until an image actually
 * loads.
 *
 * The placeholder is hidden only once the image reports the SUCCESS
 * state, so pending or broken loads keep showing it, while the image
 * itself is drawn over it as soon as it exists.
 */
@Composable
fun RemoteImage(
    url: String?,
    modifier: Modifier = Modifier,
    placeholder: ImageVector = Icons.Outlined.Photo,
    placeholderTint: Color = BkColor.faint,
) {
    // Connectivity is part of the key: when it changes, the image is
    // composed afresh and its load is tried again.
    val isOffline = LocalIsOffline.current
    // The background shows through wherever the image is missing or transparent, and clipToBounds
    // stops the Crop-scaled image from drawing outside the box.
    Box(
        modifier = modifier
            .background(BkColor.card2)
            .clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        // A null url never starts a load, so only the icon is drawn.
        if (url == null) {
            Icon(placeholder, contentDescription = null, modifier = Modifier.size(30.dp), tint = placeholderTint)
        } else {
            key(url, isOffline) {
                // This flag is remembered inside the key block, so a new url or a change in
                // connectivity resets it to false and brings the icon back until the new load
                // succeeds.
                var loaded by remember { mutableStateOf(false) }
                if (!loaded) Icon(placeholder, contentDescription = null, modifier = Modifier.size(30.dp), tint = placeholderTint)
                // matchParentSize means the box takes its size from the modifier and the icon, not
                // from the image; any state other than Success, such as Loading or Error, sets the
                // flag back to false.
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    onState = { loaded = it is AsyncImagePainter.State.Success },
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
