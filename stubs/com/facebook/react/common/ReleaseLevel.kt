// Stand-in for React Native's ReleaseLevel (host program).
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
