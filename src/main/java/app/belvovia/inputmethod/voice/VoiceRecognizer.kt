/*
 * Contract between VoiceInput and a recognizer: start with a Listener, then finish for a final
 * result or cancel to drop it.
 */
package app.belvovia.inputmethod.voice

/** 语音识别接口；编排方不关心具体引擎。 */
interface VoiceRecognizer {
    interface Listener {
        fun onPartial(text: String)
        fun onFinal(text: String)
        fun onError(message: String)
        fun onLevel(level: Float) // 麦克风电平 0..1
    }

    /** 当前是否真的能工作。 */
    val available: Boolean
    /** 是否需要本机麦克风录音。 */
    val needsMicrophone: Boolean
    fun start(listener: Listener)
    fun finish()
    fun cancel()
}
