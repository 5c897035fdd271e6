/*
 * Lists the purchase modes; ExperienceRules.modes returns them in this declaration order.
 */
package it.selvitro.customer.api

/**
 * Modi in cui un'experience può essere acquistata; [wire] è il valore usato
 * nella comunicazione con il server.
 */
enum class ExperienceMode(val wire: String) {
    SHARED("shared"),
    PRIVATE("private"),
}
