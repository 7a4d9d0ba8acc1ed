/*
 * Renders one chat user's messages in a list. Each row's text, photo and answer buttons are chosen
 * from the message's content type. Voice playback state is kept here: player is the single
 * MediaPlayer, and playing is the message it plays, so that message's row shows the playing text.
 * playVoice, stopPlayVoice and notifyProgress keep the two fields in step and rebind the list when
 * they change. The overridden notifyDataSetChanged also calls the sendPic listener whenever the
 * newest message is a photo of mine.
 */
package com.evnolio.live.adatper

import android.media.MediaPlayer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.activity.LCChatActivity
import com.evnolio.live.bean.ChatMessage
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.db.utils.DaoUtils
import com.evnolio.live.present.bean.Present
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.util.ImageHelper
import com.google.gson.Gson
import com.tbruyelle.rxpermissions3.RxPermissions
import org.json.JSONObject

/**
 * The chat's rows: the target's messages, mine on the right. Voice rows play their clip when tapped, photo rows show
 * the photo, gift lines and gift requests show the gift. A scripted question shows its two answers to tap, then the one chosen.
 */
class UserChatAdapter(private val activity: LCChatActivity, private val chatUser: ChatUser?,
                      @Suppress("UNUSED_PARAMETER") rxPermissions: RxPermissions) : BaseAdapter() {
    private var sendPicListener: SendPicListener? = null
    /**
     * The single clip player. It is released and nulled whenever playback stops, so at most one
     * clip plays at a time.
     */
    private var player: MediaPlayer? = null
    /**
     * The message whose clip is playing, compared by identity in getView and playVoice; null when
     * nothing plays.
     */
    private var playing: ChatMessage? = null

    fun setOnSendPicListener(l: SendPicListener) {
        sendPicListener = l
    }

    override fun getCount() = chatUser?.mMsgList?.size ?: 0

    /**
     * Throws when chatUser is null, but getCount gives 0 in that case, so the list has no
     * positions to ask for.
     */
    override fun getItem(position: Int): ChatMessage = chatUser!!.mMsgList[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.item_chat_message, parent, false)
        val message = getItem(position)
        val tvTime = view.findViewById<TextView>(R.id.tv_time)
        tvTime.text = message.showTime
        // A null or empty showTime hides the time line, so only rows that carry a time header show
        // one.
        tvTime.visibility = if (message.showTime.isNullOrEmpty()) View.GONE else View.VISIBLE
        view.findViewById<LinearLayout>(R.id.ll_bubble).gravity = if (message.mIsMine) Gravity.END else Gravity.START
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val ivPhoto = view.findViewById<ImageView>(R.id.iv_photo)
        // A recycled row may still hold the previous message's photo and click listeners, so every
        // bind clears them before the type branch sets its own.
        ivPhoto.visibility = View.GONE
        tvContent.setOnClickListener(null)
        ivPhoto.setOnClickListener(null)
        when (message.mContentType) {
            2 -> {
                tvContent.text = activity.getString(if (message === playing) R.string.voice_playing else R.string.voice_seconds, message.mVoiceTime)
                tvContent.setOnClickListener { playVoice(message) }
            }
            3 -> {
                tvContent.text = activity.getString(if (message.mPhotoType == 0) R.string.photo_message else R.string.charge_photo)
                ivPhoto.visibility = View.VISIBLE
                // the other side's charged photo shows blurred, and a tap offers its gift, until the gift is sent
                val parts = message.mContent.split("<nu>")
                if (message.mPhotoType == 1 && parts.size > 1) {
                    ImageHelper.loadBlurImage(parts[0], ivPhoto, 10, R.drawable.ic_album_default_small)
                    val gift = Gson().fromJson(parts[1], Present::class.java)
                    // The callback from unlocked is what switches this message to photo type 2
                    // once the gift has been sent.
                    ivPhoto.setOnClickListener { activity.showPhotoTipDialog(gift, unlocked(message), message.mMsgId.toInt()) }
                } else {
                    GlideUtil.loadImage(ivPhoto, parts[0], R.drawable.ic_album_default_small)
                }
            }
            6 -> {
                // The first part fills the gift line text. A second part, when present, is loaded
                // as the icon in the photo view; otherwise the photo stays hidden.
                val parts = message.mContent.split("<nu>")
                tvContent.text = activity.getString(R.string.gift_line, parts[0])
                if (parts.size > 1) {
                    ivPhoto.visibility = View.VISIBLE
                    GlideUtil.loadImage(ivPhoto, parts[1], R.drawable.ic_present)
                }
            }
            7 -> {
                // Type 7 content is a JSON object; optString and optInt give an empty string or 0
                // for missing keys.
                val request = JSONObject(message.mContent)
                tvContent.text = activity.getString(R.string.gift_request_line, request.optString("tip"), request.optString("name"), request.optInt("count"))
            }
            // Types 10 and 11 share the request text; only 12 shows it as expired.
            10, 11, 12 -> tvContent.setText(if (message.mContentType == 12) R.string.video_request_expired else R.string.video_request)
            13 -> tvContent.setText(R.string.hint_chat_coin)
            else -> tvContent.text = message.mContent
        }
        val answers = listOf(R.id.tv_answer_one to message.answer_one, R.id.tv_answer_two to message.answer_two)
        answers.forEachIndexed { i, (id, answer) ->
            val tvAnswer = view.findViewById<TextView>(id)
            tvAnswer.text = answer
            // While the script is unanswered, both non-null answers show. Once it is answered,
            // only the chosen one stays, with answerType 1 meaning the first and 2 the second. For
            // example, hasAnwser true and answerType 2 hides the first button and shows the
            // second.
            tvAnswer.visibility = if (answer != null && (!message.hasAnwser || message.answerType == i + 1)) View.VISIBLE else View.GONE
            // Taps after answering do nothing; the activity is told the choice as i + 1.
            tvAnswer.setOnClickListener { if (!message.hasAnwser) activity.updateScriptAnswerStatus(message, i + 1) }
        }
        return view
    }

    /** A photo I sent was added last: the chat scrolls down to it. */
    override fun notifyDataSetChanged() {
        super.notifyDataSetChanged()
        // Only the newest message counts: a list ending in the other side's photo, or in my text,
        // sends no callback.
        val last = chatUser?.mMsgList?.lastOrNull() ?: return
        if (last.mIsMine && last.mContentType == 3) sendPicListener?.sendPicCallBack()
    }

    /** The charged photo's gift was sent: it shows (photo type 2), and the chat store keeps it so. */
    private fun unlocked(message: ChatMessage) = object : ISendResentSuccess {
        override fun onSuccess() {
            message.mPhotoType = 2
            // Saving it keeps the photo unlocked when the chat is loaded again; the rebind then
            // loads it unblurred.
            DaoUtils.getChatMessageManager().updateMessage(message)
            notifyDataSetChanged()
        }
    }

    /** Marks as finished the clip that stopped playing. */
    fun notifyProgress() {
        // Clears playing without rebinding, so the row keeps its playing text until the next
        // notify.
        if (player?.isPlaying != true) playing = null
    }

    private fun playVoice(message: ChatMessage) {
        // playing is saved before stopPlayVoice clears it, so a tap on the clip already playing
        // stops it instead of restarting it.
        val wasPlaying = playing
        stopPlayVoice()
        if (wasPlaying === message) return
        try {
            player = MediaPlayer().apply {
                setDataSource(message.mContent)
                // On completion, stopPlayVoice releases the player and rebinds, which turns the
                // row back to its seconds text.
                setOnCompletionListener { stopPlayVoice() }
                // prepare blocks the calling thread, here the tap's thread, until the clip is
                // ready.
                prepare()
                start()
            }
            playing = message
        } catch (e: Exception) {
            player?.release()
            player = null
        }
        notifyDataSetChanged()
    }

    fun stopPlayVoice() {
        player?.release()
        player = null
        // Rebinds only when a clip was marked playing, so stopping with nothing playing triggers
        // no redraw.
        if (playing != null) {
            playing = null
            notifyDataSetChanged()
        }
    }

    interface SendPicListener {
        fun sendPicCallBack()
    }

    interface ISendResentSuccess {
        fun onSuccess()
    }
}
