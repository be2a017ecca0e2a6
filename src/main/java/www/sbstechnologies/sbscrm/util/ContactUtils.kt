package www.sbstechnologies.sbscrm.util

import android.content.ContentProviderOperation
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

/**
 * Lookups and edits of the device contacts by phone number.
 */
object ContactUtils {

    /** Display name of the contact saved under this number, or null when none is found. */
    fun getContactName(context: Context, phoneNumber: String): String? =
        lookup(context, phoneNumber, ContactsContract.PhoneLookup.DISPLAY_NAME)

    /** Photo URI of the contact saved under this number, or null when there is none. */
    fun getContactPhotoUri(context: Context, phoneNumber: String): String? =
        lookup(context, phoneNumber, ContactsContract.PhoneLookup.PHOTO_URI)

    /**
     * Renames the contact saved under this number; nothing changes when no contact matches or the
     * contacts permission is missing (the lookup or the update then fails and is only logged).
     */
    fun updateSystemContactName(context: Context, phoneNumber: String, name: String) {
        val contactId = lookup(context, phoneNumber, ContactsContract.PhoneLookup._ID) ?: return
        val operation = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection(
                "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
                arrayOf(contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            )
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
            .build()
        try {
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, arrayListOf(operation))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Reads one PhoneLookup column of the first contact matching the number. */
    private fun lookup(context: Context, phoneNumber: String, column: String): String? {
        if (phoneNumber.isBlank()) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber))
        return try {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
