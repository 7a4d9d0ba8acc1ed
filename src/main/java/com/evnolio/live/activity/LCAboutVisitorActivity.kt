/*
 * Shows the signed-in user's recent visitors in a pull-to-refresh grid, under a header that holds
 * the user's avatar, its review label and nickname and is sized around the status bar. initView
 * builds the header and grid, then loads the first page. Pull-down, pull-up and the reload button
 * all go through loadVisitors, and handleVisitorResponse parses the GET response into the visitors
 * list that the adapter displays. The page field is state shared by all of these: it selects which
 * page is requested and moves forward only after a successful, non-empty response.
 */
package com.evnolio.live.activity

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.LinearLayout
import com.cj.lib.app.util.AppLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.handmark.pulltorefresh.library.PullToRefreshBase
import com.evnolio.live.AppUser
import com.evnolio.live.R
import com.evnolio.live.adatper.VisitorAdapter
import com.evnolio.live.application.PMLokApp
import com.evnolio.live.bean.VisitorUser
import com.evnolio.live.databinding.ActivityAboutVisitorBinding
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.ApplicationUtil
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.PreferenceHelper
import com.evnolio.live.util.StatusBarUtil
import org.json.JSONException
import org.json.JSONObject

class LCAboutVisitorActivity : BaseActivity(), View.OnClickListener {

    private var adapter: VisitorAdapter? = null
    /**
     * This is the same list instance given to the adapter in initView, so it is changed in place
     * and followed by notifyDataSetChanged rather than being replaced.
     */
    private var visitors: ArrayList<VisitorUser> = ArrayList()
    /**
     * Next page number to request; it starts at 1.
     */
    private var page = 1
    private val binding by lazy { ActivityAboutVisitorBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        pageName = getString(R.string.last_visitor)
        initView()
    }

    /**
     * Only on API levels above KitKat: makes the status bar immersive and shows a spacer view
     * exactly as tall as the status bar, so the content below it is not drawn under the bar. On
     * older levels it does nothing.
     */
    fun setCustomStatusBar() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
            binding.statusBarView.setVisibility(View.VISIBLE)
            val layoutParams = binding.statusBarView.layoutParams as LinearLayout.LayoutParams
            layoutParams.height = statusBarHeight
            binding.statusBarView.requestLayout()
            StatusBarUtil.immersiveStatusBar(this, 0f)
        }
    }

    private fun initView() {
        // initStatusBarColor returns 0, so this always takes the setCustomStatusBar branch.
        if (initStatusBarColor() != 0) {
            StatusBarUtil.tintStatusBar(this, initStatusBarColor())
        } else {
            setCustomStatusBar()
        }

        // The header is the status bar height plus 46dp tall, with the status bar height as top
        // padding, so 46dp of content sits below the bar; for example, a 72px bar plus 46dp at 3x
        // density (138px) gives 210px.
        binding.rlHeader.layoutParams.height = StatusBarUtil.getStatusBarHeight(this@LCAboutVisitorActivity) + ApplicationUtil.dip2px(46f)
        binding.rlHeader.setPadding(0, StatusBarUtil.getStatusBarHeight(this@LCAboutVisitorActivity), 0, 0)
        // A sex value of 1 picks the male drawable and any other value picks the female one; the
        // chosen id is passed to the circle-image loader with the avatar URL.
        val head = if (AppUser.getInstance().user.sex == 1) R.drawable.ic_head_male else R.drawable.ic_head_female
        com.evnolio.live.util.GlideUtil.loadCircleImage(binding.imgHeader, AppUser.getInstance().user.getHead_image_new(), head)
        // Statuses "1" and "2" show the label with two different strings, "0" and "3" hide it, and
        // a null or any other value leaves the label as the layout set it.
        AppUser.getInstance().user.getHead_image_status()?.let {
            when (it) {
                "0" -> binding.tvAvatarStatus.setVisibility(View.GONE)
                "1" -> {
                    binding.tvAvatarStatus.setText(R.string.shenhezhong)
                    binding.tvAvatarStatus.setVisibility(View.VISIBLE)
                }
                "2" -> {
                    binding.tvAvatarStatus.setText(R.string.shenheshibai)
                    binding.tvAvatarStatus.setVisibility(View.VISIBLE)
                }
                "3" -> {
                    binding.tvAvatarStatus.setVisibility(View.GONE)
                }
                else -> {}
            }
        }
        binding.headerImgBtnBack.setOnClickListener(this)
        binding.headerTvTitle.setText(R.string.my_visitor)
        binding.tvHiUser.text = "Hi，" + AppUser.getInstance().user.nickName
        adapter = VisitorAdapter(this@LCAboutVisitorActivity, visitors)
        // A transparent selector means a tapped cell shows no highlight.
        binding.gridViewVisitors.refreshableView.selector = ColorDrawable(Color.TRANSPARENT)
        binding.gridViewVisitors.setAdapter(adapter)
        binding.gridViewVisitors.setOnItemClickListener(getItemClickListener())
        loadVisitors()
        binding.gridViewVisitors.setOnRefreshListener(object :
            PullToRefreshBase.OnRefreshListener2<GridView?> {
            override fun onPullDownToRefresh(refreshView: PullToRefreshBase<GridView?>?) {
                // Resetting to page 1 makes the next successful response replace the list instead
                // of appending to it.
                page = 1
                loadVisitors()
            }

            // The page is kept as it is, because handleVisitorResponse has already moved it past
            // the last loaded page, so this fetches and appends the next page.
            override fun onPullUpToRefresh(refreshView: PullToRefreshBase<GridView?>?) {
                loadVisitors()
            }
        })
    }

    private val itemClickListener by lazy {
        AdapterView.OnItemClickListener { parent, view, position, id ->
            val visitorId = adapter!!.getVisitorId(position)
            openUserDetails(visitorId)
        }
    }

    // the JVM name of the lazy property's getter is getItemClickListener too
    @JvmName("itemClickListenerOf")
    private fun getItemClickListener(): AdapterView.OnItemClickListener = itemClickListener

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_reload -> {
                page = 1
                loadVisitors()
            }
            com.evnolio.chatlite.R.id.header_img_btn_back -> PMLokApp.getInstance().removeActivity(this)
        }
    }

    private fun loadVisitors() {
        // When verification is missing, no request is made, but the refresh is still completed so
        // a pull gesture does not keep spinning.
        if (!PreferenceHelper.getInstance().hasVerify()) {
            binding.gridViewVisitors.onRefreshComplete()
            return
        }


        val params = AsyncHttpHelper.RequestParams()
        params.put("page", page.toString())

        // The page sent is the value at call time; the result is handed to handleVisitorResponse
        // in the callback.
        AppAsyncHttpHelper.httpsGet("/app/user/visitor_list.php", params) { success, response ->
            handleVisitorResponse(success, response)
        }
    }

    private fun handleVisitorResponse(success: Boolean, response: JSONObject) {
        AppLog.d("aaa", "ABOUT_VISITOR:$response")
        // Called first so the refresh indicator stops whatever the outcome.
        binding.gridViewVisitors.onRefreshComplete()


        // Only a successful call whose body carries code 200 is parsed; any other result hides the
        // visitor container.
        if (success && response.optInt("code") == 200) {
            try {
                val visitTime = response.getJSONObject("data").getInt("visit_time")

                AppUser.getInstance().setVisitTime(visitTime)
                val jsonObject = response.getJSONObject("data").getJSONObject("msg")
                val visitor = jsonObject.getJSONArray("data")
                val total = jsonObject.optInt("total")
                // A total that is 0 or absent leaves both the list and page unchanged, yet the
                // container is still shown.
                if (total > 0) {
                    showVisitorCount(total)
                    val list: List<VisitorUser> = Gson().fromJson(
                        visitor.toString(),
                        object : TypeToken<List<VisitorUser?>?>() {}.type
                    )
                    // Worked example: the first load at page 1 clears the list, adds page 1's
                    // items and sets page to 2; a pull-up then requests page 2 and appends; a
                    // pull-down resets page to 1, so the next success replaces the list.
                    if (page == 1) {
                        visitors.clear()
                    }
                    page++
                    visitors.addAll(list)
                    adapter?.notifyDataSetChanged()
                }
                binding.llVisitorContainer.setVisibility(View.VISIBLE)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return
        }
        binding.llVisitorContainer.setVisibility(View.GONE)
    }

    private fun showVisitorCount(total: Int) {
        binding.tvVisitorNum.setText(String.format(getString(R.string.visitor_count), total))
    }

    private fun openUserDetails(uid: String) {
        val bundle = Bundle()
        // The visitor id is passed under the key USER_ID.
        bundle.putString("USER_ID", uid)
        ApplicationUtil.jumpToActivity(
            this@LCAboutVisitorActivity,
            LCUserDetailsActivity::class.java,
            bundle
        )
    }

    fun initStatusBarColor(): Int = 0
}
