package it.selvitro.customer.design

/** Where a [BubbleShape] draws its tail. */
internal enum class BubbleTail { BottomLeading, BottomTrailing, Leading, Trailing }
