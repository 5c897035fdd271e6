/*
 * Sizes of the welcome-slide art, the three slide placeholders and the wordmark of the welcome
 * bar. The slide artwork is not in the project, so each placeholder is one solid shape in its own
 * colour; WelcomeArt scales it into the slot like any drawing.
 */
package it.selvitro.customer.features.welcome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.design.fixedSp

/** Natural design size of each welcome drawing, which WelcomeArt shrinks to fit. */
enum class WelcomeArtSize(val width: Dp, val height: Dp) {
    Driver(260.dp, 320.dp),
    Voucher(300.dp, 280.dp),
    Chat(320.dp, 300.dp),
    Large(300.dp, 300.dp),
}

/** Slide 1 placeholder: an azure disc. */
@Composable
fun WelcomeArtPeople() {
    Box(Modifier.size(200.dp).background(BkColor.azure, CircleShape))
}

/** Slide 2 placeholder: an amber rounded square. */
@Composable
fun WelcomeArtCalendar() {
    Box(Modifier.size(190.dp).background(BkColor.amber, RoundedCornerShape(28.dp)))
}

/** Slide 3 placeholder: a green rounded tile, taller than wide. */
@Composable
fun WelcomeArtBell() {
    Box(Modifier.size(170.dp, 200.dp).background(BkColor.ok, RoundedCornerShape(topStartPercent = 50, topEndPercent = 50, bottomStartPercent = 12, bottomEndPercent = 12)))
}

/** The app name as the welcome bar's wordmark. */
@Composable
fun WelcomeWordmark() {
    Text(
        stringResource(R.string.app_name),
        modifier = Modifier.semantics { heading() },
        style = TextStyle(color = BkColor.ink, fontSize = fixedSp(22f), fontWeight = FontWeight.ExtraBold),
        maxLines = 1,
    )
}
