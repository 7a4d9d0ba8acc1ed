/*
 * Runs one video call screen, from permission grant through call setup, the running call and the
 * end-of-call summary. Once camera and microphone permissions are granted, startCallFlow creates
 * the RTC engine and the ITelnetEngine signalling engine, then dials, answers or plays a local
 * clip instead. telnetCallback receives the server's answer, timer ticks, errors and hang-up,
 * while IRtcEngineEventWeakHandler passes RTC events to the main thread. Shared flags such as
 * callConnected, joinPending, handUpEnabled and cancelEnabled decide what the buttons may do at
 * each stage, and ActivityHandler drives the no-answer timeout, the periodic screenshots and the
 * clip stop. When the call ends, showBalance or finishAndPay pass the totals to LCPaymentActivity.
 */
package com.evnolio.live.activity

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import cn.dreamtobe.kpswitch.util.KPSwitchConflictUtil
import cn.dreamtobe.kpswitch.util.KeyboardUtil
import com.cj.lib.app.util.AppLog
import com.cj.lib.app.util.AppUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnolio.live.AppUser
import com.evnolio.live.ChatManager
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Call
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.bean.EventMount
import com.evnolio.live.bean.LoggerMessageModel
import com.evnolio.live.bean.events.RequestGiftEvent
import com.evnolio.live.fragment.BeComeNobleFragment
import com.evnolio.live.fragment.FreeCallTimeUpFragment
import com.evnolio.live.fragment.InsufficientBalanceFragment
import com.evnolio.live.fragment.MountAnimFragment
import com.evnolio.live.fragment.RechargeDialogFragment
import com.evnolio.live.fragment.RequestGiftDialogFragment
import com.evnolio.live.present.Executor
import com.evnolio.live.present.RankDialog
import com.evnolio.live.present.TrumpetHandler
import com.evnolio.live.present.adapter.PresentAdapter
import com.evnolio.live.present.bean.Present
import com.evnolio.live.present.bean.Trumpet
import com.evnolio.live.present.widget.PresentPanel
import com.evnolio.live.receiver.PresentReceiver
import com.evnolio.live.support.Callback
import com.evnolio.live.support.FaceUnityTool
import com.evnolio.live.support.SViEAndroidGLES20
import com.evnolio.live.util.AnimatorUtils
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.util.FVManager
import com.evnolio.live.util.FirstChatGiftManager
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.util.ITelnetEngine
import com.evnolio.live.util.ITelnetEventCallback
import com.evnolio.live.util.ImageHelper
import com.evnolio.live.util.LocalLanguageUtil
import com.evnolio.live.util.PreferenceHelper
import com.evnolio.live.util.QiNiuManager
import com.evnolio.live.util.SVGAUtils
import com.evnolio.live.util.TimeUtil
import com.evnolio.live.viewModel.VideoChatViewViewModel
import com.evnolio.live.widget.CircleLoadingDialog
import com.evnolio.live.widget.InputDialog
import com.evnolio.live.widget.ThemeDialog
import com.evnolio.live.widget.UserDetailVideoController
import com.tbruyelle.rxpermissions3.RxPermissions
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.gl.EglBase
import io.agora.rtc.mediaio.IVideoFrameConsumer
import io.agora.rtc.mediaio.IVideoSource
import io.agora.rtc.mediaio.MediaIO
import io.agora.rtc.mediaio.TextureSource
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import kotlin.jvm.JvmStatic
import kotlinx.android.synthetic.main.activity_video_chat_view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Screen class that receives its own clicks, gift panel actions, gift combo starts, keyboard
 * visibility changes and the free-time dialog's continue callback.
 */
class LCVideoChatViewActivity : BaseActivity(),
    View.OnClickListener, PresentPanel.onActionListener,
    Executor.OnComboStart,
    KeyboardUtil.OnKeyboardShowingListener,
    FreeCallTimeUpFragment.OnCallContinueListener {
    /**
     * The call being shown. initView reads it from the intent, and most methods dereference it
     * with !!, so it must be set before initData or any callback runs.
     */
    private var call: Call? = null
    /**
     * Running gift total for this call, used in two places. onComboStart adds price times count
     * for sex 2 accounts, and sendGift adds the cost of each gift sent. From 10000 upward it is
     * shown in units of ten thousand.
     */
    private var presentIncome = 0
    /**
     * Tracks the gift panel's state through onShowStart and onHideEnd, so togglePresentPanel and
     * the hide helpers know whether to show or hide.
     */
    private var panelShowing = false
    private var executor: Executor? = null
    private var rtcEngine: RtcEngine? = null
    private var rtcEventHandler: IRtcEngineEventWeakHandler? = null
    private var presentAdapter: PresentAdapter? = null
    /**
     * Main-looper handler for the no-answer, screenshot and clip-stop messages. onDestroy clears
     * its queue and sets it to null, so later ?. posts on it do nothing.
     */
    private var handler: Handler? = ActivityHandler(this, Looper.getMainLooper())
    private var telnetEngine: ITelnetEngine? = null
    /**
     * Current local audio mute state. The microphone button flips it and passes it to
     * muteLocalAudioStream.
     */
    private var micMuted = false
    /**
     * Set by playFakeVideo. While it is set, the hang-up button calls finishAndPay directly
     * instead of the signalling hang-up.
     */
    private var fakeVideoPlaying = false
    private var trumpetHandler: TrumpetHandler? = null
    private var remoteView: SurfaceView? = null
    private var localView: SurfaceView? = null
    private var videoSource: IVideoSource? = null
    private var frameConsumer: IVideoFrameConsumer? = null
    /**
     * True between the capturer's start and stop or close callbacks in LocalVideoSource. The
     * face-unity draw callback forwards frames to frameConsumer only while it is set.
     */
    private var capturing = false
    private var shotFile: File? = null
    /**
     * Counts the call_video report retries in onCallVideoResult. It is never reset, so the limit
     * covers the whole screen.
     */
    private var retryCount = 0
    /**
     * Cleared by the first decoded remote frame, so setupRemoteVideo runs at most once per screen.
     */
    private var remoteRenderPending = true
    /**
     * Blocks hang-up for sex 2 accounts. It starts true, is cleared when the call connects, and is
     * set again by onTimeCount once 60 seconds have been counted.
     */
    private var handUpEnabled = true
    /**
     * Set by onAnswer and by onUserJoined. It stops the no-answer loop and decides whether hang-up
     * shows the tip or finishes at once.
     */
    private var callConnected = false
    /**
     * Prevents a second send_gift request while one is in flight. It is cleared in that request's
     * response, whatever the outcome.
     */
    private var sendingGift = false
    /**
     * True until the remote user joins or the local clip starts. Gifts are refused while it is
     * set, and onRemoteUserJoined's one-time setup runs only while it is set.
     */
    private var joinPending = true
    /**
     * Seconds counted by the CALL_END_NO_RESPOND loop while the call is not connected.
     */
    private var noRespondCount = 0
    private var waitingPlayer: MediaPlayer? = null
    private var presentReceiver: PresentReceiver? = null
    private var blurCamera = false
    private var cameraOff = false
    private var loadingDialog: CircleLoadingDialog? = null
    /**
     * Free seconds for the current phase: the guard time if there is any, otherwise the super
     * time. onTimeCount counts down against it.
     */
    private var freeVideoTime = 0
    private var guardFreeTime: Int = 0
    private var superFreeVideoTime: Int = 0
    /**
     * Seconds of guard time already spent. It is subtracted from the call time once the super
     * phase takes over, so the super countdown starts from zero.
     */
    private var guardFreeTimeUsed: Int = 0
    private var screenshotFile: File? = null
    private var totalTime = 0
    /**
     * Blocks hang-up for sex 1 accounts for 3 seconds after the call connects.
     */
    private var cancelEnabled = true
    private var callFromVideo = false
    private var isFree = false
    /**
     * Set at the end of initAfterPermission. onResume rebuilds the video source only when it is
     * true, so the first resume does not touch an engine that does not exist yet.
     */
    private var initialized = false
    /**
     * 0 while the other user is not followed; any other value once followed. It is sent to the
     * payment screen as isConcern.
     */
    private var concernState = 0
    private var remoteAudioReady = false
    private var remoteVideoReady = false
    private var mountAnimFragment: MountAnimFragment? = null
    private var freeCallTimeUpFragment: FreeCallTimeUpFragment? = null
    private var beComeNobleFragment: BeComeNobleFragment? = null
    /**
     * Created on first use. Every use of it is guarded by viewModel.isMakeUp, which selects the
     * beauty-camera pipeline over the engine's own renderer views.
     */
    private val faceUnityController by lazy { FaceUnityTool.createFaceUnityController(this) }
    private val userDetailVideoController by lazy { UserDetailVideoController(this) }
    /**
     * Last rotation reported by the face-unity camera. It is passed with every NV21 frame pushed
     * to frameConsumer.
     */
    private var cameraRotation = 0

    /**
     * Receives signalling events from telnetEngine; initRtcEngine creates that engine with this
     * callback.
     */
    private val telnetCallback: ITelnetEventCallback = object : ITelnetEventCallback {
        // A result of 1 means the answer was accepted. The free times are stored, the channel is
        // joined with the returned key, the timer is started and hang-up is locked until the
        // unlock conditions are met.
        override fun onAnswer(result: Int, msg: JSONObject) {
            val channelKey = msg.optString("channelKey")
            val isConcern = msg.optInt("is_concern")
            val freeTime = msg.optInt("free_video_time")
            val superFreeTime = msg.optInt("super_free_video_time")
            val giftDivideRate = msg.optDouble("gift_divide_rate")
            if (!isFinishing && result == 1) {
                setFreeTime(freeTime, superFreeTime)
                handUpEnabled = false
                callConnected = true
                startCallWithChannel(channelKey)
                // Only sex 2 accounts see the price line, as income per minute. getIncomePrice
                // scales this account's own video price by gift_divide_rate.
                if (AppUser.getInstance().user.sex == 2) {
                    tv_price.text = String.format(
                        getString(R.string.minute_price),
                        getIncomePrice(giftDivideRate).toString()
                    )
                }
                if (telnetEngine != null) {
                    telnetEngine!!.startTimer()
                    telnetEngine!!.answerAlive()
                }
                tv_time.visibility = View.VISIBLE
                cancelEnabled = false
                // Cancel is locked for 3 seconds after answering. The delayed reset runs on the
                // main thread through the view, in the same way as the lock in onUserJoined.
                iv_cancel.postDelayed({ cancelEnabled = true }, 3000L)
                updateConcernState(isConcern)
                scheduleFollowTip()
            }
        }

        // Reply to an outgoing call. A result of 1 stores the call id and free times, joins the
        // channel, and starts the ring tone and the no-answer loop, all before the other side has
        // joined.
        override fun onCall(result: Int, msg: JSONObject) {
            val channelKey = msg.optString("channelKey")
            val callId = msg.optInt("call_id")
            val isConcern = msg.optInt("is_concern")
            val freeTime = msg.optInt("free_video_time")
            val superFreeTime = msg.optInt("super_free_video_time")
            val giftDivideRate = msg.optDouble("gift_divide_rate")
            // The mount is handled before the result is checked, whatever the result. postValue
            // hands it to the observer registered in onCreate, which passes it to
            // mountAnimFragment.
            val mountJson = msg.optJSONObject("mount")
            if (mountJson != null) {
                val mount = Gson().fromJson(mountJson.toString(), EventMount::class.java)
                viewModel.eventMount.postValue(mount)
            }
            if (!isFinishing && result == 1) {
                setFreeTime(freeTime, superFreeTime)
                call!!.callId = callId
                if (AppUser.getInstance().user.sex == 2) {
                    tv_price.text = String.format(
                        getString(R.string.minute_price),
                        getIncomePrice(giftDivideRate).toString()
                    )
                }
                startCallWithChannel(channelKey)
                tv_time.visibility = View.VISIBLE
                playWaitingAnswer()
                // Starts the once-a-second no-answer loop in ActivityHandler. The loop keeps
                // posting itself until callConnected becomes true.
                handler!!.sendEmptyMessage(CALL_END_NO_RESPOND)
                updateConcernState(isConcern)
                scheduleFollowTip()
            }
        }

        // Error handling by type: 100 leaves the channel, 101 and 102 clear callConnected and
        // finish, 103 and 104 only finish. Any other type only shows a toast.
        override fun onError(type: Int, content: String) {
            AppLog.d("aaa", "onError: type=$type,content=$content")
            // When the call was opened from a video, the error still runs while the screen is
            // finishing.
            if (callFromVideo || !isFinishing) {
                when (type) {
                    100 -> {
                        leaveChannel()
                        clearRemoteView()
                    }
                    101 -> {
                        callConnected = false
                        finish()
                    }
                    102 -> {
                        callConnected = false
                        finish()
                    }
                    103 -> finish()
                    104 -> finish()
                }
                // An unverified account whose error text mentions offline or exist gets a
                // localized message. Every other case shows the server text as is.
                if (!PreferenceHelper.getInstance().hasVerify()
                    && (content.contains("offline") || content.contains("exist"))
                ) {
                    // The other user's sex picks the message: sex 1 gets man_off_line, and any
                    // other value, including a null aVideo, gets anchor_off_line.
                    val isMan = call?.aVideo?.sex == 1
                    if (isMan) {
                        ApplicationUtil.showToast(
                            this@LCVideoChatViewActivity,
                            getString(R.string.man_off_line)
                        )
                    } else {
                        ApplicationUtil.showToast(
                            this@LCVideoChatViewActivity,
                            getString(R.string.anchor_off_line)
                        )
                    }
                } else {
                    ApplicationUtil.showToast(this@LCVideoChatViewActivity, content)
                }
            }
        }

        // Shows the other user's balance, only to sex 2 accounts, and only when a value arrived.
        override fun onGold(gold: String?) {
            if (!TextUtils.isEmpty(gold) && AppUser.getInstance().user.sex == 2) {
                tv_other_balance.text = getString(R.string.other_balance, gold)
                tv_other_balance.visibility = View.VISIBLE
            }
        }

        // Ends the screen with RESULT_OK and a guide flag, which the caller of startForResult can
        // read in its activity result.
        override fun onGuide() {
            val intent = Intent()
            intent.putExtra("guide", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        // The hang-up summary goes to showBalance. A null result there only finishes the screen.
        override fun onHangup(result: JSONObject?, desc: String?) {
            AppLog.d("aaa", "onHangup: result=$result")
            if (!isFinishing) {
                showBalance(result, desc)
            }
        }

        override fun onPollingTimeout() {
            ApplicationUtil.showToast(this@LCVideoChatViewActivity, R.string.network_busy)
        }

        // Called with the elapsed call time in seconds. It updates the clock, re-enables hang-up
        // for sex 2 accounts after 60 seconds, and drives the free-time countdown and the phase
        // change from guard time to super time.
        override fun onTimeCount(count: Int) {
            totalTime = count
            tv_time.text = formatTime(count)
            val sex = AppUser.getInstance().user.sex
            if (sex == 2 && count >= 60) {
                handUpEnabled = true
            }
            // Example: with guard 60 and super 30, at count 60 the remaining time reaches 0 and
            // the phase switches. From then on guardFreeTimeUsed is 60 and freeVideoTime is 30, so
            // count 61 gives elapsed 1 and remaining 29.
            var elapsed = count
            if (guardFreeTimeUsed > 0) {
                elapsed -= guardFreeTimeUsed
            }
            val remaining = freeVideoTime - elapsed
            if (remaining > 0) {
                tv_countdown_time.text = formatTime(remaining)
                val userInfo = AppUser.getInstance().userInfo
                // The free-time dialog is offered only to sex 1 users, and only while no noble
                // dialog field is set.
                if (beComeNobleFragment == null && userInfo != null && userInfo.sex == 1) {
                    // The dialog opens when super free time exists and exactly 5 s remain. A super
                    // time of 1 to 4 s opens it once, on the first tick of that time.
                    if ((superFreeVideoTime > 0 && remaining == 5) ||
                        (superFreeVideoTime in 1..4 && remaining == superFreeVideoTime - 1)
                    ) {
                        freeCallTimeUpFragment = FreeCallTimeUpFragment.newInstance(
                            call!!.callId.toString(),
                            FreeCallTimeUpFragment.FREE_TYPE_DUKE,
                            this@LCVideoChatViewActivity
                        )
                        DialogFragmentHelper.showDialogFragment(
                            supportFragmentManager,
                            freeCallTimeUpFragment
                        )
                    }
                }
            } else if (remaining == 0) {
                // At zero the guard phase, if there is one, hands over to the super phase through
                // setFreeTime(0, super). Otherwise the super time is cleared, so a negative
                // remaining time later changes nothing.
                rl_guard_call_countdown.visibility = View.GONE
                if (guardFreeTime > 0) {
                    guardFreeTimeUsed = guardFreeTime
                    guardFreeTime = 0
                    freeVideoTime = 0
                    if (superFreeVideoTime > 0) {
                        setFreeTime(guardFreeTime, superFreeVideoTime)
                    }
                } else if (superFreeVideoTime > 0) {
                    superFreeVideoTime = 0
                }
            }
        }

        override fun onTimeout() {
            finish()
        }

        override fun onPollingResume() {}

        override fun onStart() {}
    }

    /**
     * Report button path. Storage and phone-state permissions must be granted before
     * reportScreenshot runs; a denial does nothing.
     */
    private fun requestScreenshotPermission(view: View) {
        rxPermissions.request(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ).subscribe { onScreenshotPermission(view, it) }
    }

    private fun onScreenshotPermission(view: View, granted: Boolean) {
        if (granted) {
            reportScreenshot(view)
        }
    }

    /**
     * Runs from the screenshot callback, so UI work goes through runOnUiThread. FLAG_SECURE was
     * cleared for the capture in reportScreenshot and is restored in finally, whatever the
     * outcome, with the tip and the report button. A null bitmap leaves an empty file.
     */
    private fun saveScreenshot(bitmap: Bitmap?) {
        var output: BufferedOutputStream? = null
        try {
            // shotFile is stored in the field because onShotCaptured reads its path for the report
            // screen.
            shotFile = ImageHelper.createOriginalImageFile(this)
            output = BufferedOutputStream(FileOutputStream(shotFile?.path))
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output)
                runOnUiThread { onShotCaptured() }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            runOnUiThread { onScreenshotFailed() }
        } finally {
            try {
                output?.close()
            } catch (io: IOException) {
                io.printStackTrace()
            }
            runOnUiThread {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                hideTipText()
                tv_report.isClickable = true
            }
        }
    }

    /**
     * Passed to the remote renderer's screenshot in reportScreenshot; the captured bitmap arrives
     * here.
     */
    private val shotSaveCallback = Callback { saveScreenshot(it) }

    /**
     * Periodic screenshot path. It writes the bitmap as a quality-50 JPEG to a new file and passes
     * the path to uploadScreenshot. A null bitmap or a failed file creation skips the upload, and
     * any exception is only logged.
     */
    private fun saveAndUploadScreenshot(bitmap: Bitmap?) {
        if (bitmap == null) {
            return
        }
        var output: BufferedOutputStream? = null
        try {
            screenshotFile = ImageHelper.createOriginalImageFile(this)
            if (screenshotFile != null) {
                val path = screenshotFile!!.path
                output = BufferedOutputStream(FileOutputStream(path))
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output)
                // Flushed before the upload is started so the file on disk is complete. The stream
                // itself is closed in finally, after uploadScreenshot returns.
                output.flush()
                uploadScreenshot(screenshotFile!!.path)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                output?.close()
            } catch (io: IOException) {
                io.printStackTrace()
            }
        }
    }

    /**
     * Passed to the local renderer's screenshot by takeScreenshot on every screenshot tick.
     */
    private val shotUploadCallback = Callback { saveAndUploadScreenshot(it) }

    /**
     * Its isMakeUp flag is checked throughout the screen to choose between the face-unity pipeline
     * and the engine's own renderer views.
     */
    private val viewModel by lazy {
        ViewModelProvider(this)[VideoChatViewViewModel::class.java]
    }
    private val rxPermissions by lazy {
        RxPermissions(this)
    }

    /**
     * Forwards gifts broadcast to PresentReceiver into onPresentReceived. The receiver is
     * registered in onRemoteUserJoined for sex 2 accounts.
     */
    private val presentReceiveListener =
        PresentReceiver.OnReceiveListener { receivedCallId, present ->
            onPresentReceived(receivedCallId, present)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this screen with the app and pauses the main screen's automatic call counting;
        // onDestroy undoes both.
        PMLokApp.getInstance().setVideoChatActivity(this)
        val mainActivity = PMLokApp.getInstance().mainActivity
        if (mainActivity != null && mainActivity.chatManager != null) {
            mainActivity.chatManager.stopAutoCallCount()
        }
        // The title feature must be requested before setContentView, so this order is required by
        // the platform.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Keeps the screen on and shows it over the lock screen, so an incoming call can appear
        // without unlocking.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_FULLSCREEN
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )
        setContentView(R.layout.activity_video_chat_view)
        faceUnityController.apply {
            // Each beauty-processed NV21 frame is pushed to the engine's consumer only after
            // LocalVideoSource has started capturing, with the latest camera rotation and the
            // current wall-clock time.
            setOnDrawFrame { backImage, cameraNV21Byte, textureId, width, height, cameraTextureMatrix, timestamp ->
                if (capturing) {
                    frameConsumer!!.consumeByteArrayFrame(
                        backImage, MediaIO.PixelFormat.NV21.intValue(),
                        width, height, cameraRotation, System.currentTimeMillis()
                    )
                }
            }
            setOnCameraChange { face, rotation ->
                cameraRotation = rotation
            }
        }
        // Mount data from onCall is passed to the fragment that showMountAnim adds in initView; a
        // null value is ignored.
        viewModel.eventMount.observe(this) { mount ->
            if (mount != null) {
                mountAnimFragment?.addMountDataFocus(mount)
            }
        }
        // initView must run first because it reads the call from the intent. The permission result
        // then drives initAfterPermission, which starts the call.
        initView()
        requestPermissions()
        // The view model decides from checkVip whether the VIP dialog is needed; onShowVipDialog
        // shows it when the value is true.
        viewModel.showVipDialog.observe(this) {
            onShowVipDialog(it)
        }
        // Registration is guarded so a repeated register cannot throw; onDestroy unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Camera, microphone and storage must all be granted. RxPermissions emits one combined result,
     * and a denial leaves the screen without a call.
     */
    private fun requestPermissions() {
        rxPermissions.request(
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
            .subscribe { onPermissionsResult(it) }
    }

    /**
     * Either choice in the VIP dialog ends this screen. Only the confirm choice opens the
     * subscription screen first, with arguments 5 and 0.
     */
    private fun onShowVipDialog(show: Boolean) {
        if (show) {
            val tip = getString(R.string.hint_vip_for_video_chat)
            val fragment =
                RechargeDialogFragment.newInstance(
                    R.drawable.gz_hg,
                    tip,
                    getString(R.string.jxds),
                    getString(R.string.hlsj),
                    2, 5,
                    object :
                        RechargeDialogFragment.BtnClickListener {
                        override fun onClick(isCancle: Boolean) {
                            if (!isCancle) {
                                LCSubscribeMemberActivity2.start(
                                    this@LCVideoChatViewActivity,
                                    5,
                                    0
                                )
                            }
                            finish()
                        }
                    })
            DialogFragmentHelper.showDialogFragment(
                supportFragmentManager,
                fragment
            )
        }
    }

    /**
     * Fetches the gift ranking for the other user behind a loading dialog that cannot be
     * cancelled; onAnchorTipsResult dismisses it and shows RankDialog.
     */
    private fun loadGiftRank() {
        if (loadingDialog == null) {
            loadingDialog = CircleLoadingDialog(this).apply { setCancelable(false) }
        }
        loadingDialog!!.show()
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", call!!.aVideo.id)
        AppAsyncHttpHelper.httpsGet(
            "/app/paycall/gift_rank.php", params
        ) { succeed, obj -> onAnchorTipsResult(succeed, obj) }
    }

    /**
     * The engines are always created here. The call is started only when no VIP dialog is needed,
     * because that dialog finishes the screen.
     */
    private fun startCallFlow() {
        viewModel.checkVip(isFree)
        initRtcEngine()
        if (!CommonUtil.needVipDialog(isFree)) {
            // For the caller: callMass 0 always dials. Otherwise the local clip replaces the call
            // only when FVManager has a path, the account's freeVideo is 1 and the call's
            // displayVideo is 1. The receiver uses the same test, but answers with the call id
            // instead of dialing.
            if (!call!!.isReceiver) {
                if (call!!.callMass == 0) {
                    telnetEngine!!.call()
                } else {
                    if (TextUtils.isEmpty(FVManager.videoPath)) {
                        telnetEngine!!.call()
                    } else {
                        if (AppUser.getInstance().user.freeVideo == 1 && call!!.displayVideo == 1) {
                            playFakeVideo()
                        } else {
                            telnetEngine!!.call()
                        }
                    }
                }
            } else {
                if (TextUtils.isEmpty(FVManager.videoPath)) {
                    telnetEngine!!.answer(call!!.callId)
                } else {
                    if (AppUser.getInstance().user.freeVideo == 1 && call!!.displayVideo == 1) {
                        playFakeVideo()
                    } else {
                        telnetEngine!!.answer(call!!.callId)
                    }
                }
            }
        }
    }

    /**
     * Builds the gift animation executor over frame, fills the header with the other user's name,
     * avatar and price, and then starts the call flow. The beauty controller is set up after the
     * call has started.
     */
    private fun initData() {
        if (call != null) {
            executor = Executor.ExecutorBuilder()
                .build(this, this, frame)
            val viewTreeObserver: ViewTreeObserver? = iv_big.viewTreeObserver
            viewTreeObserver?.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val vto = iv_big.viewTreeObserver
                    vto?.removeOnGlobalLayoutListener(this)
                }
            })
            // The remark the user saved for this contact is preferred over the contact's own name.
            // The same rule is used for logs, trumpets and the chat frame.
            if (!TextUtils.isEmpty(call!!.aVideo.remarks)) {
                tv_name.text = call!!.aVideo.remarks
            } else {
                tv_name.text = call!!.aVideo.name
            }
            // Sex 2 accounts see gift income in money starting at 0.00. Other accounts see the
            // other user's video price and a gold income starting at 0.
            if (AppUser.getInstance().user.sex == 2) {
                GlideUtil.loadCircleImage(
                    iv_avatar,
                    call!!.aVideo.avatar,
                    R.drawable.ic_head_male
                )
                tv_present_income.text =
                    getString(R.string.text_present_rmb, "0.00")
            } else {
                GlideUtil.loadCircleImage(
                    iv_avatar, call!!.aVideo.avatar,
                    R.drawable.ic_head_female
                )
                tv_price.text =
                    java.lang.String.format(
                        getString(R.string.anchor_info_price),
                        call!!.aVideo.videoPrice
                    )
                tv_present_income.text =
                    getString(R.string.text_present_gold, "0")
            }
            startCallFlow()
        }
        if (viewModel.isMakeUp) {
            faceUnityController.init(
                this,
                rl_faceunity_control,
                local_video_view_container
            )
        }
    }

    /**
     * Sets the gold icons for accounts other than sex 2, reads the call and the callFromVideo flag
     * from the intent, and attaches the mount animation fragment.
     */
    private fun initView() {
        if (AppUser.getInstance().user.sex == 2) {
            iv_video_call_charge.visibility = View.GONE
        } else {
            iv_video_call_charge.visibility = View.VISIBLE
            val drawableRight =
                ContextCompat.getDrawable(this, R.drawable.ic_video_chat_gold_15)!!
            drawableRight.setBounds(
                0, 0,
                drawableRight.minimumWidth,
                drawableRight.minimumHeight
            )
            tv_present_income.setCompoundDrawablesRelative(
                null,
                null,
                drawableRight,
                null
            )
            val drawableLeft = ContextCompat.getDrawable(this, R.drawable.ic_video_chat_gold_14)!!
            drawableLeft.setBounds(
                0, 0,
                drawableLeft.minimumWidth,
                drawableLeft.minimumHeight
            )
            tv_price.setCompoundDrawablesRelative(drawableLeft, null, null, null)
        }
        isFree = intent.getBooleanExtra("is_free", false)
        isFree = CommonUtil.haveFreeCall()
        // The intent must carry a Call under PARAM_CALL; the non-null cast throws otherwise.
        call = intent.getSerializableExtra(PARAM_CALL) as Call
        callFromVideo = intent.getBooleanExtra("callFromVideo", false)
        AppLog.d("aaa", "callFromVideo:$callFromVideo")
        countdown_view?.setTime(0)
        // The free countdown bar starts visible only for sex 1 accounts with a free call.
        // setFreeTime recomputes it later from the server's free times.
        ll_count_down?.visibility =
            if (isFree && AppUser.getInstance().user.sex == 1) View.VISIBLE else View.GONE

        showMountAnim()
    }

    /**
     * Adds the mount animation fragment to driveFrame with commitAllowingStateLoss, so the add
     * does not throw if the state was already saved.
     */
    private fun showMountAnim() {
        mountAnimFragment = MountAnimFragment.newInstance()
        val trans = supportFragmentManager.beginTransaction()
        trans.add(R.id.driveFrame, mountAnimFragment!!, MountAnimFragment::class.java.name)
        trans.commitAllowingStateLoss()
    }

    /**
     * Connects the keyboard and the chat input to video_sp_panel; onKeyboardShowing receives the
     * visibility changes.
     */
    private fun attachKeyboard() {
        KeyboardUtil.attach(this, video_sp_panel, this@LCVideoChatViewActivity)
        KPSwitchConflictUtil.attach(video_sp_panel, null, et_chat_act_edit_msg)
    }

    /**
     * The camera and gift buttons act at once. Hang-up, follow, report and chat each go through
     * their own checks.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_blur_camera -> {
                toggleBlurCamera()
            }
            R.id.iv_off_camera -> {
                toggleCameraOff()
            }
            R.id.iv_switch -> {
                if (viewModel.isMakeUp) {
                    faceUnityController.changeCamera()
                } else {
                    rtcEngine?.switchCamera()
                }
            }
            R.id.iv_present -> {
                onPresentClick()
            }
            R.id.iv_cancel -> {
                // Sex 1 accounts may not hang up in the first 3 seconds after connecting. Sex 2
                // accounts may not hang up in the first 60 counted seconds and see a tip instead.
                if (AppUser.getInstance().user.sex == 1 && !cancelEnabled) {
                    return
                }
                if (AppUser.getInstance().user.sex == 2 && !handUpEnabled) {
                    ApplicationUtil.showToast(this, R.string.handup_tips)
                    return
                }
                // Stops the ring tone and disables gifts. A connected call waits for the server's
                // hang-up reply to end the screen, while an unconnected one finishes at once and
                // records a cancelled message. Both then send uiHangup.
                stopWaitingAnswer()
                iv_present.isClickable = false
                if (!fakeVideoPlaying) {
                    if (callConnected) {
                        val tip = getString(R.string.handuping)
                        showTipText(tip)
                    } else {
                        finish()
                        val msg = getString(R.string.has_cancle)
                        insertLocalMessage(msg, true)
                    }
                    telnetEngine?.let {
                        it.uiHangup()
                    }
                } else {
                    finishAndPay()
                }
            }
            R.id.tv_concern,
            R.id.tv_follow_tip -> {
                // Following is only requested while the other user is not followed yet; a second
                // tap after success does nothing.
                if (concernState == 0) {
                    concernUser()
                }
            }
            R.id.tv_report -> {
                requestScreenshotPermission(v)
            }
            R.id.iv_video_call_charge -> {
                LCMembershipActivity2.start(this, 6, call!!.aVideo.id.toInt())
            }
            R.id.tv_present_income -> loadGiftRank()
            // The button is disabled during the toggle so a double tap cannot flip the mute state
            // twice.
            R.id.iv_microphone -> {
                if (rtcEngine != null) {
                    iv_microphone.isClickable = false
                    micMuted = !micMuted
                    rtcEngine!!.muteLocalAudioStream(micMuted)
                    if (micMuted) {
                        iv_microphone.setBackgroundResource(
                            R.drawable.ico_microphone_off
                        )
                    } else {
                        iv_microphone.setBackgroundResource(
                            R.drawable.ico_microphone_on
                        )
                    }
                    iv_microphone.isClickable = true
                }
            }
            R.id.btn_chat_msg_send -> {
                // The same text goes to the mailbox endpoint and, for non-VIP accounts, to the IM
                // endpoint. The input is cleared only when the mailbox send succeeds.
                if (!TextUtils.isEmpty(et_chat_act_edit_msg.text)) {
                    sendChatMessage(et_chat_act_edit_msg.text.toString())
                    sendImMessage(et_chat_act_edit_msg.text.toString())
                }
            }
            R.id.ll_chat -> {
                KPSwitchConflictUtil.showKeyboard(video_sp_panel, et_chat_act_edit_msg)
                rl_chat_bottom.visibility = View.VISIBLE
            }
            // The blank area closes the beauty controls and shows the call icons again.
            R.id.v_blank -> {
                rl_faceunity_control.visibility = View.GONE
                layout_icons.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Ends a local clip call without a server summary. The payment screen gets the locally counted
     * time, gift total and balance, with isFake set to true.
     */
    private fun finishAndPay() {
        CommonUtil.updateMyInfo()
        var showBalance = true
        // The payment screen is skipped while a subscription screen is still open in the app's
        // activity stack.
        for (activity in PMLokApp.getInstance().activityStack) {
            if (activity is LCSubscribeMemberActivity2 && !activity.isFinishing) {
                showBalance = false
            }
        }
        // Stops every pending handler message first, so no no-answer, screenshot or clip-stop tick
        // can run during teardown.
        handler!!.removeCallbacksAndMessages(null)
        trumpetHandler?.sendEmptyMessage(TrumpetHandler.STOP)
        stopPreview()
        hidePresentPanelForce()
        val userName = call!!.aVideo.name
        val remarks = call!!.aVideo.remarks
        val callId = call!!.callId
        val avatar = call!!.aVideo.avatar
        val bundle = Bundle()
        bundle.putString("nickName", userName)
        bundle.putString("remarks", remarks)
        bundle.putString("anchorId", call!!.aVideo.id)
        bundle.putInt("callId", callId)
        bundle.putString("avatar", avatar)
        bundle.putInt("totalTime", totalTime)
        bundle.putInt("accountS", AppUser.getInstance().user.giftCount)
        bundle.putInt("presentS", presentIncome)
        bundle.putBoolean("is_free", isFree)
        bundle.putInt("isConcern", concernState)
        bundle.putBoolean("isFake", true)
        val content =
            String.format(getString(R.string.video_time), TimeUtil.formatTotalView(totalTime))
        insertLocalMessage(content, !call!!.isReceiver)
        if (showBalance) {
            ApplicationUtil.jumpToActivity(this, LCPaymentActivity::class.java, bundle)
        }
        PMLokApp.getInstance().removeActivity(this)
    }

    /**
     * Builds the end-of-call summary from the server's hang-up result and opens the payment
     * screen, unless a subscription screen is open. A null result only finishes the screen.
     */
    private fun showBalance(result: JSONObject?, desc: String?) {
        AppLog.d("aaa", "showBalance:$result")
        var jumpToPayment = true
        for (activity in PMLokApp.getInstance().activityStack) {
            if (activity is LCSubscribeMemberActivity2 && !activity.isFinishing) {
                jumpToPayment = false
            }
        }
        handler!!.removeCallbacksAndMessages(null)
        trumpetHandler?.sendEmptyMessage(TrumpetHandler.STOP)
        if (result == null) {
            finish()
            return
        }
        // The channel is left and the local preview is removed before the summary is built, so the
        // call stops before the next screen opens.
        leaveChannel()
        clearRemoteView()
        stopPreview()
        hidePresentPanelForce()
        val userName = call!!.aVideo.name
        val remarks = call!!.aVideo.remarks
        val callId = call!!.callId
        val avatar = call!!.aVideo.avatar
        // The summary uses the server's total_time, price, amount, account and gift_amount, not
        // the local counters used by finishAndPay.
        val totalTime = result.optInt("total_time")
        val price = result.optInt("price")
        val amount = result.optInt("amount")
        val account = result.optInt("account")
        val giftAmount = result.optInt("gift_amount")
        val bundle = Bundle()
        bundle.putString("nickName", userName)
        bundle.putString("remarks", remarks)
        bundle.putString("anchorId", call!!.aVideo.id)
        bundle.putInt("callId", callId)
        bundle.putString("avatar", avatar)
        bundle.putInt("totalTime", totalTime)
        bundle.putInt("priceS", price)
        bundle.putInt("amountS", amount)
        bundle.putInt("accountS", account)
        bundle.putInt("presentS", giftAmount)
        bundle.putString("desc", desc)
        bundle.putBoolean("is_free", isFree)
        bundle.putInt("isConcern", concernState)
        val content =
            String.format(getString(R.string.video_time), TimeUtil.formatTotalView(totalTime))
        insertLocalMessage(content, !call!!.isReceiver)
        if (jumpToPayment) {
            ApplicationUtil.jumpToActivity(this, LCPaymentActivity::class.java, bundle)
        }
        PMLokApp.getInstance().removeActivity(this)
    }

    override fun finish() {
        // The engine is torn down once finish returns, on the main thread, where onDestroy and the
        // UI use it too.
        Handler(Looper.getMainLooper()).post { releaseRtcEngine() }
        super.finish()
    }

    /**
     * Shared by finish and onDestroy. The null check means whichever runs first destroys the
     * engine, and the other one skips it.
     */
    private fun releaseRtcEngine() {
        if (rtcEngine != null) {
            leaveChannel()
            rtcEngine!!.stopPreview()
            RtcEngine.destroy()
            rtcEngine = null
        }
    }

    /**
     * The beauty renderer is paused with the screen; onResume creates and resumes it again.
     */
    override fun onPause() {
        super.onPause()
        if (viewModel.isMakeUp) {
            faceUnityController.onGLRenderPause()
        }
    }

    /**
     * After the first setup, every resume gives the engine a fresh LocalVideoSource before the
     * beauty renderer is rebuilt. It also re-registers this screen with the app.
     */
    override fun onResume() {
        super.onResume()
        if (initialized && viewModel.isMakeUp) {
            createVideoSource()
            faceUnityController.onGLRenderCreate()
            faceUnityController.onGLRenderResume()
        }
        PMLokApp.getInstance().setVideoChatActivity(this)
    }

    /**
     * When the keyboard hides, the attached panel is closed as well and the chat bar becomes
     * invisible.
     */
    override fun onKeyboardShowing(isShowing: Boolean) {
        if (!isShowing) {
            KPSwitchConflictUtil.hidePanelAndKeyboard(video_sp_panel)
            rl_chat_bottom.visibility = View.INVISIBLE
        }
    }

    /**
     * Called by the gift panel when the balance needs topping up.
     */
    override fun onCharge() {
        openMembership()
    }

    /**
     * Shows the other side's gift request on the main thread. Accepting it goes through the same
     * balance check as sending a gift from the panel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun requestGiftEvent(event: RequestGiftEvent?) {
        if (event == null) return
        val present = event.present
        DialogFragmentHelper.showDialogFragment(
            supportFragmentManager,
            RequestGiftDialogFragment.newInstance(
                event.tip,
                present.img, present.count,
                object : RequestGiftDialogFragment.OnSendListener {
                    override fun onSend() {
                        checkGiftBalance(present)
                    }
                })
        )
    }

    /**
     * Tears everything down: the beauty renderer, app and EventBus registration, audio and clip
     * playback, the engines, the gift receiver and the handler queue. It also restarts the main
     * screen's automatic call counting.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (viewModel.isMakeUp) {
            faceUnityController.onGLRenderDestroy()
            faceUnityController.onFuRendererSurfaceDestroyed()
        }
        PMLokApp.getInstance().setVideoChatActivity(null)
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        stopWaitingAnswer()
        video_view.stopPlayback()
        val mainActivity = PMLokApp.getInstance().mainActivity
        if (mainActivity != null && mainActivity.chatManager != null) {
            mainActivity.chatManager.startAutoCallCount()
        }
        if (rtcEngine != null) {
            leaveChannel()
            rtcEngine!!.stopPreview()
            RtcEngine.destroy()
            rtcEngine = null
        }
        if (telnetEngine != null) {
            // The signalling engine is destroyed through its builder, not through the instance,
            // and the field is cleared.
            ITelnetEngine.ITelnetEngineBuilder.destroy()
            telnetEngine = null
        }
        if (presentReceiver != null) {
            // The receiver exists only if onRemoteUserJoined registered it for a sex 2 account.
            unregisterReceiver(presentReceiver)
            presentReceiver = null
        }

        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
            handler = null
        }
        trumpetHandler?.sendEmptyMessage(TrumpetHandler.STOP)

        // Calls screenshot with a null callback on the same renderer that takeScreenshot uses.
        if (viewModel.isMakeUp) {
            faceUnityController.screenshot(null)
        } else {
            if (localView != null && localView is SViEAndroidGLES20) {
                (localView as SViEAndroidGLES20).screenshot(null)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RESULT_REPORT is the report screen's result code. A report hangs up a connected call;
        // no report turns back on the remote video muted in onShotCaptured.
        if (data != null && resultCode == LCReportActivity.RESULT_REPORT) {
            val isReport = data.getBooleanExtra("FLAG", false)
            if (isReport) {
                if (telnetEngine != null && callConnected) {
                    val tip = getString(R.string.handuping)
                    showTipText(tip)
                    telnetEngine!!.uiHangup()
                }
            } else {
                rtcEngine!!.muteAllRemoteVideoStreams(false)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The back key never leaves this screen; it only hides an open gift panel.
     */
    override fun onBackPressed() {
        hidePresentPanelIfShown()
    }

    /**
     * Gift panel opened: the balance is refreshed from the account and the call icons are hidden
     * until onHideEnd.
     */
    override fun onShowStart() {
        panelShowing = true
        panel?.setBalance(AppUser.getInstance().user.giftCount)
        layout_icons.visibility = View.GONE
    }

    /**
     * Only sex 2 accounts count income from gift combos. Below 10000 the total is turned into
     * money by getPriceInYuan; for example, with a ratio of 100, 2500 shows as 25.00.
     */
    override fun onComboStart(present: Present) {
        if (AppUser.getInstance().user.sex == 2) {
            AppLog.d("aaa", "present.getPrice():" + present.price)
            val price = present.price * present.count
            presentIncome += price
            if (presentIncome < 10000) {
                val format = DecimalFormat("0.00").format(
                    getPriceInYuan(
                        presentIncome
                    )
                )
                tv_present_income.text =
                    getString(R.string.text_present_rmb, format)
            } else {
                // From 10000 up the raw total is shown in units of ten thousand, rounded down:
                // 12345 shows as 1.23.
                val bigDecimal = BigDecimal(presentIncome.toDouble() / 10000).setScale(2, RoundingMode.FLOOR)
                tv_present_income.text =
                    getString(R.string.text_present_ten_thousand_rmb, bigDecimal)
            }
        }
    }

    override fun onHideEnd() {
        panelShowing = false
        layout_icons.visibility = View.VISIBLE
    }

    /**
     * Gifts are refused until the remote user has joined or the clip has started. Sex 1 accounts
     * send the gift; other accounts ask for it through an input dialog.
     */
    override fun onPresent(present: Present) {
        if (joinPending) {
            ApplicationUtil.showToast(this, R.string.need_start_chat)
            return
        }
        if (AppUser.getInstance().user.sex == 1) {
            checkGiftBalance(present)
        } else {
            showGiftInputDialog(present)
        }
    }

    /**
     * Blur and camera-off share the iv_video_call_block overlay. Turning blur on first resets
     * camera-off, so only one style shows at a time.
     */
    private fun toggleBlurCamera() {
        if (cameraOff) {
            cameraOff = !cameraOff
            iv_off_camera.setImageResource(R.drawable.ic_turn_off_camera)
        }
        blurCamera = !blurCamera

        if (blurCamera) {
            iv_blur_camera.setImageResource(R.drawable.ic_clear_camera)
            iv_video_call_block.setBackgroundResource(R.drawable.bg_video_call_blur)
            iv_video_call_block.visibility = View.VISIBLE

        } else {
            iv_blur_camera.setImageResource(R.drawable.ic_blur_camera)
            iv_video_call_block.visibility = View.GONE
        }
    }

    /**
     * The same overlay rule as toggleBlurCamera, the other way round: camera-off resets blur and
     * paints the overlay black.
     */
    private fun toggleCameraOff() {
        if (blurCamera) {
            blurCamera = !blurCamera
            iv_blur_camera.setImageResource(R.drawable.ic_blur_camera)
        }
        cameraOff = !cameraOff
        if (cameraOff) {
            iv_off_camera.setImageResource(R.drawable.ic_turn_on_camera)
            iv_video_call_block.setBackgroundColor(resources.getColor(R.color.black_text))
            iv_video_call_block.visibility = View.VISIBLE

        } else {
            iv_off_camera.setImageResource(R.drawable.ic_turn_off_camera)
            iv_video_call_block.visibility = View.GONE
        }
    }

    /**
     * Does nothing until loadGiftList has filled the panel.
     */
    private fun togglePresentPanel() {
        if (panel != null) {
            if (panelShowing) {
                panel.hidePanel()
            } else {
                panel.showPanel()
            }
        }
    }

    /**
     * Looks the view up on every call and skips a missing one.
     */
    private fun showTipText(tip: String) {
        val textView = findViewById<TextView>(R.id.tv_tips)
        if (textView != null) {
            textView.visibility = View.VISIBLE
            textView.text = tip
        }
    }

    private fun hideTipText() {
        if (tv_tips != null) {
            tv_tips.visibility = View.GONE
        }
    }

    /**
     * Guard time takes priority over super time as the current free phase. If both are zero,
     * freeVideoTime keeps its previous value. The countdown bar is shown only to sex 1 accounts
     * while free time remains.
     */
    fun setFreeTime(guardFreeTime: Int, superFreeVideoTime: Int) {
        this.guardFreeTime = guardFreeTime
        this.superFreeVideoTime = superFreeVideoTime
        if (guardFreeTime > 0) {
            freeVideoTime = guardFreeTime
        } else if (superFreeVideoTime > 0) {
            freeVideoTime = superFreeVideoTime
        }
        if (freeVideoTime > 0) {
            tv_countdown_time.text = formatTime(freeVideoTime)
        }
        ll_count_down.visibility =
            if (AppUser.getInstance().user.sex == 1 && freeVideoTime > 0) View.VISIBLE else View.GONE
    }

    /**
     * Used by back and by membership; the forced variant is used during end-of-call teardown.
     */
    private fun hidePresentPanelIfShown() {
        if (panel != null && panelShowing) {
            panel.hidePanel()
        }
    }

    /**
     * Asks the server to follow the other user behind a loading dialog, which onFollowResult
     * dismisses.
     */
    private fun concernUser() {
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", call!!.aVideo.id)
        params.put("action", "concern")
        ApplicationUtil.createLoadingDialog(this).show()
        AppAsyncHttpHelper.httpsGet(
            "/app/user/follow.php", params
        ) { succeed, obj -> onFollowResult(succeed, obj) }
    }

    private fun onFollowResult(succeed: Boolean, obj: JSONObject?) {
        ApplicationUtil.dismissLoadingDialog()
        handleFollowResult(succeed, obj)
    }

    /**
     * Shows the server desc, or a network error text, and then marks the user as followed only
     * when data.result is 1.
     */
    private fun handleFollowResult(succeed: Boolean, obj: JSONObject?) {
        if (!succeed) {
            ApplicationUtil.showToast(this, resources.getString(R.string.network_err))
            return
        }
        try {
            ApplicationUtil.showToast(
                this,
                obj?.optString("desc", resources.getString(R.string.network_err))
            )
            var followed = false
            if (obj != null) {
                // getJSONObject and getInt throw if the fields are missing. The catch below turns
                // that into no state change, while the toast has already been shown.
                val data = obj.getJSONObject("data")
                if (data != null && data.getInt("result") == 1) {
                    followed = true
                }
            }
            if (followed) {
                updateConcernState(1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any state other than 0 shows the followed style and slides the follow tip away. Without
     * tv_concern the state is stored but nothing is drawn.
     */
    private fun updateConcernState(state: Int) {
        concernState = state
        if (tv_concern != null) {
            if (state == 0) {
                tv_concern.setText(R.string.guanzhu)
                tv_concern.setTextColor(resources.getColor(R.color.white))
                tv_concern.setBackgroundResource(R.drawable.shape_corner100_ff7d)
            } else {
                tv_concern.setText(R.string.followed)
                tv_concern.setTextColor(resources.getColor(R.color.text_20))
                tv_concern.setBackgroundResource(R.drawable.shape_edit_bg_f5)
                hideFollowTip()
            }
        }
    }

    /**
     * Opens the membership screen with arguments 6 and the other user's numeric id, and closes the
     * gift panel.
     */
    private fun openMembership() {
        LCMembershipActivity2.start(this, 6, call!!.aVideo.id.toInt())
        hidePresentPanelIfShown()
    }

    /**
     * Reports the clip call to the server with the other user's id and the stored remote clip
     * path; onCallVideoResult retries it on failure.
     */
    private fun requestCallVideo() {
        val params = AsyncHttpHelper.RequestParams()
        params.put("anchorUid", call!!.aVideo.id)
        params.put("url", PreferenceHelper.getInstance().remoteFakeVideoPath)
        AppAsyncHttpHelper.httpsGet(
            "/app/paycall/call_video.php", params
        ) { succeed, obj -> onCallVideoResult(succeed, obj) }
    }

    private fun onCallVideoResult(succeed: Boolean, obj: JSONObject?) {
        // Retry the report up to five times on network failure
        if (!succeed) {
            if (retryCount < 5) {
                retryCount++
                requestCallVideo()
            }
        }
    }

    /**
     * Adds the line to the open chat screen when it shows this same user, and always saves it to
     * the call log through ChatManager.
     */
    private fun insertLocalMessage(msg: String, sender: Boolean) {
        if (PMLokApp.getInstance().chatActivity != null && PMLokApp.getInstance()
                .chatActivity.isCurrTarget(call!!.aVideo.id.toInt())
        ) {
            PMLokApp.getInstance().chatActivity.insertAudioMsg(msg, sender, -1)
        }
        ChatManager.asyncSaveAVideoLog(
            AppUser.getInstance().user.id, buildChatUser(),
            msg, sender, -1
        )
    }

    /**
     * Maps the call's other-user fields to the ChatUser record that the call log stores; the id
     * must parse as an Int.
     */
    private fun buildChatUser(): ChatUser {
        val user = ChatUser()
        user.mId = call!!.aVideo.id.toInt()
        user.mUserType = 0
        user.mEnable = true
        user.mVideoPrice = call!!.aVideo.videoPrice
        user.mAudioPrice = call!!.aVideo.audioPrice
        user.remarks = call!!.aVideo.remarks
        user.mNickname = call!!.aVideo.name
        user.mHeadImageUrl = call!!.aVideo.avatar
        user.mLevel = call!!.aVideo.level
        return user
    }

    /**
     * Gets a token from QiNiuManager, uploads the file under paycall_screen, then posts the
     * returned URL with the call and user ids. The local file is deleted once the post answers,
     * whatever its result.
     */
    private fun uploadScreenshot(path: String?) {
        if (path == null) {
            return
        }
        try {
            QiNiuManager.getInstance()
                .token(this) { token ->
                    QiNiuManager.getInstance()
                        .uploadPic(
                            token, "paycall_screen",
                            path, object : QiNiuManager.UploadCallBack {
                                override fun uploadSuccess(fileUrl: String) {
                                    val params = AsyncHttpHelper.RequestParams()
                                    params.put("call_id", call!!.callId.toString())
                                    params.put("user_id", call!!.aVideo.id)
                                    params.put("image_url", fileUrl)
                                    val file = File(path)
                                    AppAsyncHttpHelper.httpsPost(
                                        "/app/paycall/upload_screen.php", params
                                    ) { r, obj ->
                                        try {
                                            file.delete()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }

                                override fun uploadFail(errorCode: Int, errMsg: String) {
                                }
                            })
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the panel through the forced variant during end-of-call teardown.
     */
    private fun hidePresentPanelForce() {
        if (panel != null && panelShowing) {
            panel.hidePanelForce()
        }
    }

    /**
     * Entry point for message text from outside this screen. Null is ignored, and anything else is
     * translated before it is logged.
     */
    fun addMessageToLogger(message: String?) {
        if (message == null) return
        translateMessage(message)
    }

    /**
     * Signs a translation request: the key, the shortened input, the salt, the current time in
     * seconds and the secret are joined and hashed with AppUtil.getSHA256. The target language is
     * the system locale's language.
     */
    private fun translateMessage(message: String) {
        var signInput = message
        val len = signInput.length
        // Long input is shortened for the signature, the full text is still sent
        if (len > 20) {
            // Example: a 25-character message signs as its first 10 characters, then 25, then its
            // last 10.
            signInput = signInput.substring(0, 10) + signInput.length + signInput.substring(len - 10)
        }
        // The salt uses milliseconds and curtime uses seconds, both read from the same clock call
        // by call.
        val salt = System.currentTimeMillis().toString()
        val cuRTime = (System.currentTimeMillis() / 1000).toString()
        val input = TRANSLATE_APP_KEY + signInput + salt + cuRTime + TRANSLATE_APP_SECRET
        val sign = AppUtil.getSHA256(input)
        val language = LocalLanguageUtil.getSystemLocale().language
        val params = AsyncHttpHelper.RequestParams()
        params.put("from", "auto")
        params.put("to", language)
        params.put("q", message)
        params.put("appKey", TRANSLATE_APP_KEY)
        params.put("salt", salt)
        params.put("sign", sign)
        params.put("signType", "v3")
        params.put("curtime", cuRTime)
        AsyncHttpHelper.getInstance()
            .sendTranslate(params) { succeed, obj ->
                onTranslateResult(language, message, succeed, obj)
            }
    }

    /**
     * Logs the original text, with the first translation added on a new line when the detected
     * language differs. A failure of any kind still logs the original in finally.
     */
    private fun onTranslateResult(
        language: String,
        originStr: String,
        succeed: Boolean,
        obj: JSONObject
    ) {
        AppLog.d("aaa", "translate:$obj")
        var output = originStr
        try {
            if (succeed && obj.optInt("errorCode") == 0) {
                val detected = obj.optString("l")
                // The check is by prefix: a detected fr with system en adds the translation, while
                // a detected en-GB with system en does not.
                if (!detected.startsWith(language)) {
                    val array = obj.optJSONArray("translation")
                    if (array != null && array.length() > 0) {
                        output = originStr + "\n" + array.optString(0)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (logger != null) {
                if (!TextUtils.isEmpty(call!!.aVideo.remarks)) {
                    logger.log(LoggerMessageModel(call!!.aVideo.remarks, output))
                } else {
                    logger.log(LoggerMessageModel(call!!.aVideo.name, output))
                }
            }
        }
    }

    /**
     * The encoder must be configured before joining. The engine's own local preview is only used
     * when the beauty pipeline is off.
     */
    private fun startCallWithChannel(channel: String) {
        configureVideoEncoder()
        if (!viewModel.isMakeUp) {
            setupLocalVideo()
        }
        joinChannel(channel)
    }

    /**
     * Adds the engine's renderer view behind the other children of the local container, with
     * media-overlay Z order so it draws over the remote surface. It is bound with uid 0, which the
     * engine uses for the local user.
     */
    private fun setupLocalVideo() {
        localView = ITelnetEngine.ITelnetEngineBuilder.CreateRendererView(applicationContext)
        localView?.setZOrderMediaOverlay(true)
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        localView?.layoutParams = params
        findViewById<FrameLayout>(R.id.local_video_view_container).addView(localView, 0)
        rtcEngine!!.setupLocalVideo(VideoCanvas(localView, VideoCanvas.RENDER_MODE_HIDDEN, 0))
        rtcEngine!!.startPreview()
    }

    /**
     * Encodes the outgoing video at 640x360, 15 fps, the standard bitrate and fixed portrait
     * orientation.
     */
    private fun configureVideoEncoder() {
        rtcEngine!!.enableVideo()
        rtcEngine!!.setVideoEncoderConfiguration(
            VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
            )
        )
    }

    /**
     * Holds the screen weakly, so pending delayed messages do not keep a destroyed screen alive; a
     * collected reference drops the message.
     */
    private class ActivityHandler(activity: LCVideoChatViewActivity, looper: Looper) :
        Handler(looper) {
        private val activityRef: WeakReference<LCVideoChatViewActivity> = WeakReference(activity)
        private val defaultIntervalSeconds = 6L

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get() ?: return
            when (msg.what) {
                // While not connected this counts one tick per second. The tick that sees 65
                // already counted finishes the screen, about 65 seconds after onCall started the
                // loop. Ticks continue until onDestroy clears the queue.
                CALL_END_NO_RESPOND -> if (!activity.callConnected) {
                    if (activity.getNoRespondCount() >= 65) {
                        activity.finish()
                    }
                    activity.setNoRespondCount(activity.getNoRespondCount() + 1)
                    sendEmptyMessageDelayed(
                        CALL_END_NO_RESPOND,
                        1000L
                    )
                }
                // A positive server interval, for example 30, takes a screenshot now and another
                // every 30 seconds. Zero or less takes none and checks again in 6 seconds.
                MSG_SCREEN_SHOT -> {
                    val interval = activity.telnetEngine!!.screenshotInterval
                    val delay = if (interval > 0) {
                        activity.takeScreenshot()
                        interval * 1000L
                    } else {
                        defaultIntervalSeconds * 1000
                    }
                    sendEmptyMessageDelayed(MSG_SCREEN_SHOT, delay)
                }
                // Posted by playFakeVideo when the clip time is up, to end the clip call.
                MSG_VIDEO_STOP -> activityRef.get()?.finishAndPay()
            }
        }

    }

    /**
     * The loading dialog is dismissed first, whatever the result. The ranking dialog opens only
     * for a response with code 200.
     */
    private fun onAnchorTipsResult(succeed: Boolean, obj: JSONObject?) {
        try {
            loadingDialog!!.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (succeed) {
            if (obj != null) {
                if (obj.optInt("code") == 200) {
                    val data = obj.optJSONObject("data")
                    val fragment = RankDialog.newInstance(data.toString())
                    fragment.show(supportFragmentManager, "RANK")
                }
            }
        }
    }

    /**
     * Loads the gift list once, builds the adapter and opens the panel. After a failure the
     * adapter stays null, so the next gift tap loads the list again.
     */
    private fun loadGiftList() {
        if (loadingDialog == null) {
            loadingDialog = CircleLoadingDialog(this)
            loadingDialog!!.setCancelable(false)
        }
        loadingDialog!!.show()
        AppAsyncHttpHelper.httpsGet(
            "/app/paycall/gifts.php",
            null,
            object : AsyncHttpHelper.OnHttpListener<JSONObject> {
                override fun onHttpListener(httpSuccess: Boolean, obj: JSONObject?) {
                    loadingDialog!!.dismiss()
                    if (!httpSuccess) {
                        ApplicationUtil.showToast(
                            this@LCVideoChatViewActivity,
                            getString(R.string.network_err)
                        )
                        return
                    }
                    if (null != obj) {
                        if (obj.optInt("code") == 200) {
                            val data = obj.optJSONObject("data") ?: return
                            if (data.optInt("result") == 1) {
                                val msg = data.optJSONObject("msg") ?: return
                                val normal = Gson().fromJson<List<Present>?>(
                                    msg.optString("normal"),
                                    object : TypeToken<List<Present>>() {}.type
                                )
                                val specialList = Gson().fromJson<MutableList<Present>?>(
                                    msg.optString("special"),
                                    object : TypeToken<MutableList<Present>>() {}.type
                                )
                                presentAdapter = PresentAdapter(
                                    this@LCVideoChatViewActivity,
                                    normal, specialList
                                )
                                // Sex 1 accounts get the sending panel. Other accounts get the
                                // request mode, with the money ratio and the want label.
                                if (AppUser.getInstance().user.sex == 1) {
                                    panel.initData(presentAdapter)
                                } else {
                                    panel.setAdapter(
                                        presentAdapter, PresentPanel.UserMode.FEMALE,
                                        PMLokApp.getInstance().userConfigManager.ratio, getString(
                                            R.string.want
                                        )
                                    )
                                }
                                panel.setOnItemClickListener(this@LCVideoChatViewActivity)
                                togglePresentPanel()
                            }
                        }
                    }
                }
            })
    }

    /**
     * Captures the local picture through whichever renderer is active; the bitmap goes to
     * saveAndUploadScreenshot.
     */
    private fun takeScreenshot() {
        if (viewModel.isMakeUp) {
            faceUnityController.screenshot(shotUploadCallback)
        } else {
            if (localView != null && localView is SViEAndroidGLES20) {
                (localView as SViEAndroidGLES20).screenshot(shotUploadCallback)
            }
        }
    }

    /**
     * Captures the remote picture for a report. The beauty pipeline reads the remote TextureView
     * at once. Otherwise the engine's renderer view captures asynchronously into saveScreenshot,
     * with the button disabled and a tip shown until then.
     */
    private fun reportScreenshot(view: View) {
        if (viewModel.isMakeUp) {
            captureTextureView(remote_video_view)
        } else {
            if (remoteView != null && remoteView is SViEAndroidGLES20) {
                view.isClickable = false
                showTipText(getString(R.string.screen_shoting))
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                (remoteView as SViEAndroidGLES20).screenshot(shotSaveCallback)
            } else {
                ApplicationUtil.showToast(this, R.string.can_not_screen_shot)
            }
        }
    }

    /**
     * Synchronous capture of a TextureView on the calling thread. As in saveScreenshot, a null
     * bitmap leaves an empty file and opens no report, and FLAG_SECURE is restored in finally.
     */
    private fun captureTextureView(view: TextureView?) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val bitmap = view!!.bitmap
        var output: BufferedOutputStream? = null
        try {
            shotFile = ImageHelper.createOriginalImageFile(this)
            output = BufferedOutputStream(FileOutputStream(shotFile?.path))
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output)
                runOnUiThread { onTextureShotCaptured() }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            runOnUiThread { onTextureShotFailed() }
        } finally {
            try {
                output?.close()
            } catch (io: IOException) {
                io.printStackTrace()
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * Opens the report screen with the shot path and the other user's id, then mutes the remote
     * video; onActivityResult decides whether it is unmuted.
     */
    private fun onShotCaptured() {
        hideTipText()
        val bundle = Bundle()
        bundle.putString("SHOT", shotFile?.path)
        bundle.putString("USER_ID", call!!.aVideo.id)
        val intent = Intent(this, LCReportActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, 0)
        rtcEngine!!.muteAllRemoteVideoStreams(true)
    }

    private fun onScreenshotFailed() {
        hideTipText()
        ApplicationUtil.showToast(this, R.string.operate_error)
    }

    /**
     * The same as onShotCaptured for the TextureView capture, with the engine accessed only if it
     * still exists.
     */
    private fun onTextureShotCaptured() {
        hideTipText()
        val bundle = Bundle()
        bundle.putString("SHOT", shotFile?.path)
        bundle.putString("USER_ID", call!!.aVideo.id)
        val intent = Intent(this, LCReportActivity::class.java)
        intent.putExtras(bundle)
        startActivityForResult(intent, 0)
        rtcEngine?.muteAllRemoteVideoStreams(true)
    }

    private fun onTextureShotFailed() {
        hideTipText()
        ApplicationUtil.showToast(this, getString(R.string.operate_error))
    }

    /**
     * Stops the engine preview and empties and hides the local container, removing the preview
     * view added by setupLocalVideo.
     */
    private fun stopPreview() {
        if (rtcEngine != null) {
            rtcEngine!!.stopPreview()
        }
        findViewById<FrameLayout>(R.id.local_video_view_container).removeAllViews()
        findViewById<FrameLayout>(R.id.local_video_view_container).visibility =
            View.GONE
    }

    /**
     * Replaces the engine's camera input with a 640x480 NV21 byte-array source, which the
     * face-unity draw callback fills. Each call makes a new source.
     */
    private fun createVideoSource() {
        val source = LocalVideoSource(null, 640, 480)
        videoSource = source
        source.applyPixelFormat(MediaIO.PixelFormat.NV21)
        rtcEngine!!.setVideoSource(videoSource)
    }

    /**
     * The first tap loads the gift list; later taps only show or hide the panel.
     */
    private fun onPresentClick() {
        if (presentAdapter == null) {
            loadGiftList()
        } else {
            togglePresentPanel()
        }
    }

    private fun onRemoteVideoMuted(uid: Int, muted: Boolean) {}

    /**
     * Compares the call's string id with the number's text, so an id with leading zeros does not
     * match.
     */
    fun isCurrTarget(targetId: Int): Boolean {
        return if (call != null) {
            call!!.aVideo.id == "" + targetId
        } else false
    }

    /**
     * Public call id for other screens; it throws if no call has been read yet.
     */
    val callId: Int
        get() = call!!.callId

    /**
     * The server's channel key is passed as the engine's token and the call id as the channel
     * name, so both sides meet in a channel named after the call. The account id is used as the
     * uid.
     */
    private fun joinChannel(channelId: String?) {
        // Join a channel with a token.
        rtcEngine!!.joinChannel(
            channelId,
            "" + call!!.callId,
            "Extra Optional Data",
            AppUser.getInstance().user.id
        )
    }

    private fun leaveChannel() {
        rtcEngine!!.leaveChannel()
    }

    /**
     * Accessors used by ActivityHandler to read and advance the no-answer counter.
     */
    fun getNoRespondCount(): Int {
        return noRespondCount
    }

    fun setNoRespondCount(noRespondCount: Int) {
        this.noRespondCount = noRespondCount
    }

    /**
     * Plays the stored local clip instead of a live call: it reports the call, shows the clip with
     * the local preview, and ends through finishAndPay when the clip time is up. No channel is
     * joined.
     */
    private fun playFakeVideo() {
        fakeVideoPlaying = true
        requestCallVideo()
        video_view.setVideoPath(FVManager.videoPath)
        video_view.setVolume(1f, 1f)
        video_view.setDisplayAspectRatio(2)
        video_view.visibility = View.VISIBLE
        configureVideoEncoder()
        if (!viewModel.isMakeUp) {
            setupLocalVideo()
        }
        // A second MediaPlayer only measures the clip's duration and is released once prepared;
        // video_view does the visible playback.
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setDataSource(FVManager.videoPath)
        mediaPlayer.prepareAsync()
        mediaPlayer.setOnPreparedListener { mp ->
            if (mp != null) {
                var duration = mediaPlayer.duration
                // Clips shorter than 30 seconds still end after 30: a 12-second clip stops at 30
                // seconds, while a 45-second clip stops at 45.
                if (duration < 30000) {
                    duration = 30000
                }
                video_view.start()
                handler?.sendEmptyMessageDelayed(MSG_VIDEO_STOP, duration.toLong())
                telnetEngine!!.fakeAlive()
                countdown_view?.startCountDown(duration.toLong(), null)
                AnimatorUtils.getAlphaAnim(countdown_view).start()
                AnimatorUtils.getScaleAnim(countdown_view).start()

                // Clearing joinPending lets gifts be sent during the clip.
                joinPending = false
                mediaPlayer.release()
            }
        }
    }

    /**
     * Creates the RTC engine with the weak event handler and the signalling engine with this call
     * and telnetCallback. Any creation failure is rethrown with its stack trace and stops the app.
     */
    private fun initRtcEngine() {
        try {
            rtcEventHandler = IRtcEngineEventWeakHandler(this)
            rtcEngine = RtcEngine.create(
                applicationContext, "11111111111111111111111111111111", rtcEventHandler!!.handler
            )
            telnetEngine = ITelnetEngine.ITelnetEngineBuilder.create(this, call, telnetCallback)
            rtcEngine?.setLogFilter(15)
            rtcEngine?.setLogFile("/sdcard/agora-sdk.log")
        } catch (e: Exception) {
            throw RuntimeException(
                """NEED TO check rtc sdk init fatal error
${Log.getStackTraceString(e)}"""
            )
        }
    }

    /**
     * Holds the screen weakly, so the engine's reference to this handler does not keep a destroyed
     * screen alive. Every event is moved to the main thread before it touches views.
     */
    private class IRtcEngineEventWeakHandler(activity: LCVideoChatViewActivity) {
        private val activityRef: WeakReference<LCVideoChatViewActivity> = WeakReference(activity)
        private val engineEventHandler: IRtcEngineEventHandler =
            object : IRtcEngineEventHandler() {
                override fun onError(err: Int) {
                    super.onError(err)
                }

                // The first remote audio or video frame sends roger and hides the tip once both
                // have arrived.
                override fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {
                    val activity = activityRef.get()
                    activity?.runOnUiThread { activity.onRemoteAudioFirstFrame() }
                }

                override fun onFirstRemoteVideoDecoded(
                    uid: Int, width: Int, height: Int, elapsed: Int
                ) {
                    val activity = activityRef.get()
                    activity?.runOnUiThread { activity.onRemoteVideoFirstFrame(uid) }
                }

                // The connection flags are set on the engine's callback thread before the
                // main-thread setup. The next no-answer tick then stops, and hang-up is locked for
                // the first 3 seconds.
                override fun onUserJoined(uid: Int, elapsed: Int) {
                    val activity = activityRef.get()
                    if (activity != null) {
                        activity.callConnected = true
                        activity.handUpEnabled = false
                        activity.cancelEnabled = false
                        activity.findViewById<ImageView>(R.id.iv_cancel)
                            .postDelayed({
                                activity.cancelEnabled = true
                            }, 3000)
                        activity.runOnUiThread { onRemoteUserJoined(activity) }
                    }
                }

                override fun onUserMuteVideo(uid: Int, muted: Boolean) {
                    val activity = activityRef.get()
                    activity?.runOnUiThread { activity.onRemoteVideoMuted(uid, muted) }
                }
            }

        val handler: IRtcEngineEventHandler
            get() = engineEventHandler

        /**
         * One-time setup when the other side joins: it stops the ring tone, starts the timer and
         * the screenshot loop, and schedules trumpets. Sex 2 accounts also reset the timer, show
         * the report button and start receiving gift broadcasts.
         */
        private fun onRemoteUserJoined(activity: LCVideoChatViewActivity) {
            if (activity.joinPending && activity.telnetEngine != null) {
                activity.joinPending = false
                activity.stopWaitingAnswer()
                activity.telnetEngine!!.startTimer()
                if (AppUser.getInstance().user.sex == 2) {
                    activity.telnetEngine!!.resetTimer()
                    activity.tv_report.visibility = View.VISIBLE
                    // The receiver is not exported, so only this app's broadcasts reach it. It is
                    // created once and unregistered in onDestroy.
                    if (activity.presentReceiver == null) {
                        activity.presentReceiver = PresentReceiver()
                        activity.presentReceiver!!.setOnReceiveListener(activity.presentReceiveListener)
                        val filter = IntentFilter(PresentReceiver.ACTION)
                        ContextCompat.registerReceiver(
                            activity,
                            activity.presentReceiver,
                            filter,
                            ContextCompat.RECEIVER_NOT_EXPORTED
                        )
                        if (!TextUtils.isEmpty(activity.call!!.aVideo.remarks)) {
                            activity.frame.linkUser(activity.call!!.aVideo.remarks)
                        } else {
                            activity.frame.linkUser(activity.call!!.aVideo.name)
                        }
                    }
                }
                // Only the caller sends launchAlive; the receiver's side starts through answer.
                if (!activity.call!!.isReceiver) {
                    activity.telnetEngine!!.launchAlive()
                }
                activity.handler?.sendEmptyMessage(MSG_SCREEN_SHOT)
                if (activity.trumpetHandler == null) {
                    activity.trumpetHandler =
                        TrumpetHandler(activityRef.get(), activity.call!!.aVideo.id)
                    // Trumpets start 7.5 seconds after the join; a handler created earlier is
                    // reused.
                    activity.trumpetHandler!!.sendEmptyMessageDelayed(TrumpetHandler.START, 7500L)
                }
            }
            // The free countdown for sex 1 accounts uses the preference's free time for a free
            // call, otherwise the server's free seconds, both converted to milliseconds.
            if ((activity.isFree || activity.freeVideoTime > 0) && AppUser.getInstance().user.sex == 1) {
                if (activity.isFree) {
                    activity.countdown_view?.startCountDown(
                        PreferenceHelper.getInstance().freeVideoTime * 1000L,
                        null
                    )
                } else {
                    activity.countdown_view?.startCountDown(activity.freeVideoTime * 1000L, null)
                }
                AnimatorUtils.getAlphaAnim(activity.countdown_view).start()
                AnimatorUtils.getScaleAnim(activity.countdown_view).start()
            }
        }

    }

    /**
     * Sends roger on the first media frame, binds the remote renderer once, and hides the tip when
     * audio has also arrived.
     */
    private fun onRemoteVideoFirstFrame(uid: Int) {
        if (!telnetEngine!!.isRoger) {
            telnetEngine!!.roger()
        }
        if (remoteRenderPending) {
            remoteRenderPending = false
            setupRemoteVideo(uid)
        }
        remoteVideoReady = true
        if (remoteAudioReady) {
            hideTipText()
        }
    }

    private fun onRemoteAudioFirstFrame() {
        if (!telnetEngine!!.isRoger) {
            telnetEngine!!.roger()
        }
        remoteAudioReady = true
        if (remoteVideoReady) {
            hideTipText()
        }
    }

    /**
     * Plays a broadcast gift only when it belongs to this call: an animation, a large effect, a
     * log line and a trumpet from the other user to this account.
     */
    private fun onPresentReceived(receivedCallId: Int, present: Present?) {
        if (call != null) {
            if (call!!.callId == receivedCallId && present != null) {
                executor?.execute(present)
                SVGAUtils.getInstance().addGiftData(present, svga_super_gift, this)
                if (logger != null) {
                    if (!TextUtils.isEmpty(call!!.aVideo.remarks)) {
                        logger.log(call!!.aVideo.remarks, present)
                    } else {
                        logger.log(call!!.aVideo.name, present)
                    }
                }
                if (trumpetHandler != null) {
                    val message = trumpetHandler!!.obtainMessage()
                    val trumpet = Trumpet()
                    trumpet.setCount("" + present.count)
                    trumpet.setPresent(present.name)
                    if (!TextUtils.isEmpty(call!!.aVideo.remarks)) {
                        trumpet.setSender(call!!.aVideo.remarks)
                    } else {
                        trumpet.setSender(call!!.aVideo.name)
                    }
                    trumpet.setReceiver(AppUser.getInstance().user.nickName)
                    message.obj = trumpet
                    message.what = TrumpetHandler.SHOW
                    trumpetHandler!!.sendMessage(message)
                }
            }
        }
    }

    /**
     * A denial leaves the screen idle without a call.
     */
    private fun onPermissionsResult(result: Boolean) {
        if (result) {
            initAfterPermission()
        }
    }

    /**
     * Starts the call, hooks up the keyboard and, with the beauty pipeline, gives the engine its
     * video source before the renderer starts. initialized is set last so onResume repeats only
     * this final step.
     */
    private fun initAfterPermission() {
        initData()
        attachKeyboard()
        if (viewModel.isMakeUp) {
            createVideoSource()
            faceUnityController.onGLRenderCreate()
            faceUnityController.onGLRenderResume()
        }
        initialized = true
    }

    /**
     * The beauty pipeline renders the remote picture into remote_video_view on the EGL context of
     * the source from createVideoSource, so that source must already exist. Otherwise an engine
     * renderer view sized like the container is bound to the remote uid.
     */
    private fun setupRemoteVideo(remoteId: Int) {
        if (viewModel.isMakeUp) {
            remote_video_view.init((videoSource as TextureSource).eglContext)
            remote_video_view.setBufferType(MediaIO.BufferType.BYTE_ARRAY)
            remote_video_view.setPixelFormat(MediaIO.PixelFormat.I420)
            rtcEngine!!.setRemoteVideoRenderer(remoteId, remote_video_view)
        } else {
            if (findViewById<FrameLayout>(R.id.remote_video_view_container).childCount >= 1) {
                clearRemoteView()
            }
            remoteView = ITelnetEngine.ITelnetEngineBuilder.CreateRendererView(applicationContext)
            val currView = findViewById<FrameLayout>(R.id.remote_video_view_container)
            val oldParams = currView.layoutParams
            // Copies the container's layout width and height, so the renderer fills the same area,
            // including MATCH_PARENT values.
            val params = ViewGroup.LayoutParams(oldParams.width, oldParams.height)
            remoteView?.layoutParams = params
            findViewById<FrameLayout>(R.id.remote_video_view_container).addView(remoteView)
            rtcEngine!!.setupRemoteVideo(VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, remoteId))
            remoteView?.tag = remoteId
        }
    }

    private fun clearRemoteView() {}

    /**
     * The engine's custom video source. It only tracks the capture state and stores the frame
     * consumer; the frames come from the face-unity draw callback.
     */
    private inner class LocalVideoSource(
        context: EglBase.Context?, width: Int, height: Int
    ) :
        TextureSource(context, width, height) {
        override fun onCapturerOpened(): Boolean {
            // Stores the engine's consumer from the source's reference when the capturer opens;
            // the draw callback uses it once capturing is true.
            frameConsumer = mConsumer.get()
            return true
        }

        override fun onCapturerStarted(): Boolean {
            capturing = true
            return true
        }

        override fun onCapturerStopped() {
            capturing = false
        }

        override fun onCapturerClosed() {
            capturing = false
        }

        /**
         * Byte-array buffers match the consumeByteArrayFrame calls made in onCreate.
         */
        override fun getBufferType(): Int {
            return MediaIO.BufferType.BYTE_ARRAY.intValue()
        }

        fun applyPixelFormat(format: MediaIO.PixelFormat) {
            mPixelFormat = format.intValue()
        }
    }

    /**
     * Loops the waiting tone from the app's assets until stopWaitingAnswer. A missing asset is
     * only logged.
     */
    private fun playWaitingAnswer() {
        waitingPlayer = MediaPlayer()
        try {
            val file = assets.openFd("waitingAnswer.mp3")
            waitingPlayer!!.setDataSource(
                file.fileDescriptor, file.startOffset,
                file.length
            )
            file.close()
            waitingPlayer!!.prepare()
            waitingPlayer!!.isLooping = true
            waitingPlayer!!.start()
        } catch (ee: IOException) {
            ee.printStackTrace()
        }
    }

    /**
     * Releases the player and clears it, so repeated calls on join, hang-up and destroy are
     * harmless.
     */
    private fun stopWaitingAnswer() {
        if (waitingPlayer != null) {
            waitingPlayer!!.release()
            waitingPlayer = null
        }
    }

    /**
     * Slides the follow tip in from 600 pixels to the left over one second.
     */
    private fun showFollowTip() {
        val objectAnimator = ObjectAnimator.ofFloat(tv_follow_tip, "translationX", -600f, 0f)
        objectAnimator.duration = 1000
        objectAnimator.start()
        tv_follow_tip.visibility = View.VISIBLE
    }

    /**
     * Slides the tip back out and only hides it when the animation ends.
     */
    private fun hideFollowTip() {
        val objectAnimator = ObjectAnimator.ofFloat(tv_follow_tip, "translationX", 0f, -600f)
        objectAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                tv_follow_tip.visibility = View.GONE
            }
        })
        objectAnimator.duration = 1000
        objectAnimator.start()
    }

    /**
     * For accounts other than sex 2 that do not yet follow, the follow tip is shown 10 seconds
     * after the call starts, provided the user still does not follow by then.
     */
    private fun scheduleFollowTip() {
        val userInfo = AppUser.getInstance().userInfo
        if (userInfo != null && userInfo.sex == 2) {
            return
        }
        if (concernState == 0) {
            tv_follow_tip.postDelayed(
                {
                    if (concernState == 0 && tv_follow_tip != null) {
                        showFollowTip()
                    }
                }, 10000
            )
        }
    }

    /**
     * Refreshes the balance from the server before each gift, then compares it with price times
     * count. It shows the low-balance dialog or sends the gift, with at most one send in flight.
     */
    private fun checkGiftBalance(present: Present) {
        AppAsyncHttpHelper.httpsGet(
            "/app/user/my_info.php",
            null,
            object : AsyncHttpHelper.OnHttpListener<JSONObject> {
                override fun onHttpListener(httpSuccess: Boolean, obj: JSONObject?) {
                    if (httpSuccess && obj != null) {
                        val data = obj.optJSONObject("data") ?: return
                        if (data.optInt("result") == 1) {
                            val msg = data.optJSONObject("msg") ?: return
                            val giftCountStr = msg.optString("gift_count")
                            // A gift_count that cannot be parsed keeps the previous balance.
                            try {
                                AppUser.getInstance().user.giftCount = Integer.parseInt(giftCountStr)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            val times = tv_time.text.toString().split(":").toTypedArray()
                            val giftCount = AppUser.getInstance().user.giftCount
                            val cost = present.price * present.count
                            Integer.parseInt(times[0])
                            call!!.aVideo.videoPrice
                            // Example: a gift priced 99 sent 10 times costs 990, so a balance of
                            // 500 opens the insufficient-balance dialog and nothing is sent.
                            if (giftCount < cost) {
                                val fragment = InsufficientBalanceFragment.newInstance(
                                    getString(R.string.no_money_tip),
                                    type = 1
                                )
                                DialogFragmentHelper.showDialogFragment(
                                    supportFragmentManager,
                                    fragment
                                )
                                return
                            }
                            if (sendingGift) {
                                return
                            }
                            sendingGift = true
                            sendGift(present, giftCount, cost)
                        }
                    } else {
                        ApplicationUtil.showToast(
                            this@LCVideoChatViewActivity,
                            getString(R.string.network_err)
                        )
                    }
                }
            })
    }

    /**
     * Sends the gift and, on success, updates the balance, the gift total, the animation, the
     * panel, the log and the trumpet from this account to the other user.
     */
    private fun sendGift(present: Present, giftCount: Int, cost: Int) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", call!!.aVideo.id)
        params.put("gid", "" + present.id)
        params.put("num", "" + present.count)
        params.put("call_id", "" + call!!.callId)
        AppAsyncHttpHelper.httpsGet(
            "/app/paycall/send_gift.php",
            params,
            object : AsyncHttpHelper.OnHttpListener<JSONObject> {
                override fun onHttpListener(httpSuccess: Boolean, obj: JSONObject?) {
                    sendingGift = false
                    if (httpSuccess && obj != null) {
                        if (obj.optInt("code") == 200) {
                            // The first-chat gift record is added for any response with code 200,
                            // before the result is checked.
                            FirstChatGiftManager.getInstance().addSendGiftId(call!!.aVideo.id + "")
                            val data = obj.optJSONObject("data") ?: return
                            val result = data.optInt("result")
                            // Result 1 is success, result 3 opens the recharge dialog, and any
                            // other result shows the server desc.
                            if (result != 1) {
                                if (result != 3) {
                                    ApplicationUtil.showToast(
                                        this@LCVideoChatViewActivity,
                                        obj.optString("desc", getString(R.string.network_err))
                                    )
                                } else {
                                    showRechargeDialog(
                                        obj.optString("desc", getString(R.string.network_err))
                                    )
                                }
                            } else {
                                SVGAUtils.getInstance().addGiftData(
                                    present,
                                    svga_super_gift,
                                    this@LCVideoChatViewActivity
                                )
                                // The new balance is the balance fetched before sending minus the
                                // cost, not a new server value.
                                AppUser.getInstance().user.giftCount = giftCount - cost
                                presentIncome += cost
                                if (presentIncome < 10000) {
                                    tv_present_income.text = getString(
                                        R.string.text_present_gold,
                                        "" + presentIncome
                                    )
                                } else {
                                    // Totals from 10000 up are shown in units of ten thousand,
                                    // rounded down: 15000 shows as 1.50.
                                    val bigDecimal = BigDecimal(presentIncome.toDouble() / 10000).setScale(2, RoundingMode.FLOOR)
                                    tv_present_income.text = getString(
                                        R.string.text_present_ten_thousand_gold,
                                        bigDecimal
                                    )
                                }
                                executor?.execute(present)
                                if (panel != null) {
                                    panel?.setBalance(AppUser.getInstance().user.giftCount)
                                    panel.refreshBackpackGift(present)
                                }
                                if (logger != null) {
                                    logger.log(AppUser.getInstance().user.name, present)
                                }
                                if (trumpetHandler != null) {
                                    val message = trumpetHandler!!.obtainMessage()
                                    val trumpet = Trumpet()
                                    trumpet.setCount(present.count.toString())
                                    trumpet.setPresent(present.name)
                                    trumpet.setSender(AppUser.getInstance().user.nickName)
                                    if (!TextUtils.isEmpty(call!!.aVideo.remarks)) {
                                        trumpet.setReceiver(call!!.aVideo.remarks)
                                    } else {
                                        trumpet.setReceiver(call!!.aVideo.name)
                                    }
                                    message.obj = trumpet
                                    message.what = TrumpetHandler.SHOW
                                    trumpetHandler!!.sendMessage(message)
                                }
                            }
                        } else {
                            ApplicationUtil.showToast(
                                this@LCVideoChatViewActivity,
                                obj.optString("desc", getString(R.string.network_err))
                            )
                        }
                    } else {
                        ApplicationUtil.showToast(
                            this@LCVideoChatViewActivity,
                            getString(R.string.network_err)
                        )
                    }
                }
            })
    }

    /**
     * Two choices; only the second, index 1, opens the membership screen.
     */
    private fun showRechargeDialog(tip: String) {
        ThemeDialog(this).setMessageTips(tip)
            .setItems(arrayOf(getString(R.string.think), getString(R.string.recharge_now)))
            .setOnActionClickListener { i ->
                if (i == 1) {
                    openMembership()
                }
            }.show()
    }

    /**
     * An empty request text is replaced with the default want_some_gift wording.
     */
    private fun showGiftInputDialog(present: Present) {
        InputDialog(this).setListener { i, sequence ->
            demandGift(
                present,
                (if (TextUtils.isEmpty(sequence)) getString(R.string.want_some_gift) else sequence).toString()
            )
        }.show()
    }

    /**
     * Sends the gift request with the gift id, count and text to the other user.
     */
    private fun demandGift(present: Present, content: String) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", call!!.aVideo.id)
        params.put("gid", "" + present.id)
        params.put("num", "" + present.count)
        params.put("content", content)
        AppAsyncHttpHelper.httpsPost(
            "/app/earn/demand_gift.php", params
        ) { succeed, obj -> onDemandGiftResult(succeed, obj) }
    }

    /**
     * A code other than 200 shows the server desc, and a result other than 1 shows the
     * request-failed text. A network failure shows the network error.
     */
    private fun onDemandGiftResult(succeed: Boolean, obj: JSONObject?) {
        if (succeed && obj != null) {
            if (obj.optInt("code") != 200) {
                ApplicationUtil.showToast(this, obj.optString("desc"))
                return
            }
            val data = obj.optJSONObject("data") ?: return
            if (data.optInt("result") != 1) {
                ApplicationUtil.showToast(this, R.string.ask_gift_request_fail)
            }
            return
        }
        ApplicationUtil.showToast(this, getString(R.string.network_err))
    }

    /**
     * Posts the text as a chat message to the other user, with the app's current message cost
     * type.
     */
    private fun sendChatMessage(msg: String) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("type", "4")
        params.put("user_id", call!!.aVideo.id)
        params.put("msg_type", "2")
        params.put("content", msg)
        params.put("sid", "-1")
        params.put("sids", "")
        params.put(
            "single_message_cost_type",
            "" + PMLokApp.getInstance().userConfigManager.msgCostType
        )
        AppAsyncHttpHelper.httpsGet("/app/mailbox/send_message.php", params,
            object : AsyncHttpHelper.OnHttpListener<JSONObject> {
                override fun onHttpListener(succeed: Boolean, obj: JSONObject?) {
                    if (succeed && obj != null) {
                        // A failing code shows a toast but parsing still continues, so the text is
                        // logged and cleared only when data.result is 1 and a msg object is
                        // present.
                        if (obj.optInt("code") != 200) {
                            ApplicationUtil.showToast(
                                this@LCVideoChatViewActivity, obj.optString(
                                    "desc",
                                    getString(R.string.network_err)
                                )
                            )
                        }
                        val data = obj.optJSONObject("data") ?: return
                        if (data.optInt("result") != 1) {
                            return
                        }
                        data.optJSONObject("msg") ?: return
                        logger.log(
                            LoggerMessageModel(
                                AppUser.getInstance().user.nickName,
                                msg
                            )
                        )
                        et_chat_act_edit_msg.setText("")
                    } else {
                        ApplicationUtil.showToast(
                            this@LCVideoChatViewActivity,
                            getString(R.string.network_err)
                        )
                    }
                }
            })
    }

    /**
     * VIP accounts skip the IM copy; for others it is sent without waiting for or reading a reply.
     */
    private fun sendImMessage(msg: String?) {
        if (AppUser.getInstance().user.isVip) {
            return
        }
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", call!!.aVideo.id)
        params.put("content_type", "1")
        params.put("content", msg)
        AppAsyncHttpHelper.httpsGet("/app/im/send.php", params, null)
    }

    /**
     * Converts a gift total to money with the app's ratio, rounded half up to two places. With a
     * ratio of 100, 2345 gives 23.45.
     */
    private fun getPriceInYuan(amount: Int): Double {
        return BigDecimal(amount.toDouble() / PMLokApp.getInstance().userConfigManager.ratio)
            .setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    /**
     * Per-minute income from this account's video price: a price of 600 with a rate of 0.5 gives
     * 600 / 100 * 0.5 = 3.0.
     */
    private fun getIncomePrice(rate: Double): Double {
        val videoPrice = AppUser.getInstance().user.videoPrice.toDouble()
        return BigDecimal(videoPrice / 100 * rate).setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    /**
     * Formats seconds as a zero-padded mm:ss string, so 125 gives 02:05. Minutes are not capped,
     * so 6000 gives 100:00.
     */
    private fun formatTime(time: Int): String {
        val minute = time / 60
        val seconds = time % 60
        var minuteStr = "" + minute
        var secondStr = "" + seconds
        if (minute < 10) {
            minuteStr = "0$minute"
        }
        if (seconds < 10) {
            secondStr = "0$seconds"
        }
        return "$minuteStr:$secondStr"
    }

    override fun onCallContinue(freeType: Int) {

    }

    /**
     * The message codes used by ActivityHandler and the intent key for the call.
     */
    companion object {
        const val CALL_END_NO_RESPOND = 131
        const val MSG_SCREEN_SHOT = 136
        const val MSG_VIDEO_STOP = 138
        const val PARAM_CALL = "CALL"
        private const val TRANSLATE_APP_KEY = "YOUR_TRANSLATE_APP_KEY"
        private const val TRANSLATE_APP_SECRET = "YOUR_TRANSLATE_APP_SECRET"

        /**
         * Opens the screen for a call. The intent must end up holding a Call, because initView
         * casts it without a null check.
         */
        @JvmStatic
        fun start(ctx: Context?, call: Call?) {
            val bundle = Bundle()
            bundle.putSerializable(PARAM_CALL, call)
            val intent = Intent(ctx, LCVideoChatViewActivity::class.java)
            intent.putExtras(bundle)
            ctx?.startActivity(intent)
        }

        /**
         * Opens the screen for a result, which is RESULT_OK with guide set to true when onGuide
         * fires. callFromVideo lets signalling errors act even while the screen is finishing.
         */
        @JvmStatic
        fun startForResult(
            activity: Activity?,
            call: Call?,
            requestCode: Int,
            callFromVideo: Boolean = false
        ) {
            val bundle = Bundle()
            bundle.putSerializable(
                PARAM_CALL,
                call
            )
            bundle.putSerializable("callFromVideo", callFromVideo)
            val intent = Intent(activity, LCVideoChatViewActivity::class.java)
            intent.putExtras(bundle)
            activity?.startActivityForResult(intent, requestCode)
        }
    }

}
