package com.cyberia.appcommon.ui

/**
 * 承诺数据回传的控制类
 */
interface GzPromise {
    /**
     * 返回成功数据
     */
    fun resolve(result : Any?)

    /**
     * 返回失败数据
     */
    fun reject(error : Any?)
}
