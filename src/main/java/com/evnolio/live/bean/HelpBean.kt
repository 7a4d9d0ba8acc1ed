package com.evnolio.live.bean

/** A help entry from help.php: the question and its answer. */
class HelpBean {
    var title: String? = null
    var content: String? = null
}
