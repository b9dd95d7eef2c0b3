/*
 * Builds the settings tab: a status card showing whether the keyboard is enabled and selected,
 * then grouped entries that each open a settings page and show a short summary of its current
 * value. build() loads the settings once and records a signature of every value the screen shows.
 * stale() then compares a fresh signature against that record, so the host can tell when the view
 * must be rebuilt. The learning-language entry is the one exception to opening a page: it writes
 * the preference directly from a dialog and recreates the activity when the closed dialog leaves
 * the screen stale.
 */
package app.belvovia.inputmethod.settings.home

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.clipboard.sync.ClipboardSync
import app.belvovia.inputmethod.cloud.CloudConfig
import app.belvovia.inputmethod.core.store.SettingChoices
import app.belvovia.inputmethod.core.store.Themes
import app.belvovia.inputmethod.panel.base.PanelIcons
import app.belvovia.inputmethod.settings.Settings
import app.belvovia.inputmethod.settings.page.AboutActivity
import app.belvovia.inputmethod.settings.page.AdvancedActivity
import app.belvovia.inputmethod.settings.page.AppearanceActivity
import app.belvovia.inputmethod.settings.page.ClipboardSettingsActivity
import app.belvovia.inputmethod.settings.page.ClipboardSyncActivity
import app.belvovia.inputmethod.settings.page.CloudSettingsActivity
import app.belvovia.inputmethod.settings.page.DictionariesActivity
import app.belvovia.inputmethod.settings.page.InputSettingsActivity
import app.belvovia.inputmethod.settings.page.KeyboardSettingsActivity
import app.belvovia.inputmethod.settings.page.VoiceSettingsActivity
import app.belvovia.inputmethod.settings.widget.SettingsWidgets
import app.belvovia.inputmethod.voice.VoiceConfig

/**
 * The settings tab: shows the current state of the keyboard and opens
 * each settings page.
 */
class SettingsPage(
  private val activity: Activity,
  private val ui: SettingsWidgets,
) : AppPage {
  /**
   * A getter, so every read goes through to ui.colors at that moment instead of keeping the value
   * seen at construction.
   */
  private val colors get() = ui.colors

  /** Everything that changes what is on this screen. */
  private fun signature(settings: Settings) = listOf(
    ImeState.of(activity),
    settings.layout,
    settings.theme,
    settings.appearance,
    settings.inputOptions.learningLanguage,
    settings.recordClipboard,
    settings.clipboardLimit,
    ClipboardSync.enabled(activity),
    CloudConfig.load(activity).ready,
    VoiceConfig.load(activity).provider,
  )

  /**
   * Empty until build() runs, and a ten-element signature never equals an empty list, so stale()
   * reports true before the first build.
   */
  private var shown: List<Any?> = emptyList()

  /**
   * Reloads Settings and each config on every call and uses list equality, so the elements' own
   * equals decide staleness.
   */
  override fun stale(): Boolean = signature(Settings.load(activity)) != shown

  override fun header(): View = ui.pageTitle(R.string.tab_settings)

  /**
   * The recorded signature and the rendered summaries come from the same Settings instance. The
   * ImeState, clipboard-sync, cloud and voice values are loaded again further down, separately
   * from the signature.
   */
  override fun build(): View {
    val settings = Settings.load(activity)
    shown = signature(settings)
    return LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      // The status card sits first, with a 20dp top margin, and spans the full width.
      addView(
        statusCard(ImeState.of(activity), settings),
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(20) },
      )
      addView(
        ui.group(
          R.string.section_typing,
          ui.entry(PanelIcons.Icon.PEN, R.string.page_input, activity.getString(layoutName(settings.layout))) { open(InputSettingsActivity::class.java) },
          ui.entry(PanelIcons.Icon.KEYBOARD, R.string.page_keyboard, activity.getString(R.string.keyboard_summary)) { open(KeyboardSettingsActivity::class.java) },
          ui.entry(PanelIcons.Icon.PALETTE, R.string.page_appearance, Themes.name(settings.theme) + " · " + activity.getString(settings.appearance.label)) { open(AppearanceActivity::class.java) },
          ui.entry(PanelIcons.Icon.BOOK, R.string.page_dictionaries, null) { open(DictionariesActivity::class.java) },
        ),
      )
      // The learning-language group goes between the typing and clipboard groups, built from the
      // same settings snapshot.
      addView(learning(settings))
      addView(
        ui.group(
          R.string.section_clipboard,
          ui.entry(PanelIcons.Icon.CLIPBOARD, R.string.section_clipboard, if (settings.recordClipboard) activity.getString(R.string.clipboard_limit_value, settings.clipboardLimit) else activity.getString(R.string.value_off)) { open(ClipboardSettingsActivity::class.java) },
          ui.entry(PanelIcons.Icon.GLOBE, R.string.page_clipboard_sync, if (ClipboardSync.enabled(activity)) activity.getString(R.string.value_on) else activity.getString(R.string.value_off)) { open(ClipboardSyncActivity::class.java) },
        ),
      )
      // The cloud entry reads "set" only when the loaded config is ready. The voice entry reads
      // "unset" only when the provider is exactly "none", and any other provider counts as set.
      addView(
        ui.group(
          R.string.section_online,
          ui.entry(PanelIcons.Icon.CLOUD, R.string.section_cloud, if (CloudConfig.load(activity).ready) activity.getString(R.string.value_set) else activity.getString(R.string.value_unset)) { open(CloudSettingsActivity::class.java) },
          ui.entry(PanelIcons.Icon.MIC, R.string.page_voice, if (VoiceConfig.load(activity).provider == VoiceConfig.PROVIDER_NONE) activity.getString(R.string.value_unset) else activity.getString(R.string.value_set)) { open(VoiceSettingsActivity::class.java) },
          footer = R.string.online_note,
        ),
      )
      // This group has no title, and these two entries are the only ones given the extra true
      // argument.
      addView(
        ui.group(
          null,
          ui.entry(PanelIcons.Icon.LOCK, R.string.page_advanced, null, true) { open(AdvancedActivity::class.java) },
          ui.entry(PanelIcons.Icon.INFO, R.string.page_about, null, true) { open(AboutActivity::class.java) },
        ),
      )
    }
  }

  /** Whether the keyboard is enabled and selected, and which layout it uses. */
  private fun statusCard(state: ImeState, settings: Settings): LinearLayout {
    // The row holds an icon tile on the left, a text column, and a pill button on the right. The
    // column has zero width and weight 1, so it takes whatever space the tile and button leave.
    val card = LinearLayout(activity).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(ui.dp(16), ui.dp(12), ui.dp(12), ui.dp(12))
      addView(ui.tile(PanelIcons.Icon.KEYBOARD, 40))
      addView(
        LinearLayout(activity).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(ui.dp(12), 0, ui.dp(8), 0)
          addView(
            ui.text(
              activity.getString(
                when {
                  // ready is checked before enabled. For example, enabled=true with ready=false
                  // gives the setup_pick title and setup_pick_note subtitle, while ready=true
                  // shows the status title with the short layout name.
                  state.ready -> R.string.status_current
                  state.enabled -> R.string.setup_pick
                  else -> R.string.setup_enable
                },
              ),
              16f, color = colors.text, bold = true,
            ),
          )
          addView(
            ui.text(
              activity.getString(
                when {
                  state.ready -> layoutName(settings.layout)
                  state.enabled -> R.string.setup_pick_note
                  else -> R.string.setup_enable_note
                },
              ),
              13f, color = colors.secondary,
            ).apply { setPadding(0, ui.dp(3), 0, 0) },
          )
        },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
      )
      // The button's label and action both use the state captured when the card was built. If the
      // keyboard is enabled it shows the input-method picker, otherwise it opens the system
      // settings.
      addView(
        ui.text(activity.getString(if (state.enabled) R.string.setup_switch else R.string.setup_go), 14f, color = colors.brand, bold = true).apply {
          background = ui.rounded(colors.fill, 16f)
          setPadding(ui.dp(14), ui.dp(7), ui.dp(14), ui.dp(7))
          setOnClickListener {
            if (state.enabled) ImeState.showPicker(activity) else ImeState.openSystemSettings(activity)
          }
        },
      )
    }
    // The assembled row is wrapped by ui.card before being returned.
    return ui.card(card)
  }

  private fun learning(settings: Settings): View {
    val languages = SettingChoices.learningLanguages
    val current = settings.inputOptions.learningLanguage
    return ui.group(
      R.string.section_learning_language,
      ui.entry(
        PanelIcons.Icon.TRANSLATE,
        R.string.learning_language_title,
        SettingChoices.learningLanguageName(current),
      ) {
        // The dialog preselects the index of the current key. indexOfFirst yields -1 when current
        // is not among the choices, which leaves no item checked.
        AlertDialog.Builder(activity)
          .setTitle(R.string.learning_language_title)
          .setSingleChoiceItems(
            languages.map { it.label }.toTypedArray<CharSequence>(),
            languages.indexOfFirst { it.key == current },
          ) { dialog, which ->
            dialog.dismiss()
            // Writes the key with apply(), so the write is asynchronous. Dismissing the dialog
            // then runs the listener, and choosing the language already set leaves the signature
            // equal, so no recreate happens.
            Settings.preferences(activity).edit().putString(Settings.KEY_LEARNING_LANGUAGE, languages[which].key).apply()
          }
          .setOnDismissListener {
            // Rebuild the screen if the choice changed what it shows.
            if (stale()) activity.recreate()
          }
          .show()
      },
      footer = R.string.learning_language_note,
    )
  }

  /**
   * Starts each page as a separate activity with an explicit intent. This screen is refreshed
   * afterwards only if the host checks stale().
   */
  private fun open(page: Class<*>) {
    activity.startActivity(Intent(activity, page))
  }

  companion object {
    /**
     * The when has no else branch, so any new Settings.Layout value must get a string here before
     * the code compiles. This is also used for the status card's subtitle.
     */
    fun layoutName(layout: Settings.Layout): Int = when (layout) {
      Settings.Layout.QWERTY -> R.string.layout_qwerty_short
      Settings.Layout.NINE_KEY -> R.string.layout_nine_short
      Settings.Layout.SHUANGPIN -> R.string.layout_shuangpin
      Settings.Layout.WUBI -> R.string.layout_wubi_short
      Settings.Layout.ZHUYIN -> R.string.layout_zhuyin_short
    }
  }
}
