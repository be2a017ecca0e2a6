/*
 * Room access to lead categories and their statuses; both list reads are Flows sorted by name that
 * re-emit when the tables change, and the withStatuses variant loads each category's statuses in
 * one transaction.
 */
package www.sbstechnologies.sbscrm.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow
import www.sbstechnologies.sbscrm.data.entity.CategoryEntity
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.entity.StatusEntity

@Dao
interface CategoryDao {
    @Transaction
    @Query("SELECT * FROM lead_categories ORDER BY name ASC")
    fun getAllCategoriesWithStatuses(): Flow<List<CategoryWithStatuses>>

    @Query("SELECT * FROM lead_categories ORDER BY name ASC")
    fun getAllCategories(): Flow<List<CategoryEntity>>

    /**
     * With IGNORE, inserting a duplicate returns -1 and leaves the existing row unchanged;
     * insertStatus behaves the same way.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCategory(category: CategoryEntity): Long

    @Delete
    suspend fun deleteCategory(category: CategoryEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertStatus(status: StatusEntity): Long
    
    @Delete
    suspend fun deleteStatus(status: StatusEntity)

    @Query("SELECT count(*) FROM lead_categories")
    suspend fun getCategoryCount(): Int
}
