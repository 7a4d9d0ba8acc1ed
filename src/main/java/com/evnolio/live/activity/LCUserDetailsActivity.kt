/*
 * Loads the user's details from user_detail.php on open and fills in the name, signature and
 * avatar. Only then does it wire Chat, which turns the reply into a ChatUser with the locally
 * stored messages and opens LCChatActivity with it as JSON.
 */
package com.evnolio.live.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.bean.ChatUser
import com.evnolio.live.db.utils.DaoUtils
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil
import com.evnolio.live.util.GlideUtil
import com.google.gson.Gson

/** Another user's details ("USER_ID"); the server counts the opening as a visit. Chat opens the chat with the user. */
class LCUserDetailsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_details)
        findViewById<View>(R.id.header_img_btn_back).setOnClickListener { finish() }
        val params = AsyncHttpHelper.RequestParams()
        params.put("user_id", intent.getStringExtra("USER_ID"))
        // A failed or rejected reply leaves the views as the layout has them, and Chat is never
        // wired, so tapping it does nothing.
        AppAsyncHttpHelper.httpsGet("/app/user/user_detail.php", params) { success, obj ->
            if (!CommonUtil.isResponseOk(this, success, obj)) return@httpsGet
            val user = obj.optJSONObject("data") ?: return@httpsGet
            findViewById<TextView>(R.id.tv_nick).text = user.optString("nickname")
            // The as? cast leaves an absent, JSON-null or non-text value as null, whereas
            // optString would turn a JSON null into the text "null".
            findViewById<TextView>(R.id.tv_signature).text = user.opt("signature") as? String
            // sex 1 picks the male default head; any other value, including a missing one (0),
            // picks the female one.
            val head = if (user.optInt("sex") == 1) R.drawable.ic_head_male else R.drawable.ic_head_female
            GlideUtil.loadCircleImage(findViewById<ImageView>(R.id.iv_head), user.opt("head_image") as? String, head)
            // Chat opens the chat with this user as its target, with the messages the chat store keeps
            findViewById<View>(R.id.tv_chat).setOnClickListener {
                val target = ChatUser().apply {
                    mId = user.optInt("id"); mNickname = user.optString("nickname"); mHeadImageUrl = user.opt("head_image") as? String
                    sex = user.optInt("sex"); mLevel = user.optInt("level")
                    mVideoPrice = user.optInt("video_price"); mAudioPrice = user.optInt("audio_price")
                    // The messages are those between the logged-in user and this target, read from
                    // the chat store at tap time.
                    mMsgList = DaoUtils.getChatMessageManager().getMessages(AppUser.getInstance().user.id, mId)
                }
                // LCChatActivity gets the whole target, messages included, as Gson JSON in
                // "jsonChatTarget".
                startActivity(Intent(this, LCChatActivity::class.java).putExtra("jsonChatTarget", Gson().toJson(target)))
            }
        }
    }

    companion object {
        fun start(ctx: Context, userId: String, sex: Int) {
            ctx.startActivity(Intent(ctx, LCUserDetailsActivity::class.java).putExtra("USER_ID", userId).putExtra("sex", sex))
        }
    }
}
