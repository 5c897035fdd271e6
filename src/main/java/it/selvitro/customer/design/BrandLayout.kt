package it.selvitro.customer.design

/**
 * The vendor row's brand layout: [Horizontal] on one line, or [Stacked].
 */
enum class BrandLayout { Horizontal, Stacked }
