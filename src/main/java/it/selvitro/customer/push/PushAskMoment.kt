/*
 * Names the points in the UI where shouldAskPush may allow a prompt.
 */
package it.selvitro.customer.push

/**
 * The moments a push-permission prompt is allowed to fire: at sign-in, and when a tender
 * flow is entered.
 */
enum class PushAskMoment {
    SIGN_IN,
    TENDER,
}
