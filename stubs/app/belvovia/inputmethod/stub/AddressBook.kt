/*
 * Answers queries from the installed people only, unlike the system contacts provider: selection
 * and sort order are ignored, Data rows are filtered only by whether their MIME type is among
 * selectionArgs, a null projection gives no columns, and insert, update and delete change nothing.
 */
package app.belvovia.inputmethod.stub

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import org.robolectric.Robolectric

/**
 * Stand-in for the phone's address book: a contacts provider answering the two queries the
 * keyboard makes (contacts with their display names, and their phone and e-mail rows) from the
 * people a test gives [install].
 */
class AddressBook : ContentProvider() {

    class Person(val name: String, val phones: List<String> = emptyList(), val emails: List<String> = emptyList())

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = projection ?: emptyArray()
        val cursor = MatrixCursor(columns)
        people.forEachIndexed { i, person ->
            val id = (i + 1).toLong()
            if (uri == ContactsContract.Contacts.CONTENT_URI) {
                cursor.addRow(columns.map { if (it == ContactsContract.Contacts._ID) id else person.name })
            } else if (uri == ContactsContract.Data.CONTENT_URI) {
                val rows = person.phones.map { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to it } +
                    person.emails.map { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE to it }
                for ((mime, value) in rows.filter { selectionArgs == null || it.first in selectionArgs }) {
                    cursor.addRow(columns.map {
                        when (it) {
                            ContactsContract.Data.CONTACT_ID -> id
                            ContactsContract.Data.MIMETYPE -> mime
                            else -> value
                        }
                    })
                }
            }
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private var people: List<Person> = emptyList()

        fun install(vararg people: Person) {
            Companion.people = people.toList()
            Robolectric.setupContentProvider(AddressBook::class.java, ContactsContract.AUTHORITY)
        }
    }
}
