/*
 * Provides one process-wide Room database over the CRM tables and the calls view, with one DAO
 * accessor per area. Callers use getInstance, which builds the database on first use and returns
 * that same object afterwards; DAOs are then taken from it. Schema version 13 pairs with
 * MIGRATION_12_13, the only registered migration.
 */
package www.sbstechnologies.sbscrm.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import www.sbstechnologies.sbscrm.data.dao.CallLogDao
import www.sbstechnologies.sbscrm.data.dao.CategoryDao
import www.sbstechnologies.sbscrm.data.dao.LabelDao
import www.sbstechnologies.sbscrm.data.dao.LeadDao
import www.sbstechnologies.sbscrm.data.dao.NoteDao
import www.sbstechnologies.sbscrm.data.dao.ReminderDao
import www.sbstechnologies.sbscrm.data.dao.TaskDao
import www.sbstechnologies.sbscrm.data.entity.CallLogEntity
import www.sbstechnologies.sbscrm.data.entity.CallsView
import www.sbstechnologies.sbscrm.data.entity.CategoryEntity
import www.sbstechnologies.sbscrm.data.entity.LabelEntity
import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.entity.LeadLabelCrossRef
import www.sbstechnologies.sbscrm.data.entity.NoteEntity
import www.sbstechnologies.sbscrm.data.entity.ReminderEntity
import www.sbstechnologies.sbscrm.data.entity.StatusEntity
import www.sbstechnologies.sbscrm.data.entity.TaskEntity

@Database(
    entities = [
        LeadEntity::class,
        LabelEntity::class,
        ReminderEntity::class,
        StatusEntity::class,
        CategoryEntity::class,
        CallLogEntity::class,
        NoteEntity::class,
        TaskEntity::class,
        LeadLabelCrossRef::class
    ],
    views = [CallsView::class],
    version = 13,
    exportSchema = false
)
abstract class CRMDatabase : RoomDatabase() {

    abstract fun leadDao(): LeadDao
    abstract fun labelDao(): LabelDao
    abstract fun reminderDao(): ReminderDao
    abstract fun noteDao(): NoteDao
    abstract fun taskDao(): TaskDao
    abstract fun categoryDao(): CategoryDao
    abstract fun callLogDao(): CallLogDao

    companion object {
        /**
         * Volatile so a thread that skips the lock still sees an instance another thread has fully
         * published.
         */
        @Volatile
        private var INSTANCE: CRMDatabase? = null

        fun getInstance(context: Context): CRMDatabase {
            // Double-checked locking: the unlocked read serves the common case, and the second
            // check inside synchronized stops two threads that both saw null from each building a
            // database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // The application context keeps the singleton from holding whichever activity
                    // or service called first. An upgrade with no registered path, such as from
                    // version 11, drops and recreates all tables, discarding their rows, instead
                    // of failing.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        CRMDatabase::class.java,
                        "crm_database"
                    )
                        .addMigrations(MIGRATION_12_13)
                        .fallbackToDestructiveMigration()
                        .build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
