/*
 * Maps request codes to the callbacks awaiting a result for one activity.
 */
package com.cyberia.appcommon

import android.content.Intent

class GzActivityStartWithResultDelegator {

    val resultHandlers: HashMap<Int, (requestCode: Int, resultCode: Int, data: Intent?) -> Unit> by lazy {
        HashMap<Int, (requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()
    }

}
