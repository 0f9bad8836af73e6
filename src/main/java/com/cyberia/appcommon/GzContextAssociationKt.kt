/*
 * Attaches one object per type to a context and adds string get and set operators to
 * SharedPreferences.
 */
@file:JvmName("GzContextAssociationKt")

package com.cyberia.appcommon

import android.content.Context
import android.content.SharedPreferences
import com.cyberia.appcommon.GzContextAssociation.Companion.contextMap
import java.util.HashMap
import kotlin.reflect.KClass

inline private fun <reified T> Context.get() = contextMap[this]?.get(T::class) as T?

inline private fun <reified T> Context.use(creator: () -> T): T {
    // The creator runs only when the context has no T stored yet, so getPreferences opens the
    // preferences once per context.
    contextMap.getOrPut(this, { HashMap<KClass<*>, Any>() }).getOrPut(T::class, { creator() as Any }).let {
        return it as T
    }
}

/**
 * The app's stored strings, one preferences object attached per context.
 */
fun Context.getPreferences(): SharedPreferences? = use { getSharedPreferences("com.cyberia.appcommon", Context.MODE_PRIVATE) }

operator fun SharedPreferences.get(key: String): String? = getString(key, null)

/**
 * A null value removes the key; apply writes to disk in the background.
 */
operator fun SharedPreferences.set(key: String, value: String?) = edit().putString(key, value).apply()
