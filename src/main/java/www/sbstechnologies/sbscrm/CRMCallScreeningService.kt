/*
 * Screens each incoming call without ever blocking it, while recording it in the CRM in the
 * background. onScreenCall reads the caller's number and, if there is one, launches
 * processIncomingCall on an IO coroutine that it does not wait for, then returns the allow
 * response. processIncomingCall looks up the lead for the number. An ignored lead only gets an
 * ignored log entry; any other number is inserted or updated as a lead, logged with that lead's
 * id, and shown in the overlay as "RINGING".
 */
package www.sbstechnologies.sbscrm

import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import www.sbstechnologies.sbscrm.data.entity.CallLogEntity
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.util.PhoneNumberUtils

class CRMCallScreeningService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        // The handle is a Uri, and its scheme-specific part carries the number for tel: handles; a
        // null handle or a blank number skips all CRM work.
        val phoneNumber = callDetails.handle?.schemeSpecificPart
        if (!phoneNumber.isNullOrBlank()) {
            // Fire-and-forget, so database work never delays the screening response; any exception
            // is only written to the log.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    processIncomingCall(phoneNumber)
                } catch (e: Exception) { Log.e("CRMCallScreening", "Error processing call", e) }
            }
            // Sent at once, usually before processIncomingCall has finished.
            respondToCall(callDetails, buildAllowResponse())
        } else {
            respondToCall(callDetails, buildAllowResponse())
        }
    }

    private suspend fun processIncomingCall(phoneNumber: String) {
        val leadRepository = LeadRepository.getInstance(this)
        val callLogRepository = CallLogRepository.getInstance(this)
        val normalized = PhoneNumberUtils.normalize(phoneNumber)

        // firstOrNull takes only the first emission, so this is a one-shot lookup rather than an
        // ongoing subscription.
        val existing = leadRepository.getLeadByPhoneNormalized(phoneNumber).firstOrNull()
        if (existing != null && existing.isIgnored) {
            // Ignored leads are only logged; no overlay is shown
            val log = CallLogEntity(leadId = existing.id, phoneNumber = phoneNumber, phoneNumberNormalized = normalized, contactName = existing.contactName, callType = "INCOMING", timestamp = System.currentTimeMillis(), duration = 0L, isIgnored = true)
            callLogRepository.insertLog(log)
            return
        }

        // The returned id links the log entry below to the lead.
        val leadId = leadRepository.insertOrUpdateLead(phoneNumber)
        val log = CallLogEntity(leadId = leadId, phoneNumber = phoneNumber, phoneNumberNormalized = normalized, callType = "INCOMING", timestamp = System.currentTimeMillis(), duration = 0L)
        callLogRepository.insertLog(log)
        
        CallOverlayService.start(this, phoneNumber, "RINGING")
    }

    /**
     * With every flag false, the call rings normally, stays in the system call log and keeps its
     * notification.
     */
    private fun buildAllowResponse(): CallResponse {
        return CallResponse.Builder()
            .setDisallowCall(false)
            .setSkipCallLog(false)
            .setSkipNotification(false)
            .build()
    }
}
