/*
 * Implements the launch hooks as no-ops: prepare and afterLocaleSync both ignore their graph and
 * options and return Unit.
 */
package it.selvitro.customer.debug

import it.selvitro.customer.app.AppGraph
import it.selvitro.customer.app.LaunchHooks
import it.selvitro.customer.app.LaunchOptions

/**
 * No-op launch hooks.
 */
object DebugLaunchHooks : LaunchHooks {
    override fun prepare(graph: AppGraph, options: LaunchOptions) = Unit
    override fun afterLocaleSync(graph: AppGraph, options: LaunchOptions) = Unit
}
