/*
 * Holds a prebuilt composable lambda for a navigation destination.
 */
package it.selvitro.customer.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import it.selvitro.customer.design.DesignGallery

/**
 * The lambda ignores its back-stack entry and always renders DesignGallery, whatever the
 * arguments.
 */
internal object ComposableSingletonsCustomerNavHost {
    /** Contenuto della destinazione della galleria di design. */
    val designGalleryContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        DesignGallery()
    }
}
