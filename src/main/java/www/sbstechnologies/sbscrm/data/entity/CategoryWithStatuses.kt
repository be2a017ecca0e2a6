/*
 * Loads a category together with every status whose categoryId equals its id; the list is empty
 * when none match.
 */
package www.sbstechnologies.sbscrm.data.entity

import androidx.room.Embedded
import androidx.room.Relation

data class CategoryWithStatuses(
    @Embedded val category: CategoryEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "categoryId"
    )
    val statuses: List<StatusEntity>
)
