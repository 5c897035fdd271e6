/*
 * Application entry point that builds the shared graph, ensures the notification channel and
 * supplies Coil's image loader.
 */
package it.selvitro.customer.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import it.selvitro.customer.push.CustomerMessagingService

/**
 * L'AppGraph manuale è [CustomerAppGraph], inizializzato qui; il canale
 * notifiche è creato da CustomerMessagingService. L'ImageLoader di Coil
 * è fornito da [ImageLoading].
 */
class CustomerApplication : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // Runs before the channel setup, so the graph is ready for anything that reads current
        // after startup.
        CustomerAppGraph.init(this)
        CustomerMessagingService.ensureChannel(this)
    }

    /**
     * Coil calls this factory method to get its singleton loader from the Application.
     */
    override fun newImageLoader(): ImageLoader = ImageLoading.newImageLoader(this)
}
