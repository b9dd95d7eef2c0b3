/*
 * ONCE and LOCKED both count as on.
 */
package app.belvovia.inputmethod.keyboard

/** 字母键盘当前大小写。 */
enum class ShiftState {
    OFF,
    ONCE,
    LOCKED;

    val on: Boolean get() = this != OFF
}
