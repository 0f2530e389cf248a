// Stand-in for the HONOR push SDK's result callback: every client answer arrives here, later, on the main thread.
package com.hihonor.push.sdk

interface HonorPushCallback<T> {
  fun onSuccess(value: T?)
  fun onFailure(code: Int, message: String?)
}
