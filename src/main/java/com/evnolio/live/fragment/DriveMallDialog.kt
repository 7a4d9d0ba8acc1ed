/*
 * Asks the user to confirm buying or sending a mount, showing a title and a subtitle rendered from
 * HTML. Confirm and cancel both close the dialog before the callback from newInstance is called
 * with the answer.
 */
package com.evnolio.live.fragment

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evnolio.live.R

/**
 * Confirms a purchase or a send of a mount. Title and subtitle are HTML whose <img src> is a drawable id;
 * the callback hears true on confirm and false on cancel.
 */
class DriveMallDialog : BaseDialogFragment() {
    private var onResult: ((Boolean) -> Unit)? = null

    override val layoutId: Int
        get() = R.layout.dialog_drive_mall

    override fun initView(savedInstanceState: Bundle?) {
        val view = requireView()
        view.findViewById<TextView>(R.id.tv_title).text = html(requireArguments().getString(ARG_TITLE))
        view.findViewById<TextView>(R.id.tv_subtitle).text = html(requireArguments().getString(ARG_SUBTITLE))
        view.findViewById<View>(R.id.tv_confirm).setOnClickListener { answer(true) }
        view.findViewById<View>(R.id.tv_cancel).setOnClickListener { answer(false) }
    }

    /**
     * The dialog is dismissed first, so the callback may open another dialog without this one
     * still on top.
     */
    private fun answer(confirmed: Boolean) {
        dismiss()
        onResult?.invoke(confirmed)
    }

    /**
     * The image getter turns each img src into a drawable id, so a src must be a decimal resource
     * id.
     */
    private fun html(text: String?): CharSequence = Html.fromHtml(text ?: "", Html.FROM_HTML_MODE_LEGACY, { source ->
        ContextCompat.getDrawable(requireContext(), source.toInt())?.apply {
            // Both texts size their icons to the title's line height; with a line height of 48 px
            // each icon gets bounds 0,0,48,48.
            val size = requireView().findViewById<TextView>(R.id.tv_title).lineHeight
            setBounds(0, 0, size, size)
        }
    }, null)

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_SUBTITLE = "subtitle"

        fun newInstance(title: String, subtitle: String, onResult: (Boolean) -> Unit) = DriveMallDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_SUBTITLE, subtitle)
            }
            this.onResult = onResult
        }
    }
}
