/*
 * Holds fixed pieces of the nearby screen's UI as composable lambdas stored in fields of one
 * object, so each lambda is created once and the same instance is handed out every time it is
 * read. Three take no receiver and draw a 22 dp outlined icon. The rest have a LazyItemScope
 * receiver, so they fit only where a lazy list item is expected. None takes parameters or reads
 * state; their output depends only on string resources, BkColor and BkCustomer spacing.
 */
package it.selvitro.customer.features.nearby

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hotel
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomer

internal object ComposableSingletonsNearbyViews {
    /**
     * Azure location icon; the null content description marks it as decorative for accessibility
     * services.
     */
    internal val `lambda$-811522450`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.MyLocation,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = BkColor.azure,
        )
    }

    /**
     * Same size and tint as the location icon, showing a hotel symbol.
     */
    internal val `lambda$-1960742839`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Hotel,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = BkColor.azure,
        )
    }

    /**
     * Section heading; the two padding calls stack, giving Spacing.l on each side plus 16 dp above
     * and 4 dp below.
     */
    internal val `lambda$1256143517`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.nearby_main_places),
            modifier = Modifier
                .padding(horizontal = BkCustomer.Spacing.l)
                .padding(top = 16.dp, bottom = 4.dp),
            style = TextStyle(
                color = BkColor.muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }

    /**
     * Muted rather than azure, unlike the other two icons.
     */
    internal val `lambda$-1541186419`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Place,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = BkColor.muted,
        )
    }

    /**
     * Failure message, centred across the full list width inside xl padding.
     */
    internal val `lambda$51477868`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.nearby_failed),
            modifier = Modifier
                .fillMaxWidth()
                .padding(BkCustomer.Spacing.xl),
            textAlign = TextAlign.Center,
            style = TextStyle(
                color = BkColor.muted,
                fontSize = 15.sp,
            ),
        )
    }

    /**
     * Loading row: the box spans the width so the spinner sits centred.
     */
    internal val `lambda$-585230068`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(BkCustomer.Spacing.xl),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = BkColor.azure)
        }
    }

    /**
     * Empty box sized only by navigationBarsPadding, adding space under the last item.
     */
    internal val `lambda$1243706699`: @Composable LazyItemScope.() -> Unit = {
        Box(Modifier.navigationBarsPadding())
    }
}
