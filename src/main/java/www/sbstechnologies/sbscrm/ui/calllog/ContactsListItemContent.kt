/*
 * Renders one contacts-list row by index, handing the contact at that position to
 * `ExpandableContactCard`.
 */
package www.sbstechnologies.sbscrm.ui.calllog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.model.Contact

class ContactsListItemContent(private val items: List<ContactUiModel>, private val navController: NavController, private val categoriesWithStatuses: List<CategoryWithStatuses>, private val onUpdateCrmInfo: Function3<Contact, String, String, Unit>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // `items[index]` throws for an index outside the list, so the index must come from this
        // same items list. `itemScope` is unused.
        ExpandableContactCard(items[index], navController, categoriesWithStatuses, onUpdateCrmInfo)
    }
}
