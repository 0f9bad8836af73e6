// Stand-in for the MiPush SDK's logger interface (not served here): the members this app implements.
package com.xiaomi.channel.commonutils.logger

interface LoggerInterface {
    fun setTag(tag: String?)
    fun log(content: String?)
    fun log(content: String?, t: Throwable?)
}
