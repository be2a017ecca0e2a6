/*
 * Manages lead categories and their statuses through CategoryDao: reads come as a Flow from the
 * DAO, writes are suspend calls, and initializeDefaultsIfNeeded fills an empty table from
 * CategoryConstants on the repository's own background scope. Each predefined category is inserted
 * first and its returned id then becomes the categoryId of its statuses. One instance is kept in
 * the companion and created under a lock.
 */
package www.sbstechnologies.sbscrm.data.repository

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import www.sbstechnologies.sbscrm.data.dao.CategoryDao
import www.sbstechnologies.sbscrm.data.db.CRMDatabase
import www.sbstechnologies.sbscrm.data.entity.CategoryEntity
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.entity.StatusEntity
import www.sbstechnologies.sbscrm.data.model.CategoryConstants

/**
 * Repository for lead categories and their statuses, shared as a singleton through
 * [getInstance].
 */
class CategoryRepository(private val categoryDao: CategoryDao) {

    /**
     * SupervisorJob keeps the scope usable after a failed seeding job; nothing in this class
     * cancels it, so it lives as long as the instance.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun getAllCategoriesWithStatuses(): Flow<List<CategoryWithStatuses>> =
        categoryDao.getAllCategoriesWithStatuses()

    /**
     * Seeds the predefined categories with their statuses, as system defaults, when the table is
     * empty. Runs in the background.
     */
    fun initializeDefaultsIfNeeded() {
        scope.launch {
            // The seed runs only when no category exists at all; a single user-added category
            // prevents it, and deleting every category makes the next call seed again.
            if (categoryDao.getCategoryCount() == 0) {
                CategoryConstants.predefinedCategories.forEach { name ->
                    val categoryId = categoryDao.insertCategory(
                        CategoryEntity(
                            name = name,
                            colorHex = CategoryConstants.getCategoryColorHex(name),
                            iconName = "label",
                            isSystemDefault = true
                        )
                    )
                    // The id returned by insertCategory ties each status to the category just
                    // inserted.
                    CategoryConstants.getStatusesForCategory(name).forEach { status ->
                        categoryDao.insertStatus(
                            StatusEntity(categoryId = categoryId, name = status, isSystemDefault = true)
                        )
                    }
                }
            }
        }
    }

    suspend fun addCategory(name: String, colorHex: String, iconName: String): Long =
        categoryDao.insertCategory(CategoryEntity(name = name, colorHex = colorHex, iconName = iconName))

    /**
     * The category id is passed through unchecked.
     */
    suspend fun addStatus(categoryId: Long, name: String): Long =
        categoryDao.insertStatus(StatusEntity(categoryId = categoryId, name = name))

    /** Its statuses are deleted with it. */
    suspend fun deleteCategory(category: CategoryEntity) =
        categoryDao.deleteCategory(category)

    suspend fun deleteStatus(status: StatusEntity) =
        categoryDao.deleteStatus(status)

    companion object {
        @Volatile
        private var INSTANCE: CategoryRepository? = null

        fun getInstance(context: Context): CategoryRepository =
            INSTANCE ?: synchronized(this) {
                // The context is used only to reach the database.
                INSTANCE ?: CategoryRepository(CRMDatabase.getInstance(context).categoryDao())
                    .also { INSTANCE = it }
            }
    }
}
