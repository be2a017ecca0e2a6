/*
 * Draws one lazy-list row by index, passing that category and three view-model callbacks to
 * CategoryItem.
 */
package www.sbstechnologies.sbscrm.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses

class ItemContentLambda(private val items: List<CategoryWithStatuses>, private val viewModel: CategorySettingsViewModel) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException if index lies outside items.
        val item = items[index]
        // Keying remember on viewModel reuses the same callback objects across recompositions and
        // rebuilds them only when a different view model is passed.
        CategoryItem(
            item,
            remember(viewModel) { AddStatusLambda(viewModel) },
            remember(viewModel) { DeleteCategoryLambda(viewModel) },
            remember(viewModel) { DeleteStatusLambda(viewModel) }
        )
    }
}
