/*
 * Bundles the app graph, the flow model, its view model, a Context and the close callback, so each
 * step of the link flow can render buttons and act without passing these around separately.
 * WebStep shows a message with a button that opens the URL in the in-app browser, followed by the
 * WhatsApp contact button. openTrip gives a trip reference to the router and then closes the flow.
 */
package it.selvitro.customer.features.links

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkPrimaryButton
import it.selvitro.customer.R
import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.rememberLinkOpener
import it.selvitro.customer.design.BkIconButton
import it.selvitro.customer.design.IconButtonLook

/** Dependencies and actions shared by the link flow's steps. */
internal class Actions(
    val graph: AppGraph,
    val model: LinkFlowModel,
    val vm: LinkFlowViewModel,
    val context: Context,
    val onClose: () -> Unit,
) {
    @Composable
    fun WebStep(url: String) {
        Message(
            style = "link.web",
            title = stringResource(R.string.lk_web_title),
            body = stringResource(R.string.lk_web_body),
        ) {
            // The click lambda is remembered per holder and URL, so it is rebuilt only when either
            // changes. The Boolean result of open is discarded.
            BkPrimaryButton(
                text = stringResource(R.string.lk_web_cta),
                onClick = remember(this@Actions, url) { { InAppBrowser.open(context, url); Unit } },
                modifier = Modifier.testTag("link.openWeb"),
            )
            WhatsAppButton()
        }
    }

    @Composable
    fun WhatsAppButton() {
        val opener = rememberLinkOpener()
        // The support WhatsApp URL is null when app content or its support block is absent. The
        // link's original URL is passed along with it.
        BkIconButton(
            text = stringResource(R.string.lk_message_us),
            look = IconButtonLook.Outline(tint = BkColor.azure, border = BkColor.azure),
            onClick = remember(opener, this) {
                { opener.whatsapp(graph.appState.content?.support?.whatsappUrl, model.originalUrl); Unit }
            },
            modifier = Modifier.fillMaxWidth().testTag("link.whatsapp"),
        )
    }

    fun openTrip(ref: String) {
        graph.router.tripRef = ref
        // The router gets the trip reference before the flow closes.
        onClose()
    }
}
