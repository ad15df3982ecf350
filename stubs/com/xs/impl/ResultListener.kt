// Stand-in for the SingSound pronunciation SDK (com.xs.impl.ResultListener): the engine's callbacks.
package com.xs.impl

import com.constraint.ResultBody
import org.json.JSONObject

interface ResultListener {
    fun onReady()
    fun onResult(result: JSONObject)
    fun onEnd(body: ResultBody)
    fun onUpdateVolume(volume: Int)
    fun onBegin()
    fun onRecordingBuffer(data: ByteArray, size: Int)
    fun onRecordLengthOut()
    fun onBackVadTimeOut()
    fun onRecordStop()
    fun onFrontVadTimeOut()
    fun onPlayCompeleted()
}
