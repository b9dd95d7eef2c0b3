/*
 * Runs one voice session at a time. It picks a recognizer, secures microphone permission, and
 * opens the panel through Host. It then turns recognizer callbacks into composing text, committed
 * text and an optional follow-up. A session is active while recognizer is non-null; start() sets
 * recognizer, panel and after, and end() clears all three and closes the panel. after records, at
 * finish time, what to do when the final text arrives.
 */
package app.belvovia.inputmethod.voice

import android.content.Context
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.core.Engine
import app.belvovia.inputmethod.panel.VoicePanel

/**
 * 语音会话编排器：选识别器 → 录音权限 → 面板显隐 → 结果回填 → 收尾动作。
 * 键盘只持有它，不碰识别细节。
 */
class VoiceInput(
    private val context: Context,
    private val engine: Engine,
    private val host: Host,
) : VoiceRecognizer.Listener, VoicePanel.Actions {

    /** 键盘侧提供的「语音级胶水」能力（面板管理、上屏、短提示）。 */
    interface Host {
        fun prepareVoice()
        fun openVoicePanel(actions: VoicePanel.Actions): VoicePanel?
        fun closeVoicePanel()
        fun voiceNeedsSetup()
        fun toast(message: String)
        fun composeVoice(text: String)
        fun commitVoice(text: String)
        fun performVoiceAction()
        fun hideKeyboard()
    }

    private var recognizer: VoiceRecognizer? = null
    private var panel: VoicePanel? = null
    private var after = After.NOTHING

    val active: Boolean get() = recognizer != null

    /**
     * A fresh EngineRecognizer is built for every session.
     */
    private fun pick(): VoiceRecognizer = when {
        engine.voiceAvailable -> EngineRecognizer(engine)
        else -> UnavailableRecognizer
    }

    /**
     * @param holding 是否以按住手势开始（悬浮态，松手收尾）。
     */
    fun start(holding: Boolean): Boolean {
        // A running session counts as success and is not restarted.
        if (active) return true
        val recognizer = pick()

        if (!recognizer.available) {
            host.voiceNeedsSetup()
            return false
        }

        // 未授权时先去申请，授权后重新开始
        if (recognizer.needsMicrophone && !MicrophonePermissionActivity.granted(context)) {
            // On grant, the session retries as a non-holding one; this call still returns false.
            MicrophonePermissionActivity.request(context) { granted ->
                if (granted) start(false)
                else host.toast(context.getString(R.string.voice_no_permission))
            }
            return false
        }

        host.prepareVoice()
        // 面板打不开就中止
        val voicePanel = host.openVoicePanel(this) ?: return false
        voicePanel.holding = holding
        panel = voicePanel
        this.after = After.NOTHING
        // State is in place before recognizer.start, so callbacks find the session active.
        this.recognizer = recognizer
        recognizer.start(this)
        return true
    }

    /** 悬浮态：手指位置追踪。 */
    fun drag(screenX: Float, screenY: Float) {
        val voicePanel = panel?.takeIf { it.holding } ?: return
        voicePanel.track(screenX, screenY)
    }

    /** 悬浮态：收尾——发送触发编辑器动作；取消/待取消丢弃；否则只上屏。 */
    fun release(cancel: Boolean) {
        val panel = panel?.takeIf { it.holding } ?: return
        panel.holding = false // 手势态结束
        // A CANCEL target drops the text; an ACTION target commits and then runs the editor
        // action; any other target only commits.
        if (cancel || panel.target == VoicePanel.Target.CANCEL) onCancel() else onFinish(panel.target == VoicePanel.Target.ACTION, false)
    }

    // --- VoicePanel.Actions ---
    override fun onFinish(act: Boolean, hide: Boolean) {
        val recognizer = this.recognizer ?: return
        // act takes precedence over hide.
        after = if (act) After.ACTION else if (hide) After.HIDE else After.NOTHING
        // The session stays active until onFinal or onError ends it.
        panel?.recognizing = true
        recognizer.finish()
    }

    override fun onCancel() {
        val recognizer = this.recognizer ?: return
        recognizer.cancel()
        // Clears any partial text left in the composing region.
        host.composeVoice("")
        end()
    }

    fun cancel() {
        onCancel()
    }

    // --- Recognizer.Listener ---
    override fun onPartial(text: String) {
        // Partials arriving after the session ended are ignored.
        if (active) host.composeVoice(text)
    }

    override fun onFinal(text: String) {
        // Read before end() resets it to NOTHING.
        val afterNow = after
        end()
        // A blank result clears the composing text instead of committing.
        if (text.isBlank()) host.composeVoice("")
        else {
            host.commitVoice(text)
            if (afterNow == After.ACTION) host.performVoiceAction()
        }
        // Hiding happens even when nothing was committed, unlike the editor action.
        if (afterNow == After.HIDE) host.hideKeyboard()
    }

    override fun onError(message: String) {
        host.composeVoice("") // 撤掉 partial 占位
        end()
        host.toast(message)
    }

    override fun onLevel(level: Float) {
        panel?.addLevel(level)
    }

    private fun end() {
        recognizer = null
        panel = null
        after = After.NOTHING
        host.closeVoicePanel()
    }

    private enum class After { NOTHING, ACTION, HIDE }
}
