/*
 * Bridges SettingsRepository to the UI: each setting becomes a StateFlow through stateIn, and each
 * setter forwards straight to the repository without touching the flow, so a new value appears
 * only once the repository flow emits it. Upstream collection runs while there are subscribers and
 * stops 5 seconds after the last one leaves, so short gaps such as configuration changes do not
 * restart it. Clearing data goes to LeadRepository instead.
 */
package www.sbstechnologies.sbscrm.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.data.repository.SettingsRepository

/**
 * ViewModel for Settings screen.
 * Manages app settings and preferences using SettingsRepository.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = SettingsRepository.getInstance(application)
    private val leadRepository = LeadRepository.getInstance(application)

    /**
     * Until the repository emits, collectors see these initial values: true for both overlay
     * flags, false for dailySummary, null for recordingPath and SYSTEM for themeMode.
     */
    val overlayEnabled: StateFlow<Boolean> = repository.overlayEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    val showForSavedContacts: StateFlow<Boolean> = repository.showForSavedContacts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    val dailySummary: StateFlow<Boolean> = repository.dailySummary
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val recordingPath: StateFlow<String?> = repository.recordingPath
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val themeMode: StateFlow<String> = repository.themeMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "SYSTEM")

    fun setOverlayEnabled(enabled: Boolean) {
        repository.setOverlayEnabled(enabled)
    }

    fun setShowForSavedContacts(enabled: Boolean) {
        repository.setShowForSavedContacts(enabled)
    }

    fun setDailySummary(enabled: Boolean) {
        repository.setDailySummary(enabled)
    }

    fun setRecordingPath(path: String?) {
        repository.setRecordingPath(path)
    }

    fun setThemeMode(mode: String) {
        repository.setThemeMode(mode)
    }

    /**
     * Clear all data from the application.
     */
    fun clearAllData() {
        // Runs in viewModelScope, so the call returns at once without any completion signal, and
        // the work is cancelled if the ViewModel is cleared first.
        viewModelScope.launch {
            leadRepository.clearAllData()
        }
    }
}
