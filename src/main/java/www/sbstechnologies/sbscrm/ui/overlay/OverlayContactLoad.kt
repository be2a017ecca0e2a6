/*
 * Fills the overlay's name and photo state for a phone number by looking both up through
 * ContactUtils. A found name replaces the current value. A found photo URI is opened through the
 * content resolver and decoded into an ImageBitmap. Any exception while opening or decoding is
 * printed, and the photo state is left as it was.
 */
package www.sbstechnologies.sbscrm.ui.overlay

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.InputStream
import www.sbstechnologies.sbscrm.util.ContactUtils

/**
 * Loads contact information for the overlay
 */
suspend fun loadOverlayContact(
    context: Context,
    phoneNumber: String,
    resolvedContactName: MutableState<String>,
    contactBitmap: MutableState<ImageBitmap?>
) {
    // Resolve contact name
    val contactName = ContactUtils.getContactName(context, phoneNumber)
    // A null lookup leaves resolvedContactName with whatever value the caller gave it.
    if (contactName != null) {
        resolvedContactName.value = contactName
    }
    
    // Load contact photo
    val contactPhotoUri = ContactUtils.getContactPhotoUri(context, phoneNumber)
    if (contactPhotoUri != null) {
        try {
            val inputStream: InputStream? = context.contentResolver.openInputStream(Uri.parse(contactPhotoUri))
            val bitmap = BitmapFactory.decodeStream(inputStream)
            // If decoding yields no bitmap, the state is set to null, which replaces any bitmap
            // shown before.
            contactBitmap.value = bitmap?.asImageBitmap()
            inputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
