/*
 * Holds the lifecycle handlers registered for one activity, in registration order.
 */
package com.cyberia.appcommon

class GzActivityLifeCycleDelegator {

    val handlers: ArrayList<GzActivityLifeCycleDelegatorHandler> by lazy {
        ArrayList<GzActivityLifeCycleDelegatorHandler>()
    }

}
