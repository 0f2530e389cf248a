// Stand-in for React Native's DefaultReactActivityDelegate (host program).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

/**
 * fabricEnabled is ignored here; React Native's delegate uses it to choose the renderer.
 */
open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  fabricEnabled: Boolean = false,
) : ReactActivityDelegate(activity, mainComponentName)
