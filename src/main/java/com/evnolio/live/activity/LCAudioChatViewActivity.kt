/*
 * Runs a one-to-one paid audio call screen. Once the record-audio permission is granted, it
 * creates an RTC engine and a signalling engine, then either places or answers the call.
 * Signalling callbacks in telnetCallback join the RTC channel, drive the per-second call timer and
 * the free-time countdown, and end the call by opening a payment summary. RTC callbacks in
 * IRtcEngineEventWeakHandler mark the call connected, start the timer and, for female users,
 * register a gift broadcast receiver. Shared flags such as callConnected, cancelAllowed,
 * hangupAllowed and chatNotStarted gate the hang-up button and gift sending, and NoRespondHandler
 * closes the screen if no connection is made within its tick limit.
 */
package com.evnolio.live.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.cj.lib.app.util.AppLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnolio.live.AppUser
import com.evnolio.live.ChatManager
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Call
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.bean.EventMount
import com.evnolio.live.fragment.BeComeNobleFragment
import com.evnolio.live.fragment.FreeCallTimeUpFragment
import com.evnolio.live.fragment.MountAnimFragment
import com.evnolio.live.fragment.RechargeDialogFragment
import com.evnolio.live.present.Executor
import com.evnolio.live.present.Logger
import com.evnolio.live.present.adapter.PresentAdapter
import com.evnolio.live.present.bean.Present
import com.evnolio.live.present.widget.PresentFrameLayout
import com.evnolio.live.present.widget.PresentPanel
import com.evnolio.live.receiver.PresentReceiver
import com.evnolio.live.util.AnimatorUtils
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.util.FirstChatGiftManager
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.util.ITelnetEngine
import com.evnolio.live.util.ITelnetEventCallback
import com.evnolio.live.util.ImageHelper
import com.evnolio.live.util.PreferenceHelper
import com.evnolio.live.util.SVGAUtils
import com.evnolio.live.util.TimeUtil
import com.evnolio.live.widget.CircleLoadingDialog
import com.evnolio.live.widget.CountdownView
import com.evnolio.live.widget.ThemeDialog
import com.opensource.svgaplayer.SVGAImageView
import com.tbruyelle.rxpermissions3.RxPermissions
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.RtcEngine
import java.io.IOException
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import org.json.JSONObject

/**
 * Acts as its own click listener, gift panel listener, gift combo listener and free-call-ended
 * dialog listener, so all of these callbacks land on this single instance and share its state
 * fields.
 */
class LCAudioChatViewActivity : BaseActivity(), View.OnClickListener, PresentPanel.onActionListener, Executor.OnComboStart, FreeCallTimeUpFragment.OnCallContinueListener {

    private var nobleFragment: BeComeNobleFragment? = null
    /**
     * Holds the free-time warning dialog that onTimeCount creates when the duke free window is
     * about to run out.
     */
    private var freeTimeUpFragment: FreeCallTimeUpFragment? = null
    private var viewModel: LCAudioChatViewViewModel? = null
    private var telnetEngine: ITelnetEngine? = null
    private var mountAnimFragment: MountAnimFragment? = null

    /**
     * Read from the launching intent in initView. Most methods dereference it with !!, so they
     * rely on initView having stored it first.
     */
    var call: Call? = null
        private set
    /**
     * Cleared the first time onCallConnected runs. This makes the timer start, ringtone release
     * and receiver registration happen once per screen, and it also makes onPresent refuse gifts
     * before the peer has joined.
     */
    private var chatNotStarted = true
    private var micMuted = false
    private var speakerOff = false
    /**
     * Set by onAnswer, by onUserJoined and (false) by some error paths. The cancel button and
     * NoRespondHandler both branch on it.
     */
    private var callConnected = false
    private var ringPlayer: MediaPlayer? = null
    private var rtcEngine: RtcEngine? = null
    private var rtcEventHandler: IRtcEngineEventWeakHandler? = null
    /**
     * While false, a male user's cancel tap is ignored. It is cleared on connection and restored
     * by a 3000 ms delayed post.
     */
    private var cancelAllowed = true
    /**
     * While false, a female user's cancel tap only shows a toast. It is cleared on connection and
     * restored in onTimeCount once the timer reaches 60 seconds.
     */
    private var hangupAllowed = true
    private var loadingDialog: CircleLoadingDialog? = null
    private var presentReceiver: PresentReceiver? = null
    /**
     * Running sum of price * count for gifts sent through onPresent, plus combos counted in
     * onComboStart on the female side.
     */
    var totalPresentAmount = 0
    /**
     * Guards against a second send_gift request while one is still pending. It is reset at the
     * start of that request's response handler, whether the request succeeded or failed.
     */
    var sendingGift = false
    /**
     * Updated only by the panel's onShowStart/onHideEnd callbacks, so togglePresentPanel acts on
     * the state the panel itself reported.
     */
    private var panelShowing = false
    var executor: Executor? = null
        private set
    private var presentAdapter: PresentAdapter? = null
    private var countdownLayout: RelativeLayout? = null
    /**
     * Created with the activity. It is emptied and set to null in onDestroy so that no delayed
     * tick fires after teardown.
     */
    private var noRespondHandler: NoRespondHandler? = NoRespondHandler(this)
    /**
     * Number of one-second ticks counted by NoRespondHandler before the call connected.
     */
    private var noRespondCount = 0
    private var isFree = false
    /**
     * 0 means not followed and any other value means followed, as written by updateFollowIcon.
     */
    private var isConcern = 0
    /**
     * Length in seconds of the free window being counted now. onTimeCount compares it against the
     * elapsed timer to find the remaining free seconds.
     */
    private var freeTimeSeconds = 0
    /**
     * guardFreeTime and dukeFreeTime are the two free allowances from the server. Guard time is
     * consumed first, then duke time.
     */
    private var guardFreeTime = 0
    private var dukeFreeTime = 0
    /**
     * Seconds subtracted from the elapsed timer, so the duke window counts from the end of the
     * guard window instead of from call start.
     */
    private var freeTimeOffset = 0
    private val telnetCallback: ITelnetEventCallback = object : ITelnetEventCallback {
        // Caller-side result of placing the call. The mount animation payload is posted before the
        // isFinishing check, so it reaches the view model even when the screen is closing.
        override fun onCall(result: Int, msg: JSONObject) {
            val channelKey = msg.optString("channelKey")
            val callId = msg.optInt("call_id")
            val isConcern = msg.optInt("is_concern")
            val freeVideoTime = msg.optInt("free_video_time")
            val superFreeVideoTime = msg.optInt("super_free_video_time")
            val giftDivideRate = msg.optDouble("gift_divide_rate")
            val mount = msg.optJSONObject("mount")
            if (mount != null) {
                val eventMount = Gson().fromJson(mount.toString(), EventMount::class.java)
                viewModel?.eventMount?.postValue(eventMount)
            }
            if (isFinishing) {
                return
            }
            if (result == 1) {
                setFreeTime(freeVideoTime, superFreeVideoTime)
                // The server-assigned call id is stored here. joinRtcChannel later uses it as the
                // RTC channel name, and gift requests send it as call_id.
                call!!.callId = callId
                // Female users see their per-minute income instead of the anchor's price. The
                // server's gift_divide_rate is scaled by calcGiftIncome.
                if (AppUser.getInstance().user.sex == 2) {
                    val giftIncome = calcGiftIncome(giftDivideRate)
                    findViewById<TextView>(R.id.tv_price).text = String.format(getString(R.string.minute_price), "${giftIncome}")
                }
                enterChannel(channelKey)
                findViewById<TextView>(R.id.tv_time).visibility = View.VISIBLE
                // The caller hears a looping ringtone until onCallConnected or a cancel tap
                // releases it.
                playWaitingRingtone()
                // Starts the no-response watchdog immediately. The handler then re-posts itself
                // every second until callConnected becomes true.
                noRespondHandler!!.sendEmptyMessage(CALL_END_NO_RESPOND)
                updateFollowIcon(isConcern)
            }
        }

        // Receiver-side result of answering. Unlike onCall, it marks the call connected at once
        // and starts the timer and answer keep-alive without waiting for an RTC event.
        override fun onAnswer(result: Int, msg: JSONObject) {
            val channelKey = msg.optString("channelKey")
            val isConcern = msg.optInt("is_concern")
            val freeVideoTime = msg.optInt("free_video_time")
            val superFreeVideoTime = msg.optInt("super_free_video_time")
            val giftDivideRate = msg.optDouble("gift_divide_rate")
            if (isFinishing) {
                return
            }
            if (result == 1) {
                setFreeTime(freeVideoTime, superFreeVideoTime)
                if (AppUser.getInstance().user.sex == 2) {
                    val giftIncome = calcGiftIncome(giftDivideRate)
                    findViewById<TextView>(R.id.tv_price).text = String.format(getString(R.string.minute_price), "${giftIncome}")
                }
                callConnected = true
                enterChannel(channelKey)
                setStatusText(getString(R.string.on_calling))
                telnetEngine!!.startTimer()
                telnetEngine!!.answerAlive()
                findViewById<TextView>(R.id.tv_time).visibility = View.VISIBLE
                // Both hang-up guards close on answer. Only cancelAllowed reopens after 3 s;
                // hangupAllowed waits for onTimeCount's 60-second check.
                cancelAllowed = false
                hangupAllowed = false
                findViewById<ImageView>(R.id.iv_cancel).postDelayed({ cancelAllowed = true }, 3000)
                updateFollowIcon(isConcern)
            }
        }

        override fun onGold(gold: String?) {}
        // A server hang-up is turned into the payment summary flow, unless the screen is already
        // closing.
        override fun onHangup(result: JSONObject?, desc: String?) {
            if (isFinishing) return
            endCallAndShowPayment(result, desc)
        }

        // Type 100 leaves the RTC channel but keeps the screen open with cancel re-enabled. Types
        // 101 to 104 close the screen. The content toast is shown for every type, including
        // unlisted ones and ones that already called finish.
        override fun onError(type: Int, content: String) {
            Log.e("***+", "onError: type=$type,content=$content")
            if (isFinishing) {
                return
            }
            when (type) {
                100 -> {
                    leaveRtcChannel()
                    findViewById<ImageView>(R.id.iv_cancel).isClickable = true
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
            ApplicationUtil.showToast(this@LCAudioChatViewActivity, content)
        }

        // Closes the screen with RESULT_OK and a "guide" extra set to true, so the activity that
        // used startForResult can react.
        override fun onGuide() {
            callConnected = false
            val data = Intent()
            data.putExtra("guide", true)
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        override fun onStart() {}
        override fun onPollingResume() {}

        override fun onPollingTimeout() {
            ApplicationUtil.showToast(baseContext, R.string.network_busy)
        }

        // Called with elapsed seconds. Example: guard=120 and duke=60. At count 120 the remaining
        // time is 0, so the offset becomes 120 and setFreeTime(0, 60) makes freeTimeSeconds 60. At
        // count 175 the adjusted count is 55 and 5 seconds remain, which shows the duke warning.
        // At count 180 the remaining time is 0 again, so dukeFreeTime is cleared and later
        // negative remainders do nothing.
        override fun onTimeCount(count: Int) {
            var currentCount = count
            // The displayed time uses the raw count, before the free-time offset is applied.
            findViewById<TextView>(R.id.tv_time).text = formatCallTime(currentCount)
            val mySex = AppUser.getInstance().user.sex
            if (mySex == 2) {
                if (currentCount >= 60) {
                    findViewById<TextView>(R.id.tv_hang_off_tips).visibility = View.GONE
                    hangupAllowed = true
                }
            }
            if (freeTimeOffset > 0) {
                currentCount -= freeTimeOffset
            }
            // The value goes negative once the free window is used up, and then neither branch
            // below runs.
            val remainCount = freeTimeSeconds - currentCount
            if (remainCount > 0) {
                val currUser = AppUser.getInstance().userInfo
                // 公爵免费时间即将结束时弹框提示
                if (nobleFragment == null && currUser != null && currUser.sex == 1) {
                    // && binds tighter than ||. The dialog fires at 5 seconds remaining whenever
                    // dukeFreeTime is positive. For an allowance of 1 to 4 seconds it also fires
                    // at dukeFreeTime - 1 remaining; for example, an allowance of 3 fires at 2.
                    if (dukeFreeTime > 0 && remainCount == 5 || dukeFreeTime in 1..4 && remainCount == dukeFreeTime - 1) {
                        freeTimeUpFragment = FreeCallTimeUpFragment.newInstance(call!!.callId.toString(),
                                FreeCallTimeUpFragment.FREE_TYPE_DUKE, this@LCAudioChatViewActivity)
                        DialogFragmentHelper.showDialogFragment(supportFragmentManager, freeTimeUpFragment)
                    }
                }
            } else if (remainCount == 0) {
                countdownLayout?.visibility = View.GONE
                // Switching windows: the guard allowance becomes the offset, and freeTimeSeconds
                // is reset so setFreeTime can pick the duke allowance. guardFreeTime is already 0
                // when it is passed back in.
                if (guardFreeTime > 0) {
                    freeTimeOffset = guardFreeTime
                    guardFreeTime = 0
                    freeTimeSeconds = 0
                    // 守护免费通话结束，则开始计算尊贵免费通话
                    if (dukeFreeTime > 0) {
                        setFreeTime(guardFreeTime, dukeFreeTime)
                    }
                } else if (dukeFreeTime > 0) {
                    dukeFreeTime = 0
                }
            }
        }

        override fun onTimeout() {
            finish()
        }
    }
    /**
     * Handles gift broadcasts. Only gifts whose acceptId matches this call's id are played, via
     * the combo executor and the SVGA player, then logged under the peer's name.
     */
    private val presentReceiveListener = PresentReceiver.OnReceiveListener { acceptId: Int, present: Present? ->
        if (call != null && call!!.callId == acceptId && present != null) {
            executor?.execute(present)
            SVGAUtils.getInstance().addGiftData(present, findViewById<SVGAImageView>(R.id.svga_super_gift), this@LCAudioChatViewActivity)
            if (findViewById<Logger>(R.id.logger) != null) {
                findViewById<Logger>(R.id.logger).log(call!!.aVideo.name, present)
            }
        }
    }

    /**
     * Hosts the mount entry animation in driveFrame. commitAllowingStateLoss lets the add go
     * through even after state has been saved.
     */
    private fun addMountAnimFragment() {
        mountAnimFragment = MountAnimFragment.newInstance()
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.add(R.id.driveFrame, mountAnimFragment!!, MountAnimFragment::class.java.name)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Builds a snapshot of the call peer for the chat log, taking id, prices, name, avatar and
     * level from call.aVideo with user type 0.
     */
    private fun buildChatUser(): ChatUser {
        val chatUser = ChatUser()
        chatUser.mId = call!!.aVideo.id.toInt()
        chatUser.mUserType = 0
        chatUser.mEnable = true
        chatUser.mVideoPrice = call!!.aVideo.videoPrice
        chatUser.mAudioPrice = call!!.aVideo.audioPrice
        chatUser.mNickname = call!!.aVideo.name
        chatUser.mHeadImageUrl = call!!.aVideo.avatar
        chatUser.mLevel = call!!.aVideo.level
        return chatUser
    }

    /**
     * Hides the panel only when it both exists and last reported itself as shown.
     */
    private fun hidePresentPanel() {
        if (findViewById<PresentPanel?>(R.id.panel) != null && panelShowing) {
            findViewById<PresentPanel>(R.id.panel).hidePanel()
        }
    }

    /**
     * Engines must exist before either telnetEngine call below. The call is placed or answered
     * only when CommonUtil.needVipDialog(isFree) returns false; otherwise only the view model's
     * VIP check runs.
     */
    private fun startCallOrAnswer() {
        initEngines()
        viewModel?.checkVip(isFree)
        if (!CommonUtil.needVipDialog(isFree)) {
            if (!call!!.isReceiver) {
                telnetEngine!!.call()
            } else {
                telnetEngine!!.answer(call!!.callId)
            }
        }
    }

    /**
     * Any failure while creating either engine is rethrown as a RuntimeException carrying the
     * stack trace, so the screen crashes instead of running without an engine.
     */
    private fun initEngines() {
        // Create RtcEngine
        try {
            // Passes the activity through a weak-reference wrapper, so RTC engine callbacks do not
            // keep the activity reachable on their own.
            rtcEventHandler = IRtcEngineEventWeakHandler(this)
            rtcEngine = RtcEngine.create(getApplicationContext(), "11111111111111111111111111111111", rtcEventHandler!!.eventHandler)
            telnetEngine = ITelnetEngine.ITelnetEngineBuilder.create(this, call, telnetCallback)
        } catch (e: Exception) {
            throw RuntimeException("""
    NEED TO check rtc sdk init fatal error
    ${Log.getStackTraceString(e)}
    """.trimIndent())
        }
    }

    /**
     * Opens the membership screen at tab index 1, with order source 46 and the peer's id, then
     * closes the gift panel if it is showing.
     */
    private fun jumpToMembership() {
        val bundle = Bundle()
        bundle.putInt("INDEX", 1)
        bundle.putInt("orderFromType", 46)
        bundle.putInt("orderRobotId", call!!.aVideo.id.toInt())
        ApplicationUtil.jumpToActivity(this@LCAudioChatViewActivity, LCMembershipActivity2::class.java, bundle)
        hidePresentPanel()
    }

    /**
     * Throws if rtcEngine is null, so callers rely on initEngines having run and finish not yet
     * having destroyed the engine.
     */
    private fun leaveRtcChannel() {
        rtcEngine!!.leaveChannel()
    }

    /**
     * Must run before requestRecordPermission: it stores the call that startCallOrAnswer and the
     * engines read.
     */
    private fun initView() {
        countdownLayout = findViewById(com.evnolio.chatlite.R.id.rl_guard_call_countdown)
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_microphone).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_speaker).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_follow).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_video_call_charge).setOnClickListener(this)
        val userInfo = AppUser.getInstance().userInfo
        userInfo?.run {
            findViewById<TextView>(R.id.tv_video_call_charge).visibility=if (sex==1) View.VISIBLE else View.GONE
        }
        findViewById<ImageView>(R.id.iv_present).setOnClickListener(this)
        isFree = intent.getBooleanExtra("is_free", false)
        // The value read from the intent is overwritten on the next line by
        // CommonUtil.haveFreeCall().
        isFree = CommonUtil.haveFreeCall()
        call = intent.getSerializableExtra(PARAM_CALL) as Call

        if (call != null) {
            executor = Executor.ExecutorBuilder().build(this, this, findViewById<PresentFrameLayout>(R.id.frame))
            // The blurred background is loaded after the first layout pass, when the image view
            // has a size. The listener then removes itself so the load happens once.
            findViewById<ImageView>(R.id.iv_big).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    ImageHelper.loadBlurImage(call!!.aVideo.avatar, findViewById(R.id.iv_big), 5, R.drawable.bg_app)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        findViewById<ImageView>(R.id.iv_big).viewTreeObserver
                                .removeOnGlobalLayoutListener(this)
                    } else {
                        findViewById<ImageView>(R.id.iv_big).viewTreeObserver
                                .removeGlobalOnLayoutListener(this)
                    }
                }
            })
            // The placeholder avatar follows the peer's sex: 2 uses the female head and anything
            // else the male head.
            val defaultRes = if (call!!.aVideo.sex == 2) R.drawable.ic_head_female else R.drawable.ic_head_male
            GlideUtil.loadCircleImage(findViewById<ImageView>(R.id.iv_small), call!!.aVideo.avatar, defaultRes)
            findViewById<TextView>(R.id.tv_name).text = call!!.aVideo.name
            // Female users cannot open the gift panel from here. Male users see the peer's audio
            // price.
            if (AppUser.getInstance().user.sex == 2) {
                findViewById<ImageView>(R.id.iv_present).visibility = View.INVISIBLE
            } else {
                findViewById<TextView>(R.id.tv_price).text = String.format(getString(R.string.anchor_info_price), call!!.aVideo.audioPrice)
            }
            findViewById<View>(R.id.layout_payment).visibility = View.GONE
        }
        val fLlCountDown = findViewById<LinearLayout>(R.id.ll_count_down)
        fLlCountDown?.run {
            // The free-call countdown row is shown only to male users with a free call.
            visibility=if (isFree && AppUser.getInstance().user.sex == 1) View.VISIBLE else View.GONE
        }
        addMountAnimFragment()
    }

    /**
     * The first tap fetches the gift list, and that request toggles the panel itself. Later taps
     * reuse the cached adapter.
     */
    private fun openPresentPanel() {
        if (presentAdapter == null) {
            loadPresentList()
        } else {
            togglePresentPanel()
        }
    }

    /**
     * If permission is denied, nothing further happens: no engine is created and no call is placed
     * or answered.
     */
    private fun requestRecordPermission() {
        RxPermissions(this).request(Manifest.permission.RECORD_AUDIO)
                .subscribe { granted: Boolean ->
                    if (granted) {
                        startCallOrAnswer()
                    }
                }
    }

    /**
     * Expects code 200, then data.result == 1, then data.msg holding "normal" and "special" fields
     * as JSON array strings parsed into Present lists. Any other shape ends in a toast showing
     * desc, or a network error text.
     */
    private fun loadPresentList() {
        if (loadingDialog == null) {
            loadingDialog = CircleLoadingDialog(this)
            loadingDialog!!.setCancelable(false)
        }
        loadingDialog!!.show()
        AppAsyncHttpHelper.httpsGet("/app/paycall/gifts.php", null, object : AsyncHttpHelper.OnHttpListener<JSONObject?> {
            public override fun onHttpListener(httpSuccess: Boolean, httpData: JSONObject?) {
                loadingDialog!!.dismiss()
                if (!httpSuccess) {
                    ApplicationUtil.showToast(this@LCAudioChatViewActivity, resources.getString(R.string.network_err))
                    return
                }
                if (httpData != null && httpData.optInt("code") == 200) {
                    val data = httpData.optJSONObject("data")
                    if (data != null && data.optInt("result") == 1) {
                        val msg = data.optJSONObject("msg")
                        if (msg != null) {
                            val normal = msg.optString("normal")
                            val special = msg.optString("special")
                            val normalPresent = Gson().fromJson<List<Present>>(normal, object : TypeToken<List<Present?>?>() {}.type)
                            val specialPresent = Gson().fromJson<List<Present>>(special, object : TypeToken<List<Present?>?>() {}.type)
                            presentAdapter = PresentAdapter(this@LCAudioChatViewActivity, normalPresent, specialPresent)
                            // Male users get the standard panel. Female users get the FEMALE mode,
                            // which also takes the configured ratio and a "want" label.
                            if (AppUser.getInstance().user.sex == 1) {
                                findViewById<PresentPanel>(R.id.panel).initData(presentAdapter)
                            } else {
                                findViewById<PresentPanel>(R.id.panel)
                                        .setAdapter(presentAdapter, PresentPanel.UserMode.FEMALE, PMLokApp.getInstance().userConfigManager.ratio, getString(R.string.want))
                            }
                            findViewById<PresentPanel>(R.id.panel).setOnItemClickListener(this@LCAudioChatViewActivity)
                            togglePresentPanel()
                            return
                        }
                    }
                }
                ApplicationUtil.showToast(this@LCAudioChatViewActivity, httpData?.optString("desc", resources.getString(R.string.network_err)))
            }
        })
    }

    /**
     * Video is disabled and audio enabled before joining, so the channel carries audio only.
     */
    private fun switchToAudioMode() {
        rtcEngine!!.disableVideo()
        rtcEngine!!.enableAudio()
    }

    /**
     * Plays the bundled waitingAnswer.mp3 on loop. The asset descriptor is closed right after
     * setDataSource, and a failure to open or prepare is only logged.
     */
    private fun playWaitingRingtone() {
        ringPlayer = MediaPlayer()
        try {
            val descriptor = assets.openFd("waitingAnswer.mp3")
            with(ringPlayer!!) {
                setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                descriptor.close()
                prepare()
                isLooping = true
                start()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Releases and clears the player, so repeated calls, from the cancel button, onCallConnected
     * and onDestroy, are harmless.
     */
    private fun releaseRingtone() {
        if (ringPlayer != null) {
            ringPlayer!!.release()
            ringPlayer = null
        }
    }

    private fun togglePresentPanel() {
        if (findViewById<PresentPanel?>(R.id.panel) != null) {
            if (panelShowing) {
                findViewById<PresentPanel>(R.id.panel).hidePanel()
            } else {
                findViewById<PresentPanel>(R.id.panel).showPanel()
            }
        }
    }

    /**
     * Leaves the channel and destroys the engine before the activity finishes. Nulling rtcEngine
     * makes onDestroy skip the same teardown.
     */
    override fun finish() {
        if (call != null) {
            if (!call!!.isReceiver) {
                call!!.isFromGroup
            }
        }
        if (rtcEngine != null) {
            leaveRtcChannel()
            RtcEngine.destroy()
            rtcEngine = null
        }
        super.finish()
    }

    /**
     * Throws if call is still null.
     */
    val callId: Int
        get() = call!!.callId

    fun getNoRespondCount(): Int {
        return noRespondCount
    }

    /**
     * Adds the line to the open chat screen only when it is showing this peer. The message is
     * always saved to the local call log, with -1 as the last argument.
     */
    fun insertLocalMessage(message: String?, isMine: Boolean) {
        if (PMLokApp.getInstance().chatActivity != null && PMLokApp.getInstance().chatActivity.isCurrTarget(call!!.aVideo.id.toInt())) {
            PMLokApp.getInstance().chatActivity.insertAudioMsg(message, isMine, -1)
        }
        ChatManager.asyncSaveAVideoLog(AppUser.getInstance().user.id, buildChatUser(), message, isMine, -1)
    }

    /**
     * Called by the gift panel when the user asks to recharge.
     */
    override fun onCharge() {
        jumpToMembership()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Female users cannot hang up before hangupAllowed and get a toast. Male users' taps
            // are silently ignored during the 3-second guard.
            com.evnolio.chatlite.R.id.iv_cancel -> {
                if (AppUser.getInstance().user.sex == 2 && !hangupAllowed) {
                    ApplicationUtil.showToast(this@LCAudioChatViewActivity, R.string.handup_tips)
                    return
                } else if (AppUser.getInstance().user.sex == 1 && !cancelAllowed) {
                    return
                }
                releaseRingtone()
                // When connected, the button is disabled and the screen waits for onHangup to
                // close. Before connection, the screen closes now and a "cancelled" line is
                // logged. Both paths then report the hang-up through uiHangup.
                if (callConnected) {
                    findViewById<ImageView>(R.id.iv_cancel).isClickable = false
                } else {
                    finish()
                    insertLocalMessage(getString(R.string.has_cancle), true)
                }
                telnetEngine?.uiHangup()
            }
            com.evnolio.chatlite.R.id.iv_microphone -> {
                if (rtcEngine != null) {
                    findViewById<ImageView>(R.id.iv_microphone).isClickable = false
                    // Flips the local mute state and swaps the icon. The button is disabled for
                    // the duration of the change.
                    micMuted = !micMuted
                    rtcEngine!!.muteLocalAudioStream(micMuted)
                    if (micMuted) {
                        findViewById<ImageView>(R.id.iv_microphone).setBackgroundResource(R.drawable.ic_microphone_off)
                    } else {
                        findViewById<ImageView>(R.id.iv_microphone).setBackgroundResource(R.drawable.ic_microphone_on)
                    }
                    findViewById<ImageView>(R.id.iv_microphone).isClickable = true
                }
            }
            com.evnolio.chatlite.R.id.iv_speaker -> {
                if (rtcEngine != null) {
                    // The argument becomes speakerOff, so passing !speakerOff flips the current
                    // state.
                    setSpeakerEnabled(!speakerOff)
                }
            }
            com.evnolio.chatlite.R.id.iv_present -> {
                openPresentPanel()
            }
            // Only sends a follow request when the peer is not already followed.
            com.evnolio.chatlite.R.id.iv_follow -> if (isConcern == 0) {
                sendFollowRequest()
            }
            com.evnolio.chatlite.R.id.tv_video_call_charge -> {
                val robotId=call!!.aVideo.id.toInt()
                LCMembershipActivity2.start(this,6,robotId)
            }
        }
    }

    /**
     * Female side only: adds each combo's price * count to the running total.
     */
    override fun onComboStart(present: Present) {
        if (AppUser.getInstance().user.sex == 2) {
            totalPresentAmount += present.price * present.count
            val myEarnGold = DecimalFormat("0.00").format(calcGiftIncome(totalPresentAmount.toDouble()))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // These window flags let the call screen appear over the lock screen in full screen and
        // keep the display on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_FULLSCREEN or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_audio_online)
        viewModel = ViewModelProvider(this).get(LCAudioChatViewViewModel::class.java)
        initView()
        requestRecordPermission()
        // Mount payloads posted by onCall are handed to the mount animation fragment.
        viewModel?.eventMount?.observe(this, Observer {
            it?.run {
                mountAnimFragment?.addMountDataFocus(it)
            }
        })
        // When the view model requests the VIP dialog, choosing the confirm action opens the
        // subscription screen. Either choice then closes this screen.
        viewModel?.showVipDialog?.observe(this, Observer {
            if(it==true){
                val rechargeFragment = RechargeDialogFragment.newInstance(R.drawable.gz_hg, getString(R.string.hint_vip_for_video_chat),
                        getString(R.string.jxds), getString(R.string.hlsj), 2, 5, object : RechargeDialogFragment.BtnClickListener {
                    override fun onClick(isCancle: Boolean) {
                        if (!isCancle) {
                            LCSubscribeMemberActivity2.start(this@LCAudioChatViewActivity,5,0)
                        }
                        finish()
                    }
                })
                DialogFragmentHelper.showDialogFragment(supportFragmentManager, rechargeFragment)
            }
        })
        ChatManager.getEventMount()
    }

    /**
     * Tears down in order: ringtone, RTC engine (if finish has not already), signalling engine,
     * gift receiver and pending watchdog ticks. It then refreshes the user's super free time from
     * the server.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseRingtone()
        if (rtcEngine != null) {
            leaveRtcChannel()
            RtcEngine.destroy()
            rtcEngine = null
        }
        if (telnetEngine != null) {
            ITelnetEngine.ITelnetEngineBuilder.destroy()
            telnetEngine = null
        }
        if (presentReceiver != null) {
            unregisterReceiver(presentReceiver)
            presentReceiver = null
        }
        if (noRespondHandler != null) {
            noRespondHandler!!.removeCallbacksAndMessages(null)
            noRespondHandler = null
        }
        refreshMyInfo()
    }

    /**
     * Brings back the icon row and timer that onShowStart hid.
     */
    override fun onHideEnd() {
        panelShowing = false
        findViewById<LinearLayout>(R.id.layout_icons).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_time).visibility = View.VISIBLE
    }

    /**
     * Before sending a gift, re-fetches my_info to refresh gift_count and compares it with price *
     * count. For example, a price of 10 with count 3 needs 30, so a balance of 25 shows
     * need_more_gold. A successful send subtracts the amount locally instead of re-fetching.
     */
    override fun onPresent(present: Present) {
        if (chatNotStarted) {
            ApplicationUtil.showToast(this, R.string.need_start_chat)
            return
        }
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null, object : AsyncHttpHelper.OnHttpListener<JSONObject?> {
            public override fun onHttpListener(httpSuccess: Boolean, httpData: JSONObject?) {
                if (!httpSuccess) {
                    return
                }
                if (httpData != null && httpData.optInt("code") == 200) {
                    val jsonObject = httpData.optJSONObject("data")
                    if (jsonObject.optInt("result") == 1) {
                        val gift_count = jsonObject.optJSONObject("msg").optString("gift_count")
                        try {
                            AppUser.getInstance().user.giftCount = gift_count.toInt()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        val stime = findViewById<TextView>(R.id.tv_time).text.toString()
                        val times = stime.split(":").toTypedArray()
                        val myGiftAmount = AppUser.getInstance().user.giftCount
                        val giftAmount = present.price * present.count
                        val min = Integer.valueOf(times[0])
                        val price = call!!.aVideo.videoPrice
                        if (myGiftAmount < giftAmount) {
                            ApplicationUtil.showToast(this@LCAudioChatViewActivity, R.string.need_more_gold)
                            return
                        }
                        // This check comes after the balance request, so two quick taps can both
                        // pass the balance check, but only the first one sends.
                        if (sendingGift) return
                        sendingGift = true
                        val params = AsyncHttpHelper.RequestParams()
                        params.put("user_id", call!!.aVideo.id)
                        params.put("gid", "" + present.id)
                        params.put("num", "" + present.count)
                        params.put("call_id", "" + call!!.callId)
                        AppAsyncHttpHelper.httpsGet("/app/paycall/send_gift.php", params, object : AsyncHttpHelper.OnHttpListener<JSONObject?> {
                            public override fun onHttpListener(httpSuccess: Boolean, httpData: JSONObject?) {
                                sendingGift = false
                                if (!httpSuccess) {
                                    ApplicationUtil.showToast(this@LCAudioChatViewActivity, resources.getString(R.string.network_err))
                                    return
                                }
                                if (httpData == null || httpData.optInt("code") != 200) {
                                    ApplicationUtil.showToast(this@LCAudioChatViewActivity, httpData?.optString("desc", resources.getString(R.string.network_err)))
                                    return
                                }
                                FirstChatGiftManager.getInstance().addSendGiftId("${call!!.aVideo.id}")
                                val data = httpData.optJSONObject("data")
                                if (data != null) {
                                    val result = data.optInt("result")
                                    if (result == 1) {
                                        SVGAUtils.getInstance().addGiftData(present, findViewById<SVGAImageView>(R.id.svga_super_gift), this@LCAudioChatViewActivity)
                                        // 礼物赠送成功通知
                                        AppUser.getInstance().user.giftCount = myGiftAmount - giftAmount
                                        totalPresentAmount += giftAmount
                                        if (executor != null) {
                                            executor!!.execute(present)
                                        }
                                        if (findViewById<PresentPanel?>(R.id.panel) != null) {
                                            findViewById<PresentPanel>(R.id.panel).setBalance(AppUser.getInstance().user.giftCount)
                                        }
                                        if (findViewById<Logger?>(R.id.logger) != null) {
                                            findViewById<Logger>(R.id.logger).log(AppUser.getInstance().user.name, present)
                                        }
                                        // 刷新背包礼物
                                        findViewById<PresentPanel>(R.id.panel).refreshBackpackGift(present)
                                        return
                                    } else if (result == 3) {
                                        val desc = httpData.optString("desc")
                                        showRechargeOptions(desc)
                                        return
                                    }
                                }
                                ApplicationUtil.showToast(this@LCAudioChatViewActivity, httpData?.optString("desc", resources.getString(R.string.network_err)))
                            }
                        })
                    }
                }
            }
        })
    }

    /**
     * Shows the freshly known balance and hides the icon row and timer while the panel is open.
     */
    override fun onShowStart() {
        panelShowing = true
        if (findViewById<PresentPanel?>(R.id.panel) != null) {
            findViewById<PresentPanel>(R.id.panel).setBalance(AppUser.getInstance().user.giftCount)
        }
        findViewById<LinearLayout>(R.id.layout_icons).visibility = View.GONE
        findViewById<TextView>(R.id.tv_time).visibility = View.GONE
    }

    /**
     * The guard allowance takes priority over the duke allowance. If both are 0, freeTimeSeconds
     * keeps its previous value. For example, (0, 90) sets the window to 90 seconds. The countdown
     * row is shown only to male users with a positive window.
     */
    fun setFreeTime(guardFreeTime: Int, dukeFreeTime: Int) {
        AppLog.d("aaa", "guardFreeTime:" + guardFreeTime)
        AppLog.d("aaa", "superFreeVideoTime:" + dukeFreeTime)
        this.guardFreeTime = guardFreeTime
        this.dukeFreeTime = dukeFreeTime
        if (guardFreeTime > 0) {
            freeTimeSeconds = guardFreeTime
        } else if (dukeFreeTime > 0) {
            freeTimeSeconds = dukeFreeTime
        }
        findViewById<LinearLayout>(R.id.ll_count_down).visibility =
                if (AppUser.getInstance().user.sex == 1 && freeTimeSeconds > 0) View.VISIBLE else View.GONE
    }

    fun setNoRespondCount(count: Int) {
        noRespondCount = count
    }

    override fun onCallContinue(freeType: Int) {}

    /**
     * The channel is named by the call id, joined with the signalling channelKey as the token and
     * this user's id as the RTC uid.
     */
    private fun joinRtcChannel(channelKey: String) {
        rtcEngine!!.joinChannel(channelKey, "" + call!!.callId, "Extra Optional Data",
                AppUser.getInstance().user.id)
    }

    /**
     * Audio mode must be set before joining, so switchToAudioMode runs first.
     */
    private fun enterChannel(channelKey: String) {
        switchToAudioMode()
        joinRtcChannel(channelKey)
    }

    /**
     * Formats seconds as zero-padded minutes and seconds, without wrapping into hours. For
     * example, 125 gives "02:05" and 3725 gives "62:05".
     */
    private fun formatCallTime(timeCount: Int): String {
        val second = timeCount % 60
        val minute = timeCount / 60
        return ((if (minute < 10) "0$minute" else minute.toString()) + ":"
                + if (second < 10) "0$second" else second.toString())
    }

    /**
     * The dialog offers two items. Index 1, "recharge now", opens the membership screen through
     * onRechargeDialogResult.
     */
    private fun showRechargeOptions(desc: String) {
        val themeDialog = ThemeDialog(this@LCAudioChatViewActivity)
        themeDialog.setMessageTips(desc)
                .setItems(arrayOf(getString(R.string.think), getString(R.string.recharge_now)))
                .setOnActionClickListener { i: Int ->
                    onRechargeDialogResult(this@LCAudioChatViewActivity, i)
                }
                .show()
    }

    /**
     * Called from onDestroy. The callback only updates the cached user, so it does not touch this
     * activity's views.
     */
    private fun refreshMyInfo() {
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null) { httpSuccess: Boolean, httpData: JSONObject? -> updateSuperFreeTime(httpSuccess, httpData) }
    }

    private fun setStatusText(status: String) {
        findViewById<TextView>(R.id.tv_status).text = status
        findViewById<TextView>(R.id.tv_status).visibility = View.VISIBLE
    }

    /**
     * Follows the peer as the current user. The loading dialog is dismissed before the result is
     * handled.
     */
    private fun sendFollowRequest() {
        val params = AsyncHttpHelper.RequestParams()
        params.put("uid", "" + AppUser.getInstance().user.id)
        params.put("user_id", call!!.aVideo.id)
        params.put("action", "concern")
        ApplicationUtil.createLoadingDialog(this@LCAudioChatViewActivity).show()
        AppAsyncHttpHelper.httpsGet("/app/user/follow.php", params, object : AsyncHttpHelper.OnHttpListener<JSONObject?> {
            public override fun onHttpListener(httpSuccess: Boolean, httpData: JSONObject?) {
                ApplicationUtil.dismissLoadingDialog()
                onFollowResult(httpSuccess, httpData)
            }
        })
    }

    /**
     * If a subscription screen in the activity stack is not finishing, the payment screen is
     * skipped. A null result closes the screen at once. Otherwise the method leaves the channel,
     * passes the server's totals to the payment screen and logs the duration as the caller's own
     * message. It then removes this activity from the app's stack without calling finish here.
     */
    private fun endCallAndShowPayment(result: JSONObject?, desc: String?) {
        var isLive = true
        for (activity: Activity? in PMLokApp.getInstance().activityStack) {
            if (activity is LCSubscribeMemberActivity2) {
                if (!activity.isFinishing) {
                    isLive = false
                }
            }
        }
        if (result == null) {
            finish()
            return
        }
        leaveRtcChannel()
        val nickName = call!!.aVideo.name
        val callId = call!!.callId
        val avatar = call!!.aVideo.avatar
        val totalTime = result.optInt("total_time")
        val priceS = result.optInt("price")
        val amountS = result.optInt("amount")
        val accountS = result.optInt("account")
        val presentS = result.optInt("gift_amount")
        val bundle = Bundle()
        bundle.putString("nickName", nickName)
        bundle.putString("anchorId", call!!.aVideo.id)
        bundle.putInt("callId", callId)
        bundle.putString("avatar", avatar)
        bundle.putInt("totalTime", totalTime)
        bundle.putInt("priceS", priceS)
        bundle.putInt("amountS", amountS)
        bundle.putInt("accountS", accountS)
        bundle.putInt("presentS", presentS)
        bundle.putString("desc", desc)
        bundle.putBoolean("is_free", isFree)
        bundle.putInt("isConcern", isConcern)
        insertLocalMessage(String.format(getString(R.string.audio_time), TimeUtil.formatTotalView(totalTime)), !call!!.isReceiver)
        if (isLive) {
            ApplicationUtil.jumpToActivity(this@LCAudioChatViewActivity, LCPaymentActivity::class.java,
                    bundle)
        }
        PMLokApp.getInstance().removeActivity(this)
    }

    /**
     * The server's desc text is always shown as a toast. getJSONObject and getInt throw when
     * fields are missing, and that exception is caught and logged. The icon switches to followed
     * only on data.result == 1.
     */
    private fun onFollowResult(httpSuccess: Boolean, httpData: JSONObject?) {
        if (!httpSuccess) {
            ApplicationUtil.showToast(this@LCAudioChatViewActivity, resources.getString(R.string.network_err))
            return
        }
        try {
            ApplicationUtil.showToast(this@LCAudioChatViewActivity,
                    httpData?.optString("desc", resources.getString(R.string.network_err)))
            httpData?.run {
                val isFollowed = getJSONObject("data")?.let {
                    it.getInt("result") == 1
                } ?: false
                if (isFollowed) {
                    updateFollowIcon(1)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the status and swaps the icon: 0 shows the add-follow button and any other value
     * shows the followed state.
     */
    private fun updateFollowIcon(status: Int) {
        isConcern = status
        if (findViewById<ImageView?>(R.id.iv_follow) != null) {
            if (status == 0) {
                findViewById<ImageView>(R.id.iv_follow).setImageResource(R.drawable.btn_add_follow)
            } else {
                findViewById<ImageView>(R.id.iv_follow).setImageResource(R.drawable.btn_followed)
            }
        }
    }

    /**
     * Multiplies the user's audioPrice divided by 100 by total, then rounds half-up to 2 decimals.
     * For example, an audioPrice of 40 with a rate of 0.6 gives 0.4 * 0.6 = 0.24.
     */
    private fun calcGiftIncome(total: Double): Double {
        return BigDecimal(AppUser.getInstance().user.audioPrice.toDouble() / 100 * total).setScale(2,
                RoundingMode.HALF_UP).toDouble()
    }

    /**
     * 设置扬声器
     */
    private fun setSpeakerEnabled(enabled: Boolean) {
        // true mutes playback to 0 and turns the speakerphone off; false restores volume 100 and
        // turns it on. The button is unclickable while the engine is updated.
        findViewById<ImageView>(R.id.iv_speaker).isClickable = false
        speakerOff = enabled
        if (speakerOff) {
            rtcEngine!!.adjustPlaybackSignalVolume(0)
            findViewById<ImageView>(R.id.iv_speaker).setBackgroundResource(R.drawable.ic_speaker_off)
            rtcEngine!!.setEnableSpeakerphone(false)
        } else {
            rtcEngine!!.adjustPlaybackSignalVolume(100)
            findViewById<ImageView>(R.id.iv_speaker).setBackgroundResource(R.drawable.ic_speaker_on)
            rtcEngine!!.setEnableSpeakerphone(true)
        }
        findViewById<ImageView>(R.id.iv_speaker).isClickable = true
    }

    /**
     * Engine callbacks reach the activity through a weak reference, so a collected activity simply
     * ignores late events. UI work is posted with runOnUiThread.
     */
    private class IRtcEngineEventWeakHandler(context: LCAudioChatViewActivity) {
        private lateinit var activityRef: WeakReference<LCAudioChatViewActivity>
        val eventHandler: IRtcEngineEventHandler = object : IRtcEngineEventHandler() {
            override fun onError(err: Int) {
                super.onError(err)
            }

            // Once the first local audio frame is captured, the speaker state is forced on through
            // setSpeakerEnabled(false).
            override fun onFirstLocalAudioFrame(elapsed: Int) {
                super.onFirstLocalAudioFrame(elapsed)
                activityRef.get()?.run {
                    runOnUiThread { setSpeakerEnabled(false) }
                }
            }

            // The first remote audio frame sends the roger signal, if the signalling engine has
            // not already done so.
            override fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {
                activityRef.get()?.let { activity ->
                    activity.runOnUiThread { rogerIfNotReady(activity) }
                }
            }

            // The peer joining counts as connection: both hang-up guards close, cancel reopens
            // after 3000 ms, and the one-time connection setup runs on the UI thread.
            override fun onUserJoined(uid: Int, elapsed: Int) {
                activityRef.get()?.let { activity ->
                    activity.callConnected = true
                    activity.hangupAllowed = false
                    activity.cancelAllowed = false
                    activity.findViewById<ImageView>(R.id.iv_cancel)
                            .postDelayed({ activity.cancelAllowed = true }, 3000)
                    activity.runOnUiThread { onCallConnected(activity) }
                }
            }

            private fun rogerIfNotReady(activity: LCAudioChatViewActivity) {
                if (!activity.telnetEngine!!.isRoger) {
                    activity.setStatusText(activity.getString(R.string.on_calling))
                    activity.telnetEngine!!.roger()
                }
            }

            // The guarded block runs once per screen. The free countdown below is outside that
            // guard, so it restarts on every call to this method.
            private fun onCallConnected(activity: LCAudioChatViewActivity) {
                if (activity.chatNotStarted) {
                    activity.chatNotStarted = false
                    // Female users have their timer reset before it starts, and they register for
                    // incoming gift broadcasts once.
                    if (AppUser.getInstance().user.sex == 2) {
                        activity.telnetEngine!!.resetTimer()
                    }
                    activity.releaseRingtone()
                    activity.setStatusText(activity.getString(R.string.on_calling))
                    activity.telnetEngine!!.startTimer()
                    if (AppUser.getInstance().user.sex == 2) {
                        activity.findViewById<TextView>(R.id.tv_hang_off_tips).visibility = View.VISIBLE
                        if (activity.presentReceiver == null) {
                            activity.presentReceiver = PresentReceiver()
                            activity.presentReceiver!!.setOnReceiveListener(activity.presentReceiveListener)
                            val filter = IntentFilter(PresentReceiver.ACTION)
                            activity.registerReceiver(activity.presentReceiver, filter)
                            activity.findViewById<PresentFrameLayout>(R.id.frame).linkUser(activity.call!!.aVideo.name)
                        }
                    }
                    // Only the caller side starts the launch keep-alive; the receiver started its
                    // own keep-alive in onAnswer.
                    if (!activity.call!!.isReceiver) {
                        activity.telnetEngine!!.launchAlive()
                    }
                }
                // Only male users with a free call or free seconds see the countdown. A free call
                // uses the stored freeVideoTime, and otherwise the current window is used; for
                // example, 60 seconds becomes 60000 ms.
                if ((activity.isFree || activity.freeTimeSeconds > 0) && AppUser.getInstance().user.sex == 1) {
                    if (activity.isFree) {
                        activity.findViewById<CountdownView>(R.id.countdown_view)?.startCountDown(PreferenceHelper.getInstance().freeVideoTime * 1000L, null)
                    } else {
                        activity.findViewById<CountdownView>(R.id.countdown_view)?.startCountDown(activity.freeTimeSeconds * 1000L, null)
                    }
                    AnimatorUtils.getAlphaAnim(activity.findViewById<CountdownView>(R.id.countdown_view)).start()
                    AnimatorUtils.getScaleAnim(activity.findViewById<CountdownView>(R.id.countdown_view)).start()
                }
            }
        }

        init {
            activityRef = WeakReference(context)
        }
    }

    /**
     * Counts one tick per second while callConnected is false. The first tick is sent immediately
     * from onCall, so the count reaches 65 and finish is called after about 65 seconds. Ticks keep
     * being reposted until the call connects or onDestroy clears them.
     */
    private class NoRespondHandler(activity: LCAudioChatViewActivity) : Handler() {
        private val activityRef: WeakReference<LCAudioChatViewActivity?>
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get() ?: return
            // 如果频道还未建立，则每1秒钟计数一次
            if (msg.what == CALL_END_NO_RESPOND && !activity.callConnected) {
                // 计数达到65次仍未建立频道，则自动关闭界面
                if (activity.getNoRespondCount() >= 65) {
                    activity.finish()
                }
                activity.setNoRespondCount(activity.getNoRespondCount() + 1)
                sendEmptyMessageDelayed(CALL_END_NO_RESPOND, 1000)
            }
        }

        init {
            activityRef = WeakReference(activity)
        }
    }

    /**
     * PARAM_CALL is the intent key for the Call extra. CALL_END_NO_RESPOND is the watchdog message
     * code.
     */
    companion object {
        const val PARAM_CALL = "CALL"
        const val CALL_END_NO_RESPOND = 131

        @JvmStatic
        fun startForResult(activity: Activity?, call: Call?, requestCode: Int) {
            if (activity == null) return
            val bundle = Bundle()
            bundle.putSerializable(PARAM_CALL, call)
            val intent = Intent(activity, LCAudioChatViewActivity::class.java)
            intent.putExtras(bundle)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * Only item index 1 opens membership; any other choice just closes the dialog.
         */
        private fun onRechargeDialogResult(activity: LCAudioChatViewActivity, i: Int) {
            if (i == 1) {
                activity.jumpToMembership()
            }
        }

        /**
         * On code 200, copies data.msg.super_free_video_time into the cached user. Failed requests
         * leave the cached value unchanged.
         */
        private fun updateSuperFreeTime(httpSuccess: Boolean, httpData: JSONObject?) {
            if (httpSuccess && (httpData != null && httpData.optInt("code") == 200)) {
                val msg = httpData.optJSONObject("data")
                        .optJSONObject("msg")
                AppUser.getInstance().user.super_free_video_time = msg.optInt("super_free_video_time")
            }
        }
    }
}
