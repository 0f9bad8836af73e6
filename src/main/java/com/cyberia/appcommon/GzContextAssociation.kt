package com.cyberia.appcommon

import android.content.Context
import java.util.HashMap
import java.util.WeakHashMap
import kotlin.reflect.KClass

/**
 * Attaches one object per class to a context without changing the context's type.
 */
class GzContextAssociation {
    /**
     * The map is not synchronized, so access is meant for a single thread such as the main thread.
     */
    companion object {
        // Objects attached to a context, keyed by their class; contexts are held weakly
        val contextMap: WeakHashMap<Context, HashMap<KClass<*>, Any>> = WeakHashMap()
    }
}
