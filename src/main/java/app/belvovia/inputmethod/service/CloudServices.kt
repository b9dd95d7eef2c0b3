/*
 * Keeps the engine's per-entry cloud gloss fill, streaming cloud prediction and voice settings in
 * line with stored preferences. start registers two listeners, one on the secret-store preferences
 * that reruns sync and one on the voice preferences that reruns syncVoice, and stop removes the
 * same listeners. sync reads the settings and the cloud config and passes them to the engine,
 * returning whether the cloud is connected.
 */
package app.belvovia.inputmethod.service

import android.content.Context
import android.content.SharedPreferences

import app.belvovia.inputmethod.cloud.CloudConfig
import app.belvovia.inputmethod.cloud.Network
import app.belvovia.inputmethod.cloud.SecretStore
import app.belvovia.inputmethod.core.Engine
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.voice.VoiceConfig

/**
 * 让云侧两件事跟着设置走：流式联想（预测阶段起效），以及每个词条下的 **云端译释** 衬底。
 */
class CloudServices(private val context: Context, private val engine: Engine) {
    /**
     * Both listeners are held in fields so that stop can unregister the same instances that start
     * registered.
     */
    private val cloudListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> sync() }
    private val voiceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> syncVoice() }

    fun start() {
        SecretStore.prefs(context).registerOnSharedPreferenceChangeListener(cloudListener)
        VoiceConfig.prefs(context).registerOnSharedPreferenceChangeListener(voiceListener)
    }

    fun stop() {
        SecretStore.prefs(context).unregisterOnSharedPreferenceChangeListener(cloudListener)
        VoiceConfig.prefs(context).unregisterOnSharedPreferenceChangeListener(voiceListener)
    }

    fun syncVoice() {
        engine.setVoice(VoiceConfig.load(context))
    }

    /**
     * 让引擎用上最新的云配置 / Wi-Fi 闸，返回是否仍连着。
     * [translate] 为真时即便不走云也把配置交给引擎。
     */
    fun sync(settings: Settings = Settings.load(context), translate: Boolean = false): Boolean {
        // Lazy, so the cloud config is loaded only when gloss fill is on or setCloud is called;
        // with every switch off and no prediction running, it is never read.
        val cloud by lazy { CloudConfig.load(context) }
        // 每个词条下的译释：开着才给配置，关了就传 null。
        engine.setGlossFill(if (settings.glossFill) cloud else null)
        // 预测阶段是否真的走云：开关开着，且没被 Wi-Fi-only 闸在非 Wi-Fi 下挡住。
        val want = settings.cloudPredict && !(settings.cloudWifiOnly && !Network.onWifi(context))
        // The engine is reconfigured only when something needs it. For example, with cloudPredict
        // and Wi-Fi-only both on but no Wi-Fi, want is false, and a predicting engine gets
        // setCloud(cloud, false).
        return if (want || translate || engine.predicting) engine.setCloud(cloud, want) else engine.cloudConnected
    }
}
