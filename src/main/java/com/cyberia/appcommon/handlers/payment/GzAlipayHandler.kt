/*
 * Passes a WebView "aliPay" request to the Alipay SDK and reports the outcome through the caller's
 * callback. It reads the order string from the parameter, runs PayTask.payV2 on a new thread, and
 * posts the returned map as a Message to a Handler, which checks resultStatus and calls back. The
 * callback gets a null error only when resultStatus equals "9000".
 */
package com.cyberia.appcommon.handlers.payment

import android.app.Activity
import android.os.Handler
import android.os.Message
import android.webkit.WebView
import com.alipay.sdk.app.PayTask
import com.cyberia.appcommon.handlers.GzNativeHandler
import org.json.JSONException
import org.json.JSONObject

class GzAlipayHandler: GzNativeHandler {
    /**
     * Value of Message.what that marks a payment result, shared by the worker thread and the
     * Handler callback.
     */
    private val AliPayKey = 99999

    override fun handle(
        view: WebView,
        name: String,
        callback: (String?, JSONObject?) -> Unit,
        param: JSONObject?
    ) {
        if (param == null || !param.has("orderString")) {
            callback("orderString is empty", null)
            return
        }
        val orderString = param.getString("orderString")

        // The Handler binds to the Looper of the thread calling handle, so the result callback
        // runs on that thread, and handle needs a thread with a Looper, such as the main thread.
        val aliPayHandler = Handler(Handler.Callback {
            when(it.what) {
                AliPayKey -> {
                    val result = it.obj as Map<String, *>
                    if (!result.containsKey("resultStatus")) {
                        callback("alipay result invalid", null)
                        return@Callback false
                    }

                    val payResult = JSONObject()
                    try {
                        payResult.put("result", result["resultStatus"])
                        // 9000 means success
                        callback(
                            if("9000" == result["resultStatus"]) null else "alipay result fail",
                            payResult
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            false
        })

        Thread {
            /**
             * 必须异步调用
             */
            val activity = view.context as Activity
            val alipay = PayTask(activity)
            val msg = Message()
            msg.what = AliPayKey
            // payV2 blocks until the payment flow ends, which is why this runs off the Looper
            // thread; its result map becomes msg.obj.
            msg.obj = alipay.payV2(orderString, true)
            aliPayHandler.sendMessage(msg)

        }.start()
    }

    override fun getNames(): Array<String> {
        return arrayOf("aliPay")
    }
}
