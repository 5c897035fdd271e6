/*
 * Fills the screen with the screen background colour and centres the customer brand mark, giving
 * each placeholder a test handle.
 */
package it.selvitro.customer.features

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.selvitro.core.design.BkColor
import it.selvitro.customer.design.BkCustomerBrand

@Composable
fun PlaceholderScreen(name: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BkColor.screen)
            .testTag("screen.${name}"),
        contentAlignment = Alignment.Center
    ) {
        BkCustomerBrand()
    }
}
