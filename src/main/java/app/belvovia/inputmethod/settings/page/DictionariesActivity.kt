/*
 * Shows a settings page that lists domain dictionaries, imported dictionaries and the contacts
 * lexicon as toggle groups, and fetches both dictionary lists from Native.dictionaries on every
 * resume. Each toggle writes straight to prefs, and its callback re-reads Settings instead of
 * using the options captured when the rows were built. An import copies each picked URI into a
 * cache file, registers it through Native.dictionaries on a background thread, then reloads the
 * lists on the UI thread. Imports and deletions update a dictionaries timestamp in prefs. The
 * contacts toggle goes through a READ_CONTACTS request, and the result of that request sets the
 * pref.
 */
package app.belvovia.inputmethod.settings.page

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.Toast
import app.belvovia.inputmethod.R
import app.belvovia.inputmethod.contacts.ContactsSync
import app.belvovia.inputmethod.core.BundledData
import app.belvovia.inputmethod.core.InputOptions
import app.belvovia.inputmethod.core.Native
import app.belvovia.inputmethod.settings.Settings
import kotlin.concurrent.thread
import org.json.JSONObject
import java.io.File

/**
 * 词典页：领域词典的开关、导入词典的导入与删除，通讯录个人词库的授权与细项
 */
class DictionariesActivity : PageActivity() {

    override val title: Int = R.string.page_dictionaries

    /**
     * Filled from the "domains" array of the last Native reply and empty until the first load; the
     * rows are built from these lists.
     */
    private var domains = emptyList<Entry>()
    private var imported = emptyList<Entry>()
    /**
     * True while the import thread runs; it changes the import action's label and blocks a second
     * picker.
     */
    private var importing = false

    override fun onResume() {
        super.onResume()
        // An empty request only asks Native for the current lists, and load then rebuilds the
        // page.
        load(JSONObject())
    }

    override fun content(): List<View> {
        // 开关状态读最新设置
        val options = Settings.load(this).inputOptions
        return listOf(
            ui.group(
                getString(R.string.section_domains),
                domainRows(options),
                getString(R.string.domains_note),
            ),
            ui.group(
                getString(R.string.section_imported),
                importedRows(options),
                getString(R.string.imported_note),
            ),
            ui.group(
                getString(R.string.section_contacts),
                contactRows(),
                getString(R.string.contacts_footer),
            ),
        )
    }

    /**
     * 通讯录个人词库：开关打开且已授权才算生效
     */
    private fun contactRows(): List<View> {
        val settings = Settings.load(this)
        // The stored flag and the runtime permission must both hold, so a pref left true after the
        // permission is revoked still shows the toggle as off.
        val allowed = settings.contacts && ContactsSync.granted(this)
        val rows = mutableListOf<View>(
            ui.toggle(
                R.string.contacts_title, R.string.contacts_note, allowed,
            ) { on ->
                if (on) {
                    // The pref is written here only when permission is already held; otherwise
                    // onRequestPermissionsResult writes true or false later.
                    if (ContactsSync.granted(this)) {
                        prefs.edit().putBoolean(Settings.KEY_CONTACTS, true).apply()
                    } else {
                        // 还没授权时先申请，开关在授权结果里再定
                        requestPermissions(
                            arrayOf(Manifest.permission.READ_CONTACTS),
                            REQUEST_CONTACTS,
                        )
                    }
                } else {
                    prefs.edit().putBoolean(Settings.KEY_CONTACTS, false).apply()
                }
                // While a permission request is pending the stored flag is unchanged, so the
                // rebuilt rows keep their previous state until the result arrives.
                rebuild()
            },
        )
        // 细项只在词库生效时才露出来
        if (allowed) {
            rows += ui.toggle(
                R.string.contact_details_title,
                R.string.contact_details_note,
                settings.contactDetails,
            ) { prefs.edit().putBoolean(Settings.KEY_CONTACT_DETAILS, it).apply() }
        }
        return rows
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CONTACTS) return
        // firstOrNull treats an empty grantResults array as a denial, so false is written.
        val granted = grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED
        prefs.edit().putBoolean(Settings.KEY_CONTACTS, granted).apply()
        if (!granted) Toast.makeText(this, R.string.contacts_denied, Toast.LENGTH_LONG).show()
        rebuild()
    }

    private fun domainRows(options: InputOptions): List<View> = buildList {
        domains.forEach { domain ->
            add(
                ui.toggle(
                    domain.name,
                    getString(R.string.dictionary_entries, domain.entries),
                    checked = domain.id in options.domains,
                    trailing = null,
                ) { on ->
                    // 取最新设置再写，不用入页时的快照
                    val current = Settings.load(this@DictionariesActivity).inputOptions.domains
                    // Set arithmetic makes repeats harmless: current {a} turned on for b gives {a,
                    // b}, and turning a off then gives {b}; removing an absent id changes nothing.
                    val next = if (on) current + domain.id else current - domain.id
                    prefs.edit().putStringSet(Settings.KEY_DOMAINS, next).apply()
                },
            )
        }
    }

    private fun importedRows(options: InputOptions): List<View> = buildList {
        // The placeholder row appears only for an empty list, and the import action is still added
        // below it.
        if (imported.isEmpty()) {
            add(ui.row(getString(R.string.dictionary_none), null))
        }
        imported.forEach { dictionary ->
            val subtitle = if (dictionary.license.isEmpty()) {
                getString(R.string.dictionary_entries, dictionary.entries)
            } else {
                getString(R.string.dictionary_entries_license, dictionary.entries, dictionary.license)
            }
            add(
                ui.toggle(
                    dictionary.name,
                    subtitle,
                    checked = dictionary.id !in options.disabledDictionaries,
                    trailing = ui.text(
                        getString(R.string.dictionary_delete),
                        14f,
                        ui.colors.danger,
                    ).apply {
                        gravity = android.view.Gravity.CENTER
                        setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10))
                        setOnClickListener { confirmDelete(dictionary) }
                    },
                ) { on ->
                    // 同样取最新设置再叠加
                    val current = Settings.load(this@DictionariesActivity).inputOptions.disabledDictionaries
                    // This is the inverse of domains: an imported dictionary is on unless its id
                    // is in the disabled set, so a newly imported id starts enabled.
                    val next = if (on) current - dictionary.id else current + dictionary.id
                    prefs.edit().putStringSet(Settings.KEY_DISABLED_DICTIONARIES, next).apply()
                },
            )
        }
        add(
            ui.action(
                if (importing) R.string.dictionary_importing else R.string.dictionary_import,
                null,
            ) {
                // The import action does nothing while an import is running.
                if (!importing) pickFiles()
            },
        )
    }

    private fun confirmDelete(dictionary: Entry) {
        // Confirming sends a "remove" request with changed = true, so the stamp is updated and
        // Native's message is shown.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.dictionary_delete_confirm, dictionary.name))
            .setPositiveButton(R.string.dictionary_delete) { _, _ ->
                load(JSONObject().put("remove", dictionary.id), changed = true)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun pickFiles() {
        // Any MIME type may be picked, several at once; the result comes back in onActivityResult
        // under PICK_FILES.
        startActivityForResult(
            Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
            PICK_FILES,
        )
    }

    @Suppress("DEPRECATION")
    @Deprecated("Activity 的老接口，这页没有别的结果要收")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_FILES || resultCode != RESULT_OK || data == null) return
        // A multiple selection arrives in clipData, while a single pick may only set data; both
        // paths fill one list.
        val uris = buildList {
            val clip = data.clipData
            if (clip != null) {
                for (index in 0 until clip.itemCount) add(clip.getItemAt(index).uri)
            } else {
                data.data?.let(::add)
            }
        }
        // If nothing was picked, the importing flag is never set.
        if (uris.isEmpty()) return
        importing = true
        rebuild()
        thread(name = "belvovia-dictionary-import") {
            // 逐个导入，各自返回一条结果
            val messages = uris.map { importOne(it) }
            runOnUiThread {
                // 导入完改戳. Also for a page that is gone, so the keyboard still reloads.
                touchStamp()
                if (isDestroyed) return@runOnUiThread
                // The flag is cleared before load so the reloaded rows show the normal import
                // action again.
                importing = false
                load(JSONObject())
                Toast.makeText(this, messages.joinToString("\n"), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun importOne(uri: Uri): String {
        // Slashes are replaced so the name cannot form subdirectories under cache/import; a fixed
        // fallback name is used when the provider gives none.
        val name = displayName(uri)?.replace('/', '_') ?: "dictionary.tsv"
        val staged = File(File(cacheDir, "import"), name).apply {
            parentFile?.mkdirs()
        }
        try {
            // A null stream returns the read-failure text; finally still runs and deletes the
            // staged file.
            val input = contentResolver.openInputStream(uri)
                ?: return "导入失败：读不到「$name」"
            input.use { source -> staged.outputStream().use { target -> source.copyTo(target) } }
            // 交给 native 登记，返回的 message 即结果
            val result = Native.dictionaries(
                dataDir(),
                userDir(),
                JSONObject().put("import", staged.path).toString(),
            )?.let(::JSONObject)
            // A null reply or an empty message falls back to the generic failure text.
            return result?.optString("message")?.ifEmpty { null }
                ?: "导入失败"
        } catch (_: Exception) {
            return "导入失败：读不到「$name」"
        } finally {
            // The staged copy is deleted on every path, right after Native returns.
            staged.delete()
        }
    }

    /**
     * Reads the first row's display name; the result is null when there is no cursor or no row.
     */
    private fun displayName(uri: Uri): String? = contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /** 词典清单由 native 给出 */
    private fun load(request: JSONObject, changed: Boolean = false) {
        // One native entry point serves listing, removal and import, and the request JSON selects
        // which. A null reply leaves both lists empty.
        val result = Native.dictionaries(dataDir(), userDir(), request.toString())
            ?.let(::JSONObject)
        domains = entries(result?.optJSONArray("domains"))
        imported = entries(result?.optJSONArray("imported"))
        // Plain reloads, on resume or after an import, skip this; the import path calls touchStamp
        // itself.
        if (changed) {
            // 有改动才改戳
            touchStamp()
            result?.optString("message")?.ifEmpty { null }?.let {
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            }
        }
        rebuild()
    }

    private fun touchStamp() {
        // Stores wall-clock milliseconds, so the value changes with each import batch or deletion.
        prefs.edit().putLong(Settings.KEY_DICTIONARIES_STAMP, System.currentTimeMillis()).apply()
    }

    private fun entries(array: org.json.JSONArray?): List<Entry> =
        if (array == null) {
            emptyList()
        } else {
            // getString and getInt throw if id, name or entries are missing. A missing license
            // becomes "", which importedRows shows as no license.
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                Entry(
                    item.getString("id"),
                    item.getString("name"),
                    item.getInt("entries"),
                    item.optString("license"),
                )
            }
        }

    private fun dataDir(): String = BundledData.dir(this).path

    /**
     * Together with dataDir, this path is passed to Native on every request.
     */
    private fun userDir(): String = File(filesDir, "user").path

    private class Entry(
        val id: String,
        val name: String,
        val entries: Int,
        val license: String,
    )

    private companion object {
        /**
         * Separate codes keep the picker result apart from the permission result.
         */
        const val PICK_FILES = 1
        const val REQUEST_CONTACTS = 2
    }
}
