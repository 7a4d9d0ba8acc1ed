/*
 * Holds LiveData for an audio chat screen and runs a one-shot timer: when checkVip finds that a
 * VIP dialog is needed, true is posted to showVipDialog 2000 ms later. startTask cancels any
 * pending timer first, so at most one is ever scheduled, and onCleared cancels it when the
 * ViewModel is discarded.
 */
package com.evnolio.live.activity

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnolio.live.bean.EventMount
import com.evnolio.live.util.CommonUtil
import java.util.Timer
import java.util.TimerTask

open class LCAudioChatViewViewModel : ViewModel() {

    private val showVipDialogData = MutableLiveData(false)
    val showVipDialog: MutableLiveData<Boolean> get() = showVipDialogData

    private val eventMountData = MutableLiveData<EventMount?>()
    val eventMount: MutableLiveData<EventMount?> get() = eventMountData

    var timer: Timer? = null
    var timerTask: TimerTask? = null

    fun checkVip(isFree: Boolean) {
        if (CommonUtil.needVipDialog(isFree)) {
            startTask()
        }
    }

    override fun onCleared() {
        super.onCleared()
        stopTask()
    }

    fun startTask() {
        stopTask()
        timerTask = object : TimerTask() {
            override fun run() {
                // postValue is used because a TimerTask runs on the Timer's own background thread,
                // not the main thread.
                showVipDialog.postValue(true)
            }
        }
        timer = Timer()
        timer?.schedule(timerTask, 2000)
    }

    fun stopTask() {
        timer?.cancel()
        timerTask?.cancel()
        timer = null
        timerTask = null
    }

}
