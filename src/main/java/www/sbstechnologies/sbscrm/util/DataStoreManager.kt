package www.sbstechnologies.sbscrm.util

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * DataStore Manager
 *
 * Singleton manager for session data kept in DataStore.
 *
 * Features:
 * - Stores session notes temporarily
 * - Handles lead-number association
 * - Provides reactive data access via Flow
 * - Cleanup of sessions older than 24 hours
 *
 * Schema (all values stored as String):
 * - session_note_{normalized_phone} -> note text
 * - session_lead_id_{normalized_phone} -> lead ID
 * - session_timestamp_{normalized_phone} -> time of last note save in millis
 */
class DataStoreManager private constructor(context: Context) {

    companion object {
        // Singleton instance
        @Volatile
        private var INSTANCE: DataStoreManager? = null

        /**
         * Get singleton instance
         * Lazily created from the application context
         */
        fun getInstance(context: Context): DataStoreManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // Holds the application context rather than the caller's, so the singleton does
                // not keep an Activity alive.
                val instance = DataStoreManager(context.applicationContext)
                INSTANCE = instance
                instance
            }
        }

        // DataStore instance (delegated property)
        private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "overlay_session_data")

        // Key prefixes
        private const val SESSION_NOTE_PREFIX = "session_note_"
        private const val SESSION_LEAD_ID_PREFIX = "session_lead_id_"
        private const val SESSION_TIMESTAMP_PREFIX = "session_timestamp_"
    }

    private val dataStore = context.sessionDataStore

    /**
     * Save session note for a phone number
     * Automatically normalizes phone number and records the save time
     *
     * @param phoneNumber Phone number (will be normalized automatically)
     * @param note Session note text
     */
    suspend fun saveSessionNote(phoneNumber: String, note: String) {
        // Every method builds its keys from the same normalized number, so calls with different
        // formats that normalize equally share one entry.
        val normalizedNumber = PhoneNumberUtils.normalize(phoneNumber)
        val noteKey = stringPreferencesKey("$SESSION_NOTE_PREFIX$normalizedNumber")
        val timestampKey = stringPreferencesKey("$SESSION_TIMESTAMP_PREFIX$normalizedNumber")

        // The note and its timestamp are written in one edit, so a reader never sees one without
        // the other.
        dataStore.edit { preferences ->
            preferences[noteKey] = note
            preferences[timestampKey] = System.currentTimeMillis().toString()
        }
    }

    /**
     * Get session note for a phone number
     * Returns null if no note exists
     *
     * @param phoneNumber Phone number (will be normalized automatically)
     * @return Session note or null
     */
    suspend fun getSessionNote(phoneNumber: String): String? {
        val normalizedNumber = PhoneNumberUtils.normalize(phoneNumber)
        val noteKey = stringPreferencesKey("$SESSION_NOTE_PREFIX$normalizedNumber")

        return dataStore.data.first()[noteKey]
    }

    /**
     * Get session note for a phone number as Flow
     * Provides reactive updates
     *
     * @param phoneNumber Phone number (will be normalized automatically)
     * @return Flow emitting session note or null
     */
    fun getSessionNoteFlow(phoneNumber: String): Flow<String?> {
        val normalizedNumber = PhoneNumberUtils.normalize(phoneNumber)
        val noteKey = stringPreferencesKey("$SESSION_NOTE_PREFIX$normalizedNumber")

        return dataStore.data.map { preferences ->
            preferences[noteKey]
        }
    }

    /**
     * Clear session note and its timestamp for a phone number
     *
     * @param phoneNumber Phone number (will be normalized automatically)
     */
    suspend fun clearSessionNote(phoneNumber: String) {
        val normalizedNumber = PhoneNumberUtils.normalize(phoneNumber)
        val noteKey = stringPreferencesKey("$SESSION_NOTE_PREFIX$normalizedNumber")
        val timestampKey = stringPreferencesKey("$SESSION_TIMESTAMP_PREFIX$normalizedNumber")

        // The lead ID is left in place. Only the note and timestamp are removed.
        dataStore.edit { preferences ->
            preferences.remove(noteKey)
            preferences.remove(timestampKey)
        }
    }

    /**
     * Save session lead ID for a phone number
     *
     * @param phoneNumber Phone number (will be normalized automatically)
     * @param leadId Lead ID
     */
    suspend fun saveSessionLeadId(phoneNumber: String, leadId: Long) {
        val normalizedNumber = PhoneNumberUtils.normalize(phoneNumber)
        val leadIdKey = stringPreferencesKey("$SESSION_LEAD_ID_PREFIX$normalizedNumber")

        dataStore.edit { preferences ->
            preferences[leadIdKey] = leadId.toString()
        }
    }

    /**
     * Get session lead ID for a phone number
     *
     * @param phoneNumber Phone number (will be normalized automatically)
     * @return Lead ID or null
     */
    suspend fun getSessionLeadId(phoneNumber: String): Long? {
        val normalizedNumber = PhoneNumberUtils.normalize(phoneNumber)
        val leadIdKey = stringPreferencesKey("$SESSION_LEAD_ID_PREFIX$normalizedNumber")

        // A stored value that is not a valid number yields null, the same as a missing one.
        return dataStore.data.first()[leadIdKey]?.toLongOrNull()
    }

    /**
     * Clear old sessions (maintenance operation)
     * Removes sessions whose timestamp is older than 24 hours
     */
    suspend fun clearOldSessions() {
        val currentTime = System.currentTimeMillis()
        // 24 × 60 × 60 × 1000 = 86,400,000 ms. The L suffix makes the product a Long.
        val oneDayInMillis = 24 * 60 * 60 * 1000L

        dataStore.edit { preferences ->
            val keysToRemove = mutableListOf<Preferences.Key<String>>()

            // Keys are collected first and removed after the loop, so the map is not changed while
            // it is being iterated.
            preferences.asMap().forEach { (key, value) ->
                if (key.name.startsWith(SESSION_TIMESTAMP_PREFIX)) {
                    // A missing or unparseable timestamp becomes 0, so that session always counts
                    // as expired and is removed.
                    val timestamp = (value as? String)?.toLongOrNull() ?: 0L
                    // Strictly greater than a day: a note saved at 1,000 ms is kept at 86,401,000
                    // ms (difference exactly 86,400,000) and removed at 86,401,001.
                    if (currentTime - timestamp > oneDayInMillis) {
                        // Expiry is driven only by timestamp keys, and saving a lead ID writes no
                        // timestamp. A lead ID with no saved note is therefore never removed here.
                        val normalizedNumber = key.name.removePrefix(SESSION_TIMESTAMP_PREFIX)
                        keysToRemove.add(stringPreferencesKey("$SESSION_NOTE_PREFIX$normalizedNumber"))
                        keysToRemove.add(stringPreferencesKey("$SESSION_LEAD_ID_PREFIX$normalizedNumber"))
                        // Rebuilds a typed key from the name so it can be passed to remove().
                        keysToRemove.add(stringPreferencesKey(key.name))
                    }
                }
            }

            keysToRemove.forEach { preferences.remove(it) }
        }
    }

    /**
     * Clear all session data
     */
    suspend fun clearAllSessions() {
        // Removes every key in this DataStore file, not only session-prefixed ones.
        dataStore.edit { preferences ->
            preferences.clear()
        }
    }
}
