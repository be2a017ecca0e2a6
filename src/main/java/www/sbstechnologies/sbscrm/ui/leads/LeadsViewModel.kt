/*
 * Exposes the lead list and the categories with their statuses from two repository singletons as
 * StateFlows kept in the view model's scope, so screens can collect them without restarting the
 * database queries on every recomposition.
 */
package www.sbstechnologies.sbscrm.ui.leads

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.repository.CategoryRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository

class LeadsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = LeadRepository.getInstance(application)
    private val categoryRepository = CategoryRepository.getInstance(application)

    /**
     * The upstream flow starts with the first collector and stops 5000 ms after the last one
     * leaves, so a short gap such as a rotation keeps it running; until the first emission,
     * collectors see an empty list.
     */
    val leads: StateFlow<List<LeadEntity>> = repository.getAllLeads()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Follows the same sharing rules as leads, so an empty list can mean no categories or no
     * emission yet.
     */
    val categoriesWithStatuses: StateFlow<List<CategoryWithStatuses>> = categoryRepository
        .getAllCategoriesWithStatuses()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )
}
