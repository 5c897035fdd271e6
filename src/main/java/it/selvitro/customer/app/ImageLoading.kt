/*
 * Builds the app's single Coil image loader, handed to Coil by CustomerApplication.
 */
package it.selvitro.customer.app

import android.content.Context
import coil.ImageLoader

/** The app's Coil setup. */
object ImageLoading {
    /** A loader with Coil's memory and disk caches, bound to the application [context]. */
    fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context.applicationContext).build()
}
