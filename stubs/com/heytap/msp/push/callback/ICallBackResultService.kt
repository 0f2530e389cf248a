// Stand-in for the OPPO (HeyTap) push SDK's ICallBackResultService: the register / unregister result callback.
package com.heytap.msp.push.callback

interface ICallBackResultService {
    fun onRegister(code: Int, token: String?, packageName: String?, miniPackage: String?)
    fun onUnRegister(code: Int, packageName: String?, miniPackage: String?)
    fun onError(code: Int, message: String?, packageName: String?, miniPackage: String?)
    fun onGetNotificationStatus(code: Int, status: Int)
    fun onGetPushStatus(code: Int, status: Int)
    fun onSetPushTime(code: Int, result: String?)
}
