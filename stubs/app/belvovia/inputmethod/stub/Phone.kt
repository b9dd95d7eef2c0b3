package app.belvovia.inputmethod.stub

import android.view.View
import app.belvovia.inputmethod.settings.home.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Plays the phone, and nothing more: opens the launcher activity, then binds the keyboard to a
 * text field, touches the keys for each character of -Dkeys, prints what the field holds and
 * saves screenshots under target/phone/. Run with `mvn -q test -Dtest=Phone -Dkeys='nihao shijie '`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Phone {

    @Test
    fun run() {
        val out = File("target/phone")
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = launcher.window.decorView
        screen.measure(View.MeasureSpec.makeMeasureSpec(ImeHost.WIDTH, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(ImeHost.HEIGHT, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, ImeHost.WIDTH, ImeHost.HEIGHT)
        val host = ImeHost.start()
        host.screenshot(screen, File(out, "launcher.png"))
        host.screenshot(host.inputView, File(out, "keyboard.png"))
        val keys = System.getProperty("keys") ?: "nihao shijie "
        keys.forEachIndexed { i, c ->
            host.touch(host.slot(c))
            host.layout()
            host.screenshot(host.inputView, File(out, "key-%02d.png".format(i + 1)))
        }
        println("field: ${host.text}")
    }
}
