// Stand-in for the Xiaomi push SDK's PushConfiguration and its builder (the channel switches change nothing here).
package com.xiaomi.mipush.sdk

class PushConfiguration {
    class PushConfigurationBuilder {
        fun openHmsPush(open: Boolean) = this
        fun openFCMPush(open: Boolean) = this
        fun openCOSPush(open: Boolean) = this
        fun openFTOSPush(open: Boolean) = this
        fun build() = PushConfiguration()
    }
}
