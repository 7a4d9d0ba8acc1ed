/*
 * Lets the user view and edit payee and bank details and hands them back to the screen that opened
 * it. A caller uses start, which packs the current values into extras and opens the screen for a
 * result. onCreate copies those extras into DueBankViewModel LiveData that the layout binds to,
 * and asks the view model to load the country list. Tapping a row opens a SelectCountryFragment
 * dialog, whose pick writes into the view model. Done copies the view-model values into a result
 * Intent with RESULT_OK and closes the screen.
 */
package com.evnolio.live.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import com.evnolio.live.R
import com.evnolio.live.bean.Country
import com.evnolio.live.databinding.ActivityDueBankBinding
import com.evnolio.live.fragment.SelectCountryFragment
import com.evnolio.live.util.DialogFragmentHelper
import com.evnolio.live.viewModel.DueBankViewModel

class LCDueBankActivity : BaseActivity() {
    companion object {
        /**
         * Request code passed to startActivityForResult, so the caller's onActivityResult can tell
         * this result apart.
         */
        @JvmField
        val REQUEST_BANK_INFO = 1
        /**
         * The extra keys written here must match the keys read in onCreate; status goes one way
         * only and is never sent back in the result.
         */
        @JvmStatic
        fun start(
            ctx: Activity,
            payee: String?,
            payeeAddress: String?,
            bankAddress: String?,
            swiftCode: String?,
            iban: String?,
            phoneNum: String?,
            status: Int,
            payee_country:String?,
            bank_country:String?
        ) {
            val intent = Intent(ctx, LCDueBankActivity::class.java)
            intent.putExtra("payee", payee)
            intent.putExtra("payeeAddress", payeeAddress)
            intent.putExtra("bankAddress", bankAddress)
            intent.putExtra("swiftCode", swiftCode)
            intent.putExtra("iban", iban)
            intent.putExtra("phoneNum", phoneNum)
            intent.putExtra("status", status)
            intent.putExtra("payee_country",payee_country)
            intent.putExtra("bank_country",bank_country)
            ctx.startActivityForResult(intent, REQUEST_BANK_INFO)
        }
    }
    lateinit var binding: ActivityDueBankBinding
    var viewModel: DueBankViewModel? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_due_bank)
        viewModel = ViewModelProvider(this).get(DueBankViewModel::class.java)
        // Without a lifecycle owner, LiveData-bound views would not update when the view model's
        // values change.
        binding.lifecycleOwner = this
        binding.viewModel = viewModel
        // Only non-empty extras overwrite the view model, so a null or "" argument to start keeps
        // whatever value the view model already holds.
        if (!TextUtils.isEmpty(intent.getStringExtra("payee"))) {
            viewModel?.payee?.value = intent.getStringExtra("payee")
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("payeeAddress"))) {
            viewModel?.payeeAddress?.value = intent.getStringExtra("payeeAddress")
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("bankAddress"))) {
            viewModel?.bankAddress?.value = intent.getStringExtra("bankAddress")
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("swiftCode"))) {
            viewModel?.swiftCode?.value = intent.getStringExtra("swiftCode")
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("iban"))) {
            viewModel?.iban?.value = intent.getStringExtra("iban")
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("phoneNum"))) {
            viewModel?.phoneNum?.value = intent.getStringExtra("phoneNum")
        }
        // Unlike the string fields, status is always written, as -1 when the extra is absent.
        viewModel?.status?.value = intent.getIntExtra("status", -1)

        if (!TextUtils.isEmpty(intent.getStringExtra("bank_country"))) {
            viewModel?.bank_country?.value = intent.getStringExtra("bank_country")
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("payee_country"))) {
            viewModel?.payee_country?.value = intent.getStringExtra("payee_country")
        }
        // The observer is attached after the load request, so the country list reaches
        // refreshBinding whenever countrys emits.
        viewModel?.requireCountry(this)
        viewModel?.countrys?.observe(this) { refreshBinding(it) }
    }

    /**
     * Fields still null in the view model are put as null strings, so the caller must check each
     * key for null.
     */
    private fun returnResult() {
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString("payee", viewModel?.payee?.value)
        bundle.putString("payeeAddress", viewModel?.payeeAddress?.value)
        bundle.putString("bankAddress", viewModel?.bankAddress?.value)
        bundle.putString("swiftCode", viewModel?.swiftCode?.value)
        bundle.putString("iban", viewModel?.iban?.value)
        bundle.putString("phoneNum", viewModel?.phoneNum?.value)
        bundle.putString("payee_country", viewModel?.payee_country?.value)
        bundle.putString("bank_country", viewModel?.bank_country?.value)
        intent.putExtras(bundle)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * The list argument is not read; assigning the view model again only makes the binding
     * re-evaluate its expressions.
     */
    private fun refreshBinding(beanList: MutableList<Country>) {
        binding.viewModel = viewModel
    }

    /**
     * postValue queues both updates for the main thread, so they appear on the next frame and not
     * at once.
     */
    private fun onPayeeCountryPicked(item: Country){
        viewModel?.payee?.postValue(item.country_name)
        viewModel?.payee_country?.postValue(item.num)
    }
    private fun onBankCountryPicked(item: Country){
        // The name is set at once with value, while the country code is posted and lands slightly
        // later.
        viewModel?.bankAddress?.value = item.country_name
        viewModel?.bank_country?.postValue(item.num)
    }
    fun onClick(v: View?) {
        when (v?.id) {
            R.id.tvDone -> returnResult()
            // Finishing without setResult makes the caller receive RESULT_CANCELED with no data.
            com.evnolio.chatlite.R.id.ivBack -> finish()
            // Without a view model the picker still opens; only an explicit "not editable" blocks it
            R.id.clPayee -> if (viewModel?.canEdit() != false) {
                run {
                    // A new dialog is built on each tap, with its own listener that routes the
                    // chosen country to the payee fields.
                    var itemCountryFragment: SelectCountryFragment = SelectCountryFragment.newInstance(false)
                    itemCountryFragment.setOnCountryClickListener { onPayeeCountryPicked(it)}
                    DialogFragmentHelper.showDialogFragment(supportFragmentManager, itemCountryFragment)
                }
            }
            R.id.clBankAddress -> if (viewModel?.canEdit() != false) {
                run {
                    var itemCountryFragment: SelectCountryFragment = SelectCountryFragment.newInstance(false)
                    itemCountryFragment.setOnCountryClickListener { onBankCountryPicked(it)}
                    DialogFragmentHelper.showDialogFragment(supportFragmentManager, itemCountryFragment)
                }
            }
        }
    }
}
