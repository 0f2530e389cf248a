// Stand-in for React Native's DefaultNewArchitectureEntryPoint (host program).
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  /**
   * Fixed at true here; React Native's value reflects what load set.
   */
  val fabricEnabled: Boolean
    get() = true
}
