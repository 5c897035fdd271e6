package it.selvitro.customer.api

/**
 * Block-lenient `nearPorts`: wraps [LossyNearPorts] in [LenientBlockSerializer]
 * so a wrong-shaped block doesn't break the surrounding decode.
 */
object LenientNearPorts : LenientBlockSerializer<List<NearPort>>(LossyNearPorts)
