/*
 * Attaches per-activity helper objects to the shared weak context map and dispatches to them.
 * Result callbacks are kept by request code, and lifecycle handlers are kept in a list.
 * Registering functions create the helper on first use, while dispatching and unregistering do
 * nothing when none exists. Nothing fires unless the activity forwards onActivityResult and its
 * lifecycle callbacks to these functions.
 */
@file:JvmName("GzActivityStartWithResultDelegatorKt")

package com.cyberia.appcommon

import android.app.Activity
import android.content.Intent
import com.cyberia.appcommon.GzContextAssociation.Companion.contextMap
import java.util.HashMap
import kotlin.reflect.KClass

fun Activity.delegateOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    contextMap[this]?.get(GzActivityStartWithResultDelegator::class)?.let { obj ->
        obj as GzActivityStartWithResultDelegator
        // The handler is removed before it runs, so it fires only once, and a handler that
        // re-registers the same code inside the callback is kept; codes with no handler are
        // ignored.
        obj.resultHandlers[requestCode]?.let {
            obj.resultHandlers.remove(requestCode)
            it(requestCode, resultCode, data)
        }
    }
}

fun Activity.startActivityWithResult(intent: Intent, code: Int, handler: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
    contextMap.getOrPut(this, { HashMap<KClass<*>, Any>() }).getOrPut(GzActivityStartWithResultDelegator::class, { GzActivityStartWithResultDelegator() }).let {
        it as GzActivityStartWithResultDelegator
        it.resultHandlers[code] = handler
        // The handler is stored before the activity starts so the result can find it; a second
        // call with the same code replaces the earlier handler.
        startActivityForResult(intent, code)
    }
}

/**
 * Registers a handler like startActivityWithResult but starts nothing, replacing any handler
 * already stored for that code.
 */
fun Activity.handleResult(code: Int, handler: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
    contextMap.getOrPut(this, { HashMap<KClass<*>, Any>() }).getOrPut(GzActivityStartWithResultDelegator::class, { GzActivityStartWithResultDelegator() }).let {
        it as GzActivityStartWithResultDelegator
        it.resultHandlers[code] = handler
    }
}

fun Activity.registerLifeCycleHandler(handler: GzActivityLifeCycleDelegatorHandler) {
    contextMap.getOrPut(this, { HashMap<KClass<*>, Any>() }).getOrPut(GzActivityLifeCycleDelegator::class, { GzActivityLifeCycleDelegator() }).let {
        it as GzActivityLifeCycleDelegator
        // Adding the same handler twice makes it run twice per event.
        it.handlers.add(handler)
    }
}

fun Activity.unregisterLifeCycleHandler(handler: GzActivityLifeCycleDelegatorHandler) {
    contextMap[this]?.get(GzActivityLifeCycleDelegator::class)?.let {
        it as GzActivityLifeCycleDelegator
        // ArrayList.remove drops only the first equal entry.
        it.handlers.remove(handler)
    }
}

fun Activity.delegateOnCreate() {
    contextMap[this]?.get(GzActivityLifeCycleDelegator::class)?.let { obj ->
        obj as GzActivityLifeCycleDelegator
        // Handlers run in registration order; registering or unregistering one from inside a
        // handler changes the list during the iteration, which ArrayList rejects with
        // ConcurrentModificationException.
        obj.handlers.forEach { it.onCreate(this) }
    }
}

fun Activity.delegateOnStart() {
    contextMap[this]?.get(GzActivityLifeCycleDelegator::class)?.let { obj ->
        obj as GzActivityLifeCycleDelegator
        obj.handlers.forEach { it.onStart(this) }
    }
}

fun Activity.delegateOnRestart() {
    contextMap[this]?.get(GzActivityLifeCycleDelegator::class)?.let { obj ->
        obj as GzActivityLifeCycleDelegator
        obj.handlers.forEach { it.onRestart(this) }
    }
}

fun Activity.delegateOnPause() {
    contextMap[this]?.get(GzActivityLifeCycleDelegator::class)?.let { obj ->
        obj as GzActivityLifeCycleDelegator
        obj.handlers.forEach { it.onPause(this) }
    }
}

fun Activity.delegateOnResume() {
    contextMap[this]?.get(GzActivityLifeCycleDelegator::class)?.let { obj ->
        obj as GzActivityLifeCycleDelegator
        obj.handlers.forEach { it.onResume(this) }
    }
}

fun Activity.delegateOnStop() {
    contextMap[this]?.get(GzActivityLifeCycleDelegator::class)?.let { obj ->
        obj as GzActivityLifeCycleDelegator
        obj.handlers.forEach { it.onStop(this) }
    }
}

fun Activity.delegateOnDestroy() {
    contextMap[this]?.get(GzActivityLifeCycleDelegator::class)?.let { obj ->
        obj as GzActivityLifeCycleDelegator
        obj.handlers.forEach { it.onDestroy(this) }
    }
}
