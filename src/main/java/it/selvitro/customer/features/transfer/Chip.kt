/*
 * Holds one chip's title, whether it is switched on, and its click action.
 */
package it.selvitro.customer.features.transfer

private class Chip(
    val title: String,
    val on: Boolean,
    val onClick: () -> Unit,
)
