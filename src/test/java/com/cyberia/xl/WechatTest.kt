/*
 * Plays WeChat first by whether its package is installed, then by handing its answers to
 * WXPayEntryActivity and WXEntryActivity, and checks how the page calls wechatPay, wechatLogin and
 * wechatShare are answered. Order matters: a call made before installWechat() is answered at once,
 * while an installed request stays open until an entry activity's onResp runs. A second pay
 * request is refused while one is still waiting.
 */
package com.cyberia.xl

import com.cyberia.xl.wxapi.WXEntryActivity
import com.cyberia.xl.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** WeChat is played by its installed package, then by its answers to the entry activities. */
@RunWith(RobolectricTestRunner::class)
class WechatTest {
    /**
     * The order passed as the wechatPay argument; its keys follow a WeChat pay request.
     */
    private val order = """{"appid":"wx1","partnerid":"p","prepayid":"pp","package":"Sign=WXPay","noncestr":"n","timestamp":"1","sign":"s"}"""

    /**
     * A fresh WXPayEntryActivity gets a PayResp with the given errCode, as WeChat would send it.
     */
    private fun payAnswer(code: Int) = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        .onResp(PayResp().apply { errCode = code })

    @Test
    fun payAnswersTheResultCodeOrNotInstalled() {
        val web = startMain().web
        web.page("wechatPay", order)
        // Without WeChat installed, the call is answered at once with resultCode -100 in the data.
        assertEquals(-100, web.answer().getJSONObject(2).getInt("resultCode"))

        installWechat()
        web.page("wechatPay", order)
        // The first request is still waiting, so this one is refused, and only this refusal is
        // answered yet.
        web.page("wechatPay", order)
        assertEquals("there is a wechat request waiting for user operation", web.answer().getString(1))
        payAnswer(0)
        assertTrue(web.answer().isNull(1))
        // errCode 0 answers with no error and result 0.
        assertEquals(0, web.answer().getJSONObject(2).getInt("result"))
        web.page("wechatPay", order)
        // -2 is BaseResp.ErrCode.ERR_USER_CANCEL; pay answers any failure like this one with the
        // same error text.
        payAnswer(-2)
        assertEquals("wechat pay fail", web.answer().getString(1))
    }

    @Test
    fun loginAnswersEachFieldUnderItsNameOrCancel() {
        installWechat()
        val web = startMain().web
        // One entry activity serves both logins, so the second onResp also reaches the page.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        web.page("wechatLogin", """{"state":"s1"}""")
        entry.onResp(SendAuth.Resp().apply { errCode = 0; code = "c1"; lang = "zh_CN"; state = "s1"; country = "CN" })
        val login = web.answer().getJSONObject(2)
        // Each SendAuth.Resp field is answered under its own name.
        assertEquals(listOf("c1", "zh_CN", "s1", "CN"), listOf("code", "lang", "state", "country").map { login.getString(it) })
        // The entry activity closes itself once it has handed on the answer.
        assertTrue(entry.isFinishing)

        web.page("wechatLogin")
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertEquals("user cancel", web.answer().getString(1))
    }

    @Test
    fun shareSendsAUrlAsWebPageAndRefusesEmptyContent() {
        installWechat()
        val a = startMain()
        a.web.page("wechatShare", "{}")
        // Empty content is refused at once, and nothing is sent to WeChat.
        assertEquals("share content is empty", a.web.answer().getString(1))

        a.web.page("wechatShare", """{"url":"https://app.example/n/1","title":"News","toChat":true,"thumbnail":"AAEC"}""")
        // The request is rebuilt from the extras of the activity that the SDK started.
        val sent = SendMessageToWX.Req(shadowOf(a).nextStartedActivity.extras)
        assertTrue(sent.message.mediaObject is WXWebpageObject)
        // toChat true maps to WXSceneSession.
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene)
        // The four Base64 characters of the thumbnail decode to three bytes.
        assertEquals(3, sent.message.thumbData.size)
        // A share's result also comes back through WXEntryActivity.
        Robolectric.buildActivity(WXEntryActivity::class.java).setup().get().onResp(SendMessageToWX.Resp().apply { errCode = 0 })
        assertEquals(0, a.web.answer().getJSONObject(2).getInt("resultCode"))
    }
}
