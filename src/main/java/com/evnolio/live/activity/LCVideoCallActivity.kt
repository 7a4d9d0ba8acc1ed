/*
 * Runs a paid one-to-one video call screen, from waiting for a partner through billing to handing
 * off to a payment summary. On create it builds an RtcEngine, starts a local preview or a
 * beauty-camera source, plays a looping waiting tone, and starts a once-per-second counter that
 * repeats a mass-call request every ten seconds. A type-1 call broadcast sets mCall and answers it
 * through an ITelnetEngine, whose onAnswer callback joins the RTC channel. When the remote user
 * joins, the RTC event handler switches the UI to the in-call layout and starts the billing timer,
 * gift receiver, screenshot loop and trumpet handler. A hangup routes through endCall to
 * LCPaymentActivity, and teardown is split between finish and onDestroy, keyed on whether
 * mRtcEngine is still non-null.
 */
package com.evnolio.live.activity

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Build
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
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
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
import com.evnolio.live.bean.LoggerMessageModel
import com.evnolio.live.config.PayConfig
import com.evnolio.live.databinding.ActivityVideoCallBinding
import com.evnolio.live.present.Executor
import com.evnolio.live.present.Logger
import com.evnolio.live.present.RankDialog
import com.evnolio.live.present.TrumpetHandler
import com.evnolio.live.present.adapter.PresentAdapter
import com.evnolio.live.present.bean.Present
import com.evnolio.live.present.bean.Trumpet
import com.evnolio.live.present.widget.PresentFrameLayout
import com.evnolio.live.present.widget.PresentPanel
import com.evnolio.live.receiver.CallReceiver
import com.evnolio.live.receiver.HomeKeyListener
import com.evnolio.live.receiver.PresentReceiver
import com.evnolio.live.support.Callback
import com.evnolio.live.support.FaceUnityTool
import com.evnolio.live.support.IFaceUnityController
import com.evnolio.live.support.SViEAndroidGLES20
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.util.ITelnetEngine
import com.evnolio.live.util.ITelnetEventCallback
import com.evnolio.live.util.ImageHelper
import com.evnolio.live.util.LocalLanguageUtil
import com.evnolio.live.util.QiNiuManager
import com.evnolio.live.util.SVGAUtils
import com.evnolio.live.util.TimeUtil
import com.evnolio.live.viewModel.VideoCallViewModel
import com.evnolio.live.widget.CircleLoadingDialog
import com.evnolio.live.widget.InputDialog
import com.tbruyelle.rxpermissions3.RxPermissions
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.gl.EglBase
import io.agora.rtc.mediaio.AgoraTextureView
import io.agora.rtc.mediaio.IVideoFrameConsumer
import io.agora.rtc.mediaio.IVideoSource
import io.agora.rtc.mediaio.MediaIO
import io.agora.rtc.mediaio.TextureSource
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration
import kotlinx.android.synthetic.main.activity_video_call.*
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * The activity is its own listener for view clicks, gift-combo starts, present-panel actions and
 * keyboard visibility changes, so these interfaces all land in methods of this class and share its
 * fields.
 */
class LCVideoCallActivity : BaseActivity(), View.OnClickListener, Executor.OnComboStart,
    PresentPanel.onActionListener,
    KeyboardUtil.OnKeyboardShowingListener {

    /**
     * Null until callAccept builds it from mCall and mTelnetListener, then reused for later
     * answers. onDestroy destroys it through the builder and nulls it.
     */
    private var mCallEngine: ITelnetEngine? = null
    /**
     * Blur and camera-off are kept mutually exclusive: turning either on first clears the other.
     * Both only drive the overlay view iv_video_call_block.
     */
    var blur = false
    /**
     * True while the black camera-off overlay is shown; toggleBlur resets it before showing the
     * blur overlay.
     */
    var cameraOff = false
    /**
     * Registered in onUserJoined once the call connects, and unregistered and nulled in onDestroy.
     */
    private var mPresentReceiver: PresentReceiver? = null
    /**
     * Seconds counted by DialerActivityHandler while waiting for a partner. It drives the waiting
     * clock, the ten-second mass-call retries and the 60-second unlock of the cancel button.
     */
    private var mTime: Int = 0
    /**
     * Local microphone mute state, flipped on each iv_microphone click and sent to
     * muteLocalAudioStream.
     */
    private var mMyAudioMuted: Boolean = false
    /**
     * Built in initView over the frame layout. mPresentListener hands it each incoming present,
     * and it reports combos back through onComboStart.
     */
    private var mExecutor: Executor? = null
    /**
     * Stays null until loadGiftList parses a gift list. onPresentClicked uses null to mean the
     * list still needs loading.
     */
    private var mAdapter: PresentAdapter? = null
    /**
     * Running sum of price times count over all gift combos. It is shown converted through
     * toCoinAmount.
     */
    private var mPresentTotal = 0
    /**
     * Written only by the panel callbacks onShowStart and onHideEnd, so it follows the panel's
     * real state rather than the toggle calls.
     */
    private var isShowPanel = false

    companion object {
        /**
         * Message code for the screenshot loop in ScreenShotHandler.
         */
        const val MSG_SCREEN_SHOT = 0x89
        /**
         * Message code for the one-second waiting counter in DialerActivityHandler.
         */
        private const val MSG_COUNT = 121
        /**
         * Extra key for the per-minute price string shown before the call connects.
         */
        private val PRICE = "PRICE"
        /**
         * Extra key for the initial count of users the call is pushed to.
         */
        private val RECEIVE_NUM = "receive_num"

        /**
         * Adds no intent flags, so the caller's context decides which task the screen opens in.
         * receive_num defaults to 0 when the caller leaves it out.
         */
        @JvmStatic
        fun start(ctx: Context, price: String, receive_num: Int = 0) {
            val intent = Intent(ctx, LCVideoCallActivity::class.java)
            intent.putExtra(PRICE, price)
            intent.putExtra(RECEIVE_NUM, receive_num)
            ctx.startActivity(intent)
        }

        /**
         * Kept in the companion object, so it is shared by every instance and outlives this
         * activity. It is set true in onStart and cleared when the screen finishes.
         */
        private var startCallAccepted = false
    }

    /**
     * One-shot guard so only the first type-1 call broadcast is answered. onError types 101 and
     * 102 reset it, letting a later broadcast answer again.
     */
    private var mReceivePaymentInfo = false
    /**
     * Main-looper handler that runs the waiting counter. scheduleAnchorTips also uses it for its
     * delayed request after MSG_COUNT messages have been removed.
     */
    private var mHandler: DialerActivityHandler? = null
    /**
     * Remote renderer view, used only when the beauty path is off. requestScreenshotPermission
     * captures it for reports.
     */
    private var mRemoteSV: SurfaceView? = null
    /**
     * Local renderer view, used only when the beauty path is off. takeScreenshot captures it for
     * the periodic upload.
     */
    private var mLocalSV: SurfaceView? = null
    /**
     * Registered in onResume and unregistered and nulled in onPause, so it is only live while the
     * screen is in front.
     */
    private var mCallReceiver: CallReceiver? = null
    /**
     * Started in onResume and stopped and nulled in onPause. A home press while watching ends the
     * screen.
     */
    private var mHomeKeyEventReceiver: HomeKeyListener? = null
    /**
     * Player for the looping waiting tone. It is created in enterWaitingRoom and released by
     * exitWaitingRoom once the partner joins or the screen is destroyed.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Share rate from the answer response, used by bindCallInfo to compute the displayed
     * per-minute income. It stays 0.0 until onAnswer succeeds.
     */
    private var giftDivideRate: Double = 0.0

    /**
     * Created lazily because RxPermissions needs the activity instance. It is shared by the
     * startup request and the report permission request.
     */
    private val rxPermissions: RxPermissions by lazy { RxPermissions(this) }

    /**
     * Non-cancelable spinner used only by loadGiftRank. loadGiftList builds its own dialog each
     * time instead.
     */
    private val loadingDialog by lazy {
        CircleLoadingDialog(this).apply {
            this.setCancelable(false)
        }
    }

    //退出和进入的动画
    private val duration = 300L

    /**
     * 是否等待接听
     */
    private var isWaitAccept: Boolean = true

    /**
     * 远程视频是否待初始化
     */
    private var remoteVideoPending = true

    /**
     * 是否已收到远程视频首帧
     */
    private var mRemoteVideoReady = false

    /**
     * 是否已收到远程音频首帧
     */
    private var mRemoteAudioReady = false

    /**
     * Set false when the partner joins and true again once onTimeCount reaches 60, so iv_cancel
     * refuses to hang up during the first minute of a connected call.
     */
    private var isCanHandup = true

    //FaceUnity SDK
    private val mFaceUnityController: IFaceUnityController by lazy {
        // Lazily built, but onCreate sets its frame and camera callbacks unconditionally, so the
        // controller exists even when the beauty path is off. Only the isMakeUp branches call init
        // and the render lifecycle methods.
        FaceUnityTool.createFaceUnityController(this)
    }

    /**
     * Holds the price, the receive count and the isMakeUp switch that picks between the
     * beauty-camera path and the plain renderer path throughout the class.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(VideoCallViewModel::class.java)
    }

    /**
     * Beauty-path video source created in startCameraCapture. setupRemoteVideo borrows its EGL
     * context.
     */
    private var mTextureSource: IVideoSource? = null
    /**
     * Set and cleared by CaptureSource's capture callbacks. The draw-frame callback pushes frames
     * only while it is true.
     */
    private var mIsCapturing: Boolean = false
    /**
     * Frame consumer copied from CaptureSource when the capturer opens. It is read by the
     * draw-frame callback.
     */
    private var mConsumer: IVideoFrameConsumer? = null

    /**
     * Answers only incoming calls of type 1, and only while no answer is pending.
     */
    private val mCallListener: CallReceiver.OnCallListener =
        CallReceiver.OnCallListener { call ->
            if (call != null && call.type == 1 && !mReceivePaymentInfo) {
                // The flag is set before answering, so a repeated broadcast arriving during
                // callAccept cannot trigger a second answer.
                mReceivePaymentInfo = true
                mCall = call
                callAccept()
            }
        }

    /**
     * The steps run in a fixed order: register with the app, pause the main screen's auto-call
     * counter, set window features before the content view, bind the layout, read extras, wire the
     * beauty callbacks, then build views, the RTC engine and the keyboard panel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this screen with the application object so other code can reach it, for
        // example to forward chat messages to addMessageToLogger. onDestroy clears it.
        PMLokApp.getInstance().setVideoCallActivity(this)
        val mainActivity = PMLokApp.getInstance().getMainActivity()
        if (mainActivity != null && mainActivity.getChatManager() != null) {
            // Pauses the main screen's automatic call counter for the life of this screen.
            // onDestroy restarts it.
            mainActivity.getChatManager().stopAutoCallCount()
        }
        // Window features must be requested before any content is set, which is why this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // These flags let the call screen appear over the lock screen, dismiss a non-secure
        // keyguard, hide the status bar and stop the screen sleeping during a call.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_FULLSCREEN
                    or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        pageName = getString(R.string.video_group)
        val binding =
            DataBindingUtil.setContentView<ActivityVideoCallBinding>(
                this,
                R.layout.activity_video_call
            )
        binding.lifecycleOwner = this
        // The extras are read before initView because initView formats price and receiveNum into
        // the pre-call texts.
        viewModel.price = intent.getStringExtra(PRICE)
        viewModel.receiveNum = intent.getIntExtra(RECEIVE_NUM, 0)
        // Each processed beauty frame arrives as NV21 bytes and is pushed straight to the RTC
        // consumer. It is tagged with the last rotation reported by the camera callback and a
        // wall-clock timestamp.
        mFaceUnityController.setOnDrawFrame { backImage, cameraNV21Byte, cameraTextureId, cameraWidth, cameraHeight, mvpMatrix, timeStamp ->
            if (mIsCapturing) {
                mConsumer!!.consumeByteArrayFrame(
                    backImage,
                    MediaIO.PixelFormat.NV21.intValue(),
                    cameraWidth,
                    cameraHeight,
                    mCameraRotation,
                    System.currentTimeMillis()
                )
            }
        }
        // Only the rotation is kept. The next pushed frame carries it, so a camera switch is
        // reflected on the following frame.
        mFaceUnityController.setOnCameraChange { facing, cameraRotation ->
            mCameraRotation = cameraRotation
        }
        // initView also runs setupCall, so the RTC engine, video config and waiting tone are all
        // in place when onCreate returns.
        initView()

        attachKeyboard()

        // The startup permission request ignores its result; the screen continues whether or not
        // camera, microphone and storage are granted.
        requestPermissions()
    }

    /**
     * Ties keyboard visibility reports to onKeyboardShowing, and links the panel with the chat
     * edit text so the soft keyboard and the panel do not fight over the same space.
     */
    private fun attachKeyboard() {
        KeyboardUtil.attach(this, video_sp_panel, this)
        KPSwitchConflictUtil.attach(video_sp_panel, null, et_chat_act_edit_msg)
    }

    /**
     * Written by the camera-change callback and read on every pushed beauty frame. It starts at 0
     * until the camera reports a rotation.
     */
    private var mCameraRotation = 0

    /**
     * Prepares the pre-call state: the cancel button is locked, the counter starts, the RTC engine
     * is set up and the background is blurred.
     */
    private fun initView() {
        // The pre-call cancel button stays unclickable until DialerActivityHandler passes 60
        // seconds of waiting.
        iv_before_cancel.isClickable = false
        tv_people.text = String.format(
            getString(R.string.push_video_count),
            viewModel.receiveNum
        )
        tv_before_price.text = String.format(
            getString(R.string.minute_price),
            viewModel.price
        )

        mHandler = DialerActivityHandler(this, Looper.getMainLooper())
        // The first tick is sent immediately; each handled tick reposts itself one second later.
        mHandler?.sendEmptyMessage(MSG_COUNT)
        setupCall()
        // The blurred avatar background is loaded after the first layout pass, so iv_big has its
        // final size. The listener then removes itself so it runs only once; both API branches
        // make the same call.
        iv_big.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                ImageHelper.loadBlurImage(
                    AppUser.getInstance().user.head_image,
                    iv_big,
                    5,
                    R.drawable.bg_app
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    iv_big.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    iv_big.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }

        })
        // The executor animates gift combos inside the frame container and reports back to this
        // activity's onComboStart.
        mExecutor = Executor.ExecutorBuilder().build(this, this, frame)

        //美颜Init
        if (viewModel.isMakeUp) {
            // The beauty SDK is initialised only on the makeup path, with its control panel and
            // the local video container it renders into.
            mFaceUnityController.init(
                this,
                findViewById(R.id.rl_faceunity_control),
                findViewById(R.id.local_video_view_container)
            )
        }
    }

    /**
     * Plays the panel's normal hide, and only when the panel reports being shown.
     */
    private fun hidePanelIfShown() {
        if (panel != null && isShowPanel) {
            panel.hidePanel()
        }
    }

    /**
     * Hides the panel without the normal path. It is used by endCall before leaving the screen.
     */
    private fun hidePanelForceIfShown() {
        if (panel != null && isShowPanel) {
            panel.hidePanelForce()
        }
    }

    /**
     * super is never called, so the back key never closes the call screen. It only hides the
     * present panel when one is shown.
     */
    override fun onBackPressed() {
        hidePanelIfShown()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ll_chat -> {
                // Opens the keyboard for chat and shows the bottom input bar. onKeyboardShowing
                // hides the bar again when the keyboard closes.
                KPSwitchConflictUtil.showKeyboard(
                    video_sp_panel,
                    et_chat_act_edit_msg
                )
                rl_chat_bottom.visibility = View.VISIBLE
            }
            // A non-empty message goes out by two requests, the mailbox send and the IM send. The
            // input is cleared only by a successful mailbox response.
            R.id.btn_chat_msg_send -> {
                if (!TextUtils.isEmpty(et_chat_act_edit_msg.text)) {
                    sendChatMessage(et_chat_act_edit_msg.text.toString())
                    sendImMessage(et_chat_act_edit_msg.text.toString())
                }
            }
            // Tapping the blank area closes the beauty controls and brings the icon row back.
            R.id.v_blank -> {
                rl_faceunity_control.visibility = View.GONE
                layout_icons.visibility = View.VISIBLE
            }
            // The camera is switched on whichever pipeline owns it: the beauty controller, or the
            // RTC engine's own capture.
            R.id.iv_switch -> {
                if (viewModel.isMakeUp) {
                    mFaceUnityController.changeCamera()
                } else {
                    mRtcEngine?.switchCamera()
                }
            }
            R.id.iv_blur_camera ->
                toggleBlur()
            R.id.iv_off_camera ->
                toggleCamera()
            // A null engine makes the click a no-op. The button is disabled and re-enabled within
            // the same main-thread call.
            R.id.iv_microphone -> {
                if (mRtcEngine == null) {
                    return
                }
                iv_microphone.isClickable = false
                mMyAudioMuted = !mMyAudioMuted
                mRtcEngine!!.muteLocalAudioStream(mMyAudioMuted)
                if (mMyAudioMuted) {
                    iv_microphone.setBackgroundResource(R.drawable.ico_microphone_off)
                } else {
                    iv_microphone.setBackgroundResource(R.drawable.ico_microphone_on)
                }
                iv_microphone.isClickable = true
            }
            R.id.iv_present -> onPresentClicked()
            // During the first 60 seconds of a connected call isCanHandup is false and only a
            // toast shows. Otherwise the button locks, a hang-up tip shows, and the result returns
            // through mTelnetListener.onHangup.
            R.id.iv_cancel -> {
                if (isCanHandup) {
                    iv_cancel.isClickable = false
                    showTips(getString(R.string.handuping))
                    mCallEngine?.uiHangup()
                } else {
                    ApplicationUtil.showToast(this, R.string.handup_tips)
                }
            }
            // Following is only requested while the status is 0; a followed user's button does
            // nothing.
            R.id.tv_concern -> if (mCheckConcern == 0) {
                followUser()
            }
            R.id.tv_present_income -> loadGiftRank()
            // A report needs storage permission before a screenshot is attempted.
            R.id.tv_report -> requestScreenshotPermission(v)
            // Reachable only after the waiting counter has made this button clickable at 60
            // seconds.
            R.id.iv_before_cancel -> finish()
            else -> {
            }
        }
    }

    /**
     * 切换本地画面的模糊遮挡
     */
    private fun toggleBlur() {
        // Turning blur on while the camera is off first clears the camera-off state and icon, so
        // the shared overlay switches from black to the blur background instead of stacking. For
        // example, with cameraOff true and blur false, one tap ends with cameraOff false, blur
        // true and the blur overlay showing.
        if (cameraOff) {
            cameraOff = !cameraOff
            iv_off_camera.setImageResource(R.drawable.ic_turn_off_camera)
        }
        blur = !blur
        if (blur) {
            iv_blur_camera.setImageResource(R.drawable.ic_clear_camera)
            iv_video_call_block.setBackgroundResource(R.drawable.bg_video_call_blur)
            iv_video_call_block.visibility = View.VISIBLE
        } else {
            iv_blur_camera.setImageResource(R.drawable.ic_blur_camera)
            iv_video_call_block.visibility = View.GONE
        }
    }

    /**
     * Mirror of toggleBlur: a set blur flag is cleared first, then the shared overlay is switched
     * to a solid black background or hidden.
     */
    private fun toggleCamera() {
        if (blur) {
            blur = !blur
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
     * 显示和隐藏打赏面板
     */
    private fun togglePresentPanel() {
        // Shows or hides from isShowPanel, which the panel itself keeps through onShowStart and
        // onHideEnd. A layout without R.id.panel makes this a no-op.
        val panel: PresentPanel? = findViewById(R.id.panel);
        if (isShowPanel) {
            panel?.hidePanel();
        } else {
            panel?.showPanel();
        }
    }

    /**
     * 礼物列表未加载时先加载，否则切换面板
     */
    private fun onPresentClicked() {
        // The first tap loads the gift list, and loadGiftList opens the panel itself on success.
        // Later taps only toggle.
        if (mAdapter == null) {
            loadGiftList()
        } else {
            togglePresentPanel()
        }
    }

    /**
     * Each combo adds price times count to the running total, which is shown converted and
     * formatted to two decimals. For example, a 10-priced gift sent 3 times adds 30; with a ratio
     * of 100 the label reads 0.30.
     */
    override fun onComboStart(present: Present) {
        mPresentTotal += present.price * present.count
        val df = DecimalFormat("0.00")
        tv_present_income.text =
            getString(R.string.text_present_rmb, df.format(toCoinAmount(mPresentTotal)))
    }

    /**
     * 截取屏幕任务
     */
    private var mScreenShotHandler: Handler? = ScreenShotHandler(this, Looper.getMainLooper())

    /**
     * Path of the last report screenshot, sent to LCReportActivity.
     */
    private var mScreenShotFile: File? = null

    /**
     * File of the last periodic screenshot, written by shotUploadCallback before upload.
     */
    private var uploadFile: File? = null

    /**
     * 截取屏幕任务
     */
    private class ScreenShotHandler(activity: LCVideoCallActivity, looper: Looper) :
        Handler(looper) {
        /**
         * A weak reference lets a queued message outlive the activity without keeping it in
         * memory. A cleared reference makes the message a no-op.
         */
        private val mActivity: WeakReference<LCVideoCallActivity> = WeakReference(activity)

        /**
         * 间隔
         */
        private val mDelta: Long = 6L

        /**
         * The loop reposts itself on every message. When the call engine reports an interval above
         * zero it shoots now and waits that many seconds; otherwise it takes no shot and checks
         * again after six seconds. For example, an interval of 30 gives a shot and then a 30000 ms
         * wait. onUserJoined starts it; endCall and onDestroy clear its queue.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = mActivity.get() ?: return
            if (msg.what == MSG_SCREEN_SHOT) {
                var delta = mDelta
                val serverDelta =
                    activity.mCallEngine!!.screenshotInterval
                if (serverDelta > 0) {
                    delta = serverDelta.toLong()
                    activity.takeScreenshot()
                }
                sendEmptyMessageDelayed(
                    MSG_SCREEN_SHOT,
                    delta * 1000
                )
            }
        }
    }

    /**
     * 等待接听时的计时
     */
    private class DialerActivityHandler(context: LCVideoCallActivity, looper: Looper) :
        Handler(looper) {
        /**
         * Weak reference, so a pending tick does not keep a finished activity alive.
         */
        private val mActivity: WeakReference<LCVideoCallActivity> = WeakReference(context)

        /**
         * The loop stops when the activity is gone or finishing, or when onUserJoined removes
         * MSG_COUNT messages after the partner joins.
         */
        override fun handleMessage(msg: Message) {
            val activity = mActivity.get()
            if (activity != null && !activity.isFinishing && msg.what == MSG_COUNT) {
                activity.mTime = activity.mTime + 1
                // The handler ticks once per second, so while no call is accepted the mass-call
                // request repeats at 10, 20, 30 … seconds. startCallAccepted is shared by all
                // instances; each clears it when it finishes, so an earlier call stops none of these.
                if (activity.mTime > 0 && activity.mTime % 10 == 0 && !startCallAccepted) {
                    activity.requestMassCall()
                }
                // The waiting clock shows the same mm:ss format as the call timer.
                activity.tv_before_time.text = activity.formatCallTime(activity.mTime)
                // After 60 seconds of waiting, the pre-call cancel button becomes clickable and
                // switches to its hang-up image; the check repeats harmlessly on later ticks.
                if (activity.mTime > 60) {
                    activity.iv_before_cancel.isClickable = true
                    activity.iv_before_cancel.setBackgroundResource(R.drawable.btn_guaduan)
                }
                // The next tick is queued unconditionally here. Removing MSG_COUNT or finishing
                // the activity is what ends the loop.
                sendEmptyMessageDelayed(MSG_COUNT, 1000L)
            }
        }
    }

    /**
     * 定时截取本地画面并上传
     */
    private fun takeScreenshot() {
        // The local picture is captured for the periodic upload: through the beauty controller, or
        // through the GLES20 renderer. When the local view is any other type, no shot is taken.
        if (viewModel.isMakeUp) {
            mFaceUnityController.screenshot(shotUploadCallback)
        } else {
            val localView = mLocalSV
            if (localView is SViEAndroidGLES20) {
                localView.screenshot(shotUploadCallback)
            }
        }
    }

    /**
     * 举报截图保存后打开举报页面
     */
    private val screenshotCallback: Callback = Callback { bitmap ->
        var fileOutputStream: BufferedOutputStream? = null
        // Writes the report screenshot, then opens the report page on the main thread. A null
        // bitmap opens nothing, but the finally block still restores the window and the button.
        try {
            mScreenShotFile = ImageHelper.createOriginalImageFile(this@LCVideoCallActivity)
            fileOutputStream = BufferedOutputStream(FileOutputStream(mScreenShotFile?.path))
            if (bitmap != null) {
                // JPEG at quality 50 keeps the report file small.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream)
                // UI work is posted with runOnUiThread, so it runs on the main thread whichever
                // thread delivers the bitmap.
                runOnUiThread {
                    hideTips()
                    val bundle = Bundle()
                    bundle.putString("SHOT", mScreenShotFile?.path)
                    // The reported user id is the remote party's aVideo id from the current call.
                    bundle.putString("USER_ID", mCall!!.aVideo.id)
                    val intent = Intent(this@LCVideoCallActivity, LCReportActivity::class.java)
                    intent.putExtras(bundle)
                    // Request code 0. The outcome is handled in onActivityResult by result code
                    // and the FLAG extra.
                    startActivityForResult(intent, 0)
                    // Remote video stays muted while the report page is open; onActivityResult
                    // unmutes it only for RESULT_REPORT without FLAG.
                    mRtcEngine!!.muteAllRemoteVideoStreams(true)
                }
            }
        } catch (e: FileNotFoundException) {
            // Only a missing or unwritable file is caught here. The user sees an error toast, and
            // the finally block still runs.
            e.printStackTrace()
            runOnUiThread {
                hideTips()
                ApplicationUtil.showToast(this@LCVideoCallActivity, R.string.operate_error)
            }
        } finally {
            try {
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Runs whether or not the write succeeded, restoring FLAG_SECURE that was cleared just
            // before the capture was requested, and releasing the tip and the report button.
            runOnUiThread {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                hideTips()
                tv_report.isClickable = true
            }
        }
    }

    /**
     * Gifts are refused with a toast until the call connects. After that, only a user whose sex is
     * 2 turns a panel tap into a gift demand; other users' taps do nothing here.
     */
    override fun onPresent(present: Present?) {
        if (isWaitAccept) {
            ApplicationUtil.showToast(this, R.string.need_start_chat)
            return
        }

        if (present == null) {
            return
        }

        if (AppUser.getInstance().getUser().getSex() == 2) {
            sendPresentWithMessage(present)
        }
    }

    /**
     * Asks for an optional message; an empty one is replaced by the default want_some_gift text
     * before the demand is sent.
     */
    private fun sendPresentWithMessage(present: Present) {
        InputDialog(this).setListener { code, content ->
            demandGift(
                present,
                (if (TextUtils.isEmpty(content)) getString(R.string.want_some_gift) else content).toString()
            )
        }.show()
    }

    /**
     * Posts a gift demand to the remote user. A code other than 200 shows the server desc, a
     * result other than 1 shows a failure toast, and success is silent.
     */
    private fun demandGift(
        present: Present,
        content: String
    ) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", mCall!!.aVideo.id)
        params.put("gid", "" + present.id)
        params.put("num", "" + present.count)
        params.put("content", content)
        AppAsyncHttpHelper.httpsPost("/app/earn/demand_gift.php",
            params
        ) { httpSuccess, jsonObject ->
            if (httpSuccess && jsonObject != null) {
                val code: Int = jsonObject.optInt("code")
                if (code != 200) {
                    ApplicationUtil.showToast(this@LCVideoCallActivity, jsonObject.optString("desc"))
                    return@httpsPost
                }
                val data: JSONObject = jsonObject.optJSONObject("data") ?: return@httpsPost
                val result: Int = data.optInt("result")
                if (result != 1) {
                    ApplicationUtil.showToast(
                        this@LCVideoCallActivity,
                        R.string.ask_gift_request_fail
                    )
                }
            } else {
                ApplicationUtil.showToast(
                    this@LCVideoCallActivity,
                    getString(R.string.network_err)
                )
                return@httpsPost
            }
        }
    }

    /**
     * 等待对方接听提示音
     */
    private fun enterWaitingRoom() {
        // Loops the bundled waiting tone. An IOException leaves an unprepared player in
        // mediaPlayer, which exitWaitingRoom still releases.
        mediaPlayer = MediaPlayer()
        try {
            val file = assets.openFd("waitingAnswer.mp3")
            mediaPlayer!!.setDataSource(file.fileDescriptor, file.startOffset, file.length)
            // The asset descriptor is closed once setDataSource has returned, which the platform
            // allows.
            file.close()
            mediaPlayer!!.prepare()
            mediaPlayer!!.isLooping = true
            mediaPlayer!!.start()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * 停止等待接听语音提示
     */
    private fun exitWaitingRoom() {
        // Safe to call more than once: the player is released and nulled, so a later call finds
        // null and returns. onUserJoined and onDestroy both call it.
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    /**
     * Every exit path passes through here: the back-out button, home press, hang-up and some
     * errors.
     */
    override fun finish() {
        // Tells the server to stop mass-call invitations, then clears the shared accepted flag, so
        // the next screen's counter can request again.
        rejectMassCall()
        startCallAccepted = false
        // Engine teardown is posted from a background thread so finish is not held up by leaving
        // the channel and destroying the engine; it runs on the main thread, as onDestroy's does.
        // mRtcEngine is nulled so onDestroy skips its own teardown if this has already run.
        Thread(Runnable {
            if (mCall != null) {
                val user = AppUser.getInstance().getUser()
                val userId = user.id
                val chatUser = ChatUser()
                chatUser.mId = mCall!!.aVideo.id.toInt()
                chatUser.mUserType = 0
                chatUser.mEnable = true
                chatUser.mVideoPrice = mCall!!.aVideo.videoPrice
                chatUser.mAudioPrice = mCall!!.aVideo.audioPrice
                chatUser.remarks = mCall!!.aVideo.remarks
                chatUser.mNickname = mCall!!.aVideo.name
                chatUser.mHeadImageUrl = mCall!!.aVideo.avatar
                chatUser.mLevel = mCall!!.aVideo.level
            }
            runOnUiThread {
                if (mRtcEngine != null) {
                    leaveChannel()
                    mRtcEngine!!.stopPreview()
                    RtcEngine.destroy()
                    mRtcEngine = null
                }
            }
        }).start()
        super.finish()
    }

    /**
     * On the makeup path every resume builds a new capture source and creates and resumes the GL
     * renderer, so capture restarts after each pause.
     */
    override fun onResume() {
        super.onResume()
        if (viewModel.isMakeUp) {
            startCameraCapture()
            mFaceUnityController.onGLRenderCreate()
            mFaceUnityController.onGLRenderResume()
        }
        // Registers this screen with the app again on every resume, after onCreate's first
        // registration.
        PMLokApp.getInstance().setVideoCallActivity(this)
        // The call receiver is registered once per resume cycle. onPause unregisters and nulls it,
        // so the next resume registers a fresh one. It is not exported, so only this app's
        // broadcasts reach it.
        if (mCallReceiver == null) {
            mCallReceiver = CallReceiver()
            mCallReceiver!!.setOnCallListener(mCallListener)
            val filter = IntentFilter("com.chat.live.call")
            ContextCompat.registerReceiver(
                this,
                mCallReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // While in front, a home press shows a background tip and ends the screen, so the call
        // does not continue in the background.
        if (mHomeKeyEventReceiver == null) {
            mHomeKeyEventReceiver = HomeKeyListener(this)
            mHomeKeyEventReceiver!!.setListener(object :
                HomeKeyListener.OnHomePressedListener {
                override fun onPressed() {
                    ApplicationUtil.showToast(
                        this@LCVideoCallActivity,
                        getString(R.string.backgroud_tips_video)
                    )
                    finish()
                }

                override fun onLongPressed() {}
            })
            mHomeKeyEventReceiver!!.startWatch()
        }
    }

    /**
     * Pauses beauty rendering and drops both receivers, so call broadcasts and home presses are
     * ignored while the screen is not in front.
     */
    override fun onPause() {
        super.onPause()
        if (viewModel.isMakeUp) {
            mFaceUnityController.onGLRenderPause()
        }
        val callReceiver = mCallReceiver
        if (callReceiver != null) {
            unregisterReceiver(callReceiver)
            mCallReceiver = null
        }
        if (mHomeKeyEventReceiver != null) {
            mHomeKeyEventReceiver!!.stopWatch()
            mHomeKeyEventReceiver = null
        }
    }

    /**
     * The teardown order is beauty renderer, app registration, main screen counter, waiting tone,
     * RTC engine, call engine, present receiver, screenshot loop, trumpet, then screenshot
     * callbacks.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (viewModel.isMakeUp) {
            mFaceUnityController.onGLRenderDestroy()
            mFaceUnityController.onFuRendererSurfaceDestroyed()
        }
        PMLokApp.getInstance().setVideoCallActivity(null)
        val mainActivity = PMLokApp.getInstance().getMainActivity()
        if (mainActivity != null && mainActivity.getChatManager() != null) {
            // Restarts the main screen's auto-call counter that onCreate paused.
            mainActivity.getChatManager().startAutoCallCount()
        }
        this.exitWaitingRoom()
        // Skipped when finish's posted teardown has already nulled the engine. Preview is stopped
        // before the engine is destroyed.
        if (mRtcEngine != null) {
            leaveChannel()
            mRtcEngine!!.stopPreview() // when destroy rtc engine, remember to stop preview first
            RtcEngine.destroy()
            mRtcEngine = null
        }
        if (mCallEngine != null) {
            // The call engine is destroyed through its builder, not the instance, then the field
            // is dropped.
            ITelnetEngine.ITelnetEngineBuilder.destroy()
            mCallEngine = null
        }
        // Only set once the call connected, so a screen that never connected has nothing to
        // unregister here.
        val presentReceiver = mPresentReceiver
        if (presentReceiver != null) {
            unregisterReceiver(presentReceiver)
            mPresentReceiver = null
        }
        // Clears queued screenshot ticks and drops the handler, so no further shots are scheduled.
        if (mScreenShotHandler != null) {
            mScreenShotHandler!!.removeCallbacksAndMessages(null)
            mScreenShotHandler = null
        }
        // 通知喇叭停止
        mTrumpetHandler?.sendEmptyMessage(TrumpetHandler.STOP)
        // Calls screenshot with null on the same component takeScreenshot used, either the beauty
        // controller or the GLES20 local renderer.
        if (viewModel.isMakeUp) {
            mFaceUnityController.screenshot(null)
        } else {
            val surfaceView: View? = mLocalSV
            if (surfaceView is SViEAndroidGLES20) {
                surfaceView.screenshot(null)
            }
        }
    }

    /**
     * 收到新的礼物数据，播放动画并记录
     */
    private val mPresentListener: PresentReceiver.OnReceiveListener =
        PresentReceiver.OnReceiveListener { call_id, present ->
            if (mCall != null) {
                // Presents are applied only when their call id matches the current call;
                // broadcasts for other calls are ignored.
                if (mCall!!.callId == call_id && present != null) {
                    // The same present drives three displays: the combo animation, the SVGA
                    // super-gift player and the chat logger line labelled with the remote user's
                    // remark or name.
                    mExecutor?.execute(present)

                    SVGAUtils.getInstance().addGiftData(present, svga_super_gift, this@LCVideoCallActivity)

                    if (findViewById<Logger>(R.id.logger) != null) {
                        if (!TextUtils.isEmpty(mCall!!.aVideo.remarks))
                            findViewById<Logger>(R.id.logger).log(mCall!!.aVideo.remarks, present)
                        else
                            findViewById<Logger>(R.id.logger).log(mCall!!.aVideo.name, present)
                    }

                    // A trumpet banner is queued only once onUserJoined has created the trumpet
                    // handler. It names the remote user as sender and the local user as receiver.
                    if (mTrumpetHandler != null) {
                        val message: Message = mTrumpetHandler!!.obtainMessage()
                        val trumpet = Trumpet()
                        trumpet.count = "${present.count}"
                        trumpet.present = present.name
                        trumpet.sender = mCall!!.aVideo.name
                        trumpet.receiver = AppUser.getInstance().user.nickName
                        message.obj = trumpet
                        message.what = TrumpetHandler.SHOW
                        mTrumpetHandler!!.sendMessage(message)
                    }
                }
            }
        }

    /**
     * 接听呼叫
     */
    private fun callAccept() {
        // The engine is created on the first answer and reused afterwards. The answer result comes
        // back through mTelnetListener.onAnswer, which joins the channel.
        if (mCallEngine == null) {
            mCallEngine = ITelnetEngine.ITelnetEngineBuilder.create(
                this,
                mCall,
                mTelnetListener
            )
        }
        mCallEngine!!.answer(mCall!!.callId)
    }

    /**
     * 加入sdk的channel
     */
    private fun joinChannel(channelKay: String) {
        // The channel name is the call id as a string, and the local user id serves as the RTC
        // uid. The key comes from the answer response.
        mRtcEngine!!.joinChannel(
            channelKay,
            "${mCall!!.callId}",
            "Extra Optional Data",
            AppUser.getInstance().user.id
        )
    }

    /**
     * 离开sdk的channel
     */
    private fun leaveChannel() {
        // Assumes the engine still exists; callers reach it only while the call is active.
        mRtcEngine!!.leaveChannel()
    }

    /**
     * 处理所有的呼叫结果，以及呼叫过程中的事件
     */
    private val mTelnetListener: ITelnetEventCallback = object :
        ITelnetEventCallback {
        override fun onCall(result: Int, data: JSONObject) {}
        override fun onGuide() {}

        // Marks the call as started in the shared flag, which stops the waiting counter's
        // mass-call requests.
        override fun onStart() {
            startCallAccepted = true
        }

        // The call engine reports elapsed talk seconds. At 60 the hang-up lock lifts and its tip
        // hides. For example, 59 shows 00:59 and hang-up is still refused; 60 shows 01:00 and
        // iv_cancel works again.
        override fun onTimeCount(time: Int) { // 呼叫时长
            tv_time.text = formatCallTime(time)
            if (time >= 60) {
                tv_hang_off_tips.visibility = View.GONE
                isCanHandup = true
            }
        }

        override fun onTimeout() {}

        // A polling timeout only shows a busy-network toast; the call carries on.
        override fun onPollingTimeout() {
            ApplicationUtil.showToast(
                baseContext,
                R.string.network_busy
            )
        }

        override fun onPollingResume() {}
        // The remote party's balance is shown only to a user whose sex is 2, and only when the
        // value is non-empty.
        override fun onGold(gold: String?) {
            if (!TextUtils.isEmpty(gold)
                && AppUser.getInstance().getUser().getSex() == 2
            ) {
                tv_other_balance.text = getString(
                    R.string.other_balance,
                    gold
                )
                tv_other_balance.visibility = View.VISIBLE
            }
        }

        // The fields are read before the isFinishing check, but used only when the answer succeeds
        // with result 1. That joins the channel, confirms the answer, stores the gift rate for
        // bindCallInfo and sets the follow button. Other results are ignored.
        override fun onAnswer(result: Int, data: JSONObject) {
            val channelKay = data.optString("channelKey")
            val concern = data.optInt("is_concern")
            val rate = data.optDouble("gift_divide_rate")
            if (isFinishing) {
                return
            }
            if (result == 1) {
                joinChannel(channelKay)
                mCallEngine!!.answerAlive()
                giftDivideRate = rate
                setConcernStatus(concern)
            }
        }

        // endCall moves to the payment page and finishes. The shared flag is then cleared here
        // too, as finish also does.
        override fun onHangup(result: JSONObject?, desc: String?) {
            if (isFinishing) {
                return
            }
            endCall(result, desc)
            startCallAccepted = false
        }

        // Type 100 leaves the channel; 101 and 102 re-arm the call receiver for another payment
        // broadcast; 103 and 104 end the screen. Every type, including unknown ones, then shows
        // the error content as a toast.
        override fun onError(type: Int, content: String) {
            if (isFinishing) {
                return
            }
            when (type) {
                100 -> {
                    leaveChannel()
                    onVideoViewRemoved()
                }
                101 -> mReceivePaymentInfo = false
                102 -> mReceivePaymentInfo = false
                103 -> finish()
                104 -> finish()
                else -> {
                }
            }
            ApplicationUtil.showToast(this@LCVideoCallActivity, content)
        }
    }

    /**
     * The screenshot loop and the trumpet stop even when the hang-up carries no data. A null data
     * returns early without leaving the channel or finishing.
     */
    private fun endCall(data: JSONObject?, desc: String?) {
        mScreenShotHandler!!.removeCallbacksAndMessages(null)
        // 通知喇叭停止
        mTrumpetHandler?.sendEmptyMessage(TrumpetHandler.STOP)
        if (data == null) {
            return
        }
        // Video, preview and the present panel are torn down before the jump, so nothing keeps
        // rendering behind the payment page.
        leaveChannel()
        onVideoViewRemoved()
        removeLocalVideo()
        hidePanelForceIfShown()
        //跳转到结算页面
        val name = mCall!!.aVideo.name
        val remarks = mCall!!.aVideo.remarks
        val callId = mCall!!.callId
        val avatar = mCall!!.aVideo.avatar
        // The server totals are passed to the payment page under renamed keys, for example price
        // becomes priceS and gift_amount becomes presentS. The follow state goes along with them.
        val totalTime = data.optInt("total_time") //通话时间
        val price = data.optInt("price")
        val amount = data.optInt("amount")
        val account = data.optInt("account")
        val giftAmount = data.optInt("gift_amount")
        val bundle = Bundle()
        bundle.putString("nickName", name)
        bundle.putString("remarks", remarks)
        bundle.putString("anchorId", mCall!!.aVideo.id)
        bundle.putInt("callId", callId)
        bundle.putString("avatar", avatar)
        bundle.putInt("totalTime", totalTime)
        bundle.putInt("priceS", price)
        bundle.putInt("amountS", amount)
        bundle.putInt("accountS", account)
        bundle.putInt("presentS", giftAmount)
        bundle.putString("desc", desc)
        bundle.putInt("isConcern", mCheckConcern)
        ApplicationUtil.jumpToActivity(
            this,
            LCPaymentActivity::class.java,
            bundle
        )
        // Records the call length as a local chat message. It counts as the user's own when they
        // were not the receiver of the call.
        insertLocalMessage(
            String.format(
                getString(R.string.video_time),
                TimeUtil.formatTotalView(totalTime)
            ), !mCall!!.isReceiver
        )
        // finish runs after the payment page is started, and still performs its own engine
        // teardown.
        finish()
    }

    /**
     * Requests camera, microphone and storage at startup. The subscription has no handler, so the
     * outcome is not acted on.
     */
    private fun requestPermissions() {
        rxPermissions
            .request(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .subscribe()
    }

    /**
     * 加载网络gift列表
     */
    private fun loadGiftList() {
        // A fresh non-cancelable dialog is shown and dismissed by the callback on every load.
        val dialog = CircleLoadingDialog(this)
        dialog.setCancelable(false)
        dialog.show()
        AppAsyncHttpHelper.httpsGet("/app/paycall/gifts.php", null
        ) { success, result ->
            dialog.dismiss()
            if (!success) {
                ApplicationUtil.showToast(
                    this@LCVideoCallActivity,
                    getString(R.string.network_err)
                )
                return@httpsGet
            }
            // Parsing runs only for code 200 with result 1 and a msg object. The normal and
            // special lists come from JSON strings inside msg.
            if (result!!.optInt("code") == 200) {
                val data: JSONObject? = result.optJSONObject("data")
                if (data != null && data.optInt("result") == 1) {
                    val msg: JSONObject? = data.optJSONObject("msg")
                    if (msg != null) {
                        val commonGifts: List<Present> = Gson().fromJson(
                            msg.optString("normal"),
                            object : TypeToken<List<Present>>() {}.type
                        )
                        val specialGifts: List<Present> = Gson().fromJson(
                            msg.optString("special"),
                            object : TypeToken<List<Present>>() {}.type
                        )
                        mAdapter = PresentAdapter(this@LCVideoCallActivity, commonGifts, specialGifts)
                        // A user whose sex is 1 gets the plain gift panel. Others get the female
                        // mode built with the user config ratio and the want label, so their taps
                        // become gift demands in onPresent.
                        if (AppUser.getInstance().getUser().getSex() == 1) {
                            panel.initData(mAdapter)
                        } else {
                            panel.setAdapter(
                                mAdapter,
                                PresentPanel.UserMode.FEMALE,
                                PMLokApp.getInstance().userConfigManager.ratio,
                                getString(R.string.want)
                            )
                        }
                        panel.setOnItemClickListener(this@LCVideoCallActivity)
                        // The panel opens right after its data is set, so the first tap on the
                        // gift icon both loads and shows.
                        togglePresentPanel()
                    }
                }
            }
            // The server desc is toasted after every successful HTTP response, including when the
            // panel has just opened.
            ApplicationUtil.showToast(this@LCVideoCallActivity, result.optString("desc"))
        }
    }

    /**
     * 以NV21字节数组形式向RTC推送美颜后的相机帧
     */
    private inner class CaptureSource(
        context: EglBase.Context?,
        width: Int,
        height: Int
    ) :
        TextureSource(context, width, height) {
        /**
         * Sets the pixel format field inherited from TextureSource; startCameraCapture sets NV21
         * to match the frames pushed from the draw callback.
         */
        fun applyPixelFormat(format: MediaIO.PixelFormat) {
            mPixelFormat = format.intValue()
        }

        /**
         * Declares byte-array buffers, matching the consumeByteArrayFrame calls in the beauty
         * draw-frame callback.
         */
        override fun getBufferType(): Int {
            return MediaIO.BufferType.BYTE_ARRAY.intValue()
        }

        /**
         * Starting capture opens the gate in the draw-frame callback, so frames flow only between
         * start and stop.
         */
        protected override fun onCapturerStarted(): Boolean {
            mIsCapturing = true
            return true
        }

        /**
         * Copies the consumer out of the source's reference into the activity field used by the
         * draw-frame callback.
         */
        protected override fun onCapturerOpened(): Boolean {
            this@LCVideoCallActivity.mConsumer = mConsumer.get()
            return true
        }

        /**
         * Stopping capture closes the frame gate again.
         */
        protected override fun onCapturerStopped() {
            mIsCapturing = false
        }

        /**
         * Closing the capturer also closes the gate, in case the source closes without a stop
         * first.
         */
        protected override fun onCapturerClosed() {
            mIsCapturing = false
        }
    }

    /**
     * Creates a 640x480 source with no shared EGL context, set to NV21, and installs it on a
     * background executor. Each onResume on the makeup path replaces the previous source.
     */
    private fun startCameraCapture() {
        val w = 640
        val h = 480
        mTextureSource = CaptureSource(null, w, h)
        (mTextureSource as CaptureSource?)!!.applyPixelFormat(MediaIO.PixelFormat.NV21)

        ApplicationUtil.executorService.execute { mRtcEngine!!.setVideoSource(mTextureSource) }
    }

    /**
     * 初始化RTC引擎、视频配置、本地预览并播放等待提示音
     */
    private fun setupCall() {
        // The engine must exist before configVideo and setupLocalVideo run. The local renderer is
        // set up only off the makeup path, and the waiting tone starts last.
        initRtcEngine()
        configVideo()
        if (!viewModel.isMakeUp) {
            setupLocalVideo()
        }
        enterWaitingRoom()
    }

    /**
     * Created in initRtcEngine. Whichever of finish's posted teardown or onDestroy runs first
     * destroys it and sets it to null.
     */
    private var mRtcEngine: RtcEngine? = null
    /**
     * Kept in a field so the wrapper that hands out the engine's callback object stays reachable.
     */
    private var mRtcEventWeakHandler: IRtcEngineEventWeakHandler? = null

    /**
     * 持有Activity弱引用的RTC事件回调
     */
    private class IRtcEngineEventWeakHandler(activity: LCVideoCallActivity) {
        /**
         * The engine callbacks hold the activity only weakly, so a long-lived engine does not keep
         * a destroyed screen in memory.
         */
        private var mActivity: WeakReference<LCVideoCallActivity> = WeakReference(activity)

        private var mRtcEventHandler: IRtcEngineEventHandler = object : IRtcEngineEventHandler() {
            override fun onError(err: Int) {
                super.onError(err)
            }

            // Engine callbacks arrive off the main thread, so all work is posted to the UI thread.
            // isWaitAccept makes the switch to in-call happen only for the first join.
            override fun onUserJoined(uid: Int, elapsed: Int) {
                val activity: LCVideoCallActivity? = mActivity.get()
                activity?.runOnUiThread {
                    if (activity.isWaitAccept) {
                        activity.isWaitAccept = false
                        activity.exitWaitingRoom()
                        // 去掉计时
                        activity.mHandler!!.removeMessages(MSG_COUNT)
                        // 接听成功之后 展示主播的话费相关信息
                        activity.bindCallInfo()

                        // Starts the call engine's timer, which drives onTimeCount and the
                        // one-minute hang-up lock, and cancels the engine's answer timeout.
                        activity.mCallEngine!!.startTimer()
                        activity.mCallEngine!!.removeTimeoutMessage()

                        activity.isCanHandup = false

                        // The present receiver is registered only once per screen, and the gift
                        // frame is linked to the remote name.
                        if (activity.mPresentReceiver == null) {
                            activity.mPresentReceiver = PresentReceiver()
                            activity.mPresentReceiver!!.setOnReceiveListener(activity.mPresentListener)
                            val filter = IntentFilter(PresentReceiver.ACTION)
                            ContextCompat.registerReceiver(
                                activity,
                                activity.mPresentReceiver,
                                filter,
                                ContextCompat.RECEIVER_NOT_EXPORTED
                            )
                            activity.findViewById<PresentFrameLayout>(R.id.frame)
                                .linkUser(activity.mCall!!.aVideo.name)
                        }
                        //连接成功之后开启定时
                        activity.scheduleAnchorTips()
                        // The first screenshot message is handled at once, and its handler then
                        // reschedules itself.
                        activity.mScreenShotHandler!!.sendEmptyMessage(MSG_SCREEN_SHOT)
                        // The trumpet handler is created once per screen, and its banners start
                        // 7.5 seconds after connecting.
                        if (activity.mTrumpetHandler == null) {
                            activity.mTrumpetHandler =
                                TrumpetHandler(mActivity.get(), activity.mCall!!.aVideo.id)
                            activity.mTrumpetHandler!!.sendEmptyMessageDelayed(TrumpetHandler.START, 7500L)
                        }
                        activity.findViewById<View>(R.id.line).visibility = View.VISIBLE
                    }
                }
            }

            // The call is confirmed with roger on the first remote frame, audio or video,
            // whichever comes first; isRoger keeps it to one call. The tips overlay hides only
            // once both first video and first audio have arrived, in either order.
            override fun onFirstRemoteVideoDecoded(
                uid: Int,
                width: Int,
                height: Int,
                elapsed: Int
            ) {
                val activity: LCVideoCallActivity? = mActivity.get()
                if (activity != null) {
                    activity.runOnUiThread {
                        val current = mActivity.get() ?: return@runOnUiThread
                        if (!current.mCallEngine!!.isRoger) {
                            current.mCallEngine!!.roger()
                        }
                        // remoteVideoPending is a one-shot flag, so the remote renderer is attached
                        // only for the first decoded remote video in this activity, even if a
                        // later uid decodes.
                        if (current.remoteVideoPending) {
                            current.remoteVideoPending = false
                            current.setupRemoteVideo(uid)
                        }
                        current.mRemoteVideoReady = true
                        if (current.mRemoteAudioReady) {
                            current.hideTips()
                        }
                    }
                }
            }

            // Mirror of the video case. Whichever of the two first frames arrives second hides the
            // tips, for example audio at 300 ms and video at 500 ms hide them at 500 ms.
            override fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {
                val activity: LCVideoCallActivity? = mActivity.get()
                activity?.runOnUiThread {
                    if (!activity.mCallEngine!!.isRoger) {
                        activity.mCallEngine!!.roger()
                    }
                    activity.mRemoteAudioReady = true
                    if (activity.mRemoteVideoReady) {
                        activity.hideTips()
                    }
                }
            }

            override fun onUserMuteVideo(uid: Int, muted: Boolean) {
                val activity: LCVideoCallActivity? = mActivity.get()
                activity?.runOnUiThread {
                    activity.onRemoteMuted(uid, muted)
                }
            }
        }

        fun getEventHandler(): IRtcEngineEventHandler {
            return mRtcEventHandler
        }
    }

    /**
     * Any failure to create the engine is rethrown with its stack trace, so the screen crashes in
     * onCreate instead of continuing without an engine.
     */
    private fun initRtcEngine() {
        try {
            mRtcEventWeakHandler = IRtcEngineEventWeakHandler(this)
            mRtcEngine = RtcEngine.create(
                applicationContext,
                "YOUR_AGORA_APP_ID",
                mRtcEventWeakHandler!!.getEventHandler()
            )
        } catch (e: Exception) {
            throw RuntimeException(
                "NEED TO check rtc sdk init fatal error\n" +
                        Log.getStackTraceString(e)
            )
        }
    }

    private fun onRemoteMuted(uid: Int, muted: Boolean) {}

    /**
     * 延迟请求主播提示
     */
    private fun scheduleAnchorTips() {
        // Runs seven seconds after connecting and gives up silently when there is no call, the
        // screen is finishing, the request fails or any response check fails.
        mHandler!!.postDelayed({
            if (null == mCall)
                return@postDelayed
            val param = AsyncHttpHelper.RequestParams()
            param.put("user_id", mCall!!.aVideo.id)
            param.put("call_id", "${mCall!!.callId}")
            AppAsyncHttpHelper.httpsGet("/app/paycall/anchor_tips.php", param
            ) { success, result ->
                if (isFinishing) {
                    return@httpsGet
                }
                if (!success) {
                    return@httpsGet
                }
                if (result != null && result.optInt("code") == 200) {
                    val data: JSONObject = result.optJSONObject("data") ?: return@httpsGet
                    if (data.optInt("result") != 1) {
                        return@httpsGet
                    }
                    val msg: JSONObject? = data.optJSONObject("msg")
                    msg?.optInt("switch", 0)
                }
            }
        }, 7000)
    }

    /**
     * Created in onUserJoined with the remote user id. It receives SHOW messages for incoming
     * gifts and STOP from endCall and onDestroy.
     */
    private var mTrumpetHandler: TrumpetHandler? = null

    /**
     * 绑定主播的通话信息
     */
    private fun bindCallInfo() {
        // The gift button gets this activity as its click listener here, when the call connects.
        iv_present.setOnClickListener(this)

        tv_report.visibility = View.VISIBLE

        val url: String?
        val avatarRes: Int?

        url = mCall!!.aVideo.avatar
        // The avatar placeholder follows the remote party's sex, and the image is loaded as a
        // circle.
        if (mCall!!.aVideo.sex == 2) {
            avatarRes = R.drawable.ic_head_female
        } else {
            avatarRes = R.drawable.ic_head_male
        }
        GlideUtil.loadCircleImage(
            iv_avatar,
            url,
            avatarRes
        )

        // A non-empty remark is shown in place of the remote user's name.
        if (!TextUtils.isEmpty(mCall!!.aVideo.remarks))
            tv_name.text = mCall!!.aVideo.remarks
        else
            tv_name.text = mCall!!.aVideo.name

        val price = AppUser.getInstance().getUser().getVideoPrice().toDouble()
        // The shown rate is the user's video price divided by 100, times the gift_divide_rate
        // stored in onAnswer, rounded half-up to two places; e.g. 600 and 0.5 give 3.00.
        // giftDivideRate stays 0.0 until onAnswer stores a rate.
        val decimal = BigDecimal(price / 100 * giftDivideRate).setScale(2, RoundingMode.HALF_UP)
        tv_price.text =
            String.format(getString(R.string.minute_price), decimal.toString())
        // The income label starts at 0.00 and grows through onComboStart as gifts arrive.
        tv_present_income.text = getString(R.string.text_present_rmb, "0.00")

        // Slides the waiting layout out and the in-call layout in.
        animatePanels()
    }


    /**
     * Shows the shared spinner, then opens RankDialog with the data object's JSON text; a failed
     * or non-200 response only dismisses the spinner.
     */
    private fun loadGiftRank() {
        loadingDialog.show()
        val param = AsyncHttpHelper.RequestParams()
        param.put("user_id", mCall!!.aVideo.id)
        AppAsyncHttpHelper.httpsGet("/app/paycall/gift_rank.php", param
        ) { success, result ->
            loadingDialog.dismiss()
            if (success && result != null && result.optInt("code") == 200) {
                RankDialog.newInstance(result.optJSONObject("data").toString())
                    .show(supportFragmentManager, "RANK")
            }
        }
    }

    /**
     * 1.编码器开启
     * 2.编码视频的宽度/高度
     * 3.设置编码后视频的帧率
     * 4.用于设置编码后的视频码率
     *
     */
    private fun configVideo() {
        // Encodes at 640x360, 15 fps and standard bitrate, locked to portrait, so the sent picture
        // does not rotate with the device.
        mRtcEngine!!.enableVideo()
        mRtcEngine!!.setVideoEncoderConfiguration(
            VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
            )
        )

    }

    /**
     * 设置本地视频
     */
    private fun setupLocalVideo() {
        // The renderer comes from the call engine builder. Media-overlay z-order keeps this
        // surface drawn above the remote surface, and index 0 puts it below the container's other
        // children.
        mLocalSV =
            ITelnetEngine.ITelnetEngineBuilder.CreateRendererView(applicationContext)
        mLocalSV?.setZOrderMediaOverlay(true)
        val params = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mLocalSV?.layoutParams = params
        local_video_view_container.addView(mLocalSV, 0)

        // Canvas uid 0 addresses the local user. Hidden render mode fills the view and crops the
        // overflow, and the preview starts before any channel is joined.
        mRtcEngine!!.setupLocalVideo(
            VideoCanvas(
                mLocalSV,
                VideoCanvas.RENDER_MODE_HIDDEN,
                0
            )
        )
        mRtcEngine!!.startPreview()
    }

    /**
     * 设置远程视频渲染
     */
    private fun setupRemoteVideo(uid: Int) {
        // The makeup path renders remote frames into the layout's texture view as I420 byte
        // arrays, sharing the EGL context of the capture source. That source must already exist,
        // which onResume's startCameraCapture provides.
        if (viewModel.isMakeUp) {
            val view: AgoraTextureView = remote_video_view

            view.init((mTextureSource as TextureSource?)!!.eglContext)
            remote_video_view.setBufferType(MediaIO.BufferType.BYTE_ARRAY)
            remote_video_view.setPixelFormat(MediaIO.PixelFormat.I420)
            mRtcEngine!!.setRemoteVideoRenderer(uid, remote_video_view)
        } else {
            // Off the makeup path, a new renderer view sized from the container's layout params is
            // added, bound to the remote uid, and tagged with that uid.
            if (remote_video_view_container.childCount >= 1) {
                onVideoViewRemoved()
            }

            mRemoteSV =
                    ITelnetEngine.ITelnetEngineBuilder.CreateRendererView(applicationContext)

            val containerParams = remote_video_view_container.layoutParams
            val params = ViewGroup.LayoutParams(
                containerParams.width,
                containerParams.height
            )
            mRemoteSV?.layoutParams = params
            remote_video_view_container.addView(mRemoteSV)
            mRtcEngine!!.setupRemoteVideo(
                VideoCanvas(
                    mRemoteSV,
                    VideoCanvas.RENDER_MODE_HIDDEN,
                    uid
                )
            )
            mRemoteSV?.tag = uid
        }
    }

    /**
     * 移除本地视频
     */
    private fun removeLocalVideo() {
        // Stops the preview when an engine exists, then empties and hides the local container.
        if (mRtcEngine != null) {
            mRtcEngine!!.stopPreview()
        }
        local_video_view_container.removeAllViews()

        local_video_view_container.visibility = View.GONE
    }

    private fun onVideoViewRemoved() {}

    /**
     * type 4 and msg_type 2 mark a text message sent during a call, and the user config supplies
     * the cost type.
     */
    private fun sendChatMessage(sendMsg: String) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("uid", AppUser.getInstance().user.id.toString())
        params.put("type", "4")
        params.put("user_id", mCall!!.aVideo.id)
        params.put("msg_type", "2")
        params.put("content", sendMsg)
        params.put("sid", "-1")
        params.put("sids", "")
        params.put(
            "single_message_cost_type", PMLokApp.getInstance()
                .userConfigManager.msgCostType.toString()
        )
        AppAsyncHttpHelper.httpsGet("/app/mailbox/send_message.php",
            params
        ) { httpSuccess, result ->
            if (!httpSuccess) {
                ApplicationUtil.showToast(
                    this@LCVideoCallActivity,
                    resources.getString(R.string.network_err)
                )
                return@httpsGet
            }
            // A non-200 response toasts the server desc but still goes on to check the data. The
            // message reaches the logger, and the input is cleared, only when result is 1 and msg
            // is present.
            val flag = result != null && result.optInt("code") == 200
            if (!flag) { //服务器返回失败
                ApplicationUtil.showToast(
                    this@LCVideoCallActivity,
                    result?.optString(
                        "desc",
                        resources.getString(
                            R.string.network_err
                        )
                    )
                )
            }
            val data: JSONObject = result?.optJSONObject("data") ?: return@httpsGet
            val resultCode: Int = data.optInt("result")
            if (resultCode != 1) {
                return@httpsGet
            }
            val json: JSONObject? = data.optJSONObject("msg")
            if (json == null) {
                return@httpsGet
            }
            val message = LoggerMessageModel(AppUser.getInstance().getUser().getNickName(), sendMsg)
            //自己发的
            findViewById<Logger>(R.id.logger).log(message)
            et_chat_act_edit_msg.setText("")
        }
    }

    /**
     * VIP users skip the IM copy. Nobody reads the response, since the callback is null.
     */
    private fun sendImMessage(sendMsg: String) {
        if (AppUser.getInstance().getUser().isVip()) {
            return
        }
        val params = AsyncHttpHelper.RequestParams()
        params.put("uid", AppUser.getInstance().user.id.toString() + "")
        params.put("user_id", mCall!!.aVideo.id)
        params.put("content_type", "1")
        params.put("content", sendMsg)
        AppAsyncHttpHelper.httpsGet(
            "/app/im/send.php",
            params,
            null
        )
    }

    /**
     * Network failure shows a generic toast. Otherwise the desc is toasted and result 1 marks the
     * user followed; a missing data object or result throws, and the catch absorbs it.
     */
    private fun onFollowResult(httpSuccess: Boolean, result: JSONObject) {
        if (!httpSuccess) {
            ApplicationUtil.showToast(
                this,
                resources.getString(R.string.network_err)
            )
            return
        }
        try {
            ApplicationUtil.showToast(
                this,
                result.optString(
                    "desc",
                    resources.getString(R.string.network_err)
                )
            )
            val type = result.getJSONObject("data").getInt("result")
            if (type == 1) {
                setConcernStatus(1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Set only by mCallListener. Methods reached after a call arrives dereference it with !!, so
     * they require a received call.
     */
    private var mCall: Call? = null

    /**
     * Panel callback that records the hidden state and brings the icon row back.
     */
    override fun onHideEnd() {
        isShowPanel = false
        layout_icons.visibility = View.VISIBLE
    }

    /**
     * Each show refreshes the balance from the user's gift count and hides the icon row.
     */
    override fun onShowStart() {
        isShowPanel = true
        panel?.setBalance(AppUser.getInstance().user.giftCount)
        layout_icons.visibility = View.GONE
    }

    override fun onCharge() {}

    /**
     * 检验是否关注
     */
    private var mCheckConcern = 0

    /**
     * Status 0 gives the follow style; any other value gives the followed style.
     */
    private fun setConcernStatus(status: Int) {
        mCheckConcern = status
        if (findViewById<TextView>(R.id.tv_concern) != null) {
            if (mCheckConcern == 0) {
                findViewById<TextView>(R.id.tv_concern).setText(R.string.follow)
                findViewById<TextView>(R.id.tv_concern)
                    .setTextColor(resources.getColor(R.color.white))
                findViewById<TextView>(R.id.tv_concern)
                    .setBackgroundResource(R.drawable.shape_corner100_ff7d)
            } else {
                findViewById<TextView>(R.id.tv_concern).setText(R.string.followed)
                findViewById<TextView>(R.id.tv_concern)
                    .setTextColor(resources.getColor(R.color.text_20))
                findViewById<TextView>(R.id.tv_concern)
                    .setBackgroundResource(R.drawable.shape_edit_bg_f5)
            }
        }
    }

    /**
     * 关注
     */
    private fun followUser() {
        // The loading dialog is shown here and dismissed through the utility in the callback. A
        // null result skips onFollowResult, so no toast appears.
        val params = AsyncHttpHelper.RequestParams()
        params.put("uid", AppUser.getInstance().user.id.toString())
        params.put("user_id", mCall!!.aVideo.id)
        params.put("action", "concern")
        ApplicationUtil.createLoadingDialog(this).show()
        AppAsyncHttpHelper.httpsGet(
            "/app/user/follow.php",
            params
        ) { success, result ->
            ApplicationUtil.dismissLoadingDialog()
            if (result != null) onFollowResult(success, result)
        }
    }

    /**
     * 翻译
     */
    private fun translateText(originStr: String) {
        // Strings longer than 20 characters are signed by a shortened form: the first 10
        // characters, the length, then the last 10. A 25-character string
        // abcdefghij12345klmnopqrst signs as abcdefghij25klmnopqrst. The SHA-256 sign covers key,
        // that input, salt, seconds and secret.
        var text = originStr
        var input = originStr
        if (originStr.length > 20) {
            input = (originStr.substring(0, 10)
                    + originStr.length + originStr.substring(originStr.length - 10))
        }
        val salt = System.currentTimeMillis().toString() + ""
        val time = System.currentTimeMillis() / 1000
        val code = "YOUR_TRANSLATE_APP_KEY" + input + salt + time + "YOUR_TRANSLATE_APP_SECRET"
        val codeSha = AppUtil.getSHA256(code)
        val locale_language = LocalLanguageUtil.getSystemLocale().language
        val sendParams = AsyncHttpHelper.RequestParams()
        sendParams.put("from", "auto")
        sendParams.put("to", locale_language)
        sendParams.put("q", originStr)
        sendParams.put("appKey", "YOUR_TRANSLATE_APP_KEY")
        sendParams.put("salt", salt)
        sendParams.put("sign", codeSha)
        sendParams.put("signType", "v3")
        sendParams.put("curtime", "$time")
        // The original text always goes to the logger. A translation is added on a new line only
        // for errorCode 0, a detected language not starting with the system language, and a
        // non-empty translation array.
        AsyncHttpHelper.getInstance().sendTranslate(sendParams
        ) { translate, rsp ->
            AppLog.d("aaa", "translate:$rsp")
            if (translate) {
                try {
                    val errorCode = rsp.optInt("errorCode")
                    if (errorCode == 0) {
                        val detected = rsp.optString("l")
                        if (!detected.startsWith(locale_language)) {
                            val array = rsp.optJSONArray("translation")
                            if (array != null && array.length() > 0) {
                                val translation = array.optString(0)
                                text = "$originStr\n$translation"
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (findViewById<Logger>(R.id.logger) == null) {
                return@sendTranslate
            }
            // Incoming lines are labelled with the remote user's remark when set, otherwise with
            // their name.
            if (!TextUtils.isEmpty(mCall!!.aVideo.remarks))
                findViewById<Logger>(R.id.logger).log(
                    LoggerMessageModel(
                        mCall!!.aVideo.remarks,
                        text
                    )
                )
            else
                findViewById<Logger>(R.id.logger).log(
                    LoggerMessageModel(
                        mCall!!.aVideo.name,
                        text
                    )
                )

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_REPORT with data is handled. FLAG true hangs up the same way as iv_cancel;
        // FLAG false resumes remote video.
        if (data != null && resultCode == LCReportActivity.RESULT_REPORT) {
            if (data.getBooleanExtra("FLAG", false)) {
                //强制取消
                if (mCallEngine != null) {
                    iv_cancel.isClickable = false
                    showTips(getString(R.string.handuping))
                    mCallEngine!!.uiHangup()
                }
            } else {
                mRtcEngine!!.muteAllRemoteVideoStreams(false)
            }
        }
        // Other results pass through unchanged; remote video stays muted unless the FLAG false
        // branch ran.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 蒙层显示
     */
    private fun showTips(msg: String) {
        // Shows the overlay message when the tips view exists in the layout.
        if (findViewById<TextView>(R.id.tv_tips) != null) {
            findViewById<TextView>(R.id.tv_tips).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_tips).text = msg
        }
    }

    /**
     * 蒙层隐藏
     */
    private fun hideTips() {
        // The same overlay is hidden after report captures and once both remote first frames
        // arrive.
        if (findViewById<TextView>(R.id.tv_tips) != null) {
            findViewById<TextView>(R.id.tv_tips).visibility = View.GONE
        }
    }

    /**
     * 拒绝被邀请
     */
    private fun rejectMassCall() {
        // Called from finish. type 1 matches the type used by requestMassCall.
        val params = AsyncHttpHelper.RequestParams()
        params.put("uid", AppUser.getInstance().user.id.toString())
        params.put("type", "1")
        AppAsyncHttpHelper.httpsGet("/app/user/call_mass_reject.php",
            params
        ) { httpSuccess, result -> onRejectMassCallResult(httpSuccess, result) }
    }

    private fun onRejectMassCallResult(httpSuccess: Boolean, result: JSONObject?) {}

    /**
     * 请求被邀请
     */
    private fun requestMassCall() {
        // Sent every ten seconds by the waiting counter until a call starts. The response updates
        // the pushed-to count.
        val params = AsyncHttpHelper.RequestParams()
        params.put("type", "1")
        params.put("is_vip", "1")
        AppAsyncHttpHelper.httpsGet("/app/paycall/call_mass.php",
            params
        ) { httpSuccess, result -> onMassCallResult(httpSuccess, result) }
    }

    /**
     * On code 200 the people label shows the new receive_num from data.msg.
     */
    private fun onMassCallResult(httpSuccess: Boolean, result: JSONObject?) {
        if (httpSuccess && result != null && result.optInt("code") == 200) {
            val count: Int =
                result.optJSONObject("data").optJSONObject("msg").optInt("receive_num")
            tv_people.text = String.format(
                getString(R.string.push_video_count),
                count
            )
        }
    }

    /**
     * Only a hide matters: the panel and keyboard are closed and the chat bar goes invisible,
     * keeping its space.
     */
    override fun onKeyboardShowing(isShowing: Boolean) {
        if (!isShowing) {
            KPSwitchConflictUtil.hidePanelAndKeyboard(video_sp_panel)
            rl_chat_bottom.visibility = View.INVISIBLE
        }
    }

    /**
     * Both 300 ms animations start together. The waiting layout slides left by the screen width
     * and is hidden at the end; the in-call layout slides in from the right and is made visible at
     * the start. On a 1080-wide screen they move from 0 to -1080 and from 1080 to 0.
     */
    private fun animatePanels() {
        val width: Int = ApplicationUtil.getScreenWidth(this)

        val disappearAnimator: ObjectAnimator =
            ObjectAnimator.ofFloat(layout_before, "translationX", 0f, -width.toFloat())
        disappearAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (layout_before != null) {
                    layout_before.visibility = View.GONE
                }
            }

        })

        val apperAnimator: ObjectAnimator =
            ObjectAnimator.ofFloat(layout_items, "translationX", width.toFloat(), 0f)
        apperAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                layout_items.visibility = View.VISIBLE
            }
        })

        disappearAnimator.setDuration(duration)
        apperAnimator.setDuration(duration)

        disappearAnimator.start()
        apperAnimator.start()
    }

    /***
     * 请求读写权限
     * @param v
     */
    private fun requestScreenshotPermission(v: View) {
        // Secure-window mode is lifted only around a capture. On the makeup path the remote
        // texture view's bitmap is read and written synchronously, and the finally block restores
        // the flag. Otherwise only a GLES20 remote renderer can be captured, and
        // screenshotCallback restores the flag, the tip and the button.
        rxPermissions
            .request(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .subscribe { granted ->
                if (granted) {
                    if (viewModel.isMakeUp) {
                        val view: TextureView = remote_video_view
                        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        val bitmap: Bitmap? = view.bitmap
                        var fileOutputStream: BufferedOutputStream? = null
                        try {
                            mScreenShotFile =
                                ImageHelper.createOriginalImageFile(this@LCVideoCallActivity)
                            fileOutputStream = BufferedOutputStream(
                                FileOutputStream(
                                    mScreenShotFile?.path
                                )
                            )
                            if (bitmap != null) {
                                bitmap.compress(
                                    Bitmap.CompressFormat.JPEG,
                                    50,
                                    fileOutputStream
                                )
                                runOnUiThread {
                                    hideTips()
                                    val bundle = Bundle()
                                    bundle.putString("SHOT", mScreenShotFile?.path)
                                    bundle.putString("USER_ID", mCall!!.aVideo.id)
                                    val intent = Intent(this@LCVideoCallActivity, LCReportActivity::class.java)
                                    intent.putExtras(bundle)
                                    startActivityForResult(intent, 0)
                                    mRtcEngine!!.muteAllRemoteVideoStreams(true)
                                }
                            }
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                            runOnUiThread {
                                hideTips()
                                ApplicationUtil.showToast(
                                    this@LCVideoCallActivity,
                                    getString(R.string.operate_error)
                                )
                            }
                        } finally {
                            try {
                                fileOutputStream?.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                    } else {
                        val remoteView: View? = mRemoteSV
                        if (remoteView != null && remoteView is SViEAndroidGLES20) {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                            v.isClickable = false
                            showTips(getString(R.string.screen_shoting))
                            remoteView.screenshot(screenshotCallback)
                        } else {
                            ApplicationUtil.showToast(
                                this,
                                R.string.can_not_screen_shot
                            )
                        }
                    }
                }
            }
    }

    /**
     * A null path returns at once. Otherwise a storage token is fetched, and the upload runs in
     * its callback; exceptions thrown while requesting the token are printed and dropped.
     */
    private fun uploadScreenshot(shot: String?) {
        if (shot == null) { return }
        try {
            QiNiuManager.getInstance().token(this) { token ->
                uploadScreenshotToQiniu(shot, this@LCVideoCallActivity, token)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 上传七牛
     */
    private fun uploadScreenshotToQiniu(
        shot: String,
        paycallActivity: LCVideoCallActivity,
        token: String?
    ) {
        // The image goes up under the paycall_screen prefix. Its URL is then posted with session,
        // call and user ids. The local file is deleted whenever that post answers, success or not,
        // while an upload failure keeps the file.
        QiNiuManager.getInstance().uploadPic(token,
            "paycall_screen",
            shot,
            object : QiNiuManager.UploadCallBack {
                override fun uploadSuccess(fileUrl: String) {
                    val param = AsyncHttpHelper.RequestParams()
                    param.put("uid", AppUser.getInstance().user.id.toString() + "")
                    param.put("session_id", PayConfig.getSESSION_ID())
                    param.put("call_id", paycallActivity.mCall!!.callId.toString() + "")
                    param.put("user_id", paycallActivity.mCall!!.aVideo.id)
                    param.put("image_url", fileUrl)
                    val file: File = File(shot)
                    AppAsyncHttpHelper.httpsPost("/app/paycall/upload_screen.php", param
                    ) { httpSuccess, result ->
                        try {
                            file.delete()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun uploadFail(errorCode: Int, errorMessage: String) {}
            }
        )

    }

    /**
     * 定时截图保存并上传
     */
    private val shotUploadCallback: Callback =
        Callback { bitmap ->
            if (bitmap == null) {
                // A null bitmap is ignored, and the periodic loop simply tries again at its next
                // tick.
                return@Callback
            }
            var fileOutputStream: BufferedOutputStream? = null
            try {
                // Each shot gets a new file. It is flushed before upload starts, so the buffered
                // JPEG bytes are on disk even though the stream is closed afterwards.
                uploadFile =
                    ImageHelper.createOriginalImageFile(this@LCVideoCallActivity)
                if (uploadFile != null) {
                    fileOutputStream =
                        BufferedOutputStream(FileOutputStream(uploadFile!!.path))
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream)
                    fileOutputStream.flush()
                    uploadScreenshot(uploadFile!!.path)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

    /**
     * Splits seconds into minutes and seconds, each padded to two digits. 125 gives 02:05. Minutes
     * are not capped, so 3725 gives 62:05.
     */
    private fun formatCallTime(num: Int) : String {
        val minute = num / 60;
        val second = num % 60;
        val mm = (if (minute < 10) "0$minute" else minute.toString()) + ":"
        val ss: String = if (second < 10) "0$second" else second
            .toString()
        return mm + ss;
    }

    /**
     * Divides by the user config ratio and rounds half-up to two places; 250 with a ratio of 100
     * gives 2.5. A ratio of zero yields infinity, which BigDecimal rejects with
     * NumberFormatException.
     */
    private fun toCoinAmount(count: Int): Double {
        val decimal = BigDecimal(count * 1.0 / PMLokApp.getInstance().userConfigManager.ratio)
        return decimal.setScale(2, RoundingMode.HALF_UP).toDouble()
    }

    /**
     * Entry point for chat messages that arrive from outside. A null is dropped, and others are
     * translated before reaching the logger.
     */
    fun addMessageToLogger(message: String?) {
        if (message == null) {
            return
        }
        translateText(message)
    }

    /**
     * Compares the current call's remote id, a string, with the given numeric id; with no call it
     * returns false.
     */
    fun isCurrTarget(targetId: Int): Boolean {
        return if (mCall != null) mCall!!.aVideo.id == "" + targetId else false
    }

    /**
     * The message is inserted into an open chat screen only when that screen targets the same
     * remote user; the log is always saved asynchronously. A non-numeric remote id makes parseInt
     * throw.
     */
    fun insertLocalMessage(message: String?, isMine: Boolean) {
        if (PMLokApp.getInstance().getChatActivity() != null && PMLokApp.getInstance()
                .getChatActivity().isCurrTarget(Integer.parseInt(mCall!!.aVideo.id))
        ) {
            PMLokApp.getInstance().getChatActivity().insertAudioMsg(message, isMine, -1)
        }
        ChatManager.asyncSaveAVideoLog(
            AppUser.getInstance().getUser().getId(),
            ChatUser().also {
                it.mId = mCall!!.aVideo.id.toInt()
                it.mUserType = 0
                it.mEnable = true
                it.mVideoPrice = mCall!!.aVideo.videoPrice
                it.mAudioPrice = mCall!!.aVideo.audioPrice
                it.remarks = mCall!!.aVideo.remarks
                it.mNickname = mCall!!.aVideo.name
                it.mHeadImageUrl = mCall!!.aVideo.avatar
                it.mLevel = mCall!!.aVideo.level
            },
            message,
            isMine,
            -1
        )
    }
}
