/*
 * Base activity that WeChat opens to return the results of share and login requests, with
 * subclasses supplying the app key. Every intent it receives, at creation or when the activity is
 * reused, goes to the WeChat API, which calls onResp. The response becomes an EventBus event, and
 * then the activity finishes.
 */
package com.cyberia.appcommon.handlers.share

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.cyberia.appcommon.handlers.thirdpartyLogin.GzWechatLoginEvent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

abstract class GzWXEntryBaseActivity : Activity(), IWXAPIEventHandler {

  private var api: IWXAPI? = null
  protected abstract fun provideAppKey(): String

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    api = WXAPIFactory.createWXAPI(this, provideAppKey())
    api!!.handleIntent(intent, this)
  }

  /**
   * setIntent keeps getIntent current; the api created in onCreate handles the new intent.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    api!!.handleIntent(intent, this)
  }

  /**
   * Requests coming from WeChat are ignored.
   */
  override fun onReq(req: BaseReq) {}

  override fun onResp(resp: BaseResp?) {
    val type = resp?.type
    // Share responses become share events, auth responses login events; other types post nothing.
    if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
      val event = GzWechatShareEvent(resp!!.errCode)
      EventBus.getDefault().post(event)
    } else if (type == ConstantsAPI.COMMAND_SENDAUTH) {
      resp as SendAuth.Resp
      // Null fields become empty strings, so the login event always holds non-null values.
      val event = GzWechatLoginEvent(resp.errCode, resp.code ?: "", resp.lang ?: "", resp.state ?: "", resp.country ?: "")
      EventBus.getDefault().post(event)
    }

    // The activity finishes after every response, including a null one or an unhandled type.
    finish()
  }

}
