/*
 * Holds the call log screen's state as StateFlows: a paged call log list chosen by a filter tab, a
 * contact list built from leads, and the categories with their statuses. Construction syncs the
 * system call log, loads contacts and starts collecting leads and categories. Each lead emission
 * rebuilds the contacts and reattaches leads to the loaded logs. Log loads go through the one
 * loadJob, and a reset or a search cancels the running load. currentPage, isLastPage and
 * currentQuery are shared by paging, filtering and both searches; contact edits write leads
 * through LeadRepository.
 */
package www.sbstechnologies.sbscrm.ui.calllog

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import www.sbstechnologies.sbscrm.data.entity.CallLogWithLead
import www.sbstechnologies.sbscrm.data.entity.CategoryWithStatuses
import www.sbstechnologies.sbscrm.data.entity.LeadEntity
import www.sbstechnologies.sbscrm.data.model.Contact
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.CategoryRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.util.PhoneNumberUtils

/**
 * ViewModel for managing call logs UI state with pagination support.
 */
class CallLogViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CallLogRepository.getInstance(application)
    private val leadRepository = LeadRepository.getInstance(application)
    private val categoryRepository = CategoryRepository.getInstance(application)

    /**
     * Loaded log pages in load order; a reset or a search replaces the list and a next page
     * appends to it.
     */
    private val _logs = MutableStateFlow<List<CallLogWithLead>>(emptyList())
    val logs: StateFlow<List<CallLogWithLead>> = _logs.asStateFlow()

    private val _categoriesWithStatuses = MutableStateFlow<List<CategoryWithStatuses>>(emptyList())
    val categoriesWithStatuses: StateFlow<List<CategoryWithStatuses>> = _categoriesWithStatuses.asStateFlow()

    private fun observeCategories() {
        viewModelScope.launch {
            categoryRepository.getAllCategoriesWithStatuses().collect {
                _categoriesWithStatuses.value = it
            }
        }
    }

    /**
     * Unfiltered contacts from the last loadContacts; _leads holds the last lead emission and
     * _contacts the merged, filtered list the UI reads.
     */
    private val _rawContacts = MutableStateFlow<List<Contact>>(emptyList())
    private val _leads = MutableStateFlow<List<LeadEntity>>(emptyList())
    private val _contacts = MutableStateFlow<List<ContactUiModel>>(emptyList())
    val contacts: StateFlow<List<ContactUiModel>> = _contacts.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Names handled in loadLogs; any name it does not list loads all logs.
     */
    private val _selectedFilter = MutableStateFlow("All")
    val selectedFilter: StateFlow<String> = _selectedFilter.asStateFlow()

    /**
     * Pages loaded since the last reset, so the next offset is currentPage * pageSize, e.g. 2 * 50
     * = 100 for the third page.
     */
    private var currentPage = 0
    private val pageSize = 50
    /**
     * Set by a short page or by a search; while true, loadNextPage does nothing.
     */
    private var isLastPage = false
    /**
     * Shared by the contact search and the log search, so setting one changes the query the other
     * filters by.
     */
    private var currentQuery: String = ""
    private var loadJob: Job? = null

    /**
     * These calls launch coroutines and return at once, so the first loadContacts can merge before
     * _leads holds anything; the next lead emission merges again.
     */
    init {
        syncLogs()
        loadContacts()
        observeLeads()
        observeCategories()
    }

    private fun observeLeads() {
        viewModelScope.launch {
            leadRepository.getAllLeads().collect { leads ->
                _leads.value = leads
                // Every lead emission rebuilds the contacts from the leads, so new and changed
                // leads show at once; the current search stays applied.
                loadContacts()
                
                // Also refresh the lead attached to each loaded log when leads change
                val currentLogs = _logs.value
                if (currentLogs.isNotEmpty()) {
                    val updatedLogs = currentLogs.map { logWithLead ->
                        val updatedLead = leads.find { it.phoneNumber == logWithLead.callLog.phoneNumber }
                        // The lead is replaced even when no match is found, so a log whose lead
                        // was removed loses it.
                        logWithLead.copy(lead = updatedLead)
                    }
                    _logs.value = updatedLogs
                }
            }
        }
    }

    /**
     * Reads one snapshot of the leads with first() instead of collecting them, so the list only
     * changes when this is called again.
     */
    fun loadContacts() {
        viewModelScope.launch {
            try {
                // Use Leads as the source of truth for the global contact list.
                // This prevents duplicates by aggregating all interactions per lead (phone number).
                val allLeads = leadRepository.getAllLeads().first()
                
                // Leads that share a normalized number become one contact, e.g. callCount 3 and 2
                // give totalCallCount 5, with name, number and time taken from the lead with the
                // later lastCallTime.
                val aggregatedContacts = allLeads.groupBy { it.phoneNumberNormalized }.map { (_, leads) ->
                    // Use the latest lead details as primary
                    val primaryLead = leads.maxByOrNull { it.lastCallTime } ?: leads.first()
                    val totalCalls = leads.sumOf { it.callCount }
                    
                    ContactUiModel(
                        contact = Contact(
                            id = primaryLead.id.toString(),
                            name = primaryLead.contactName ?: "Unknown",
                            phoneNumber = primaryLead.phoneNumber,
                            photoUri = null
                        ),
                        leadEntity = primaryLead,
                        totalCallCount = totalCalls,
                        lastCallTime = primaryLead.lastCallTime
                    )
                }.sortedByDescending { it.lastCallTime }

                // The aggregated contacts are the list that the search filters and that each
                // contact's lead is matched against.
                _rawContacts.value = aggregatedContacts.map { it.contact }
                // Only the contacts are kept, and the merge builds each UI model again from a
                // contact and its matched lead.
                mergeContactsAndLeads()
            } catch (e: Exception) {
                // On failure the previous contacts stay as they were.
                e.printStackTrace()
            }
        }
    }

    /**
     * Runs at once on the caller's thread and reads the current contacts, leads and query with no
     * repository call.
     */
    private fun mergeContactsAndLeads() {
        val rawContacts = _rawContacts.value
        val leads = _leads.value
        val query = currentQuery.lowercase(Locale.ROOT)

        // Match each contact to a lead by the last 10 digits of its number
        val merged = rawContacts.map { contact ->
            val matchingLead = leads.find {
                // Both normalized numbers must end in the same 10 digits, so a contact number
                // shorter than 10 digits must match whole and an empty one matches no lead that has
                // a number.
                it.phoneNumberNormalized.takeLast(10) == PhoneNumberUtils.normalize(contact.phoneNumber).takeLast(10)
            }
            ContactUiModel(contact, matchingLead)
        }

        // The name is matched without case and the number as typed, e.g. query "98" matches "+91
        // 98765 43210" but "9876543210" does not match "98765 43210". A blank query keeps every
        // contact.
        _contacts.value = if (query.isNotBlank()) {
            merged.filter {
                it.contact.name.lowercase(Locale.ROOT).contains(query) ||
                it.contact.phoneNumber.contains(query)
            }
        } else {
            merged
        }
    }

    /**
     * Finds the lead by the same 10-digit suffix the contact list uses. An existing lead gets its
     * category and then its status as two separate writes; otherwise a new lead is inserted.
     * Nothing is reloaded here, so the lists change only when the lead flow emits.
     */
    fun updateContactCrmInfo(contact: Contact, category: String, status: String) {
        viewModelScope.launch {
            val existingLead = _leads.value.find { 
                it.phoneNumberNormalized.takeLast(10) == PhoneNumberUtils.normalize(contact.phoneNumber).takeLast(10)
            }
            
            if (existingLead != null) {
                leadRepository.updateLeadCategory(existingLead.id, category)
                leadRepository.updateLeadStatus(existingLead.id, status)
            } else {
                val newLead = LeadEntity(
                    phoneNumber = contact.phoneNumber,
                    phoneNumberNormalized = PhoneNumberUtils.normalize(contact.phoneNumber),
                    contactName = contact.name,
                    createdAt = System.currentTimeMillis(),
                    category = category,
                    status = status
                )
                leadRepository.insertLead(newLead)
            }
        }
    }

    fun updateContactName(contact: Contact, newName: String) {
        viewModelScope.launch {
            val existingLead = _leads.value.find { 
                it.phoneNumberNormalized.takeLast(10) == PhoneNumberUtils.normalize(contact.phoneNumber).takeLast(10)
            }
            
            // A matching lead keeps its company and email, with null stored as an empty string.
            if (existingLead != null) {
                // Update existing lead name
                leadRepository.updateLeadContactInfo(
                    leadId = existingLead.id,
                    name = newName,
                    company = existingLead.company ?: "",
                    email = existingLead.email ?: ""
                )
                // Refresh logs and contacts to reflect the change
                syncLogs()
                // syncLogs resets paging, so the log list starts again from its first page.
                loadContacts()
            } else {
                // Create a placeholder lead so the name persists
                val newLead = LeadEntity(
                    phoneNumber = contact.phoneNumber,
                    phoneNumberNormalized = PhoneNumberUtils.normalize(contact.phoneNumber),
                    contactName = newName,
                    createdAt = System.currentTimeMillis(),
                    category = "UNCATEGORIZED",
                    status = "New"
                )
                // The id that insertLead returns is the key for the contact info write that
                // follows.
                val leadId = leadRepository.insertLead(newLead)
                leadRepository.updateLeadContactInfo(leadId, newName, "", "")
                syncLogs()
                loadContacts()
            }
        }
    }

    /**
     * Filters only the contacts already in memory.
     */
    fun searchContacts(query: String) {
        currentQuery = query
        mergeContactsAndLeads()
    }

    fun syncLogs() {
        viewModelScope.launch {
            try {
                // A failed sync is only printed; the first page still loads from the logs already
                // stored.
                repository.syncSystemCallLogs(getApplication())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            loadLogs(reset = true)
        }
    }

    fun setFilter(filter: String) {
        // Choosing the current filter again neither reloads nor clears the query.
        if (_selectedFilter.value == filter) return
        
        _selectedFilter.value = filter
        currentQuery = ""
        loadLogs(reset = true)
    }

    fun loadNextPage() {
        // Stops a second load while one runs and any load after the end.
        if (_isLoading.value || isLastPage) return
        loadLogs(reset = false)
    }

    private fun loadLogs(reset: Boolean) {
        // A reset cancels a load still running, so a page of the old filter never joins the new list.
        if (reset) loadJob?.cancel()
        loadJob = viewModelScope.launch {
            if (reset) {
                // Reset happens inside the new coroutine, after the old job was cancelled, so the
                // cancelled job can no longer change the page count.
                currentPage = 0
                isLastPage = false
            }

            _isLoading.value = true
            
            val offset = currentPage * pageSize
            val filter = _selectedFilter.value
            
            // Each loaded log that has no lead gets one from _leads by exact raw number.
            val result = try {
                withContext(Dispatchers.IO) {
                    // Each tab maps to a repository query: "Leads" and "Customers" to a lead
                    // status, "Missed" to the call type, and "Ignored" to the ignored logs.
                    when (filter) {
                        "Leads" -> repository.getLogsByLeadStatus("Lead", pageSize, offset)
                        "Customers" -> repository.getLogsByLeadStatus("Customer", pageSize, offset)
                        "Missed" -> repository.getLogsByType("MISSED", pageSize, offset)
                        "Ignored" -> repository.getIgnoredLogs(pageSize, offset)
                        "All" -> repository.getPagedLogs(pageSize, offset)
                        else -> repository.getPagedLogs(pageSize, offset)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // An error gives an empty page, which is shorter than pageSize, so paging ends,
                // and on a reset the list is emptied.
                emptyList()
            }.map { log -> log.copy(lead = log.lead ?: _leads.value.find { it.phoneNumber == log.callLog.phoneNumber }) }
            // A load cancelled meanwhile stops here and changes nothing.
            ensureActive()

            // E.g. a page of 50 rows keeps paging open and a page of 37 ends it.
            if (result.size < pageSize) {
                isLastPage = true
            }

            if (reset) {
                _logs.value = result
            } else {
                // Logs already shown are dropped by id, so a row that reaches a second page, as
                // offset pages can when rows are added between loads, is shown once.
                val existingIds = _logs.value.map { it.callLog.id }.toSet()
                val newItems = result.filter { it.callLog.id !in existingIds }
                _logs.value = _logs.value + newItems
            }

            // The count grows even after a short page, but isLastPage then stops further loads.
            currentPage++
            _isLoading.value = false
        }
    }
    
    /**
     * A blank query reloads the selected filter from its first page. Any other query loads every
     * match in one call, whatever filter is chosen.
     */
    fun search(query: String) {
        currentQuery = query
        
        if (query.isBlank()) {
            loadLogs(reset = true)
            return
        }
        
        // Cancelling stops a page or an earlier search from writing its result over this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _isLoading.value = true
            val result = try {
                withContext(Dispatchers.IO) { repository.searchCallLogs(query) }
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
            ensureActive()
            // Search results are not paged, so scrolling to the end loads nothing more.
            isLastPage = true
            // Results are shown as the repository returns them, without the lead fill that paged
            // loads apply.
            _logs.value = result
            _isLoading.value = false
        }
    }
}
