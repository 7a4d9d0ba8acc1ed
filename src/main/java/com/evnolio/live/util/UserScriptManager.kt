package com.evnolio.live.util

/** The scripted chat messages shown to a user; they are loaded once per login. */
class UserScriptManager private constructor() {
    /** False until the scripts of the logged-in user are loaded. */
    @Volatile
    var hasInit = false

    /** True once the user has gold: the scripts stop. */
    @Volatile
    private var stop = false

    fun setStop(stop: Boolean) {
        this.stop = stop
    }

    /** Adds the scripted messages still due to the target's chat. PLACEHOLDER: no scripts are loaded here (nothing sets hasInit). */
    fun insertRemainMessage(targetId: Int) {}

    /** Marks a scripted question answered. PLACEHOLDER: no scripts are loaded here. */
    fun refreshQuestionScriptAnswerStatus(targetId: Int, msgId: Long, answered: Boolean) {}

    companion object {
        private val instance = UserScriptManager()

        fun getInstance() = instance
    }
}
