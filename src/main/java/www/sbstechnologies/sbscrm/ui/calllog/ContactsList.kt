package www.sbstechnologies.sbscrm.ui.calllog

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.model.Contact

/**
 * The contacts tab: one expandable card per contact, keyed by its id and number.
 */
@Composable
fun ContactsList(
    contacts: List<ContactUiModel>,
    padding: PaddingValues,
    navController: NavController,
    categoriesWithStatuses: List<CategoryWithStatuses>,
    onUpdateCrmInfo: (Contact, String, String) -> Unit
) {
    val keyOf = ContactsListItemKey({ it.contact.id + ":" + it.contact.phoneNumber }, contacts)
    val itemContent = ContactsListItemContent(contacts, navController, categoriesWithStatuses, onUpdateCrmInfo)
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = padding) {
        items(
            count = contacts.size,
            key = { index -> keyOf(index)!! },
            contentType = ContactsListItemContentType(ContactsListNullContentType, contacts)
        ) { index -> itemContent(this, index) }
    }
}
