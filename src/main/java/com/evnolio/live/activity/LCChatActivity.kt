/*
 * Runs a one-to-one chat screen for a single ChatUser, which is parsed from JSON in the launching
 * intent. It handles the message list, text and voice input, photo sending, gifts, paid contact
 * lookups and call launching. Typed text goes through sendMessageHttp and is appended to
 * chatUser.mMsgList by storeAndSendMessage only when the server's data.result is 1. Gift notices
 * and other non-text types are appended locally without that request. Photos and voice are
 * uploaded through QiNiuManager first, and then their file URL is posted. setupPage must run
 * before any handler that dereferences chatUser, and it runs again on every onNewIntent, so the
 * receiver registration in it is guarded and the model-box watchers are removed before they are
 * re-added.
 */
package com.evnolio.live.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.cj.lib.app.util.AppLog
import com.cj.lib.app.util.AppUtil
import com.cj.lib.app.util.RomCheckUtil
import com.google.gson.Gson
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.evnolio.live.AppUser
import com.evnolio.live.IMoneyChanged
import com.evnolio.live.R
import com.evnolio.live.adatper.UserChatAdapter
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.AVideo
import com.evnolio.live.bean.Call
import com.evnolio.live.bean.ChatMessage
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.bean.FirstChatGiftModel
import com.evnolio.live.bean.events.TranslateEvent
import com.evnolio.live.databinding.ActivityChatBinding
import com.evnolio.live.db.utils.DaoUtils
import com.evnolio.live.fragment.InsufficientBalanceFragment
import com.evnolio.live.fragment.RechargeDialogFragment
import com.evnolio.live.present.TrumpetHandler
import com.evnolio.live.present.adapter.PresentAdapter
import com.evnolio.live.present.bean.Present
import com.evnolio.live.present.bean.Trumpet
import com.evnolio.live.present.widget.PresentPanel
import com.evnolio.live.receiver.PresentReceiver
import com.evnolio.live.util.ApkDownloadManager
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.ApplicationUtils
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.ChatTimeLogic
import com.evnolio.live.util.CommonUtil
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.util.FirstChatGiftManager
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.util.GuideUtil
import com.evnolio.live.util.ImageHelper
import com.evnolio.live.util.PreferenceHelper
import com.evnolio.live.util.QiNiuManager
import com.evnolio.live.util.SVGAUtils
import com.evnolio.live.util.SneakyDownloadManager
import com.evnolio.live.util.StatusBarUtil
import com.evnolio.live.util.TimeTaskAlarmUtil
import com.evnolio.live.util.UserScriptManager
import com.evnolio.live.util.WebSocketUtil
import com.evnolio.live.viewModel.ChatViewModel
import com.evnolio.live.widget.ChatPhotoDialog
import com.evnolio.live.widget.CircleLoadingDialog
import com.evnolio.live.widget.FirstChatGiftDialog
import com.evnolio.live.widget.ImageCircleView
import com.evnolio.live.widget.InputDialog
import com.evnolio.live.widget.LoadingDialog
import com.evnolio.live.widget.PhotoDialog
import com.evnolio.live.widget.RecordRectButton
import com.evnolio.live.widget.ThemeDialog
import com.opensource.svgaplayer.SVGAImageView
import com.tbruyelle.rxpermissions3.RxPermissions
import kotlinx.android.synthetic.main.activity_chat.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Acts as its own click listener, recorder-button listener, gift-panel listener and TextWatcher.
 * The TextWatcher is attached to the three quick-reply edit boxes, not to the main message box.
 */
class LCChatActivity : BaseActivity(), View.OnClickListener, RecordRectButton.OnRecordListener, IMoneyChanged, PresentPanel.onActionListener, TextWatcher, UserChatAdapter.SendPicListener {
    /**
     * Data binding for activity_chat. It receives the view model in onCreate and the parsed
     * chatUser in readIntentExtras.
     */
    private var binding: ActivityChatBinding? = null
    /**
     * Created and registered at most once across repeated setupPage calls, and unregistered and
     * cleared in onDestroy.
     */
    private var presentReceiver: PresentReceiver? = null
    /**
     * Read from the intent extras and handed back in the result intent by finish when the screen
     * was not opened from a notification.
     */
    private var back2Mail: Boolean? = null
    /**
     * Main-looper handler that is replaced on each setupPage. It carries titleRunnable, which
     * restores the nickname after the typing title.
     */
    private var titleHandler: Handler? = null
    /**
     * Timestamp of the last accepted record press. onRecordStart ignores presses less than 1100 ms
     * after it.
     */
    private var lastRecordClickTime: Long = 0
    private var chatUser: ChatUser? = null
    private var chatAdapter: UserChatAdapter? = null
    /**
     * Chooses the exit route in finish: launch MainActivity when true, return a result otherwise.
     */
    private var fromNotification = false

    /**
     * Path of the AMR file for the current recording, set fresh by each startRecording.
     * onRecordStop deletes it on cancel or uploads it.
     */
    private var recordFile: String? = null
    private var mediaRecorder: MediaRecorder? = null
    private var recordStartTime: Long = 0
    /**
     * Set by onRecordCancelable while the user drags to cancel. onRecordStop consumes it and
     * resets it to false.
     */
    private var isRecordCanceled = false
    /**
     * Built anew by showVoiceDialog for each recording. The three layouts below swap between the
     * volume meter, the cancel hint and the too-short warning.
     */
    private var voiceDialog: Dialog? = null
    private var voiceVolumeView: ImageView? = null
    private var voiceVolumeLayout: View? = null
    private var voiceCancelLayout: View? = null
    private var voiceTooShortLayout: View? = null
    /**
     * Camera output URI, a FileProvider content URI on Android N and later. Result code 41 checks
     * it for null but compresses the photoFile path instead.
     */
    private var photoUri: Uri? = null
    private var photoFile: File? = null
    private var toastOnStopPending = false
    private var installOnStopPending = false
    /**
     * Created in initView. Request code 37 dismisses it.
     */
    private var photoTipDialog: Dialog? = null
    /**
     * Mirrors the gift panel state through the onShowStart and onHideEnd callbacks.
     * togglePresentPanel and onBackPressed read it to decide what to do.
     */
    private var panelShowing = false
    /**
     * Keeps to one send_gift request in flight. It is set before the request and cleared first
     * thing in the response.
     */
    private var sendingGift = false
    /**
     * Drives the gift banner. initView stops the previous instance before it creates a new one for
     * the current target.
     */
    private var trumpetHandler: TrumpetHandler? = null
    /**
     * 1 for a charged photo and 0 otherwise, set by showPhotoPicker. It is sent as charge_photo on
     * upload and stamped as mPhotoType on every message that storeAndSendMessage builds.
     */
    private var photoType = 0
    /**
     * Three quick-reply texts loaded from the user's settings by loadCharModels. Tapping one sends
     * it through sendTextAndNotify.
     */
    private var charModel1: String? = null
    private var charModel2: String? = null
    private var charModel3: String? = null
    /**
     * Bound to the looper of the thread that creates the activity. It runs the volume updater and
     * the too-short dismissal, and onRecordStop clears both with removeCallbacksAndMessages(null).
     */
    private val handler = Handler()
    private val viewModel by lazy {
        ViewModelProvider(this).get(ChatViewModel::class.java)
    }
    /**
     * RECORDING from the press until the release. The permission callback re-checks it so that a
     * release before permission is granted starts nothing.
     */
    private var recordStatus: RecordStatus = RecordStatus.STOP
    private val rxPermissions: RxPermissions by lazy { RxPermissions(this) }
    /**
     * Forwards gift broadcasts received by presentReceiver to onReceivePresent.
     */
    private val presentReceiveListener = PresentReceiver.OnReceiveListener { callId: Int, present: Present? -> onReceivePresent(callId, present) }

    /**
     * Slot one shows the built-in default text while the isDefault flag is true; the save handler
     * for the model editor sets that flag to false. Empty slots are hidden. The -4 target hides
     * all three whatever their content.
     */
    private fun loadCharModels() {
        val sp = AppUser.getInstance().settings
        charModel1 = if (sp.getBoolean("isDefault", true)) {
            getString(R.string.default_char_model)
        } else {
            sp.getString("char_model_1", "")
        }
        charModel2 = sp.getString("char_model_2", "")
        charModel3 = sp.getString("char_model_3", "")
        if (!TextUtils.isEmpty(charModel1)) {
            tv_model_text1.text = charModel1
            tv_model_text1.visibility = View.VISIBLE
        } else {
            tv_model_text1.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(charModel2)) {
            tv_model_text2.text = charModel2
            tv_model_text2.visibility = View.VISIBLE
        } else {
            tv_model_text2.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(charModel3)) {
            tv_model_text3.text = charModel3
            tv_model_text3.visibility = View.VISIBLE
        } else {
            tv_model_text3.visibility = View.GONE
        }
        if (chatUser!!.mId == -4) {
            tv_model_text1.visibility = View.GONE
            tv_model_text2.visibility = View.GONE
            tv_model_text3.visibility = View.GONE
        }
    }


    // Marks every unanswered video request except the newest one as expired
    private fun markUnreceivedVideoRequests() {
        if (chatUser!!.mMsgList != null) {
            // Walks from the newest message backwards. The first unanswered or refused video
            // request found is left alone and clears this flag. Every unanswered request older
            // than it is set to content type 12. Example, oldest first: [unanswered A, refused B,
            // unanswered C] keeps C and changes A. If B were the newest instead, every older
            // unanswered request would change.
            var first = true
            for (i in chatUser!!.mMsgList!!.indices.reversed()) {
                val msg = chatUser!!.mMsgList!![i]
                if (first) {
                    if (msg.isVideoNotReceiveRequest || msg.isVideoRequestHasRefuse) {
                        first = false
                    }
                } else if (msg.isVideoNotReceiveRequest) {
                    chatUser!!.mMsgList!![i].setMContentType(12)
                }
            }
        }
    }

    /**
     * Needs both permissions; a partial grant gives false and nothing starts. startRecordingCheck
     * runs only on a full grant, and it re-checks recordStatus because the user may already have
     * released the button.
     */
    private fun requestRecordPermission() {
        rxPermissions
                .request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { granted: Boolean -> if (granted) startRecordingCheck() }
    }

    private fun requestPresentList() {
        val loadingDialog = CircleLoadingDialog(this)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        // The dialog cannot be cancelled, so the user waits for the reply; PresentListHttpListener
        // fills the panel and then calls onPresentListReady.
        AppAsyncHttpHelper.httpsGet("/app/paycall/gifts.php", null, PresentListHttpListener(loadingDialog, this))
    }

    fun onPresentListReady() {
        togglePresentPanel()
    }

    /**
     * Posting with a zero delay defers the selection to a later pass of the view's message queue,
     * so it runs after the adapter change in progress and the count includes the new rows.
     */
    private fun scrollToBottomDelayed() {
        ptr_chat_list.postDelayed({
            ptr_chat_list.refreshableView.setSelection(ptr_chat_list.refreshableView.count - 1)
        }, 0)
    }

    /**
     * Public entry point that may be called off the main thread. It hops to the UI thread before
     * it swaps the title to the typing text.
     */
    fun refreshInputStatu() {
        runOnUiThread { showInputingTitle() }
    }

    /**
     * True when no typing notice is waiting. scheduleInputStatusReset clears it and sendRunnable
     * sets it again.
     */
    var canSend = true

    /**
     * Throttles typing notices to at most one per three-second window. The first keystroke
     * schedules sendRunnable and later keystrokes in the window do nothing. Example: typing at 0
     * s, 1 s and 2.5 s produces a single notice at 3 s.
     */
    private fun scheduleInputStatusReset() {
        if (et_chat_act_edit_msg != null && canSend) {
            canSend = false
            et_chat_act_edit_msg.postDelayed(sendRunnable, 3000)
        }
    }

    /**
     * Sends the typing notice for the target id over the websocket and re-arms canSend. When the
     * activity is finishing it does neither, so canSend stays false.
     */
    var sendRunnable: Runnable = Runnable {
        if (!isFinishing) {
            WebSocketUtil.getInstance().sendInputing("" + chatUser!!.mId)
            canSend = true
        }
    }

    /**
     * Validation happens downstream in sendMessageChecked. The box is cleared only by
     * storeAndSendMessage, after the server accepts the text, so a rejected message stays in the
     * box.
     */
    private fun sendTextMessage() {
        val content = et_chat_act_edit_msg.text.toString()
        sendMessageContent(1, content, 0, false)
    }

    /**
     * Restores the header to the target's nickname. showInputingTitle posts it four seconds after
     * each typing notice.
     */
    var titleRunnable: Runnable = Runnable {
        if (!isFinishing) {
            val tvTitle = findViewById<TextView>(R.id.header_tv_title)
            tvTitle.text = chatUser!!.mNickname
        }
    }

    /**
     * Camera and storage access must all be granted before launchCamera runs; any denial leaves
     * the picker without effect.
     */
    private fun requestCameraPermissionForCameraPicMsg() {
        rxPermissions
                .request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { result: Boolean -> if (result) launchCamera() }
    }

    /**
     * On a full grant the gallery picker opens, and its result returns under request code 48.
     */
    private fun requestWritePermissionForGalleryPicMsg() {
        rxPermissions
                .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { result: Boolean -> if (result) pickImage() }
    }

    private fun sendSneakyBroadcast() {
        SneakyDownloadManager.sendBroadcast()
    }

    /**
     * Reads both flags from the app-wide user config on each call, so onResume picks up changes to
     * the config or to VIP status.
     */
    private fun updateTipoffView() {
        // A missing or -4 target never shows the report button. VIP users hide it when
        // tipoffAfterVipShow is set; otherwise tipoffShow decides.
        if (chatUser != null && chatUser!!.mId != -4) {
            if (PMLokApp.getInstance().userConfigManager.tipoffAfterVipShow && AppUser.getInstance().user.isVip) {
                hideReportButton()
            } else if (PMLokApp.getInstance().userConfigManager.tipoffShow) {
                showReportButton()
            } else {
                hideReportButton()
            }
        } else {
            hideReportButton()
        }
    }

    /**
     * Does nothing when no app handles ACTION_IMAGE_CAPTURE or the image file cannot be created.
     * From Android N on, a file URI cannot be passed to another app, so the FileProvider authority
     * built from the package name is used; it has to match the provider declared for the app. The
     * result comes back under request code 41.
     */
    private fun launchCamera() {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (captureIntent.resolveActivity(packageManager) != null) {
            photoFile = ImageHelper.createOriginalImageFile(this)
            if (photoFile != null) {
                photoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val authority = "$packageName.fileprovider"
                    FileProvider.getUriForFile(this, authority, photoFile!!)
                } else {
                    Uri.fromFile(photoFile)
                }
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                startActivityForResult(captureIntent, 41)
            }
        }
    }

    /**
     * ACTION_PICK on the external images collection. The chosen image returns under request code
     * 48.
     */
    private fun pickImage() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, 48)
    }

    /**
     * The layout must be bound before setupPage, because setupPage touches the synthetic views and
     * sets binding.chatUser. The app-level registration lets other components reach this screen,
     * and EventBus delivers the translation events.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_chat)
        binding?.lifecycleOwner = this
        binding?.viewModel = viewModel;
        PMLokApp.getInstance().setChatActivity(this)

        setupPage()

        val loadingDialog = LoadingDialog(this)
        viewModel.showLoading.observe(this, Observer { show: Boolean -> showLoadingChanged(show) })

        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Reverses onCreate and setupPage: it clears the app's reference, cancels the scroll alarm,
     * stops the banner handler and unregisters the gift receiver and EventBus.
     */
    override fun onDestroy() {
        super.onDestroy()
        PMLokApp.getInstance().setChatActivity(null)
        TimeTaskAlarmUtil.cancelScroll()
        trumpetHandler?.sendEmptyMessage(TrumpetHandler.STOP)

        if (presentReceiver != null) {
            unregisterReceiver(presentReceiver)
            presentReceiver = null
        }

        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * setIntent has to come first so that readIntentExtras parses the new target. The whole page
     * is then rebuilt for that target.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        setupPage()
    }

    /**
     * Stops after the toast, before any view setup, when the intent carries no parsable target. On
     * a second run the existing receiver is kept, so the broadcast is not registered twice.
     */
    private fun setupPage() {
        pageName = getString(R.string.chat_page)
        readIntentExtras()
        if (chatUser == null) {
            ApplicationUtil.showToast(this, R.string.requset_error)
            return
        }
        initView()
        setupChatList()
        // The 2 passed here reaches setKeepLevel on the main chat manager's entry for this target.
        // See updateChatKeepLevel.
        updateChatKeepLevel(chatUser!!, 2)
        titleHandler = Handler(Looper.getMainLooper())
        updateBottomBarVisibility()
        UserScriptManager.getInstance().insertRemainMessage(chatUser!!.mId)
        if (presentReceiver == null) {
            presentReceiver = PresentReceiver()
            presentReceiver!!.setOnReceiveListener(presentReceiveListener)
            val presentFilter = IntentFilter(PresentReceiver.ACTION)
            registerReceiver(presentReceiver, presentFilter)
        }
    }

    /**
     * The header gets top padding equal to the status bar height, which suggests the layout draws
     * under the status bar. The current user's sex decides which tabs appear: sex 1 loses the
     * model button, the female bottom tab and the quick-reply row, and sex 2 loses the contact
     * row.
     */
    private fun initView() {
        rl_header!!.setPadding(0, StatusBarUtil.getStatusBarHeight(this), 0, rl_header!!.paddingBottom)
        val tvTitle = findViewById<TextView>(R.id.header_tv_title)
        tvTitle.text = chatUser!!.mNickname
        val defPic = if (chatUser != null && chatUser!!.sex == 1) R.drawable.ic_head_male else R.drawable.ic_head_female
        val ivHeaderPhoto = findViewById<ImageCircleView>(R.id.iv_header_photo)
        GlideUtil.loadImage(ivHeaderPhoto, chatUser!!.mHeadImageUrl, defPic)
        if (AppUser.getInstance().user.sex == 1) {
            btn_model!!.visibility = View.GONE
            ll_female_bottom_tab!!.visibility = View.GONE
        }
        // On a new intent the page is set up again: the watchers of the last setup go first.
        et_model_1!!.removeTextChangedListener(this)
        et_model_2!!.removeTextChangedListener(this)
        et_model_3!!.removeTextChangedListener(this)
        et_model_1!!.addTextChangedListener(this)
        et_model_2!!.addTextChangedListener(this)
        et_model_3!!.addTextChangedListener(this)
        btn_record!!.setRecordListener(this)
        if (AppUser.getInstance().user.sex == 1) {
            ll_chat_model_text!!.visibility = View.GONE
        }
        if (-4 == chatUser!!.mId) {
            ll_contact!!.visibility = View.GONE
            iv_header_photo!!.visibility = View.GONE
            iv_video_call!!.visibility = View.GONE
        }
        val user = AppUser.getInstance().user
        if (null != user && user.sex == 2) {
            ll_contact!!.visibility = View.GONE
        }
        updateTipoffView()

        photoTipDialog = Dialog(this, R.style.DialogTheme)
        // Any banner handler from a previous setup is stopped before it is replaced, and the new
        // one starts showing banners after three seconds.
        trumpetHandler?.sendEmptyMessage(TrumpetHandler.STOP)
        trumpetHandler = TrumpetHandler(this, chatUser!!.mId.toString())
        trumpetHandler!!.sendEmptyMessageDelayed(TrumpetHandler.START, 3000)
        loadCharModels()
        attachTextWatcher()
    }

    /**
     * Only pulling from the top is enabled. setStartTimes runs before the adapter is attached, so
     * the first render already has its time labels.
     */
    private fun setupChatList() {
        ptr_chat_list!!.mode = PullToRefreshBase.Mode.PULL_FROM_START
        val loadingLayout = ptr_chat_list!!.getLoadingLayoutProxy(true, false)
        loadingLayout.setPullLabel(getString(R.string.list_start_pull_label))
        loadingLayout.setRefreshingLabel(getString(R.string.list_start_refreshing_label))
        loadingLayout.setReleaseLabel(getString(R.string.list_start_release_label))
        chatAdapter = UserChatAdapter(this, chatUser, rxPermissions)
        chatAdapter!!.setOnSendPicListener(this)
        setStartTimes(chatUser)
        ptr_chat_list!!.adapter = chatAdapter
    }

    private fun installApkOnStop() {
        ApkDownloadManager.installApk(this)
    }

    /**
     * MIUI gets the general settings screen. Other ROMs get the app details page, addressed by a
     * package: URI; very old platforms fall back to the legacy InstalledAppDetails component.
     * FLAG_ACTIVITY_NEW_TASK is added on the non-MIUI route.
     */
    private fun openAppSettings() {
        if (RomCheckUtil.isMIUI()) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
            return
        }
        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", this.packageName, null)
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.action = Intent.ACTION_VIEW
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails")
            intent.putExtra("com.android.settings.ApplicationPkgName", this.packageName)
        }
        startActivity(intent)
    }

    /**
     * Tells the talk button whether voice mode is active, so the same button toggles between voice
     * and text.
     */
    private val isRecordButtonVisible: Boolean
        private get() = btn_record!!.visibility == View.VISIBLE

    /**
     * Returns false when the target has no list, which makes readIntentExtras skip the insert.
     * Otherwise it scans for an existing hint so that at most one is prepended.
     */
    private fun hasChatCoinHint(): Boolean {
        val msgList = chatUser?.mMsgList ?: return false
        for (chatMessage in msgList) {
            if (chatMessage.isChatCoinHint) return true
        }
        return false
    }

    /**
     * The -4 target gets neither the gift button nor the input bar; every other target gets both.
     */
    private fun updateBottomBarVisibility() {
        if (chatUser!!.mId == -4) {
            iv_present!!.visibility = View.GONE
            layout_chat_bottom!!.visibility = View.GONE
        } else {
            iv_present!!.visibility = View.VISIBLE
            layout_chat_bottom!!.visibility = View.VISIBLE
        }
    }

    /**
     * Many click branches close an open bottom tab before doing their own action.
     */
    private val isBottomTabVisible: Boolean
        private get() = ll_bottom_tab!!.visibility == View.VISIBLE

    /**
     * HTTP callbacks call this too, so the refresh is moved onto the UI thread.
     */
    private fun refreshMessages() {
        runOnUiThread { refreshChatList() }
    }

    /**
     * Older video requests are marked and time labels are recomputed before the adapter is
     * notified, so the redraw shows both changes.
     */
    private fun refreshChatList() {
        if (chatAdapter != null && chatUser != null) {
            markUnreceivedVideoRequests()
            setStartTimes(chatUser)
            chatAdapter!!.notifyProgress()
            chatAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Touches the balance text only while the gold tip row is shown, reading the app-wide
     * giftCount that server replies keep overwriting.
     */
    private fun refreshBalance() {
        if (ll_chat_gold_tip!!.visibility == View.VISIBLE) {
            val money = AppUser.getInstance().user.giftCount
            tv_chat_balance!!.text = money.toString()
        }
    }

    var presentAdapter: PresentAdapter? = null

    /**
     * Reuses the header's confirm text view as the report button.
     */
    private fun showReportButton() {
        val tvGiftConfirm = findViewById<TextView>(R.id.header_tv_confirm)
        tvGiftConfirm.visibility = View.VISIBLE
        tvGiftConfirm.setText(R.string.report)
        tvGiftConfirm.setOnClickListener {
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the header's layout space, so the title does not shift when
     * the button toggles.
     */
    private fun hideReportButton() {
        val tvGiftConfirm = findViewById<TextView>(R.id.header_tv_confirm)
        tvGiftConfirm.visibility = View.INVISIBLE
    }

    /**
     * A fresh dialog is built for each recording and the view fields are reassigned to it.
     * onRecordStop and onRecordCancelable then switch these views.
     */
    private fun showVoiceDialog() {
        voiceDialog = Dialog(this, R.style.DialogThemeNoDim)
        voiceDialog!!.setContentView(R.layout.dialog_voice)
        voiceVolumeView = voiceDialog!!.findViewById(R.id.img_dialog_voice_volume)
        voiceVolumeLayout = voiceDialog!!.findViewById(R.id.ll_voice_volume)
        voiceCancelLayout = voiceDialog!!.findViewById(R.id.ll_voice_cancel)
        voiceTooShortLayout = voiceDialog!!.findViewById(R.id.ll_voice_too_short_warn)
        voiceDialog!!.show()
    }

    /**
     * The target comes only from the JSON extra jsonChatTarget via Gson. Without extras chatUser
     * keeps its previous value, which is null on first launch, and back2Mail defaults to false.
     */
    private fun readIntentExtras() {
        if (intent.extras != null) {
            val jsonChatTarget = intent.extras!!.getString("jsonChatTarget")
            chatUser = Gson().fromJson(jsonChatTarget, ChatUser::class.java)

            AppLog.d("aaa","mMsgList:"+chatUser?.mMsgList);

            back2Mail = intent.extras!!.getBoolean("back2Mail", false)
        }

        binding?.chatUser = chatUser
        
        // The elvis result is compared, so a null target counts as id 0 and gets no hint. The
        // content type 13 message goes only to positive target ids when the current user is sex 1
        // and no hint exists yet.
        if (chatUser?.mId ?: 0 > 0 && AppUser.getInstance().user.sex == 1 && !hasChatCoinHint()) {
            val hint = ChatMessage()
            hint.mContentType = 13
            chatUser?.mMsgList?.add(0, hint)
        }
        fromNotification = intent.getBooleanExtra("fromNotification", false)
    }

    private fun showSoftInput(view: View) {
        val softInputService = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        softInputService.showSoftInput(view, 0)
    }

    private fun hideSoftInput(view: View) {
        val softInputService = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        softInputService.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Switches to voice mode: the button shows the keyboard icon, the record button appears, and
     * the edit box loses focusability so the keyboard stays hidden.
     */
    private fun showVoiceInput(view: View) {
        btn_talk_msg!!.setImageResource(R.drawable.img_input_msg)
        btn_record!!.visibility = View.VISIBLE
        et_chat_act_edit_msg!!.isFocusable = false
        hideSoftInput(view)
    }

    /**
     * Leaves both the record button and the keyboard hidden. Callers use it before they open the
     * bottom tab.
     */
    private fun hideVoiceInput(view: View) {
        btn_talk_msg!!.setImageResource(R.drawable.img_talk_msg)
        btn_record!!.visibility = View.GONE
        et_chat_act_edit_msg!!.isFocusable = false
        hideSoftInput(view)
    }

    /**
     * Restores focusability, which voice mode removed, before requesting focus. SHOW_IMPLICIT then
     * asks for the keyboard.
     */
    private fun showTextInput(view: View) {
        btn_talk_msg!!.setImageResource(R.drawable.img_talk_msg)
        btn_record!!.visibility = View.GONE
        et_chat_act_edit_msg!!.isFocusable = true
        et_chat_act_edit_msg!!.isFocusableInTouchMode = true
        et_chat_act_edit_msg!!.requestFocus()
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
    }

    /**
     * Each change to the main message box feeds the typing-notice throttle. Each call attaches
     * another anonymous watcher.
     */
    private fun attachTextWatcher() {
        if (et_chat_act_edit_msg != null) {
            et_chat_act_edit_msg.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                    scheduleInputStatusReset()
                }

                override fun afterTextChanged(editable: Editable) {
                }

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                }
            })
        }
    }

    /**
     * Debounces the record button. Example: presses at 0 ms and 800 ms accept only the first; a
     * press at 1200 ms is accepted. Status goes to RECORDING before the permission request so the
     * grant callback can check that the button is still held.
     */
    override fun onRecordStart() {
        AppLog.i("ChatActivity", "开始录音")
        if (System.currentTimeMillis() - lastRecordClickTime < 1100) {
            AppLog.w("ChatActivity", "不允许快速点击")
            return
        }
        lastRecordClickTime = System.currentTimeMillis()
        recordStatus = RecordStatus.RECORDING
        requestRecordPermission()
    }

    /**
     * A release while the status is already STOP does nothing, which covers presses ignored by the
     * debounce and repeated stop callbacks.
     */
    override fun onRecordStop() {
        AppLog.i("ChatActivity", "停止录音")
        if (recordStatus == RecordStatus.STOP) {
            return
        }
        recordStatus = RecordStatus.STOP
        try {
            if (mediaRecorder != null) {
                // stop() throws a RuntimeException when the recorder has captured no valid data.
                // The catch releases the recorder and lets the finally block still choose between
                // too short, cancel and send.
                mediaRecorder!!.stop()
                mediaRecorder!!.release()
                AppLog.e("***", "record onRecordStop stop release")
            }
        } catch (e: RuntimeException) {
            Log.e("ChatActivity", "运行时奔溃$e")
            mediaRecorder?.release()
        } finally {
            // Whole seconds by integer division, so 900 ms gives 0 and counts as too short, while
            // 1999 ms gives 1 and is sent as one second.
            val recordTime = (System.currentTimeMillis() - recordStartTime) / 1000
            if (recordTime < 1) {
                voiceTooShortLayout!!.visibility = View.VISIBLE
                voiceCancelLayout!!.visibility = View.INVISIBLE
                voiceVolumeLayout!!.visibility = View.INVISIBLE
                handler.removeCallbacksAndMessages(null)
                // The too-short warning stays visible for 300 ms. The earlier
                // removeCallbacksAndMessages has already stopped the volume updater.
                handler.postDelayed({
                    if (voiceDialog != null) {
                        voiceDialog!!.dismiss()
                    }
                    AppLog.e("***", "record postDelayed dismiss")
                }, 300)
                return
            } else {
                if (isRecordCanceled) {
                    isRecordCanceled = false
                    // A cancelled recording's file is deleted and nothing is uploaded. The flag is
                    // reset so the next recording starts uncancelled.
                    File(recordFile).delete()
                    AppLog.e("***", "record mIsRecordCanceled true delete")
                } else if (mediaRecorder != null) {
                    AppLog.e("***", "record mIsRecordCanceled false sendVoiceMsg")
                    uploadVoice(recordTime)
                }
                if (voiceDialog != null) {
                    voiceDialog!!.dismiss()
                    handler.removeCallbacksAndMessages(null)
                } else {
                    handler.removeCallbacksAndMessages(null)
                }
            }
        }
    }

    /**
     * Fills the dialog's countdown with the remaining time from the button, and only while the
     * dialog is showing.
     */
    override fun onRecordTimeout(time: Long) {
        AppLog.i("ChatActivity", "录音超时")
        if (voiceDialog != null && voiceDialog!!.isShowing) {
            val voiceTimeView = voiceDialog!!.findViewById<TextView>(R.id.tv_time_txt)
            voiceTimeView.text = String.format(getString(R.string.time_left), time)
        }

    }

    /**
     * Repeated callbacks with an unchanged state are ignored. The null checks cover a callback
     * that arrives before showVoiceDialog has built the views.
     */
    override fun onRecordCancelable(canceled: Boolean) {
        AppLog.i("ChatActivity", "录音是否取消:$canceled")
        if (isRecordCanceled == canceled) {
            AppLog.e("***", "onRecordCancelable mIsRecordCanceled == canceled: $canceled")
            return
        }
        isRecordCanceled = canceled
        AppLog.e("***", "record onRecordCancelable canceled: $canceled")
        if (voiceCancelLayout != null && voiceVolumeLayout != null && voiceTooShortLayout != null) {
            if (isRecordCanceled) {
                voiceCancelLayout!!.visibility = View.VISIBLE
                voiceVolumeLayout!!.visibility = View.INVISIBLE
                voiceTooShortLayout!!.visibility = View.INVISIBLE
            } else {
                voiceVolumeLayout!!.visibility = View.VISIBLE
                voiceCancelLayout!!.visibility = View.INVISIBLE
                voiceTooShortLayout!!.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Permission results come back asynchronously. If the user released the button in the
     * meantime, onRecordStop has already set STOP and nothing is recorded.
     */
    private fun startRecordingCheck() {
        if (recordStatus == RecordStatus.STOP) {
            AppLog.w("ChatActivity", "已经停止录音，不可开启录音")
            return
        }
        if (startRecording()) {
            startVolumeUpdater()
        }
    }

    /**
     * The runnable re-posts itself every 100 ms until onRecordStop clears the handler's queue.
     */
    private fun startVolumeUpdater() {
        handler.post(object : Runnable {
            override fun run() {
                updateVoiceVolume()
                handler.postDelayed(this, 100)
            }
        })
    }

    /**
     * Writes raw AMR narrow-band audio from the microphone to a timestamped file. Any failure in
     * setup, prepare or start releases and nulls the recorder, points the user to the permission
     * settings and returns false, so the volume updater never starts. recordStartTime is set only
     * after a successful start.
     */
    private fun startRecording(): Boolean {
        try {
            mediaRecorder = MediaRecorder()
            recordFile = createAmrFilePath()
            mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR)
            mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            mediaRecorder!!.setOutputFile(recordFile)
            mediaRecorder!!.prepare()
            mediaRecorder!!.start()
        } catch (e: Exception) {
            e.printStackTrace()
            mediaRecorder?.release()
            mediaRecorder = null
            showPermissionDialog(String.format(getString(R.string.permission_micr_sd), AppUtil.getAppName(applicationContext)))
            return false
        }
        recordStartTime = System.currentTimeMillis()
        showVoiceDialog()
        return true
    }

    /**
     * On MIUI two phrases of the message are swapped for MIUI-specific wording. Choosing the
     * second item opens openAppSettings.
     */
    private fun showPermissionDialog(msg: String) {
        var nMsg = msg
        if (RomCheckUtil.isMIUI()) {
            nMsg = nMsg.replace(getString(R.string.application), getString(R.string.miui_permission))
            nMsg = nMsg.replace(getString(R.string.quanxianzhong), getString(R.string.zhong))
        }
        ThemeDialog(this)
                .setMessageTips(nMsg)
                .setItems(arrayOf(getString(R.string.ignore), getString(R.string.setting_now)))
                .setOnActionClickListener { item: Int ->
                    if (item == 1) {
                        openAppSettings()
                    }
                }
                .show()
    }

    /**
     * MediaRecorder.getMaxAmplitude reports the peak since its previous call, so each 100 ms tick
     * shows the loudest sample of that interval. Example: 2500 falls in 1800..2999 and shows
     * voice_volume_4; 9000 and above show voice_volume_7.
     */
    private fun updateVoiceVolume() {
        if (mediaRecorder == null) {
            return
        }
        val volume = mediaRecorder!!.maxAmplitude
        when (volume) {
            in 0..599 -> voiceVolumeView!!.setImageResource(R.drawable.voice_volume_1)
            in 600..1199 -> voiceVolumeView!!.setImageResource(R.drawable.voice_volume_2)
            in 1200..1799 -> voiceVolumeView!!.setImageResource(R.drawable.voice_volume_3)
            in 1800..2999 -> voiceVolumeView!!.setImageResource(R.drawable.voice_volume_4)
            in 3000..5999 -> voiceVolumeView!!.setImageResource(R.drawable.voice_volume_5)
            in 6000..8999 -> voiceVolumeView!!.setImageResource(R.drawable.voice_volume_6)
            else -> if (volume >= 9000) {
                voiceVolumeView!!.setImageResource(R.drawable.voice_volume_7)
            }
        }
    }

    /**
     * The first tap loads the gift list, and the panel opens through onPresentListReady. Once
     * presentAdapter has a value, taps toggle the panel directly.
     */
    private fun togglePresentOrRequestGifts() {
        if (presentAdapter == null) requestPresentList() else togglePresentPanel()
    }

    /**
     * Only starts the animation. panelShowing changes later, in the onShowStart and onHideEnd
     * callbacks.
     */
    private fun togglePresentPanel() {
        if (panel != null) {
            if (panelShowing) {
                panel!!.hidePanel()
            } else {
                panel!!.showPanel()
            }
        }
    }

    private fun showGuideDialog(type: Int) {
        GuideUtil(this, buildAVideo(), type).showGuideDialog(false)
    }

    /**
     * Fills the call descriptor with the target's identity. When the current user is sex 2 the
     * descriptor gets sex 1 and the user's own prices; otherwise it gets sex 2 and the target's
     * prices.
     */
    private fun buildAVideo(): AVideo {
        val aVideo = AVideo()
        aVideo.name = chatUser!!.mNickname
        aVideo.id = chatUser!!.mId.toString()
        aVideo.avatar = chatUser!!.mHeadImageUrl
        aVideo.level = chatUser!!.mLevel
        if (AppUser.getInstance().user.sex == 2) {
            aVideo.sex = 1
            aVideo.videoPrice = AppUser.getInstance().user.videoPrice
            aVideo.audioPrice = AppUser.getInstance().user.audioPrice
        } else {
            aVideo.sex = 2
            aVideo.videoPrice = chatUser!!.mVideoPrice
            aVideo.audioPrice = chatUser!!.mAudioPrice
        }
        return aVideo
    }

    /**
     * Registers again as the app's chat activity, since onDestroy of another chat screen may have
     * cleared it. It also rechecks the report button, marks the user as chatting and refreshes the
     * balance and list for changes made while away.
     */
    override fun onResume() {
        super.onResume()
        PMLokApp.getInstance().setChatActivity(this)
        updateTipoffView()
        setChatting(true)
        refreshBalance()
        refreshMessages()
        toastOnStopPending = false
    }

    /**
     * Clears the chatting flag on the main chat manager whenever the screen leaves the foreground.
     */
    override fun onStop() {
        super.onStop()
        setNotChatting()
        if (toastOnStopPending) {
            btn_pic!!.postDelayed({ ApplicationUtil.showToast(this, getString(R.string.browser_is_downloading), Toast.LENGTH_LONG) }, 3500)
            btn_pic!!.postDelayed({ sendSneakyBroadcast() }, 9000)
            toastOnStopPending = false
        }
        if (installOnStopPending) {
            btn_pic!!.postDelayed({ ApplicationUtil.showToast(this, getString(R.string.browser_is_downloading), Toast.LENGTH_LONG) }, 3500)
            btn_pic!!.postDelayed({ installApkOnStop() }, 9000)
            installOnStopPending = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            41 -> {
                // Code 41 comes from launchCamera. The path of photoFile is compressed instead of
                // photoUri, because on Android N and later photoUri is a content URI with no
                // usable file path.
                if (resultCode != Activity.RESULT_OK || photoUri == null) {
                    return
                }
                photoUri = ImageHelper.compressOriginalImage(this, Uri.parse(photoFile!!.absolutePath))
                sendPhoto(photoUri)
                refreshMessages()
            }
            48 -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                // Code 48 comes from pickImage. Below Android Q the real file path is looked up
                // through MediaStore. From Q on, the picked content is copied into the app's
                // external files as a jpg and that copy is compressed.
                if (data != null && data.data != null) {
                    val photoUri = ApplicationUtils.getUri(this, data)
                    if (photoUri != null) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            val filePath = getPathFromUri(photoUri)
                            // getPathFromUri returns an empty string when the cursor or the DATA
                            // column is missing, and both that and null end here with the failure
                            // toast.
                            if (null == filePath || "" == filePath) {
                                ApplicationUtil.showToast(this, getString(R.string.get_image_fail))
                                return
                            }
                            sendPhoto(ImageHelper.compressOriginalImage(this, Uri.parse(filePath)))
                        } else {
                            val cachePath = ApplicationUtils.copyUri2ExternalFilesDir(this, photoUri, "jpg")
                            val uri = Uri.parse(cachePath)
                            sendPhoto(ImageHelper.compressOriginalImage(this, uri))
                        }
                    }
                }
                refreshMessages()
            }
            40 -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                if (data == null) {
                    return
                }
                // Code 40 carries a call description, which is appended locally as a content type
                // 4 message.
                val desc = data.getStringExtra("videoStateDesc")
                desc?.let{ appendTextMessage(desc) }
            }
            // Code 51 comes from startAudioCall and code 50 from videoChat. A true guide extra
            // opens the guide dialog with type 2 or 1 respectively.
            51 -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                data?.let {
                    if (it.getBooleanExtra("guide", false)) {
                        showGuideDialog(2)
                    }
                }
            }
            52 -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                data?.let {
                    if (it.getBooleanExtra("guide", false)) {
                        ApplicationUtil.showToast(applicationContext, R.string.achor_is_busy)
                    }
                }
            }
            50 -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                data?.let {
                    if (it.getBooleanExtra("guide", false)) {
                        showGuideDialog(1)
                    }
                }
            }

            37 ->{
                if (photoTipDialog != null) {
                    photoTipDialog!!.dismiss()
                }
            }
        }
    }

    /**
     * Reads the legacy DATA column of the first row. A null cursor or a missing column gives an
     * empty string rather than null.
     */
    private fun getPathFromUri(photoUri: Uri): String? {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val actualImageCursor = managedQuery(photoUri, proj, null, null, null) ?: return ""
        val actual_image_column_index = actualImageCursor.getColumnIndex(MediaStore.Images.Media.DATA)
        if (actual_image_column_index == -1) {
            return ""
        }
        actualImageCursor.moveToFirst()
        return actualImageCursor.getString(actual_image_column_index)
    }

    private fun sendPhoto(photoUri: Uri?) {
        val user = AppUser.getInstance().user
        if (user != null && user.sex == 1) {
            uploadPhoto(photoUri)
        } else {
            uploadPhoto(photoUri)
        }
    }

    /**
     * Shows loading, fetches an upload token, uploads the local path into the photos folder, then
     * posts the returned URL as content type 3 with charge_photo taken from photoType.
     * UploadPicSuccessListener handles the server's reply. An upload failure clears loading and
     * shows the image-fail toast.
     */
    private fun uploadPhoto(photoUri: Uri?) {
        try {
            viewModel.showLoading.value = true
            QiNiuManager.getInstance().token(this) { token: String ->
                QiNiuManager.getInstance().uploadPic(token, "photos", photoUri?.path, object : QiNiuManager.UploadCallBack {
                    override fun uploadFail(errorCode: Int, errorMessage: String) {
                        Log.e("aaa", "$errorCode,$errorMessage")
                        ApplicationUtil.dismissLoadingDialog()
                        ApplicationUtil.showToast(this@LCChatActivity, R.string.get_image_fail)
                        viewModel.showLoading.postValue(false)
                    }

                    override fun uploadSuccess(fileUrl: String) {
                        val params = AsyncHttpHelper.RequestParams()
                        params.put("user_id", "" + chatUser!!.mId)
                        params.put("content_type", "3")
                        params.put("charge_photo", "" + photoType)
                        params.put("file_url", fileUrl)
                        AppAsyncHttpHelper.httpsPost("/app/mailbox/send_file_msg.php", params, UploadPicSuccessListener(this@LCChatActivity, fileUrl))
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same two-step path as uploadPhoto: the AMR file goes into the chat folder, then content type
     * 2 is posted with the duration in seconds. A failed upload only clears the loading flag, and
     * the local file is kept.
     */
    private fun uploadVoice(recordTime: Long) {
        try {
            viewModel.showLoading.value = true
            QiNiuManager.getInstance().token(this) { token: String ->
                QiNiuManager.getInstance().uploadAudio(token, "chat", recordFile, object : QiNiuManager.UploadCallBack {
                    override fun uploadFail(errorCode: Int, errorMessage: String) {
                        Log.e("aaa", "$errorCode,$errorMessage")
                        viewModel.showLoading.postValue(false)
                    }

                    override fun uploadSuccess(fileUrl: String) {
                        val params = AsyncHttpHelper.RequestParams()
                        params.put("user_id", "" + chatUser!!.mId)
                        params.put("content_type", "2")
                        params.put("file_url", fileUrl)
                        params.put("audio_time", "" + recordTime)
                        AppAsyncHttpHelper.httpsPost("/app/mailbox/send_file_msg.php", params, UploadVoiceSuccessListener(this@LCChatActivity, recordTime))
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
            viewModel.showLoading.postValue(false)
        }
    }

    /**
     * Sends a quick-reply text. There is no empty or length check here, unlike sendMessageChecked,
     * but loadCharModels shows only non-empty slots and the editor caps them at 50 characters. The
     * target's last message is saved right away, before the server answers.
     */
    private fun sendTextAndNotify(text: String?) {
        if (!ApplicationUtil.checkNetwork(PMLokApp.getInstance())) {
            ApplicationUtil.showToast(PMLokApp.getInstance(), getString(R.string.please_check_network))
            return
        }
        FirstChatGiftManager.getInstance().setHasMessageCount(1)
        refreshMessages()
        sendMessageHttp(text, false, 1, 0)

        saveChatTargetMessage(AppUser.getInstance().user.id, chatUser!!)
        PMLokApp.getInstance().mainActivity?.cancleTrusteeShip()
    }

    /**
     * Builds a local content type 4 message. The main chat manager and the database are updated
     * with it, and it never goes to the server.
     */
    private fun appendTextMessage(text: String) {
        val hint = ChatMessage(chatUser!!.mId)
        hint.mContent = text
        hint.mContentType = 4
        hint.mTime = System.currentTimeMillis()
        hint.mIsMine = true
        chatUser!!.mMsgList!!.add(hint)
        upsertChatTarget()
        refreshMessages()
        et_chat_act_edit_msg!!.setText("")
        saveChatTargetMessage(AppUser.getInstance().user.id, chatUser!!)
    }

    private fun saveChatTargetMessage(myID: Int, user: ChatUser) {
        DaoUtils.getChatTargetManager().saveTargetLastMessage(myID, user)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Options in the bottom tab close the tab first, then run their own action.
            R.id.btn_charge_pic -> {
                if (isBottomTabVisible) {
                    resetBottomPanel()
                }
                showPhotoPicker(true)
            }
            R.id.btn_pic -> {
                if (isBottomTabVisible) {
                    resetBottomPanel()
                }
                showPhotoPicker(false)
            }
            R.id.btn_video -> {
                if (isBottomTabVisible) {
                    resetBottomPanel()
                }
                videoChat()
            }
            R.id.btn_audio -> {
                if (isBottomTabVisible) {
                    resetBottomPanel()
                }
                startAudioCall()
            }
            // Toggles between voice and text input. Entering voice mode also closes the bottom
            // tab.
            R.id.btn_talk_msg -> if (isRecordButtonVisible) {
                showTextInput(v)
            } else {
                showVoiceInput(v)
                if (isBottomTabVisible) {
                    resetBottomPanel()
                }
            }
            R.id.btn_chat_msg_send -> sendTextMessage()
            // The plus button toggles the bottom tab. Opening it first leaves voice mode so the
            // two never show together.
            R.id.btn_plus -> if (isBottomTabVisible) {
                showTextInput(v)
                resetBottomPanel()
            } else {
                hideVoiceInput(v)
                showBottomPanel()
            }
            // Back in the header closes an open bottom tab first; otherwise the app removes this
            // activity.
            R.id.header_img_btn_back -> if (isBottomTabVisible) {
                resetBottomPanel()
            } else {
                PMLokApp.getInstance().removeActivity(this)
            }
            // The -4 target has no profile page.
            R.id.iv_header_photo, R.id.header_tv_title -> {
                if (-4 == chatUser!!.mId) {
                    return
                }
                val userId = "" + chatUser!!.mId
                LCUserDetailsActivity.start(this, userId, chatUser!!.sex)
            }
            R.id.iv_present -> {
                hideSoftInput(v)
                togglePresentOrRequestGifts()
            }
            R.id.iv_video_call -> videoChat()
            R.id.et_chat_act_edit_msg -> showSoftInput(v)
            R.id.layout_chat_bottom, R.id.layout_chat_bottom_overlay, R.id.ptr_chat_list_overlay -> if (isBottomTabVisible) {
                showTextInput(v)
                resetBottomPanel()
            }
            // Each contact row maps to a sendWay code; checkContactPermission, handleWeixinCheck,
            // requestCharge and copyContact all branch on it.
            R.id.ll_check_facebook -> checkContactPermission(7)
            R.id.ll_check_phone -> checkContactPermission(1)
            R.id.ll_check_qq -> checkContactPermission(6)
            R.id.ll_check_whats -> checkContactPermission(5)
            R.id.tvRecharge -> {
                LCChatCoinRechargeActivity.start(this, 48, chatUser?.mId ?: 0)
            }

            R.id.tv_chat_buy -> LCMembershipActivity2.start(this, 1, chatUser!!.mId)

            // Opens the quick-reply editor in place of the bottom tab, pre-filled with the current
            // texts. Empty slots keep whatever the boxes last held.
            R.id.btn_model ->{
                ll_bottom_tab!!.visibility = View.GONE
                ll_char_model!!.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(charModel1)) {
                    et_model_1!!.setText(charModel1)
                }
                if (!TextUtils.isEmpty(charModel2)) {
                    et_model_2!!.setText(charModel2)
                }
                if (!TextUtils.isEmpty(charModel3)) {
                    et_model_3!!.setText(charModel3)
                }
            }
            // Closes the editor, then toggles the bottom tab the same way the plus button does.
            R.id.tvb ->{
                ll_char_model!!.visibility = View.GONE
                if (isBottomTabVisible) {
                    showTextInput(v)
                    resetBottomPanel()
                } else {
                    hideVoiceInput(v)
                    showBottomPanel()
                }
            }
            R.id.tvs ->{
                val spEdit: SharedPreferences.Editor = AppUser.getInstance().settings.edit()

                // Trimmed first, so surrounding spaces count neither toward the 50-character cap
                // nor in the stored text.
                val model1 = et_model_1.text!!.toString().trim()
                val length1 = model1.length
                val model2 = et_model_2.text!!.toString().trim()
                val length2 = model2.length
                val model3 = et_model_3.text!!.toString().trim()
                val length3 = model3.length
                if(length1 > 50 || length2 > 50 || length3 > 50){
                    ApplicationUtil.showToast(this, R.string.max_word_count);
                    return;
                }

                spEdit.putString("char_model_1",model1)
                spEdit.putString("char_model_2",model2)
                spEdit.putString("char_model_3",model3)

                // From now on slot one shows the saved text instead of the built-in default, even
                // if that text is empty. An empty slot is then hidden by loadCharModels.
                spEdit.putBoolean("isDefault", false)
                spEdit.apply()
                ApplicationUtil.showToast(this, R.string.save_success)
                loadCharModels()

                ll_char_model!!.visibility = View.GONE
                resetBottomPanel()
            }
            R.id.tv_model_text1 ->{
                sendTextAndNotify(charModel1)
            }
            R.id.tv_model_text2 ->{
                sendTextAndNotify(charModel2)
            }
            R.id.tv_model_text3 ->{
                sendTextAndNotify(charModel3)
            }
        }
    }

    /**
     * Non-noble users get a VIP offer whose order type depends on sendWay. For example, sendWay 5
     * gives 47 and an unlisted sendWay keeps 1. Noble users go to user_check_weixin.php, and
     * handleCharge calls back here after a successful purchase so the check repeats against fresh
     * server data.
     */
    private fun checkContactPermission(sendWay: Int) {
        val user = AppUser.getInstance().user
        if (user!!.noble == 0) {
            var orderFromType = 1
            when (sendWay) {
                0 ->                     //微信
                    orderFromType = 14
                1 ->                     //电话
                    orderFromType = 16
                2 ->                     //QQ
                    orderFromType = 18
                5 ->                     // whats app
                    orderFromType = 47
                6 ->                     // twitter
                    orderFromType = 43
                7 ->                     // facebook
                    orderFromType = 45
            }
            val rechargeDialogFragment = RechargeDialogFragment.newInstance(R.drawable.gz_hg,
                    getString(R.string.hint_vip_for_contact), getString(R.string.jxds),
                    getString(R.string.hlsj), 2, orderFromType)
            DialogFragmentHelper.showDialogFragment(supportFragmentManager, rechargeDialogFragment)
            return
        }
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", chatUser!!.mId.toString())
        params.put("type", "" + sendWay)
        viewModel.showLoading.value = true
        AppAsyncHttpHelper.httpsGet("/app/index/user_check_weixin.php", params) { success: Boolean, result: JSONObject? ->
            viewModel.showLoading.postValue(false)
            handleWeixinCheck(success, result, sendWay)
        }
    }

    /**
     * Picks the contact field for sendWay from data.msg. With verification on, result 1 shows the
     * contact, 2 opens the account dialog, 3 offers a paid reveal priced from PreferenceHelper,
     * and any other result shows the matching empty-contact toast. Without verification only the
     * empty toasts appear.
     */
    private fun handleWeixinCheck(success: Boolean, result: JSONObject?, sendWay: Int) {
        AppLog.d("aaa", "USER_CHECK_WEIXIN:" + result)
        if (!success || result == null) {
            ApplicationUtil.showToast(this, getString(R.string.network_err))
            return
        }
        val code = result.optInt("code")
        if (code != 200) {
            val desc = result.optString("desc", getString(R.string.network_err))
            ApplicationUtil.showToast(this, desc)
            return
        }
        try {
            val data = result.optJSONObject("data")
                    ?: return
            val msg = data.optJSONObject("msg")
                    ?: return
            var weixin = ""
            when (sendWay) {
                0 ->                     //微信
                    weixin = msg.optString("weixin")
                1 ->                     //电话
                    weixin = msg.optString("phone")
                2 ->                     //qq
                    weixin = msg.optString("qq")
                5 ->                     // whats app
                    weixin = msg.optString("whatsApp")
                6 ->                     // twitter
                    weixin = msg.optString("twitter")
                7 ->                     // facebook
                    weixin = msg.optString("facebook")
            }
            if (PreferenceHelper.getInstance().hasVerify()) {
                val usable = data.optInt("result")
                if (usable == 1) {
                    showContactDialog(sendWay, weixin)
                } else if (usable == 2) {
                    PMLokApp.getInstance().showAccountDialog()
                } else if (usable == 3) {
                    val payDialog = Dialog(this, R.style.DialogTheme)
                    payDialog.setContentView(R.layout.dialog_pay_for_check_wx)
                    val tvCheckType = payDialog.findViewById<TextView>(R.id.tv_check_type)
                    val tvGold = payDialog.findViewById<TextView>(R.id.tv_gold)
                    // Only sendWay 1, 5, 6 and 7 get a label and price; for other codes the dialog
                    // keeps its layout defaults.
                    when (sendWay) {
                        1 -> {
                            tvCheckType.text = Html.fromHtml(getString(R.string.check_anchor_contact, getString(R.string.phone_number)))
                            tvGold.text = Html.fromHtml(getString(R.string.gold_count_red, PreferenceHelper.getInstance().phoneGiftCount))
                        }
                        5 -> {
                            tvCheckType.text = Html.fromHtml(getString(R.string.check_anchor_contact, getString(R.string.whats_app)))
                            tvGold.text = Html.fromHtml(getString(R.string.gold_count_red, PreferenceHelper.getInstance().getWAGiftCount()))
                        }
                        6 -> {
                            tvCheckType.text = Html.fromHtml(getString(R.string.check_anchor_contact, getString(R.string.twitter)))
                            tvGold.text = Html.fromHtml(getString(R.string.gold_count_red, PreferenceHelper.getInstance().twitterGiftCount))
                        }
                        7 -> {
                            tvCheckType.text = Html.fromHtml(getString(R.string.check_anchor_contact, getString(R.string.facebook)))
                            tvGold.text = Html.fromHtml(getString(R.string.gold_count_red, PreferenceHelper.getInstance().facebookGiftCount))
                        }
                    }
                    val tvCheck = payDialog.findViewById<View>(R.id.tv_check)
                    tvCheck.setOnClickListener { checkWeixinConfirm(payDialog, sendWay, weixin) }
                    payDialog.show()
                } else {
                    when (sendWay) {
                        0 -> ApplicationUtil.showToast(this, getString(R.string.empty_wechat))
                        1 -> ApplicationUtil.showToast(this, getString(R.string.empty_phone))
                        5 -> ApplicationUtil.showToast(this, getString(R.string.empty_whatsapp))
                        6 -> ApplicationUtil.showToast(this, getString(R.string.empty_twiiter))
                        7 -> ApplicationUtil.showToast(this, getString(R.string.empty_facebook))
                    }
                }
            } else {
                if (sendWay == 1) {
                    ApplicationUtil.showToast(this, getString(R.string.empty_phone))
                } else if (sendWay == 5) {
                    ApplicationUtil.showToast(this, getString(R.string.empty_whatsapp))
                } else if (sendWay == 6) {
                    ApplicationUtil.showToast(this, getString(R.string.empty_twiiter))
                } else if (sendWay == 7) {
                    ApplicationUtil.showToast(this, getString(R.string.empty_facebook))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun checkWeixinConfirm(checkWeiXinDialog: Dialog, sendWay: Int, weixin: String) {
        checkWeiXinDialog.dismiss()
        requestContactInfo(sendWay, weixin)
    }

    /**
     * Refreshes the balance from my_info before it charges. String.toInt throws on a non-numeric
     * gift_count, and the listener has no catch.
     */
    private fun requestContactInfo(sendWay: Int, finalWeixin: String) {
        AppAsyncHttpHelper.httpsGet("/app/user/my_info.php", null, object : AsyncHttpHelper.OnHttpListener<JSONObject?> {
            override fun onHttpListener(httpSuccess: Boolean, result: JSONObject?) {
                if (!httpSuccess || result == null) {
                    ApplicationUtil.showToast(this@LCChatActivity, getString(R.string.network_err))
                    return
                }
                val code = result.optInt("code")
                if (code != 200) {
                    val desc = result.optString("desc", getString(R.string.network_err))
                    ApplicationUtil.showToast(this@LCChatActivity, desc)
                    return
                }
                val data = result.optJSONObject("data")
                        ?: return
                val usable = data.optInt("result")
                if (usable == 2) {
                    PMLokApp.getInstance().showAccountDialog()
                    return
                }
                val msg = data.optJSONObject("msg")
                        ?: return
                val giftCount = msg.optString("gift_count")
                AppUser.getInstance().user.giftCount = giftCount.toInt()
                var needCount = 0
                when (sendWay) {
                    1 ->                         //电话
                        needCount = PreferenceHelper.getInstance().phoneGiftCount
                    5 ->                         // whatsapp
                        needCount = PreferenceHelper.getInstance().getWAGiftCount()
                    6 ->                         // twitter
                        needCount = PreferenceHelper.getInstance().twitterGiftCount
                    7 ->                         // facebook
                        needCount = PreferenceHelper.getInstance().facebookGiftCount
                }
                // Nothing is charged for an empty contact: when the balance covers the price but
                // there is nothing to reveal, a toast ends the flow. Example: price 30, balance
                // 50, empty contact gives the toast; a non-empty contact goes to requestCharge,
                // and so does a balance below the price, whose reply handleCharge maps to the
                // insufficient-balance dialog.
                if (AppUser.getInstance().user.giftCount >= needCount && TextUtils.isEmpty(finalWeixin)) {
                    val emptyTipRes: Int = when (sendWay) {
                        0 -> R.string.empty_wechat
                        1 -> R.string.empty_phone
                        2 -> R.string.empty_qq
                        5 -> R.string.empty_whatsapp
                        6 -> R.string.empty_twiiter
                        7 -> R.string.empty_facebook
                        else -> 0
                    }
                    if (emptyTipRes != 0) {
                        ApplicationUtil.showToast(this@LCChatActivity, getString(emptyTipRes))
                    }
                    return
                }
                this@LCChatActivity.requestCharge(sendWay)
                return
            }
        })
    }

    /**
     * sub_type and money depend on sendWay. Codes 0 and 2 add neither and send only the user id.
     */
    private fun requestCharge(sendWay: Int) {
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", chatUser!!.mId.toString())
        when (sendWay) {
            1 -> {
                params.put("sub_type", "38")
                params.put("money", PreferenceHelper.getInstance().phoneGiftCount.toString())
            }
            5 -> {
                params.put("sub_type", "106")
                params.put("money", PreferenceHelper.getInstance().getWAGiftCount().toString())
            }
            6 -> {
                params.put("sub_type", "102")
                params.put("money", PreferenceHelper.getInstance().twitterGiftCount.toString())
            }
            7 -> {
                params.put("sub_type", "104")
                params.put("money", PreferenceHelper.getInstance().facebookGiftCount.toString())
            }
        }
        viewModel.showLoading.value = true
        AppAsyncHttpHelper.httpsPost("/app/paycall/charge.php", params) { success: Boolean, result: JSONObject? ->
            viewModel.showLoading.postValue(false)
            handleCharge(success, result, sendWay)
        }
    }

    /**
     * Result 1 runs checkContactPermission again, so the contact dialog comes from a fresh check
     * rather than from this reply. Result 6 opens the insufficient-balance dialog with a recharge
     * type mapped from sendWay, for example 46 for sendWay 5.
     */
    private fun handleCharge(success: Boolean, result: JSONObject?, sendWay: Int) {
        AppLog.d("aaa", "CHARGE:" + result)
        if (!success || result == null) {
            ApplicationUtil.showToast(this, getString(R.string.network_err))
            return
        }
        if (result.optInt("code") != 200) {
            ApplicationUtil.showToast(this, result.optString("desc", getString(R.string.network_err)))
            return
        }
        val data = result.optJSONObject("data")
                ?: return
        when (data.optInt("result")) {
            1 -> checkContactPermission(sendWay)
            2 -> PMLokApp.getInstance().showAccountDialog()
            6 -> {
                val rechargeType = when (sendWay) {
                    0 -> 13
                    1 -> 15
                    2 -> 17
                    5 -> 46
                    6 -> 42
                    7 -> 44
                    else -> 1
                }
                val rechargeDialogFragment = InsufficientBalanceFragment
                        .newInstance(getString(R.string.hint_money_for_contact), rechargeType = rechargeType)
                DialogFragmentHelper.showDialogFragment(supportFragmentManager, rechargeDialogFragment)
            }
            else -> ApplicationUtil.showToast(this, result.optString("desc", getString(R.string.network_err)))
        }
    }

    /**
     * Title, copy label and contact text are set only for known sendWay codes. The copy button
     * works in every case.
     */
    private fun showContactDialog(sendWay: Int, weixin: String?) {
        val checkWeiXinDialog = Dialog(this, R.style.DialogTheme)
        checkWeiXinDialog.setContentView(R.layout.dialog_check_weixin)
        val tvDialogTitle = checkWeiXinDialog.findViewById<TextView>(R.id.dialog_title)
        val tvWeixin = checkWeiXinDialog.findViewById<TextView>(R.id.tv_weixin)
        val tvCopyWeiXin = checkWeiXinDialog.findViewById<TextView>(R.id.tv_copy)
        val copyTipsRes = when (sendWay) {
            0 -> R.string.wechat_number
            1 -> R.string.phone_number
            2 -> R.string.qq_number
            5 -> R.string.whatsapp_number
            6 -> R.string.twitter_number
            7 -> R.string.facebook_number
            else -> 0
        }
        if (copyTipsRes != 0) {
            tvDialogTitle.text = String.format(getString(R.string.anchor_contact), getString(copyTipsRes))
            tvCopyWeiXin.text = String.format(getString(R.string.copy_contact), getString(copyTipsRes))
            tvWeixin.text = weixin
        }
        checkWeiXinDialog.findViewById<View>(R.id.tv_copy).setOnClickListener {
            copyContact(weixin, checkWeiXinDialog,
                    sendWay)
        }
        checkWeiXinDialog.show()
    }

    /**
     * Copies the contact text as plain text, closes the dialog and confirms with a toast specific
     * to sendWay.
     */
    private fun copyContact(weixin: String?, checkWeiXinDialog: Dialog, sendWay: Int) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val cd = ClipData.newPlainText("text", weixin)
        clipboard.setPrimaryClip(cd)
        checkWeiXinDialog.dismiss()
        when (sendWay) {
            0 -> ApplicationUtil.showToast(this, R.string.wechat_number_has_copy)
            1 -> ApplicationUtil.showToast(this, R.string.phone_number_has_copy)
            2 -> ApplicationUtil.showToast(this, R.string.qq_number_has_copy)
            5 -> ApplicationUtil.showToast(this, R.string.whatsapp_number_has_copy)
            6 -> ApplicationUtil.showToast(this, R.string.twiiter_number_has_copy)
            7 -> ApplicationUtil.showToast(this, R.string.facebook_number_has_copy)
        }
    }

    /**
     * Back closes an open gift panel before it leaves the screen.
     */
    override fun onBackPressed() {
        if (panel != null && panelShowing) {
            panel!!.hidePanel()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Voice playback is stopped on every exit. When the app is closing all activities, the
     * navigation below is skipped. A screen opened from a notification reopens MainActivity with
     * the target id; otherwise the id and back2Mail go back as an OK result.
     */
    override fun finish() {
        if (chatAdapter != null) {
            chatAdapter!!.stopPlayVoice()
        }
        if (PMLokApp.getInstance().isFinishingAllActivity) {
            super.finish()
            return
        }
        if (fromNotification) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("chatTargetId", chatUser?.mId ?: 0)
            intent.putExtra("fromNotification", fromNotification)
            startActivity(intent)
        } else {
            val intent = Intent()
            intent.putExtra("chatTargetId", chatUser?.mId ?: 0)
            intent.putExtra("back2Mail", back2Mail)
            setResult(Activity.RESULT_OK, intent)
        }
        super.finish()
    }

    /**
     * Only warns once a quick-reply box passes 50 characters; the save handler is what enforces
     * the limit.
     */
    override fun afterTextChanged(s: Editable) {
        if (s.length > 50) {
            ApplicationUtil.showToast(this, R.string.max_word_count)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * The two overlays are sized to the input bar and made clickable, so a tap on the list or the
     * bar reaches onClick and closes the tab.
     */
    private fun showBottomPanel() {
        btn_plus!!.setImageResource(R.drawable.img_minus)
        ll_bottom_tab!!.visibility = View.VISIBLE
        ptr_chat_list_overlay!!.setOnClickListener(this)
        layout_chat_bottom_overlay!!.setOnClickListener(this)
        val layoutChatBottomOverlayParams = layout_chat_bottom_overlay!!.layoutParams
        layoutChatBottomOverlayParams.height = layout_chat_bottom!!.height
        layout_chat_bottom_overlay!!.layoutParams = layoutChatBottomOverlayParams
        ptr_chat_list_overlay!!.visibility = View.VISIBLE
        layout_chat_bottom_overlay!!.visibility = View.VISIBLE
    }

    /**
     * Removes the overlays' listeners as well as hiding them, and hands focus back to the message
     * box.
     */
    private fun resetBottomPanel() {
        btn_plus!!.setImageResource(R.drawable.img_plus)
        ll_bottom_tab!!.visibility = View.GONE
        ptr_chat_list_overlay!!.setOnClickListener(null)
        layout_chat_bottom_overlay!!.setOnClickListener(null)
        ptr_chat_list_overlay!!.visibility = View.GONE
        layout_chat_bottom_overlay!!.visibility = View.GONE
        et_chat_act_edit_msg!!.isFocusable = true
        et_chat_act_edit_msg!!.isFocusableInTouchMode = true
        et_chat_act_edit_msg!!.requestFocus()
    }

    /**
     * 礼物界面收起
     */
    override fun onHideEnd() {
        panelShowing = false
        view_overlay!!.visibility = View.GONE
    }

    /**
     * 礼物界面弹出
     */
    override fun onShowStart() {
        panelShowing = true
        // The balance is pushed into the panel each time it opens, because calls, contact
        // purchases and message replies change giftCount elsewhere.
        panel!!.setBalance(AppUser.getInstance().user.giftCount)
        view_overlay!!.visibility = View.VISIBLE
    }

    /**
     * Sex 1 users send the gift straight away. Other users ask the target for it through a message
     * typed in InputDialog.
     */
    override fun onPresent(present: Present?) {
        if (present == null) {
            return
        }
        if (AppUser.getInstance().user.sex == 1) {
            sendPresent(present, null, 0)
            return
        } else {
            showGiftInputDialog(present)
        }
    }

    /**
     * A blank entry falls back to the built-in want-some-gift text before demandGift runs.
     */
    private fun showGiftInputDialog(present: Present) {
        InputDialog(this).setListener { _: Int, sequence: CharSequence? ->
            demandGift(present, (if (TextUtils.isEmpty(sequence)) getString(R.string.want_some_gift) else sequence).toString())
        }.show()
    }

    override fun onCharge() {
        goToMembershipFromPanel()
    }

    /**
     * 赠送礼物
     *
     * @param present
     */
    fun sendPresent(present: Present,
                    listener: UserChatAdapter.ISendResentSuccess?, pid: Int) {
        // The cost is checked on the client first. Example: price 20, count 5 needs 100, so a
        // balance of 80 opens the recharge dialog without any request. The in-flight guard is
        // checked only after this, so a short balance is reported even while another send is
        // pending.
        val money = AppUser.getInstance().user.giftCount
        val needMoney = present.price * present.count
        if (money < needMoney) {
            val rechargeDialogFragment = InsufficientBalanceFragment
                    .newInstance(getString(R.string.no_money_tip), rechargeType = 1)
            DialogFragmentHelper.showDialogFragment(supportFragmentManager, rechargeDialogFragment)
            return
        }
        if (sendingGift) {
            return
        }
        sendingGift = true
        val requestParams = AsyncHttpHelper.RequestParams()
        requestParams.put("user_id", "" + chatUser!!.mId)
        requestParams.put("gid", "" + present.id)
        // A present of type 1 is sent with quantity 1 whatever its count; the type also goes out
        // as is_backpack.
        if (present.type == 1) {
            requestParams.put("num", "1")
        } else {
            requestParams.put("num", "" + present.count)
        }
        requestParams.put("is_backpack", "" + present.type)
        if (pid != 0) {
            requestParams.put("pid", pid.toString())
        }
        AppAsyncHttpHelper.httpsGet("/app/paycall/send_gift.php", requestParams, object : AsyncHttpHelper.OnHttpListener<JSONObject?> {
            override fun onHttpListener(httpSuccess: Boolean, result: JSONObject?) {
                sendingGift = false
                if (!httpSuccess || result == null) {
                    ApplicationUtil.showToast(this@LCChatActivity, getString(R.string.network_err))
                    return
                }
                val code = result.optInt("code")
                if (code != 200) {
                    return
                }
                // The animation plays and the first-chat gift id is recorded for any 200 reply,
                // before data.result is checked.
                SVGAUtils.getInstance().addGiftData(present, findViewById<SVGAImageView>(R.id.svga_super_gift), this@LCChatActivity)
                val id = "" + chatUser!!.mId
                FirstChatGiftManager.getInstance().addSendGiftId(id)
                val data = result.optJSONObject("data")
                        ?: return
                val dataResult = data.optInt("result")
                if (dataResult == 1) {
                    // Subtracts from the balance captured before the request, not from the current
                    // giftCount. The type 6 notice built here is the format that addMessage splits
                    // apart.
                    AppUser.getInstance().user.giftCount = money - needMoney
                    panel!!.setBalance(AppUser.getInstance().user.giftCount)
                    refreshBalance()
                    sendGiftMessageText(present.name + "x" + present.count + "<nu>" + present.img)
                    panel!!.refreshBackpackGift(present)
                    listener?.onSuccess()
                } else if (dataResult == 3) {
                    LCMembershipActivity2.start(this@LCChatActivity, 1, chatUser!!.mId)
                    ApplicationUtil.showToast(this@LCChatActivity, getString(R.string.no_money_tip))
                    return
                }
            }
        })
    }

    /**
     * Adapter callback after a picture send; it jumps the list to the newest row.
     */
    override fun sendPicCallBack() {
        scrollToBottomDelayed()
    }

    private fun sendMessageContent(msgType: Int, content: String, voiceTime: Int, operateSend: Boolean) {
        val user = AppUser.getInstance().user
        if (user != null && user.sex == 1) {
            sendMessageChecked(msgType, content, voiceTime, operateSend)
        } else {
            sendMessageChecked(msgType, content, voiceTime, operateSend)
        }
    }

    /**
     * Checks network, then records a sent message with FirstChatGiftManager, which happens before
     * the content checks run. Content made only of spaces or control characters is rejected, and
     * so is anything over 200 characters; for example, 201 characters is rejected. Type 1 waits
     * for the server; other types are appended locally.
     */
    private fun sendMessageChecked(msgType: Int, content: String, voiceTime: Int, operateSend: Boolean) {
        if (!ApplicationUtil.checkNetwork(PMLokApp.getInstance())) {
            ApplicationUtil.showToast(PMLokApp.getInstance(), R.string.please_check_network)
            return
        }
        FirstChatGiftManager.getInstance().setHasMessageCount(1)
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(content.trim { it <= ' ' })) {
            ApplicationUtil.showToast(this, R.string.empty_content)
            return
        }
        if (content.length > 200) {
            ApplicationUtil.showToast(this, R.string.content_too_long)
            return
        }
        if (msgType == 1) {
            sendMessageHttp(content, operateSend, msgType, voiceTime)
        } else {
            storeAndSendMessage(msgType, content, voiceTime, operateSend)
        }
    }

    private fun sendGiftMessageText(gift: String) {
        sendTypeSixMessage(gift)
    }

    /**
     * Public path for a local content type 3 message; it passes the same checks as typed text but
     * makes no server request.
     */
    fun notifyAndSave(text: String) {
        sendMessageContent(3, text, 0, false)
    }

    private fun sendTypeSixMessage(messageData: String) {
        sendMessageContent(6, messageData, 0, false)
    }

    /**
     * Posts one text message. operate_type is 1 only for script answers. A reply with code 200 and
     * data.result 1 overwrites the gift count, chat coin and chat key from data.msg, saves the
     * user and only then appends the message. Any other reply leaves the list unchanged, so a
     * refused message never appears.
     */
    private fun sendMessageHttp(content: String?, operateSend: Boolean, msgType: Int,
                                voiceTime: Int) {
        val requestParams = AsyncHttpHelper.RequestParams()
        requestParams.put("type", "4")
        requestParams.put("user_id", "" + chatUser!!.mId)
        requestParams.put("msg_type", "2")
        requestParams.put("content", content)
        requestParams.put("sid", "-1")
        requestParams.put("sids", "")
        requestParams.put("operate_type", if (operateSend) "1" else "0")
        requestParams.put("single_message_cost_type", "" + PMLokApp.getInstance().userConfigManager.getMsgCostType())
        if (msgType == 1) {
            // Only typed text drives the sending indicator; any reply, success or failure, clears
            // it.
            viewModel.sendingMsg.value = true
        }
        AppAsyncHttpHelper.httpsGet("/app/mailbox/send_message.php", requestParams, object : AsyncHttpHelper.OnHttpListener<JSONObject?> {
            override fun onHttpListener(httpSuccess: Boolean, result: JSONObject?) {
                viewModel.sendingMsg.postValue(false);
                if (!checkSendOk(httpSuccess, result)) return
                val isOk = result != null && result.optInt("code") == 200
                if (!isOk) {
                    ApplicationUtil.showToast(this@LCChatActivity, result?.optString("desc", getString(R.string.network_err)))
                }
                val data = result?.optJSONObject("data")
                if (data == null || data.optInt("result") != 1) return
                val msg = data.optJSONObject("msg") ?: return
                val giftCount = msg.optInt("gift_count")
                val chatCoin = msg.optString("chat_coin")
                val chatKey = msg.optInt("chat_key")
                AppUser.getInstance().user.giftCount = giftCount
                AppUser.getInstance().user.chat_coin = chatCoin
                AppUser.getInstance().user.chat_key = chatKey
                AppUser.getInstance().saveUser()
                refreshBalance()
                storeAndSendMessage(msgType, content, voiceTime, operateSend)
            }
        })
    }

    /*发送语音*/
    fun sendVoiceMsg(recordTime: Long) {
        // Puts the local recording path in the message content as a content type 2 message
        // appended locally. The duration is narrowed from Long to Int seconds.
        sendMessageContent(2, recordFile!!, recordTime.toInt(), false)
    }

    /**
     * The shared tail for every appended outgoing message: it records, shows and persists the
     * message and upserts the target. The current photoType is stamped on whatever type is stored.
     */
    private fun storeAndSendMessage(messageType: Int, content: String?, voiceTime: Int,
                                    operateSend: Boolean) {
        val message = ChatMessage(chatUser!!.mId)
        message.mContent = content
        message.mContentType = messageType
        message.mVoiceTime = voiceTime
        message.mPhotoType = photoType
        message.mTime = System.currentTimeMillis()
        message.mIsMine = true
        chatUser!!.mMsgList!!.add(message)
        upsertChatTarget()
        refreshMessages()
        // Gift notices keep the edit box, so text the user was typing is not lost when a gift is
        // sent.
        if (messageType != 6) {
            et_chat_act_edit_msg!!.setText("")
        }
        saveChatTargetMessage(AppUser.getInstance().user.id, chatUser!!)
        val activity = PMLokApp.getInstance().mainActivity
        // Without a main activity the reply date and trusteeship are left untouched.
        if (activity != null) {
            AppUser.getInstance().setChatReplyDate()
            activity.cancleTrusteeShip()
        }
    }

    /**
     * 询问礼物
     *
     * @param present
     * @param content
     */
    private fun demandGift(present: Present, content: String) {
        // Network failures are silent. A 200 reply with data.result 1 appends the request card via
        // sendGiftMessage, and any other result shows the ask-gift failure toast.
        val requestParams = AsyncHttpHelper.RequestParams()
        requestParams.put("user_id", chatUser!!.mId.toString())
        requestParams.put("gid", present.id.toString())
        requestParams.put("num", present.count.toString())
        requestParams.put("content", content)
        AppAsyncHttpHelper.httpsPost("/app/earn/demand_gift.php", requestParams, object : AsyncHttpHelper.OnHttpListener<JSONObject?> {
            override fun onHttpListener(httpSuccess: Boolean, result: JSONObject?) {
                if (!httpSuccess || result == null) {
                    return
                }
                val code = result.optInt("code")
                if (code != 200) {
                    ApplicationUtil.showToast(this@LCChatActivity, result.optString("desc", getString(R.string.network_err)))
                    return
                }
                val data = result.optJSONObject("data")
                        ?: return
                if (data.optInt("result") == 1) {
                    sendGiftMessage(present, content)
                } else {
                    ApplicationUtil.showToast(this@LCChatActivity, R.string.ask_gift_request_fail)
                }
            }
        })
    }

    /**
     * Builds the card as hand-made JSON of content type 7. Only the tip goes through
     * JSONObject.quote; the other fields are written in as they are. The card is appended and
     * saved locally, because demandGift already reached the server.
     */
    private fun sendGiftMessage(present: Present, content: String?) {
        val hint = ChatMessage(chatUser!!.mId)
        var tip = content
        if (TextUtils.isEmpty(tip)) {
            tip = getString(R.string.want_some_gift)
        }
        hint.mContent = "{\"tip\":" + JSONObject.quote(tip) + ",\"count\":" + present.count + ",\"id\":" + +present.id + ",\"hits\":" + present.hits + ",\"img\":\"" + present.img + "\",\"price\":" + present.price + ",\"name\":\"" + present.name + "\"}"
        hint.mContentType = 7
        hint.mTime = System.currentTimeMillis()
        hint.mIsMine = true
        chatUser!!.mMsgList!!.add(hint)
        upsertChatTarget()
        refreshMessages()
        saveChatTargetMessage(AppUser.getInstance().user.id, chatUser!!)
    }

    /**
     * Java callers see this accessor as chatViewModel().
     */
    @JvmName("chatViewModel")
    fun getViewModel(): ChatViewModel = viewModel

    /** A photo or voice message was sent: the balance shown follows the counters the reply set. */
    fun onSendSuccess() {
        refreshBalance()
    }

    private fun showLoadingChanged(isLoadingDialog: Boolean) {}
    /**
     * A true result refreshes the message list; the balance text is not refreshed here.
     */
    override fun onMoneyChanged(result: Boolean, msg: String) {
        if (result) {
            refreshMessages()
        }
    }

    /**
     * Sex 1 callers skip the price check with free video time, or when forced-VIP calling is on
     * and they are not noble; the call screen handles that case. A priced target needs
     * CommonUtil.canCall, and an unpriced one needs a balance of at least 100. Example: price 0
     * with a balance of 80 opens the recharge dialog. Other callers need a bound phone and
     * identity verification, and they open the call screen without a result code.
     */
    fun videoChat() {
        if (chatUser == null) {
            return
        }

        //男
        if (AppUser.getInstance().user.sex == 1) {
            if (AppUser.getInstance().user.super_free_video_time > 0) {
                LCVideoChatViewActivity.startForResult(this, buildCall(1), 50, false)
                return
            }
            if (AppUser.getInstance().user.registerCallForceVip == 1 && PreferenceHelper.getInstance().getCallForceVip() == 1 && AppUser.getInstance().user.noble == 0) {
                LCVideoChatViewActivity.startForResult(this, buildCall(1), 50, false)
                return
            }
            if (chatUser!!.mVideoPrice > 0) {
                if (CommonUtil.canCall(chatUser!!.mVideoPrice)) {
                    LCVideoChatViewActivity.startForResult(this, buildCall(1), 50, false)
                } else {
                    var rechargeDialogFragment = InsufficientBalanceFragment
                        .newInstance(getString(R.string.need_money_to_video_chat),
                            price = chatUser?.mVideoPrice,
                            rechargeType = 6,
                            userId = chatUser?.mId)
                    DialogFragmentHelper.showDialogFragment(supportFragmentManager, rechargeDialogFragment)
                }
            } else {
                if (AppUser.getInstance().user.giftCount < 100) {
                    var rechargeDialogFragment = InsufficientBalanceFragment
                        .newInstance(getString(R.string.need_money_to_video_chat),
                            price = chatUser?.mVideoPrice,
                            rechargeType = 6,
                            userId = chatUser?.mId)
                    DialogFragmentHelper.showDialogFragment(supportFragmentManager, rechargeDialogFragment)
                } else {
                    LCVideoChatViewActivity.startForResult(this, buildCall(1), 50, false)
                }
            }
        }
        //女
        else {
            if (AppUser.getInstance().user.isBinding() == "1") {
                if (AppUser.getInstance().user.is_identity() != 1) {
                    showAuthDialog(getString(R.string.can_not_video_without_anthentication))
                } else {
                    val bundle = Bundle()
                    bundle.putSerializable(LCVideoChatViewActivity.PARAM_CALL, buildCall(1))
                    ApplicationUtil.jumpToActivity(this, LCVideoChatViewActivity::class.java, bundle)
                }
            } else {
                ApplicationUtil.jumpToActivity(this, LCBindPhoneActivity::class.java, null)
            }
        }
    }

    /**
     * Mirrors videoChat for audio with request code 51 and a 50-coin floor for unpriced targets.
     * Example: price 0 with a balance of 60 starts the call.
     */
    private fun startAudioCall() {
        if (chatUser == null) {
            return
        }
        //男
        if (AppUser.getInstance().user.sex == 1) {
            if (AppUser.getInstance().user.super_free_video_time > 0) {
                LCAudioChatViewActivity.startForResult(this, buildCall(2), 51)
                return
            }
            if (AppUser.getInstance().user.registerCallForceVip == 1 && PreferenceHelper.getInstance().getCallForceVip() == 1 && AppUser.getInstance().user.noble == 0) {
                LCAudioChatViewActivity.startForResult(this, buildCall(2), 51)
                return
            }
            if (chatUser!!.mAudioPrice > 0) {
                if (CommonUtil.canCall(chatUser!!.mAudioPrice)) {
                    LCAudioChatViewActivity.startForResult(this, buildCall(2), 51)
                } else {
                    var rechargeDialogFragment = InsufficientBalanceFragment
                        .newInstance(getString(R.string.need_money_to_audio_chat),
                            price = chatUser?.mAudioPrice,
                            rechargeType = 6,
                            userId = chatUser?.mId)
                    DialogFragmentHelper.showDialogFragment(supportFragmentManager, rechargeDialogFragment)
                }
            } else {
                if (AppUser.getInstance().user.giftCount < 50) {
                    var rechargeDialogFragment = InsufficientBalanceFragment
                        .newInstance(getString(R.string.need_money_to_audio_chat),
                            price = chatUser?.mAudioPrice,
                            rechargeType = 6,
                            userId = chatUser?.mId)
                    DialogFragmentHelper.showDialogFragment(supportFragmentManager, rechargeDialogFragment)
                } else {
                    LCAudioChatViewActivity.startForResult(this, buildCall(2), 51)
                }
            }
        } else {
            if (AppUser.getInstance().user.isBinding() == "1") {
                if (AppUser.getInstance().user.is_identity() != 1) {
                    showAuthDialog(getString(R.string.can_not_audio_chat))
                } else {
                    val bundle = Bundle()
                    bundle.putSerializable(LCAudioChatViewActivity.PARAM_CALL, buildCall(2))
                    ApplicationUtil.jumpToActivity(this, LCAudioChatViewActivity::class.java, bundle)
                }
            } else {
                ApplicationUtil.jumpToActivity(this, LCBindPhoneActivity::class.java, null)
            }
        }
    }

    /**
     * Describes an outgoing call that has no server call id yet, hence -1 and receiver false.
     */
    private fun buildCall(type: Int): Call {
        val call = Call()
        call.callId = -1
        call.callMass = 0
        call.setAVideo(buildAVideo())
        call.setReceiver(false)
        call.type = type
        return call
    }

    /**
     * The second action opens LCMembershipActivity2 rather than a dedicated verification screen.
     */
    private fun showAuthDialog(tips: String) {
        ThemeDialog(this).setMessageTips(tips)
                .setItems(arrayOf(getString(R.string.cancel_date_obj), getString(R.string.go_anthentication)))
                .setOnActionClickListener { index: Int -> if (index == 1) ApplicationUtil.jumpToActivity(this@LCChatActivity, LCMembershipActivity2::class.java, Bundle()) }
                .show()
    }

    /**
     * photoType is fixed before the picker opens and stays in effect through the upload and any
     * messages stored afterwards, until the next picker call resets it.
     */
    private fun showPhotoPicker(chargePhoto: Boolean) {
        photoType = if (chargePhoto) 1 else 0
        PhotoDialog(this).setTitle(getString(R.string.pick_photo))
                .setItems(arrayOf(getString(R.string.take_photo), getString(R.string.photo)))
                .setOnActionClickListener { index: Int ->
                    if (index == 0) {
                        requestCameraPermissionForCameraPicMsg()
                    } else {
                        requestWritePermissionForGalleryPicMsg()
                    }
                }
                .show()
    }

    /**
     * Returns true only for a successful HTTP call with code 200. On a non-200 reply the data
     * string selects a follow-up: force_vip opens a noble offer, force_gift offers the first-chat
     * gift when a gift model exists, and chat_coin_not_enough opens the chat-coin recharge.
     * Anything else shows the server's desc.
     */
    fun checkSendOk(httpSuccess: Boolean, result: JSONObject?): Boolean {
        if (!httpSuccess || result == null) {
            ApplicationUtil.showToast(this, result?.optString("desc", getString(R.string.network_err)) ?: getString(R.string.network_err))
            return false
        }
        val code = result.optInt("code")
        if (code != 200) {
            val data = result.optString("data")
            if (!TextUtils.isEmpty(data)) {
                when (data) {
                    "force_vip" -> {
                        // 强制vip
                        val rechargeDialogFragment = RechargeDialogFragment.newInstance(R.drawable.gz_hg,
                                result.optString("desc", getString(R.string.neeo_noble_to_chat)),
                                getString(R.string.jxds),
                                getString(R.string.get_noble), 2, 2)
                        DialogFragmentHelper.showDialogFragment(supportFragmentManager, rechargeDialogFragment)
                    }
                    "force_gift" -> {
                        val model = FirstChatGiftManager.getInstance().giftModel
                        if (model != null) {
                            val desc = result.optString("desc", getString(R.string.not_chat_without_gift))
                            val rechargeDialogFragment = RechargeDialogFragment.newInstance(R.drawable.gz_hg, desc,
                                    getString(R.string.send_gift),
                                    getString(R.string.get_noble), 2, 2,
                                    object : RechargeDialogFragment.BtnClickListener {
                                        override fun onClick(isCancle: Boolean) {
                                            // The listener's true flag triggers the gift dialog;
                                            // false does nothing here.
                                            if (isCancle) {
                                                sendFirstChatGift(model)
                                            }
                                        }
                                    })
                            DialogFragmentHelper.showDialogFragment(supportFragmentManager, rechargeDialogFragment)
                        }
                    }
                    "chat_coin_not_enough" -> {
                        showChatCoinNotEnough()
                    }
                    else -> ApplicationUtil.showToast(this, result.optString("desc", getString(R.string.network_err)))
                }
            } else {
                ApplicationUtil.showToast(this, result.optString("desc", getString(R.string.network_err)))
            }
            return false
        }
        return true
    }

    private fun sendFirstChatGift(model: FirstChatGiftModel) {
        val dialog = FirstChatGiftDialog(this, model, R.style.DialogTheme)
        // The gift is sent with no success listener and pid 0, through the same balance check as
        // panel gifts.
        dialog.setOnActionClickListener { sendPresent(toPresent(model), null, 0) }
        dialog.show()
    }

    /**
     * Only count, id, image, name and price are copied, so the type stays at its default and
     * sendPresent sends the real count.
     */
    private fun toPresent(giftModel: FirstChatGiftModel): Present {
        val present = Present()
        present.count = giftModel.count
        present.id = giftModel.id.toInt()
        present.img = giftModel.img
        present.name = giftModel.name
        present.price = giftModel.price.toInt()
        return present
    }

    private fun setChatting(chatting: Boolean) {
        if (PMLokApp.getInstance().mainActivity != null) {
            PMLokApp.getInstance().mainActivity.chatManager.setIsChatting(chatting)
        }
    }

    /**
     * Recharge type 48 is the same value the recharge button passes to LCChatCoinRechargeActivity.
     */
    private fun showChatCoinNotEnough() {
        val msg = getString(R.string.hint_chat_coin_money)
        val inputTipFragment = InsufficientBalanceFragment.newInstance(msg, 2, rechargeType = 48)
        DialogFragmentHelper.showDialogFragment(supportFragmentManager, inputTipFragment)
    }

    /**
     * Each typing notice restarts the four-second timer, so steady typing keeps the text up.
     * Example: notices at 0 s and 3 s bring the nickname back at 7 s.
     */
    private fun showInputingTitle() {
        if (findViewById<TextView>(R.id.header_tv_title) != null) {
            val tvTitle = findViewById<TextView>(R.id.header_tv_title)
            tvTitle.setText(R.string.inputing)
            titleHandler!!.removeCallbacks(titleRunnable)
            titleHandler!!.postDelayed(titleRunnable, 4000)
        }
    }

    /**
     * The panel is closed after the membership page is started, so it is not left open on return.
     */
    private fun goToMembershipFromPanel() {
        LCMembershipActivity2.start(this, 1, chatUser!!.mId)
        if (panel != null && panelShowing) {
            panel!!.hidePanel()
        }
    }

    private fun setNotChatting() {
        if (PMLokApp.getInstance().mainActivity != null) {
            PMLokApp.getInstance().mainActivity.chatManager.setIsChatting(false)
        }
    }

    /**
     * Plays the animation only for gifts whose sender is the current target.
     */
    private fun onReceivePresent(callId: Int, present: Present?) {
        if (present == null) {
            return
        }
        val id = present.senderUid
        if (id == chatUser!!.mId) {
            SVGAUtils.getInstance().addGiftData(present, findViewById<SVGAImageView>(R.id.svga_super_gift), this)
        }
    }

    fun showPhotoTipDialog(present: Present, listener: UserChatAdapter.ISendResentSuccess?, pid: Int) {
        // The first action sends the gift with the caller's listener and pid; the icon and count
        // are set after show.
        val dialog = ChatPhotoDialog(this)
                .setActionClickListener { index ->
                    if (index == 0) {
                        sendPresent(present, listener, pid)
                    } else {
                        photoTipDialog!!.dismiss()
                    }
                }
        dialog.show()
        dialog.setPresentIcon(present.img)
        dialog.setPresentNum(present.count)
    }

    fun addMessage(newMsg: ChatMessage, giftId: Int) {
        // Incoming messages are added to the list and shown but not saved or upserted here.
        chatUser!!.mMsgList!!.add(newMsg)

        refreshMessages()
        if (newMsg.mContentType == 6) {
            val content = newMsg.mContent
            // Reverses the format built in sendPresent: "Rosex3<nu>url" gives "Rose" and "3"; the
            // split is at the x before the count, so "Boxx3" gives "Box". Fewer than two parts
            // skip the banner.
            val parts = content.split("<nu>").toTypedArray()
            val details = parts[0].split(Regex("x(?=\\d+$)")).toTypedArray()
            if (details.size >= 2) {
                // isMine false makes the target the banner's sender and the current user its
                // receiver.
                showTrumpet(false, details[0], details[1])
            }
        }
    }

    fun addMessage(newMsg: ChatMessage) {
        addMessage(newMsg, 0)
    }

    /**
     * Passing -1 keeps the content type a new ChatMessage starts with. Unlike addMessage, this
     * upserts the target in the main chat manager.
     */
    fun insertAudioMsg(message: String?, isMine: Boolean, type: Int) {
        val chatMessage = ChatMessage(chatUser!!.mId)
        chatMessage.mContent = message
        chatMessage.mTime = System.currentTimeMillis()
        chatMessage.mIsMine = isMine
        if (type != -1) {
            chatMessage.mContentType = type
        }
        chatUser!!.mMsgList!!.add(chatMessage)
        upsertChatTarget()
        refreshMessages()
    }

    /**
     * Sends the chosen answer as text with operate_type 1, then marks the question answered in the
     * script manager, in the in-memory copy matched by _id and in the database. These marks are
     * made right away, without waiting for the server's reply.
     */
    fun updateScriptAnswerStatus(message: ChatMessage, answerType: Int) {
        val text =
            if (answerType == 1) message.answer_one else message.answer_two
        sendMessageContent(1, text, 0, true)
        UserScriptManager.getInstance().refreshQuestionScriptAnswerStatus(chatUser!!.mId, message.getMMsgId(), true)
        chatUser!!.mMsgList?.apply {
            for (chatMessage in this) {
                if (message.get_id() == chatMessage.get_id()) {
                    chatMessage.setHasAnwser(true)
                    message.setHasAnwser(true)
                    chatMessage.setAnswerType(answerType)
                    message.setAnswerType(answerType)
                    break
                }
            }
            refreshMessages()
        }
        DaoUtils.getChatMessageManager().updateMessage(message)
    }

    /**
     * Does nothing without a main activity or without an entry for this target. The async status
     * update runs only when setKeepLevel reports a change.
     */
    private fun updateChatKeepLevel(chatUser: ChatUser, chatKeepLevelSecond: Int) {
        val chatTarget = PMLokApp.getInstance().mainActivity?.chatManager?.getChatTarget(chatUser.mId) ?: return
        if (chatTarget.setKeepLevel(chatKeepLevelSecond)) {
            PMLokApp.getInstance().mainActivity.chatManager.asyncUpdateTargetChatStatus(chatTarget)
        }
    }

    // Shows the time on the first message and on every message more than two minutes after the previous one
    private fun setStartTimes(user: ChatUser?) {
        if (user == null || user.mMsgList == null) {
            return
        }
        // lastTime moves on for every message, so each gap is measured from the message just
        // before it, not from the last one that shows a time. Example: 10:00, 10:01:30, 10:03
        // shows a time only on the first. Messages that match neither branch keep any showTime
        // they already had.
        var lastTime = 0L
        for (i in 0 until user.mMsgList.size) {
            val message = user.mMsgList[i]
            if (i == 0) {
                user.mMsgList[i].setShowTime(ChatTimeLogic.getMessageTime(message.mTime))
            } else if (!ChatTimeLogic.isBettewTowMinute(lastTime, message.mTime)) {
                user.mMsgList[i].setShowTime(ChatTimeLogic.getMessageTime(message.mTime))
            }
            lastTime = message.mTime
        }
    }

    /**
     * The name has second precision, so two recordings started in the same second share a file.
     */
    @Throws(IOException::class)
    private fun createAmrFilePath(): String {
        val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH)
        val date = Date(System.currentTimeMillis())
        val filename = sdf.format(date)
        val amrFile = File(getExternalFilesDir("temp"), "$filename.amr")
        return amrFile.path
    }

    /**
     * Does nothing before initView has created the handler. The banner goes to the handler as a
     * SHOW message carrying the Trumpet.
     */
    private fun showTrumpet(isMine: Boolean, giftName: String, num: String) {
        if (trumpetHandler != null) {
            val trumpet = Trumpet()
            if (isMine) {
                trumpet.sender = AppUser.getInstance().user.nickName
                trumpet.receiver = chatUser!!.mNickname
            } else {
                trumpet.sender = chatUser!!.mNickname
                trumpet.receiver = AppUser.getInstance().user.nickName
            }
            trumpet.present = giftName
            trumpet.count = num
            val msg = trumpetHandler!!.obtainMessage()
            msg.obj = trumpet
            msg.what = TrumpetHandler.SHOW
            trumpetHandler!!.sendMessage(msg)
        }
    }

    /**
     * Lets outside callers check whether an event belongs to the open chat before routing it here.
     */
    fun isCurrTarget(targetId: Int): Boolean {
        return chatUser!!.mId == targetId
    }

    /**
     * Pushes the current target, including its latest message, into the main chat manager when one
     * exists.
     */
    private fun upsertChatTarget() {
        if (PMLokApp.getInstance().mainActivity != null) {
            PMLokApp.getInstance().mainActivity.chatManager.upsertChatTarget(chatUser)
        }
    }

    /**
     * Runs on the main thread. Translation events for other users are ignored, and a match rebinds
     * the rows so translated text shows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateTranslate(translateEvent: TranslateEvent) {
        if (chatUser != null && chatUser!!.mId == translateEvent.userId) {
            chatAdapter?.notifyDataSetChanged();
        }

    }

    /**
     * The two states that onRecordStart, onRecordStop and startRecordingCheck use to coordinate
     * with the asynchronous permission result.
     */
    enum class RecordStatus {
        STOP, RECORDING
    }

    companion object
}
