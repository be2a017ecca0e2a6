/*
 * Moves the schema from version 12 to 13. Leads gain a normalized phone number, a last call time
 * and a call count, and leads that share a normalized number are collapsed into one. The call log
 * table is rebuilt so each row carries a normalized number and an optional link to its lead.
 * Normalizing strips plus signs, dashes, spaces, parentheses and dots, so "+1 (234) 567-89"
 * becomes "123456789". The steps run in a fixed order: columns before data, deduplication before
 * the unique index, and the new table filled before the old one is dropped.
 */
package www.sbstechnologies.sbscrm.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_12_13 = object : Migration(12, 13) {
    // SQLite accepts a NOT NULL column added by ALTER TABLE only when it has a default, hence the
    // DEFAULT on each of the three; existing leads start with a call count of 1.
    override fun migrate(database: SupportSQLiteDatabase) {
        // Add new columns to leads table
        database.execSQL(
            "ALTER TABLE leads ADD COLUMN phoneNumberNormalized TEXT NOT NULL DEFAULT ''"
        )
        database.execSQL(
            "ALTER TABLE leads ADD COLUMN lastCallTime INTEGER NOT NULL DEFAULT 0"
        )
        database.execSQL(
            "ALTER TABLE leads ADD COLUMN callCount INTEGER NOT NULL DEFAULT 1"
        )

        // Migrate data: normalize phone numbers
        database.execSQL(
            """
            UPDATE leads 
            SET phoneNumberNormalized = REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(
                phoneNumber, '+', ''), '-', ''), ' ', ''), '(', ''), ')', ''), '.', ''
            )
        """
        )
        // Seeds lastCallTime from each lead's existing startTime.
        database.execSQL("UPDATE leads SET lastCallTime = startTime")

        // Remove duplicate leads (keep the one with the highest id)
        database.execSQL(
            """
            DELETE FROM leads
            WHERE id NOT IN (
                SELECT MAX(id)
                FROM leads
                GROUP BY phoneNumberNormalized
            )
        """
        )

        // Create new callLog table with migrated schema
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS call_logs_new (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                leadId INTEGER,
                phoneNumber TEXT NOT NULL,
                phoneNumberNormalized TEXT NOT NULL,
                contactName TEXT,
                callType TEXT NOT NULL,
                timestamp INTEGER NOT NULL,
                duration INTEGER NOT NULL,
                note TEXT,
                cachedPhotoUri TEXT,
                FOREIGN KEY(leadId) REFERENCES leads(id) ON DELETE CASCADE
            )
        """
        )

        // Migrate callLog data
        database.execSQL(
            """
            INSERT INTO call_logs_new (id, phoneNumber, phoneNumberNormalized, contactName, callType, timestamp, duration, note, cachedPhotoUri)
            SELECT 
                id,
                phoneNumber,
                REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(
                    phoneNumber, '+', ''), '-', ''), ' ', ''), '(', ''), ')', ''), '.', ''),
                contactName,
                callType,
                timestamp,
                duration,
                note,
                cachedPhotoUri
            FROM call_logs
        """
        )

        // Link existing call logs to leads by matching normalized phone numbers
        database.execSQL(
            """
            UPDATE call_logs_new
            SET leadId = (
                SELECT id FROM leads 
                WHERE leads.phoneNumberNormalized = call_logs_new.phoneNumberNormalized
                LIMIT 1
            )
            WHERE EXISTS (
                SELECT 1 FROM leads 
                WHERE leads.phoneNumberNormalized = call_logs_new.phoneNumberNormalized
            )
        """
        )

        // Drop old callLog table and rename new one
        database.execSQL("DROP TABLE call_logs")
        // The new table can take the name call_logs only after the old one is dropped. Rows whose
        // number matched no lead keep a NULL leadId, since the insert leaves that column out. The
        // unique leads index created next would fail on duplicate numbers, which is why the DELETE
        // keeping MAX(id) per number runs earlier. With one lead per number, the LIMIT 1 link also
        // has a single candidate.
        database.execSQL("ALTER TABLE call_logs_new RENAME TO call_logs")

        // Create indexes
        database.execSQL(
            """
            CREATE UNIQUE INDEX IF NOT EXISTS index_leads_phoneNumberNormalized 
            ON leads(phoneNumberNormalized)
        """
        )
        // Lets lookups by lead, and the cascade delete from leads, find call logs without scanning
        // every row.
        database.execSQL(
            """
            CREATE INDEX IF NOT EXISTS index_call_logs_leadId 
            ON call_logs(leadId)
        """
        )
        // Serves lookups by normalized number, the same key used to match call logs to leads.
        database.execSQL(
            """
            CREATE INDEX IF NOT EXISTS index_call_logs_phoneNumberNormalized 
            ON call_logs(phoneNumberNormalized)
        """
        )
    }
}
