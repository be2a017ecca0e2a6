/*
 * Keeps five user settings in the private "crm_settings" preferences file and exposes each as a
 * StateFlow for screens to collect. Each flow starts from the stored value, or its default, read
 * once when the single instance is built, and is changed only through its setter, so within the
 * process the flows and the file agree. The instance is built from the application context.
 */
package www.sbstechnologies.sbscrm.data.repository

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App settings kept in SharedPreferences, shared as a singleton through [getInstance]. Each
 * setter stores the value and updates its flow at once.
 */
class SettingsRepository private constructor(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Falls back to "SYSTEM" both when nothing is stored and when getString yields null.
     */
    private val _themeMode = MutableStateFlow(prefs.getString(KEY_THEME_MODE, "SYSTEM") ?: "SYSTEM")
    /** "SYSTEM", "LIGHT" or "DARK". */
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    /**
     * Defaults to null, which means no folder is chosen.
     */
    private val _recordingPath = MutableStateFlow(prefs.getString(KEY_RECORDING_PATH, null))
    /** Tree URI of the folder holding call recordings, or null when none was chosen. */
    val recordingPath: StateFlow<String?> = _recordingPath.asStateFlow()

    /**
     * On a fresh install the overlay and the saved-contacts option start on, the daily summary
     * off.
     */
    private val _overlayEnabled = MutableStateFlow(prefs.getBoolean(KEY_OVERLAY_ENABLED, true))
    val overlayEnabled: StateFlow<Boolean> = _overlayEnabled.asStateFlow()

    private val _showForSavedContacts = MutableStateFlow(prefs.getBoolean(KEY_SHOW_FOR_SAVED_CONTACTS, true))
    val showForSavedContacts: StateFlow<Boolean> = _showForSavedContacts.asStateFlow()

    private val _dailySummary = MutableStateFlow(prefs.getBoolean(KEY_DAILY_SUMMARY, false))
    val dailySummary: StateFlow<Boolean> = _dailySummary.asStateFlow()

    /**
     * The mode is not checked; any string is stored and emitted.
     */
    fun setThemeMode(mode: String) {
        // apply writes to disk in the background; the flow is set without waiting, so collectors
        // see the new value before the write finishes.
        prefs.edit().putString(KEY_THEME_MODE, mode).apply()
        _themeMode.value = mode
    }

    fun setRecordingPath(path: String?) {
        // A null path removes the key, so the next launch reads the null default again.
        prefs.edit().putString(KEY_RECORDING_PATH, path).apply()
        _recordingPath.value = path
    }

    fun setOverlayEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_OVERLAY_ENABLED, enabled).apply()
        _overlayEnabled.value = enabled
    }

    fun setShowForSavedContacts(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_FOR_SAVED_CONTACTS, enabled).apply()
        _showForSavedContacts.value = enabled
    }

    fun setDailySummary(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_DAILY_SUMMARY, enabled).apply()
        _dailySummary.value = enabled
    }

    companion object {
        private const val PREFS_NAME = "crm_settings"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_RECORDING_PATH = "recording_path"
        private const val KEY_OVERLAY_ENABLED = "overlay_enabled"
        private const val KEY_SHOW_FOR_SAVED_CONTACTS = "show_for_saved_contacts"
        private const val KEY_DAILY_SUMMARY = "daily_summary"

        @Volatile
        private var INSTANCE: SettingsRepository? = null

        fun getInstance(context: Context): SettingsRepository =
            INSTANCE ?: synchronized(this) {
                // The application context keeps the long-lived singleton from holding on to an
                // Activity.
                INSTANCE ?: SettingsRepository(context.applicationContext).also { INSTANCE = it }
            }
    }
}
