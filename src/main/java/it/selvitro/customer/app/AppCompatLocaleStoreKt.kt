@file:JvmName("AppCompatLocaleStoreKt")

package it.selvitro.customer.app

import android.content.res.Resources

import androidx.core.os.ConfigurationCompat

/** The device/system language tags, in preference order. */
fun systemLanguageTags(): List<String> =
    ConfigurationCompat.getLocales(Resources.getSystem().configuration).toLanguageTags()
        .split(',').filter { it.isNotBlank() }
