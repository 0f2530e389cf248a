// Stand-in for the vivo push SDK's PushConfig and its builder (the privacy-statement flag changes nothing here).
package com.vivo.push

class PushConfig {
    class Builder {
        fun agreePrivacyStatement(agree: Boolean) = this
        fun build() = PushConfig()
    }
}
