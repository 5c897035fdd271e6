package it.selvitro.customer.design

/** UI-local tone for a status pill. */
enum class PillTone { Neutral, Ok, Amber, Danger }
