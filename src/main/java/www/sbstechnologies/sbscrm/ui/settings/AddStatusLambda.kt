/*
 * Adapts a category id and status name into a view-model addStatus call.
 */
package www.sbstechnologies.sbscrm.ui.settings

class AddStatusLambda(private val viewModel: CategorySettingsViewModel) : Function2<Long, String, Unit> {
    override fun invoke(categoryId: Long, name: String) {
        viewModel.addStatus(categoryId, name)
    }
}
