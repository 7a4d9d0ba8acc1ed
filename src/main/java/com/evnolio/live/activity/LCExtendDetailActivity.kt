/*
 * Turns the "invite_list" JSON into one text row per invite (nickname, id, award) in a list, with
 * an empty view when there are none.
 */
package com.evnolio.live.activity

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.evnolio.live.R
import com.evnolio.live.bean.Invite
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The invite details: each user of the "invite_list" (a JSON list of Invite, or "null") and what it earned. */
class LCExtendDetailActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extend_detail)
        findViewById<View>(R.id.header_img_btn_back).setOnClickListener { finish() }
        // Gson gives null for a missing extra or the text "null", so orEmpty below turns both into
        // an empty list and the empty view shows.
        val invites: List<Invite>? =
            Gson().fromJson(intent.getStringExtra("invite_list"), object : TypeToken<List<Invite>>() {}.type)
        val rows = invites.orEmpty().map { getString(R.string.invite_row, it.nickname, it.id, it.award) }
        val list = findViewById<ListView>(R.id.lv_invite)
        list.emptyView = findViewById(R.id.tv_empty)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, rows)
    }
}
