/*
 * Draws a circular initials chip inside a tappable box of minimum touch size, using the session
 * account and stored profile from the app graph that a composition local supplies. Initials come
 * from the profile when it has them, otherwise from AvatarInitials using the account's name and
 * email. A tap runs the caller's callback, or switches the router to the profile tab when there is
 * none. Accessibility exposes only the outer box, as a button with a localized description.
 */
package it.selvitro.customer.features.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.customer.R
import it.selvitro.customer.app.LocalAppGraph
import it.selvitro.customer.app.Tab
import it.selvitro.customer.design.BkCustomer
import it.selvitro.customer.design.fixedSp

@Composable
fun AvatarButton(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    val graph = LocalAppGraph.current
    val account = graph.session.account
    val profile = graph.account.profile
    // Profile initials take priority even when an account exists. AvatarInitials.of never returns
    // an empty string, because its last fallback is a bullet.
    val initials = profile?.initials
        ?: AvatarInitials.of(account?.fullName, account?.email)
    val a11y = stringResource(R.string.auth_avatar_a11y)

    Box(
        modifier = modifier
            .size(BkCustomer.Size.minTouch)
            // Without a click handler the avatar opens the profile tab.
            .clickable { onClick?.invoke() ?: run { graph.router.tab = Tab.PROFILE } }
            .semantics {
                contentDescription = a11y
                role = Role.Button
            }
            .testTag("avatar.button"),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(BkColor.Glow, CircleShape)
                .clearAndSetSemantics {},
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = initials,
                maxLines = 1,
                style = TextStyle(
                    color = BkColor.Ink,
                    fontSize = fixedSp(13f),
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}
