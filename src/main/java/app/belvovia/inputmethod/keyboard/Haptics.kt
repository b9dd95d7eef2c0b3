/*
 * Plays a short vibration for key taps and long presses. Each call reads the on/off switch and the
 * strength from settings and finds the device vibrator. It then builds an effect for that strength
 * and press kind and plays it, tagged as touch feedback on API 33 and later. Nothing is cached, so
 * changed settings take effect on the next key.
 */
package app.belvovia.inputmethod.keyboard

import android.content.Context
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import app.belvovia.inputmethod.settings.Settings

/** 按键震动反馈，开关与强度取自输入法设置。 */
object Haptics {

    fun tap(context: Context) = vibrate(context, hold = false)

    fun hold(context: Context) = vibrate(context, hold = true)

    private fun vibrate(context: Context, hold: Boolean) {
        val prefs = Settings.preferences(context)
        // The switch counts as on when it was never set.
        if (!prefs.getBoolean(Settings.KEY_HAPTIC, true)) return
        // Returns quietly when there is no vibrator service or the hardware reports no vibrator.
        val vibrator = vibrator(context)?.takeIf { it.hasVibrator() } ?: return
        val strength = HapticStrength.of(prefs.getString(Settings.KEY_HAPTIC_STRENGTH, null))
        val effect = effect(vibrator, strength, hold)
        // Exceptions from vibrate are swallowed so they do not reach the key handler.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH))
            } else {
                vibrator.vibrate(effect)
            }
        }
    }

    private fun effect(vibrator: Vibrator, strength: HapticStrength, hold: Boolean): VibrationEffect {
        // API 29 以下没有预定义震动，按单脉冲时长与幅度分三档模拟。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Light is 8 ms at reduced amplitude for both kinds. Standard is 12 ms for a tap or 25
            // ms for a hold, and strong doubles these to 24 or 50 ms.
            return when (strength) {
                HapticStrength.LIGHT -> VibrationEffect.createOneShot(LIGHT_MS, light(vibrator))
                HapticStrength.STANDARD -> {
                    val ms = if (hold) HOLD_MS else TAP_MS
                    VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE)
                }
                HapticStrength.STRONG -> {
                    val ms = if (hold) HOLD_MS else TAP_MS
                    VibrationEffect.createOneShot(ms * 2, VibrationEffect.DEFAULT_AMPLITUDE)
                }
            }
        }
        // Standard maps a tap to TICK and a hold to CLICK. Strong raises each one step, a tap to
        // CLICK and a hold to HEAVY_CLICK.
        return when (strength) {
            HapticStrength.LIGHT -> lightEffect(vibrator, hold)
            HapticStrength.STANDARD -> VibrationEffect.createPredefined(
                if (hold) VibrationEffect.EFFECT_CLICK else VibrationEffect.EFFECT_TICK,
            )
            HapticStrength.STRONG -> VibrationEffect.createPredefined(
                if (hold) VibrationEffect.EFFECT_HEAVY_CLICK else VibrationEffect.EFFECT_CLICK,
            )
        }
    }

    /** 轻档：设备支持时用合成原语，否则退回单脉冲。 */
    private fun lightEffect(vibrator: Vibrator, hold: Boolean): VibrationEffect {
        val primitive = if (hold) VibrationEffect.Composition.PRIMITIVE_CLICK
        else VibrationEffect.Composition.PRIMITIVE_TICK
        // Composition needs API 30 and device support for the chosen primitive, and it plays at
        // half scale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && vibrator.areAllPrimitivesSupported(primitive)) {
            return VibrationEffect.startComposition().addPrimitive(primitive, LIGHT_SCALE).compose()
        }
        return VibrationEffect.createOneShot(LIGHT_MS, light(vibrator))
    }

    /**
     * Uses 60 out of the 1–255 range when amplitude is adjustable, otherwise the device default.
     */
    private fun light(vibrator: Vibrator) =
        if (vibrator.hasAmplitudeControl()) LIGHT_AMPLITUDE else VibrationEffect.DEFAULT_AMPLITUDE

    /**
     * From API 31 the vibrator comes from VibratorManager; older levels request Vibrator directly.
     */
    private fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }

    private const val LIGHT_SCALE = 0.5f
    private const val LIGHT_AMPLITUDE = 60
    private const val LIGHT_MS = 8L
    private const val TAP_MS = 12L
    private const val HOLD_MS = 25L
}
