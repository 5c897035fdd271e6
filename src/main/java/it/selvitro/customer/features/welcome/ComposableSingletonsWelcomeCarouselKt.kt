/*
 * Holds the welcome carousel's composable content as shared lambda values. Three art lambdas each
 * draw one illustration. The pager page lambda picks the title, body, art size and art lambda for
 * a page index and hands them to WelcomeSlide. A separate lambda draws the brand logo.
 */
package it.selvitro.customer.features.welcome

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import it.selvitro.customer.R
import it.selvitro.customer.design.BkCustomerBrand
import it.selvitro.customer.design.BrandLayout

object `ComposableSingletons$WelcomeCarouselKt` {

    internal val `lambda$-934813629`: @Composable () -> Unit = {
        WelcomeDriverArt()
    }

    internal val `lambda$1241730298`: @Composable () -> Unit = {
        WelcomeVoucherArt()
    }

    internal val `lambda$-748376486`: @Composable () -> Unit = {
        WelcomeChatArt()
    }

    // Pager page content: one slide per index, any index past 1 shows the last slide.
    internal val `lambda$185077274`: @Composable PagerScope.(Int) -> Unit = { index: Int ->
        if (index == 0) {
            // Index 0 pairs the slide 1 strings with the Driver size and the driver art.
            WelcomeSlide(stringResource(R.string.welcome_slide1_title), stringResource(R.string.welcome_slide1_body), WelcomeArtSize.Driver, `lambda$-934813629`)
        } else {
            if (index == 1) {
                WelcomeSlide(stringResource(R.string.welcome_slide2_title), stringResource(R.string.welcome_slide2_body), WelcomeArtSize.Voucher, `lambda$1241730298`)
            } else {
                // Any index other than 0 or 1 lands here, negative ones included, so indexes 2, 5
                // and -1 all show slide 3.
                WelcomeSlide(stringResource(R.string.welcome_slide3_title), stringResource(R.string.welcome_slide3_body), WelcomeArtSize.Chat, `lambda$-748376486`)
            }
        }
    }

    /**
     * The test tag lets UI tests find the logo by "welcome.logo".
     */
    internal val `lambda$1406113535`: @Composable () -> Unit = {
        BkCustomerBrand(Modifier.testTag("welcome.logo"), BrandLayout.Stacked, 40.dp)
    }
}
