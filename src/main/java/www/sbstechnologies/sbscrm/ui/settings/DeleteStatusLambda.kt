/*
 * Function object handing a status to the view model's deleteStatus, which deletes it in a
 * coroutine.
 */
package www.sbstechnologies.sbscrm.ui.settings

import www.sbstechnologies.sbscrm.data.entity.StatusEntity

class DeleteStatusLambda(private val viewModel: CategorySettingsViewModel) : Function1<StatusEntity, Unit> {
    override fun invoke(status: StatusEntity) {
        viewModel.deleteStatus(status)
    }
}
