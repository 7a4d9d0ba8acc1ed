/*
 * Shows the signed-in user's profile and lets them edit it, using the screen's TextViews as the
 * working copy of every field. onCreate binds the layout, loads the local option config and sizes
 * the header. It fills the labels from AppUser once the country cache callback fires, and it
 * fetches the interest catalog separately. Pickers, dialogs, the country fragment and the child
 * activities only change label text. saveInfo then reads that text back, maps labels to config
 * values and posts them, and a successful reply updates AppUser and ends the screen with result
 * code 34. Interest display needs two pieces of state that arrive independently: the catalog in
 * interests and the chosen IDs in interestIds.
 */
package com.evnolio.live.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.cj.lib.app.util.AppLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.Country
import com.evnolio.live.bean.Interest
import com.evnolio.live.bean.User
import com.evnolio.live.bean.UserInfo
import com.evnolio.live.databinding.ActivityPersonalBinding
import com.evnolio.live.fragment.SelectCountryFragment
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.Cache
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.util.RankHelper
import com.evnolio.live.util.StatusBarUtil
import com.evnolio.live.viewModel.PersonalViewModel
import com.evnolio.live.widget.BirthdayDialog
import com.evnolio.live.widget.ContactDialog
import com.evnolio.live.widget.NickDialog
import com.evnolio.live.widget.PickerDialog
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.regex.Pattern

/**
 * Acts as the click listener for the editable rows and as the SelectCountryFragment callback, so a
 * chosen country is written straight into the living-place label.
 */
class LCPersonalActivity : BaseActivity(), View.OnClickListener, SelectCountryFragment.OnCountryClickListener {


    private lateinit var binding: ActivityPersonalBinding


    // 头像状态
    private val headStatusNone = "0"
    /**
     * Matched by string equality in loadHeadImage, so a status must be exactly "0", "1" or "2" to
     * hit these branches; anything else, including null, takes the final branch.
     */
    private val headStatusPending = "1"
    private val headStatusApproved = "2"

    /**
     * Created on first access, which is the binding assignment in onCreate after setContentView;
     * ViewModelProvider scopes it to this activity.
     */
    private val viewModel: PersonalViewModel by lazy {
        ViewModelProvider(this).get(PersonalViewModel::class.java)
    }
    /**
     * Holds only the most recently opened picker; each showOptionPicker call replaces it with a
     * new dialog.
     */
    private var pickerDialog: PickerDialog? = null
    /**
     * Order matters here: contactActionMsg is lateinit and must be assigned before loadUserInfo
     * indexes it, and the config must be parsed before any option array is read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_personal)
        binding.lifecycleOwner = this
        binding.viewModel = viewModel
        pageName = resources.getString(R.string.profile)
        // Indexed by a contact show status, so only 0, 1 and 2 are valid; 0 maps to public_word
        // and both 1 and 2 map to private_word.
        contactActionMsg = arrayOf<String>(
            resources.getString(R.string.public_word),
            resources.getString(R.string.private_word),
            resources.getString(R.string.private_word)
        )

        // Runs before loadUserInfo and before any picker, because both read option arrays and
        // value mappings through this same config manager.
        PMLokApp.getInstance().getUserConfigManager().parseLocalConfig(this)

        initView()
        // The callback's countries and success flag are ignored, so loadUserInfo runs whether or
        // not the countries loaded; until it runs, the profile labels keep their layout defaults.
        Cache.getCountriesAsyn { countries, isLoadSuccess, _ ->
            loadUserInfo()
        }
        // These two read AppUser directly and do not wait for the country callback.
        updateNeededHints()
        updateRankLevel()

        // The catalog reply calls updateInterest itself, so the interest label is redrawn whenever
        // the names become known.
        requestInterest()
    }

    /**
     * The interest catalog, empty until the server reply is parsed; while it is empty,
     * getInterestName returns null for every ID and updateInterest shows nothing.
     */
    private var interests: List<Interest> = ArrayList()

    /**
     * Handles four outcomes: a transport failure shows network_err; code 200 with a data array
     * replaces the catalog and redraws the label; code 200 without data returns silently; any
     * other code, or a null body, shows network_err.
     */
    fun requestInterest() {
        AppAsyncHttpHelper.httpsGet("/app/misc/interest_config.php", null, object : AsyncHttpHelper.OnHttpListener<JSONObject> {
            override fun onHttpListener(httpSuccess: Boolean, obj: JSONObject?) {
                if (!httpSuccess) {
                    ApplicationUtil.showToast(
                        PMLokApp.getInstance(),
                        PMLokApp.getInstance().getResources().getString(R.string.network_err)
                    )
                    return
                }
                if (obj != null) {
                    if (obj.optInt("code") == 200) {
                        try {
                            // optJSONArray yields null when "data" is missing or is not an array,
                            // and that case skips the update.
                            val datas = obj.optJSONArray("data")
                            if (datas != null) {
                                val gson = Gson()
                                // The TypeToken carries the generic List<Interest> type into Gson;
                                // the whole catalog is replaced rather than merged.
                                interests = gson.fromJson(
                                    datas.toString(),
                                    object : TypeToken<List<Interest>?>() {}.type
                                )
                                updateInterest()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // Returning here for every code-200 reply keeps the trailing error toast
                        // for null bodies and non-200 codes only.
                        return
                    }
                }
                ApplicationUtil.showToast(
                    PMLokApp.getInstance(),
                    PMLokApp.getInstance().getResources().getString(R.string.network_err)
                )
            }
        })
    }

    /**
     * Linear scan that returns the first catalog entry with a matching id, or null when the ID is
     * unknown or the catalog is still empty.
     */
    fun getInterestName(interestID: Int): String? {
        for (interest in interests) {
            if (interest.id == interestID) {
                return interest.name
            }
        }
        return null
    }

    /**
     * Starts as the female placeholder and becomes the male one in loadUserInfo when sex is 1;
     * that check runs before loadHeadImage so the image gets the right fallback.
     */
    private var defaultHeadRes = R.drawable.ic_head_female

    /**
     * The user's chosen interest IDs, filled from UserInfo, replaced by the resultCode 54 result
     * and joined into the "interest" parameter on save; nullable because getIntegerArrayList can
     * return null.
     */
    private var interestIds: ArrayList<Int>? = ArrayList<Int>()
    /**
     * Copies AppUser's cached user and user info into the labels. From then on the labels, not
     * AppUser, hold the edited values that saveInfo sends.
     */
    private fun loadUserInfo() {
        // Rebuilt here as well as in onCreate, so updateContactFields below always sees the three
        // status words.
        contactActionMsg = arrayOf<String>(
            resources.getString(R.string.public_word),
            resources.getString(R.string.private_word),
            resources.getString(R.string.private_word)
        )
        val user: User = AppUser.getInstance().getUser()
        val userInfo: UserInfo? = AppUser.getInstance().getUserInfo()

        // Cleared before refilling so repeated calls do not duplicate IDs; each stored entry is
        // converted with toInt().
        interestIds?.clear()
        if (userInfo != null) {
            val ids = userInfo.interest
            if (ids != null) {
                for (id in ids) {
                    interestIds?.add(id.toInt())
                }
            }
        }
        // Any sex value other than 1, including 0, shows the woman label and keeps the female
        // placeholder.
        var sexStr: String =
            resources.getString(R.string.woman)
        if (user.getSex() == 1) {
            defaultHeadRes = R.drawable.ic_head_male
            sexStr = resources.getString(R.string.male)
        }
        val tvInfoNick =
            findViewById<View>(R.id.tv_personal_nick) as TextView
        tvInfoNick.setText(user.getNickName())

        val tvUid =
            findViewById<View>(R.id.tv_my_uid) as TextView
        tvUid.setText("ID:" + user.getId())
        this@LCPersonalActivity.loadHeadImage(
            user.getHead_image_status(),
            user.getHead_image()
        )

        val tvSex =
            findViewById<View>(R.id.tv_base_sex) as TextView
        tvSex.setText(sexStr)
        val tvAge =
            findViewById<View>(R.id.tv_base_age) as TextView
        val ageFormat = resources.getString(R.string.age_count)
        tvAge.setText(String.format(ageFormat, user.getAge()))
        // The living place comes from User when it is non-empty and otherwise falls back to
        // UserInfo's country; a null userInfo leaves the label empty.
        if (!TextUtils.isEmpty(user.getCountry())) {
            val tvLivingPlace =
                findViewById<View>(R.id.tv_info_living_place) as TextView
            tvLivingPlace.setText(user.getCountry())
        } else {
            val tvLivingPlace =
                findViewById<View>(R.id.tv_info_living_place) as TextView
            tvLivingPlace.setText(userInfo?.country)
        }
        val tvWhatsapp =
            findViewById<View>(R.id.tv_contact_whatsapp_txt) as TextView
        tvWhatsapp.setText(userInfo?.whatsApp)

        val signature =
            findViewById<View>(R.id.tv_signature) as TextView
        signature.setText(user.getSignature())
        val nick =
            findViewById<View>(R.id.tv_info_nick) as TextView
        nick.setText(user.getNickName())
        val sex =
            findViewById<View>(R.id.tv_info_sex) as TextView
        sex.setText(sexStr)
        // The bust row is visible only for sex 2. Any other value hides it, including values that
        // show the woman label. An empty bust shows "C", which matches none of the picker's 65 to
        // 70 entries, so the picker would open at index 0.
        if (user.getSex() == 2) { // 女性才显示胸围
            if (!TextUtils.isEmpty(user.getBust())) {
                val tvBust =
                    findViewById<View>(R.id.tv_details_bust) as TextView
                tvBust.setText(user.getBust())
            } else {
                val tvBust =
                    findViewById<View>(R.id.tv_details_bust) as TextView
                tvBust.setText("C")
            }
            val tvBust = findViewById<View>(R.id.tv_details_bust) as TextView
            // This listener is attached in code only when the row is shown.
            tvBust.setOnClickListener(this@LCPersonalActivity)
            val rlBust = findViewById<View>(R.id.rl_details_bust) as RelativeLayout
            rlBust.visibility = View.VISIBLE
        } else {
            val rlBust = findViewById<View>(R.id.rl_details_bust) as RelativeLayout
            rlBust.visibility = View.GONE
        }
        updateHeight(user.getHeight())
        val incomeOptions =
            PMLokApp.getInstance().getUserConfigManager().getConfigArray("income")
        val marryOptions =
            PMLokApp.getInstance().getUserConfigManager().getConfigArray("marry")
        val educationOptions =
            PMLokApp.getInstance().getUserConfigManager().getConfigArray("education")
        val jobOptions =
            PMLokApp.getInstance().getUserConfigManager().getConfigArray("job")
        // Stored values are 1-based option numbers: income "3" selects index 2. A null income
        // becomes 1, which is index 0, and 0 becomes -1, which is clamped to 0. Values larger than
        // the option count are not clamped and must stay in range.
        var incomePos: Int = (user.getIncome()?.toInt() ?: 1) - 1
        incomePos = Math.max(0, incomePos)
        val tvIncome = findViewById<View>(R.id.tv_info_income) as TextView
        tvIncome.setText(incomeOptions[incomePos])
        // The tag keeps the raw stored value next to the label, while saveInfo maps the label text
        // back through getConfigValue.
        tvIncome.tag = user.getIncome()
        var marryPos: Int = (user.getMarry()?.toInt() ?: 1) - 1
        marryPos = Math.max(0, marryPos)
        val tvMarried = findViewById<View>(R.id.tv_info_married) as TextView
        tvMarried.setText(marryOptions[marryPos])
        tvMarried.tag = user.getMarry()
        // A missing ext or education falls back to 3, which is index 2; the tag keeps that number.
        val education: Int = user.getExt()?.education ?: 3
        var educationPos: Int = education - 1
        educationPos = Math.max(0, educationPos)
        val tvEducation =
            findViewById<View>(R.id.tv_details_education) as TextView
        tvEducation.setText(educationOptions[educationPos])
        tvEducation.tag = education
        // A missing job falls back to 7, which is index 6.
        var jobPos: Int = (user.getExt()?.job ?: 7) - 1
        jobPos = Math.max(0, jobPos)
        val tvProfession =
            findViewById<View>(R.id.tv_details_profession) as TextView
        tvProfession.setText(jobOptions[jobPos])
        updateWeight(user.getExt()?.weight)
        // An empty birthday shows "1991-01-01", and since saveInfo sends the label text, that date
        // is what gets submitted unless the user changes it.
        val birthdayStr = user.getExt()?.birthday
        if (!TextUtils.isEmpty(birthdayStr)) {
            val tvBirthday =
                findViewById<View>(R.id.tv_details_birthday) as TextView
            tvBirthday.setText(user.getExt()?.birthday)
        } else {
            val tvBirthday =
                findViewById<View>(R.id.tv_details_birthday) as TextView
            tvBirthday.setText("1991-01-01")
        }
        // The pattern matches an optional sign followed by digits only, so "12", "-3" and even a
        // lone "+" show the mojie string. Text such as "Leo" is shown as it is, and an empty value
        // also shows mojie. The constellation row only shows a toast on click, so this label is
        // never edited here.
        val conistellationStr = user.getExt()?.constellation ?: ""
        if (!TextUtils.isEmpty(conistellationStr)) {
            val pattern = Pattern.compile("^[-\\+]?[\\d]*$")
            if (pattern.matcher(conistellationStr).matches()) { //数字
                val tvMojie =
                    findViewById<View>(R.id.tv_details_constellation) as TextView
                tvMojie.setText(R.string.mojie)
            } else {
                val tvConstellation =
                    findViewById<View>(R.id.tv_details_constellation) as TextView
                tvConstellation.text = "$conistellationStr"
            }
        } else {
            val tvMojie =
                findViewById<View>(R.id.tv_details_constellation) as TextView
            tvMojie.setText(R.string.mojie)
        }
        // A null show flag counts as 0, the public status word.
        val qqShowStatus: Int = if (user.getQq_show() == null) 0 else user.getQq_show().toInt()
        val weixinShowStatus: Int = if (user.getWeixin_show() == null) 0 else user.getWeixin_show().toInt()
        val phoneShowStatus: Int = if (user.getPhone_show() == null) 0 else user.getPhone_show().toInt()
        updateContactFields(user, qqShowStatus, weixinShowStatus, phoneShowStatus)
        // These run after updateContactFields, so they set the final text of the facebook and
        // twitter labels.
        var tvContactTxt =
            findViewById<View>(R.id.tv_contact_facebook_txt) as TextView
        tvContactTxt.setText(user.getFacebook())
        tvContactTxt =
            findViewById<View>(R.id.tv_contact_twitter_txt) as TextView
        tvContactTxt.setText(user.getTwitter())
    }

    /**
     * Sets up the header: the confirm button, the birthday row listener, the status bar treatment,
     * a header height that includes the status bar, and the scroll-driven background fade.
     */
    private fun initView() {
        val header_tv_confirm =
            findViewById<View>(R.id.header_tv_confirm) as TextView
        header_tv_confirm.visibility = View.VISIBLE
        (findViewById<View>(R.id.rl_details_birthday) as RelativeLayout).setOnClickListener(this)
        // The status bar is tinted when the transparent color resource resolves to a non-zero int;
        // otherwise the custom status bar view is used.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor())
        } else {
            setCustomStatusBar()
        }
        // Uses 20dp when the system status_bar_height dimen cannot be found; at density 2.0 with a
        // 48px status bar the header becomes about 92 + 48 = 140px tall.
        var statusBarHeight: Int = ApplicationUtil.dip2px(20f)
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) {
            statusBarHeight = resources.getDimensionPixelSize(id)
        }
        val rlHeader =
            findViewById<View>(R.id.rl_header) as RelativeLayout
        val rlParams = rlHeader.layoutParams as RelativeLayout.LayoutParams
        rlParams.height = ApplicationUtil.dip2px(46f) + statusBarHeight
        rlHeader.layoutParams = rlParams
        val rlHeaderContent =
            findViewById<View>(R.id.rl_header_content) as RelativeLayout
        // Top padding equal to the status bar height keeps the header content below the status bar
        // while the header background extends under it.
        rlHeaderContent.setPadding(
            rlHeaderContent.paddingLeft, statusBarHeight, rlHeaderContent.paddingRight, rlHeaderContent.paddingBottom
        )
        val scrollView =
            findViewById<View>(R.id.scroll_view_per) as NestedScrollView
        scrollView.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
                updateHeaderAlpha(
                    v,
                    scrollX,
                    scrollY,
                    oldScrollX,
                    oldScrollY
                )
            })
    }

    fun initStatusBarColor(): Int {
        return resources.getColor(R.color.transparent)
    }

    /**
     * Only scrollY is used. While rl_top still sits below the top of the screen the header
     * background stays fully transparent. After that, alpha is scrollY * 2 / 1000, capped at 1:
     * scrollY 250 gives 0.5, and 500 or more gives 1.
     */
    private fun updateHeaderAlpha(
        scrollView: NestedScrollView?,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        val location = IntArray(2)
        val rlTop = findViewById<View>(R.id.rl_top) as RelativeLayout
        rlTop.getLocationOnScreen(location)
        if (location[1] > 0) {
            val headerBg = findViewById<View>(R.id.view_header_bg)
            headerBg.alpha = 0f
        } else {
            val del = scrollY * 2f / 1000
            val alpha = if (del > 1.0f) 1.0f else del
            val headerBg = findViewById<View>(R.id.view_header_bg)
            headerBg.alpha = alpha
        }
    }

    /**
     * Passes the current label text as "signature" with request code 0; the edited text comes back
     * through the resultCode 33 branch of onActivityResult.
     */
    private fun openSignatureEditor() {
        val intent = Intent(this, LCSignatureActivity::class.java)
        val bundle = Bundle()
        val signature =
            findViewById<View>(R.id.tv_signature) as TextView
        bundle.putString("signature", signature.text.toString())
        intent.putExtras(bundle)
        startActivityForResult(intent, 0)
    }

    /**
     * Dispatches on resultCode alone and ignores requestCode. Code 32 and null data are ignored.
     * Code 33 replaces the signature label, code 54 replaces interestIds, which may become null,
     * and redraws the interest label, and any other code does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 32) {
            return
        } else if (data == null) {
            return
        } else if (resultCode == 33) {
            val bundle = data.extras
            val signature = bundle?.getString("signature")
            val tvSignature =
                findViewById<View>(R.id.tv_signature) as TextView
            tvSignature.text = signature
        } else if (resultCode == 54) {
            val bundle = data.extras
            interestIds = bundle?.getIntegerArrayList("interestID")
            updateInterest()
        }
    }

    /**
     * Joins known interest names with single spaces and skips IDs that have no catalog name. For
     * IDs [3, 7, 9] with 7 unknown, the label reads "name3 name9". A null or empty ID list, or an
     * empty catalog, clears the label.
     */
    fun updateInterest() {
        var text: String = ""
        if (interestIds != null) {
            for (id in interestIds!!) {
                val name = getInterestName(id)
                if (name != null) {
                    if (text.length > 0) {
                        text += " " + name
                    } else {
                        text = name
                    }
                }
            }
        }
        val tv = findViewById<View>(R.id.tvInterest) as TextView;
        tv.text = text
    }

    /**
     * Runs only above KITKAT (API 19). It shows status_bar_view at the system status bar height,
     * and its parent must supply LinearLayout.LayoutParams for the cast to succeed.
     */
    fun setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
            findViewById<View>(R.id.status_bar_view)
                .setVisibility(View.VISIBLE)
            val layoutParams = findViewById<View>(R.id.status_bar_view)
                .getLayoutParams()
            (layoutParams as LinearLayout.LayoutParams).height = statusBarHeight
            findViewById<View>(R.id.status_bar_view)
                .requestLayout()
            StatusBarUtil.immersiveStatusBar(this, 0f)
        }
    }

    /**
     * Replaces the default back handling without calling super, so back always goes through
     * finishWithResult.
     */
    override fun onBackPressed() {
        finishWithResult()
    }

    /**
     * Returns result code 34 with AppUser's current nick name. After a successful save that name
     * comes from the server reply. On back or the header back button it is the cached name,
     * because label edits are never written into AppUser. The activity is then handed to
     * PMLokApp.removeActivity.
     */
    private fun finishWithResult() {
        val intent = Intent()
        intent.putExtra("nick_name", AppUser.getInstance().getUser().getNickName())
        setResult(34, intent)
        PMLokApp.getInstance().removeActivity(this)
    }

    /**
     * Lateinit, so it must be assigned in onCreate or loadUserInfo before updateContactFields
     * reads it.
     */
    private lateinit var contactActionMsg: Array<String>
    /**
     * Uses AppUser's completeness flags rather than the labels. INVISIBLE keeps each hint's space
     * so rows do not shift, and the hints are only set once from onCreate.
     */
    private fun updateNeededHints() {
        val user: User = AppUser.getInstance().getUser()
        if (user.isCompleteContact()) {
            val tvContact =
                findViewById<View>(R.id.tv_contact_needed) as TextView
            tvContact.visibility = View.INVISIBLE
        } else {
            val tvContact =
                findViewById<View>(R.id.tv_contact_needed) as TextView
            tvContact.visibility = View.VISIBLE
        }
        if (user.isCompleteDetails()) {
            val tvDetails =
                findViewById<View>(R.id.tv_details_needed) as TextView
            tvDetails.visibility = View.INVISIBLE
        } else {
            val tvDetails =
                findViewById<View>(R.id.tv_details_needed) as TextView
            tvDetails.visibility = View.VISIBLE
        }
        if (user.isCompleteLivingPlace()) {
            val tvInfo =
                findViewById<View>(R.id.tv_info_needed) as TextView
            tvInfo.visibility = View.INVISIBLE
        } else {
            val tvInfo =
                findViewById<View>(R.id.tv_info_needed) as TextView
            tvInfo.visibility = View.VISIBLE
        }
    }

    /**
     * A label pair is filled only when the contact value is non-empty. The show flag picks the
     * status word and is stored in the status label's tag. The weixin value and flag are written
     * into the twitter views, and the qq branch changes nothing.
     */
    private fun updateContactFields(user: User, qqShow: Int, weixinShow: Int, phoneShow: Int) {
        if (!TextUtils.isEmpty(user.getQq())) {
        }
        if (!TextUtils.isEmpty(user.getWeixin())) {
            val tvWeixin =
                findViewById<View>(R.id.tv_contact_twitter) as TextView
            tvWeixin.text = contactActionMsg[weixinShow]
            tvWeixin.tag = weixinShow
            val tvWeixinTxt =
                findViewById<View>(R.id.tv_contact_twitter_txt) as TextView
            tvWeixinTxt.text = user.getWeixin()
            tvWeixinTxt.visibility = View.VISIBLE
        }
        if (!TextUtils.isEmpty(user.getPhone())) {
            val tvPhone =
                findViewById<View>(R.id.tv_contact_phone) as TextView
            tvPhone.text = contactActionMsg[phoneShow]
            tvPhone.tag = phoneShow
            val tvPhoneTxt =
                findViewById<View>(R.id.tv_contact_phone_txt) as TextView
            tvPhoneTxt.text = user.getPhone()
            tvPhoneTxt.visibility = View.VISIBLE
        }
    }

    private fun updateWeight(wt: String?) {
        if (!TextUtils.isEmpty(wt)) {
            // The result is formatted as "N kg" to match createWeightOptions, so 55 shows "55 kg"
            // and the picker opens at index 15; a weight above 100 has no matching entry and opens
            // at index 0.
            val weight: Int = PMLokApp.getInstance().getUserConfigManager()
                .getArrangeConfigValue("weight", wt, this@LCPersonalActivity).toInt()
            // Weights under 40, and an empty weight, both display as 60 kg, in the picker's form.
            if (weight < 40) {
                val tvWeight = findViewById<View>(R.id.tv_details_weight) as TextView
                tvWeight.text = 60.toString() + " kg"
            } else {
                val tvWeight = findViewById<View>(R.id.tv_details_weight) as TextView
                tvWeight.text = "$weight" + " kg"
            }
        } else {
            val tvWeight = findViewById<View>(R.id.tv_details_weight) as TextView
            tvWeight.text = 60.toString() + " kg"
        }
    }

    /**
     * A null height leaves both labels unchanged. A value already containing "cm" is shown as it
     * is; otherwise height_unit is appended, and both the info and base height labels get the same
     * text.
     */
    private fun updateHeight(height: String?) {
        if (height != null) {
            if (height.contains("cm")) {
                val tvHeight =
                    findViewById<View>(R.id.tv_info_height) as TextView
                tvHeight.text = height
                val tvBaseHeight =
                    findViewById<View>(R.id.tv_base_height) as TextView
                tvBaseHeight.text = height
            } else {
                val tvHeight =
                    findViewById<View>(R.id.tv_info_height) as TextView
                tvHeight.text = height + getString(R.string.height_unit)
                val tvBaseHeight =
                    findViewById<View>(R.id.tv_base_height) as TextView
                tvBaseHeight.text = height + getString(R.string.height_unit)
            }
        }
    }

    /**
     * The level number is drawn as text over the rank icon, chosen from level and sex; the view is
     * cast to TextView.
     */
    private fun updateRankLevel() {
        var levelId: Int = AppUser.getInstance().getUser().getLevel()
        val gender: Int = AppUser.getInstance().getUser().getSex()
        val rankIcon = RankHelper.getHelper().getRankIconBy(levelId, gender)
        val ivRankLevel = findViewById<View>(R.id.iv_rank_level) as TextView
        ivRankLevel.setBackgroundResource(rankIcon)
        ivRankLevel.text = "" + levelId
    }

    /**
     * Status "0" loads only defaultHeadRes. Every other value, including "1", "2", null or
     * unknown, loads headImage with defaultHeadRes passed alongside.
     */
    private fun loadHeadImage(headStatus: String?, headImage: String?) {
        if (headStatus == headStatusNone) {
            GlideUtil.loadCircleImage(
                findViewById<View>(R.id.img_my_photo) as ImageView,
                defaultHeadRes
            )
        } else if (headStatus == headStatusPending) {
            GlideUtil.loadCircleImage(
                findViewById<View>(R.id.img_my_photo) as ImageView, headImage, defaultHeadRes
            )
        } else if (headStatus == headStatusApproved) {
            GlideUtil.loadCircleImage(
                findViewById<View>(R.id.img_my_photo) as ImageView, headImage, defaultHeadRes
            )
        } else {
            GlideUtil.loadCircleImage(
                findViewById<View>(R.id.img_my_photo) as ImageView, headImage, defaultHeadRes
            )
        }
    }

    /**
     * saveInfo reads the nickname from tv_info_nick, so whatever text ends up in the attached
     * label is what gets submitted.
     */
    private fun showNickDialog(target: TextView, title: String, nick: String) {
        val dialog = NickDialog(this)
        dialog.attachTargetLabel(target)
        dialog.setTitle(title)
        dialog.setNickName(nick)
        dialog.show()
    }

    /**
     * The dialog is attached to the birthday label, which saveInfo later sends as the "birthday"
     * text unchanged.
     */
    private fun showBirthdayDialog() {
        val dialog = BirthdayDialog(this)
        val tvBirthday =
            findViewById<View>(R.id.tv_details_birthday) as TextView
        dialog.attachTargetLabel(tvBirthday)
        dialog.setTitle(getString(R.string.birthday))
        dialog.show()
    }

    // 联系方式Dialog
    private fun showContactDialog(
        msg: TextView?,
        status: TextView,
        title: String,
        curMsg: String,
        maxLength: Int,
        isSwitchOpen: Boolean
    ) {
        // maxLength goes into the dialog constructor: the phone row passes 20 and the other
        // contact rows pass 30. Only the phone row passes true for isSwitchOpen.
        val dialog = ContactDialog(this, maxLength)
        dialog.attachTargetLabelMsg(msg)
        dialog.attachTargetLabelStatus(status)
        dialog.setTitle(title)
        dialog.setMsg(curMsg)
        dialog.switchOpenProtected(isSwitchOpen)
        dialog.show()
    }

    /**
     * Chooses the option source by field. Height uses the arrange config array, weight and bust
     * use generated lists, and everything else uses the plain config array. The current label text
     * picks the starting index.
     */
    private fun showOptionPicker(target: TextView, fieldName: String, title: String) {
        var array: Array<String?>?
        if (fieldName == "height") {
            array = PMLokApp.getInstance().getUserConfigManager()
                .getArrangeConfigArray(fieldName, this@LCPersonalActivity)
        } else if (fieldName == "weight") {
            array = createWeightOptions()
        } else if (fieldName == "bust") {
            array = createBustOptions()
        } else {
            array = PMLokApp.getInstance().getUserConfigManager().getConfigArray(fieldName)
        }
        // Only a null array stops here; an empty array still opens the picker.
        if (array == null) {
            Log.e("PersonalActivity", "array为空")
            return
        }
        val valueIndex = indexOfOption(array, target.getText().toString())
        // A fresh dialog is built on every call, so no picker state carries over between fields.
        pickerDialog = PickerDialog(this)
        pickerDialog!!.attachTargetLabel(target)
        pickerDialog!!.setTitle(title)
        pickerDialog!!.initData(array)
        pickerDialog!!.setValue(valueIndex)
        pickerDialog!!.show()
    }

    /**
     * Six entries, "65" through "70": index i holds 65 + i.
     */
    private fun createBustOptions(): Array<String?> {
        val options = arrayOfNulls<String>(6)
        for (bust in 0..5) {
            options[bust] = (65 + bust).toString()
        }
        return options
    }

    /**
     * 61 entries, "40 kg" at index 0 through "100 kg" at index 60.
     */
    private fun createWeightOptions(): Array<String?> {
        val options = arrayOfNulls<String>(61)
        for (weight in 0..60) {
            options[weight] = (40 + weight).toString() + " kg"
        }
        return options
    }

    /**
     * Exact string match against each option. An empty value, a null array or no match all return
     * 0, so the picker then starts at its first entry.
     */
    private fun indexOfOption(options: Array<String?>?, value: String): Int {
        if (!TextUtils.isEmpty(value)) {
            val length = options?.size ?: 0
            for (index in 0 until length) {
                if (options?.get(index) == value) {
                    return index
                }
            }
            return 0
        }
        return 0
    }

    /**
     * The loading dialog is dismissed first on every path. A failure shows network_err, and a
     * non-200 code shows the server's "desc" with network_err as the fallback. A missing "data"
     * object throws a JSONException, which is only printed, so the screen stays open with no
     * message.
     */
    private fun onSaveInfoResult(
        httpSuccess: Boolean,
        obj: JSONObject
    ) {
        AppLog.e("aaa", "EDIT_INFO:" + obj)
        ApplicationUtil.dismissLoadingDialog()
        if (!httpSuccess) {
            ApplicationUtil.showToast(this, resources.getString(R.string.network_err))
            return
        }
        if (obj.optInt("code") != 200) {
            ApplicationUtil.showToast(
                this, obj.optString("desc", resources.getString(R.string.network_err))
            )
            return
        }
        // The user JSON is parsed here, so finishWithResult returns the saved nick name, and saved
        // on the executor thread while this thread carries on.
        try {
            val data = obj.getJSONObject("data")
            AppUser.getInstance().parseUser(data)
            ApplicationUtil.executorService
                .execute { saveUserFromJson(data) }
            ApplicationUtil.showToast(this, R.string.save_success)
            finishWithResult()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the executor: it parses the same JSON into AppUser again and then calls saveUser,
     * keeping that call off the thread that delivered the response.
     */
    private fun saveUserFromJson(data: JSONObject) {
        AppUser.getInstance().parseUser(data)
        AppUser.getInstance().saveUser()
    }

    // 保存个人基本信息
    private fun saveInfo() {
        // The loading dialog shown here is dismissed only in onSaveInfoResult.
        ApplicationUtil.createLoadingDialog(this).show()
        val params = AsyncHttpHelper.RequestParams()
        params.put("uid", AppUser.getInstance().getUser().getId().toString())
        var tv = findViewById<View>(R.id.tv_info_nick) as TextView
        params.put("nickname", tv.text.toString())
        tv =
            findViewById<View>(R.id.tv_info_living_place) as TextView
        // The country is sent as an ID looked up from the label's country name in Cache, so the
        // label must hold a name the cache knows.
        params.put("country", Cache.getCountryId(tv.text.toString()).toString())

        tv = findViewById<View>(R.id.tv_info_height) as TextView
        // The height label, which carries a "cm" or height_unit suffix, is mapped back to a stored
        // value through the arrange config.
        params.put(
            "height",  PMLokApp.getInstance().getUserConfigManager()
                .getArrangeConfigValue("height", tv.text.toString(),this)
        )
        tv = findViewById<View>(R.id.tv_info_income) as TextView
        // Income and marriage labels are converted back to stored values by looking up their
        // display text in the config.
        params.put(
            "income", PMLokApp.getInstance().getUserConfigManager()
                .getConfigValue("income", tv.text.toString())
        )
        tv = findViewById<View>(R.id.tv_info_married) as TextView
        params.put(
            "marry", PMLokApp.getInstance().getUserConfigManager()
                .getConfigValue("marry", tv.text.toString())
        )
        tv = findViewById<View>(R.id.tv_contact_facebook_txt) as TextView
        // This trim removes every character up to and including the space, so control characters
        // at both ends go too.
        params.put("facebook", tv.text.toString().trim { it <= ' ' })
        // 推特
        tv = findViewById<View>(R.id.tv_contact_twitter_txt) as TextView
        params.put("twitter", tv.text.toString().trim { it <= ' ' })
        // 手机
        tv = findViewById<View>(R.id.tv_contact_phone_txt) as TextView
        params.put("phone", tv.text.toString().trim { it <= ' ' })
        // phone_show "0" is added whenever the phone label has any text; the check uses the
        // untrimmed text.
        if (!TextUtils.isEmpty(tv.text.toString())) {
            params.put("phone_show", "0")
        }

        // WhatsApp
        tv = findViewById<View>(R.id.tv_contact_whatsapp_txt) as TextView
        params.put("whatsApp", tv.text.toString().trim { it <= ' ' })
        // Adds education, job, birthday and weight before bust and interests.
        updateDetails(params)
        // Bust is sent only when non-empty, so for a user whose row was hidden it is still sent if
        // the label has text.
        tv = findViewById<View>(R.id.tv_details_bust) as TextView
        if (!TextUtils.isEmpty(tv.getText().toString())) {
            params.put("bust", tv.getText().toString());
        }
        // IDs are joined with commas, for example [3, 7, 9] becomes "3,7,9". An empty list
        // produces an empty string, so no "interest" parameter is sent.
        if (interestIds != null) {
            var interestTxt = ""
            var j = 0
            for (interestId in interestIds!!) {
                if (j == 0) {
                    interestTxt = interestId.toString()
                } else {
                    interestTxt = "$interestTxt,$interestId"
                }
                j++
            }
            if (!TextUtils.isEmpty(interestTxt)) {
                params.put("interest", interestTxt);
            }
        }
        AppLog.e("aaa", "" + params);
        // The reply goes to onSaveInfoResult, which ends the loading state and either reports an
        // error or finishes the screen.
        AppAsyncHttpHelper.httpsPost(
            "/app/user/edit_info.php",
            params,
            object : AsyncHttpHelper.OnHttpListener<JSONObject> {
                override fun onHttpListener(
                    httpSuccess: Boolean,
                    obj: JSONObject
                ) {
                    onSaveInfoResult(httpSuccess, obj)
                }
            })
    }

    /**
     * Weight is sent as the label text including the unit, for example "55 kg", and only when
     * non-empty. Birthday is always sent, even when empty.
     */
    private fun updateDetails(params: AsyncHttpHelper.RequestParams) {
        var tv = findViewById<View>(R.id.tv_details_education) as TextView
        params.put(
            "education", PMLokApp.getInstance().getUserConfigManager()
                .getConfigValue("education", tv.text.toString())
        )
        tv = findViewById<View>(R.id.tv_details_profession) as TextView
        params.put(
            "job", PMLokApp.getInstance().getUserConfigManager()
                .getConfigValue("job", tv.text.toString())
        )
        tv = findViewById<View>(R.id.tv_details_birthday) as TextView
        params.put("birthday", tv.getText().toString());
        tv = findViewById<View>(R.id.tv_details_weight) as TextView
        if (!TextUtils.isEmpty(tv.getText().toString())) {
            params.put("weight", tv.getText().toString())
        }
    }

    /**
     * Pickers edit income, marriage, height, weight, education, job and bust. The sex and
     * constellation rows only show a toast. The contact rows open ContactDialog, and all except
     * phone first pass canChangeContact. Confirm saves and the back button finishes.
     */
    override fun onClick(v: View) {
        // A single val is allowed because each branch assigns it at most once before using it.
        val pickerTitle: String
        when (v.id) {
            R.id.rl_info_income -> {
                pickerTitle = resources.getString(R.string.earning_picker_dialog_title)
                showOptionPicker(findViewById<View>(R.id.tv_info_income) as TextView, "income", pickerTitle)
            }
            R.id.rl_info_married -> {
                pickerTitle = resources.getString(R.string.married_picker_dialog_title)
                showOptionPicker(findViewById<View>(R.id.tv_info_married) as TextView, "marry", pickerTitle)
            }
            R.id.rl_info_height -> {
                pickerTitle = resources.getString(R.string.height_picker_dialog_title)
                showOptionPicker(findViewById<View>(R.id.tv_info_height) as TextView, "height", pickerTitle)
            }
            // The chosen country arrives in onCountryItemClick.
            R.id.rl_living_place -> {
                val selectCountryFragment = SelectCountryFragment.newInstance(false)
                selectCountryFragment.setOnCountryClickListener(this)
                DialogFragmentHelper.showDialogFragment(supportFragmentManager, selectCountryFragment)
            }
            R.id.rl_details_weight -> {
                pickerTitle = resources.getString(R.string.weight_picker_dialog_title)
                showOptionPicker(
                    findViewById<View>(R.id.tv_details_weight) as TextView,"weight", pickerTitle
                )
            }
            R.id.rl_details_education -> {
                pickerTitle = resources.getString(R.string.degree_picker_dialog_title)
                showOptionPicker(
                    findViewById<View>(R.id.tv_details_education) as TextView,
                    "education",
                    pickerTitle
                )
            }
            R.id.rl_details_constellation -> {
                ApplicationUtil.showToast(this@LCPersonalActivity, R.string.star_can_not_change)
            }
            R.id.rl_details_profession -> {
                pickerTitle = resources.getString(R.string.career_picker_dialog_title)
                // The TextView type is inferred from showOptionPicker's parameter.
                showOptionPicker(
                    findViewById(R.id.tv_details_profession),
                    "job", pickerTitle
                )
            }
            R.id.rl_details_birthday -> showBirthdayDialog()
            R.id.rl_details_bust, R.id.tv_details_bust -> {
                pickerTitle = resources.getString(R.string.bust_picker_dialog_title)
                showOptionPicker(
                    findViewById<View>(R.id.tv_details_bust) as TextView,
                    "bust",
                    pickerTitle
                )
            }
            R.id.rl_info_sex -> {
                ApplicationUtil.showToast(this@LCPersonalActivity, R.string.sex_can_not_change)
            }
            R.id.rl_info_nick -> {
                val nick =
                    findViewById<View>(R.id.tv_info_nick) as TextView
                showNickDialog(nick, getString(R.string.nickname), nick.text.toString())
            }
            R.id.header_tv_confirm -> saveInfo()
            R.id.header_img_btn_back -> finishWithResult()
            // Phone editing has no canChangeContact check.
            R.id.rl_phone, R.id.tv_contact_phone -> {
                var contactPhone =
                    findViewById<View>(R.id.tv_contact_phone_txt) as TextView
                val contactPhoneStatus =
                    findViewById<View>(R.id.tv_contact_phone) as TextView
                showContactDialog(
                    contactPhone,
                    contactPhoneStatus,
                    getString(R.string.phone),
                    contactPhone.text.toString(),
                    20, true
                )
            }
            R.id.rl_facebook, R.id.tv_contact_facebook -> {
                val user: User = AppUser.getInstance().getUser()
                if (!canChangeContact(user.getFacebook(), user.getFacebook_status())) {
                    return
                }
                var contactFaceBook =
                    findViewById<View>(R.id.tv_contact_facebook_txt) as TextView
                val contactFaceBookStatus =
                    findViewById<View>(R.id.tv_contact_facebook) as TextView
                showContactDialog(
                    contactFaceBook,
                    contactFaceBookStatus,
                    "facebook",
                    contactFaceBook.text.toString(),
                    30, false
                )
            }
            R.id.rl_twitter, R.id.tv_contact_twitter -> {
                val userTW: User = AppUser.getInstance().getUser()
                val twitter = userTW.getTwitter()
                // A null twitter value is passed as "", which canChangeContact treats as empty and
                // therefore allows.
                if (!canChangeContact(twitter ?: "", userTW.getTwitter_status())) {
                    return
                }
                var contactTwitter =
                    findViewById<View>(R.id.tv_contact_twitter_txt) as TextView
                val contactTwitterStatus =
                    findViewById<View>(R.id.tv_contact_twitter) as TextView
                showContactDialog(
                    contactTwitter,
                    contactTwitterStatus,
                    "twitter",
                    contactTwitter.text.toString(),
                    30, false
                )
            }
            R.id.rl_whatsapp -> {
                val userWa: User = AppUser.getInstance().getUser()
                val whatsApp = userWa.getWhatsApp()
                if (!canChangeContact(whatsApp, userWa.getWhatsapp_status())) {
                    return
                }
                var contactWhatsapp =
                    findViewById<View>(R.id.tv_contact_whatsapp_txt) as TextView
                val contactWhatsappStatus =
                    findViewById<View>(R.id.tv_contact_whatsapp) as TextView
                showContactDialog(
                    contactWhatsapp,
                    contactWhatsappStatus,
                    "Whatsapp",
                    contactWhatsapp.text.toString(),
                    30, false
                )
            }
            // Sends the current IDs; onActivityResult's resultCode 54 branch is what reads an
            // interest ID list back.
            R.id.tvInterest ->{
                LCMyInterestActivity.start(this,interestIds,LCMyInterestActivity.TYPE_MODIFY)
            }
            R.id.tv_signature -> {
                openSignatureEditor()
            }
        }
    }

    /**
     * Allows editing when UserInfo has sex 1, or when the contact is empty. Otherwise status 0
     * shows hint_checking and blocks, status 1 shows hint_check_pass and blocks, and any other
     * status allows. For example, "abc" with status 2 returns true. A null UserInfo skips the
     * first check.
     */
    private fun canChangeContact(contactTxt: String?, contactStatus: Int): Boolean {
        val userInfo: UserInfo? = AppUser.getInstance().getUserInfo()
        if (userInfo != null && userInfo.sex == 1) { // 男性可以修改
            return true
        }
        if (!TextUtils.isEmpty(contactTxt)) {
            if (contactStatus == 0) {
                ApplicationUtil.showToast(
                    this@LCPersonalActivity,
                    getString(R.string.hint_checking)
                )
                return false
            } else if (contactStatus == 1) {
                ApplicationUtil.showToast(
                    this@LCPersonalActivity,
                    getString(R.string.hint_check_pass)
                )
                return false
            }
        }
        return true
    }

    /**
     * Only the label changes; the country is turned back into an ID through Cache when saving.
     */
    override fun onCountryItemClick(country: Country) {
        val tvInfoLivingPlace =
            findViewById<View>(R.id.tv_info_living_place) as TextView
        tvInfoLivingPlace.text = country.country_name
    }
}
