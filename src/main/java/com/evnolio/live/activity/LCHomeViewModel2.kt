/*
 * Holds the current user and the stored match switch for a home screen, both read once at
 * creation. It derives the gift button's visibility from them.
 */
package com.evnolio.live.activity

import android.view.View

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.evnolio.live.AppUser
import com.evnolio.live.bean.User
import com.evnolio.live.util.PreferenceHelper

class LCHomeViewModel2 : ViewModel() {
    val user = MutableLiveData<User>()
    val matchSwitch=MutableLiveData<Int>(0)
    init {
        user.setValue(AppUser.getInstance().getUser())
        matchSwitch.setValue(PreferenceHelper.getInstance().getMatchSwitch())
    }
    /**
     * A sex of 2 always hides the button. Otherwise it shows only when the switch is 1, so sex 1
     * with switch 0 gives INVISIBLE, which keeps its layout space.
     */
    fun giftBtnVisible(user: User, curMatchSwitch: Int) : Int {
        if (user.sex == 2) {
            return View.INVISIBLE
        }

        return if(curMatchSwitch == 1){
            View.VISIBLE
        }else {
            View.INVISIBLE
        }
    }

}
