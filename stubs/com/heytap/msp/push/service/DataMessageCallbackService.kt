// Stand-in for the OPPO (HeyTap) push SDK's DataMessageCallbackService: a started service whose intent's
// "dataExtra" string is handed to processMessage as a DataMessage.
package com.heytap.msp.push.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.heytap.msp.push.mode.DataMessage

open class DataMessageCallbackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        processMessage(this, DataMessage(intent?.getStringExtra("dataExtra")))
        return START_NOT_STICKY
    }

    open fun processMessage(context: Context, message: DataMessage?) {}
}
