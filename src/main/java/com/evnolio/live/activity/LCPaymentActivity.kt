/*
 * Fills the summary from intent extras only; it asks nothing of the server, and Close just
 * finishes.
 */
package com.evnolio.live.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.evnolio.live.R
import com.evnolio.live.util.GlideUtil
import com.evnolio.live.util.TimeUtil

/** The summary of a call that ended: with whom, how long, the price a minute, the gold paid, the balance and gifts. */
class LCPaymentActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // Without extras an empty bundle is read, so each getInt gives 0 and each getString null.
        val extras = intent.extras ?: Bundle()
        GlideUtil.loadCircleImage(findViewById<ImageView>(R.id.iv_avatar), extras.getString("avatar"), R.drawable.ic_head_female)
        val remarks = extras.getString("remarks")
        // A non-empty remarks extra is shown in place of nickName; null or "" falls back to
        // nickName.
        findViewById<TextView>(R.id.tv_name).text = if (remarks.isNullOrEmpty()) extras.getString("nickName") else remarks
        findViewById<TextView>(R.id.tv_desc).text = extras.getString("desc")
        // totalTime goes through TimeUtil.formatTotalView before it fills the pay_time format; the
        // other four numbers fill their formats as they are.
        findViewById<TextView>(R.id.tv_time).text = getString(R.string.pay_time, TimeUtil.formatTotalView(extras.getInt("totalTime")))
        findViewById<TextView>(R.id.tv_price).text = getString(R.string.pay_price, extras.getInt("priceS"))
        findViewById<TextView>(R.id.tv_amount).text = getString(R.string.pay_amount, extras.getInt("amountS"))
        findViewById<TextView>(R.id.tv_account).text = getString(R.string.pay_account, extras.getInt("accountS"))
        findViewById<TextView>(R.id.tv_present).text = getString(R.string.pay_present, extras.getInt("presentS"))
        findViewById<TextView>(R.id.tv_close).setOnClickListener { finish() }
    }
}
