/*
 * Exposes categories with their statuses as a StateFlow and forwards add and delete requests to
 * the shared category repository. Each write runs in a coroutine on viewModelScope, so it is
 * cancelled when the view model is cleared. The UI sees the results through the repository flow,
 * not through the write calls.
 */
package www.sbstechnologies.sbscrm.ui.settings

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import www.sbstechnologies.sbscrm.data.entity.CategoryEntity
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.entity.StatusEntity
import www.sbstechnologies.sbscrm.data.repository.CategoryRepository

class CategorySettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = CategoryRepository.getInstance(application)

    /**
     * Holds an empty list until the repository emits; WhileSubscribed(5000) keeps the upstream
     * running for five seconds after the last collector leaves, so short gaps such as a
     * configuration change don't restart it.
     */
    val categories: StateFlow<List<CategoryWithStatuses>> = repository
        .getAllCategoriesWithStatuses()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    init {
        // Called at construction, once per view model instance.
        repository.initializeDefaultsIfNeeded()
    }

    fun addCategory(name: String, colorHex: String, iconName: String) {
        viewModelScope.launch {
            repository.addCategory(name, colorHex, iconName)
        }
    }

    fun addStatus(categoryId: Long, name: String) {
        viewModelScope.launch {
            repository.addStatus(categoryId, name)
        }
    }

    fun deleteCategory(category: CategoryEntity) {
        viewModelScope.launch {
            repository.deleteCategory(category)
        }
    }

    fun deleteStatus(status: StatusEntity) {
        viewModelScope.launch {
            repository.deleteStatus(status)
        }
    }
}
