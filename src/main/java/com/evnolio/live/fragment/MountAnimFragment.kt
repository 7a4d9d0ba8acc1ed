// PLACEHOLDER: the drive-mall helper owns MountAnimFragment; lead drops this at merge
package com.evnolio.live.fragment

import androidx.fragment.app.Fragment
import com.evnolio.live.bean.EventMount

class MountAnimFragment : Fragment() {
    fun addMountDataFocus(mount: EventMount) {}

    companion object {
        fun newInstance() = MountAnimFragment()
    }
}
