// Stand-in for the OPPO (HeyTap) push SDK's CompatibleDataMessageCallbackService: the older service entry,
// delivering as DataMessageCallbackService does (its intent's "dataExtra" handed to processMessage).
package com.heytap.msp.push.service

open class CompatibleDataMessageCallbackService : DataMessageCallbackService()
