/*
 * Holds a GoTrue user's identity fields; email and full name may be absent.
 */
package it.selvitro.customer.auth

data class GoTrueUser(
    val id: String,
    val email: String?,
    /** Auth providers of the live GoTrue user. */
    val providers: List<String>,
    /** The user's full name, if known. */
    val fullName: String?,
)
