/*
 * Function object that forwards a category to the view model's deleteCategory, which deletes it in
 * a coroutine.
 */
package www.sbstechnologies.sbscrm.ui.settings

import www.sbstechnologies.sbscrm.data.entity.CategoryEntity

class DeleteCategoryLambda(private val viewModel: CategorySettingsViewModel) : Function1<CategoryEntity, Unit> {
    override fun invoke(category: CategoryEntity) {
        viewModel.deleteCategory(category)
    }
}
