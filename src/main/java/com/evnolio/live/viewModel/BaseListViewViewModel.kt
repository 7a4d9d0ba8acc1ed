package com.evnolio.live.viewModel

import android.widget.AbsListView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evnolio.live.util.AppAsyncHttpHelper
import com.evnolio.live.util.AsyncHttpHelper
import com.evnolio.live.util.CommonUtil
import com.google.gson.Gson
import com.handmark.pulltorefresh.library.PullToRefreshBase

/**
 * A list the server hands out by pages (data.msg of requestUrl?page=N), parsed into clz. reload() fetches page 1
 * and replaces the list; loadMore() appends the next page. It listens to the layouts' pull-to-refresh views:
 * pulling down reloads, pulling up loads more.
 */
open class BaseListViewViewModel<T> : ViewModel(), PullToRefreshBase.OnRefreshListener2<AbsListView> {
    var requestUrl: String? = null
    var clz: Class<T>? = null
    val datas: MutableLiveData<MutableList<T>> = MutableLiveData()
    /** The last page delivered: 1 right after a reload. */
    val curPageIdex: MutableLiveData<Int> = MutableLiveData(0)
    private val showLoading = MutableLiveData(false)

    fun isShowLoading(): MutableLiveData<Boolean> = showLoading

    fun reload() = load(1)

    fun loadMore() = load((curPageIdex.value ?: 0) + 1)

    override fun onPullDownToRefresh(refreshView: PullToRefreshBase<AbsListView>?) = reload()

    override fun onPullUpToRefresh(refreshView: PullToRefreshBase<AbsListView>?) = loadMore()

    private fun load(page: Int) {
        val url = requestUrl ?: return
        val itemClass = clz ?: return
        val params = AsyncHttpHelper.RequestParams()
        params.put("page", page.toString())
        showLoading.value = true
        AppAsyncHttpHelper.httpsGet(url, params) { ok, json ->
            showLoading.value = false
            val items = json.optJSONObject("data")?.optJSONArray("msg")
            if (!CommonUtil.isResponseOk(null, ok, json) || items == null) return@httpsGet
            // an empty page past the first: the list has ended, and the page stays
            if (page > 1 && items.length() == 0) return@httpsGet
            val list = if (page == 1) mutableListOf() else datas.value ?: mutableListOf()
            for (i in 0 until items.length()) {
                list.add(Gson().fromJson(items.getJSONObject(i).toString(), itemClass))
            }
            curPageIdex.value = page
            datas.value = list
        }
    }
}
