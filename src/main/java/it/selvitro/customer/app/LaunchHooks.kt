package it.selvitro.customer.app

/** Hooks invoked during app launch. */
interface LaunchHooks {
    /** Called while preparing the launch. */
    fun prepare(graph: AppGraph, options: LaunchOptions)

    /** Called after the app locale has been synced. */
    fun afterLocaleSync(graph: AppGraph, options: LaunchOptions)
}
