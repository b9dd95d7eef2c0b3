package app.belvovia.inputmethod.voice

/** 空态：引擎语音不可用时的占位识别器。 */
object UnavailableRecognizer : VoiceRecognizer {
    /**
     * With available false, VoiceInput.start stops at voiceNeedsSetup and never calls the other
     * members.
     */
    override val available = false
    override val needsMicrophone = false
    override fun start(listener: VoiceRecognizer.Listener) = Unit
    override fun finish() = Unit
    override fun cancel() = Unit
}
