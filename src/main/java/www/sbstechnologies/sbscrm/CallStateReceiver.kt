/*
 * Follows one phone call at a time from telephony broadcasts and writes a single call-log entry
 * when it ends. The state lives in companion-object fields because Android builds a new receiver
 * for each broadcast. The expected order is: an outgoing-call or RINGING broadcast records the
 * number and direction, OFFHOOK stamps the start time, and IDLE runs finalizeCall. Each step also
 * starts the call overlay with a stage label. finalizeCall copies the state, works out duration
 * and type, and writes the log on an IO coroutine. It then shows the overlay summary and resets
 * the fields so the next call starts fresh.
 */
package www.sbstechnologies.sbscrm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import www.sbstechnologies.sbscrm.data.entity.CallLogEntity
import www.sbstechnologies.sbscrm.data.repository.CallLogRepository
import www.sbstechnologies.sbscrm.data.repository.LeadRepository
import www.sbstechnologies.sbscrm.data.repository.SettingsRepository
import www.sbstechnologies.sbscrm.util.PhoneNumberUtils

class CallStateReceiver : BroadcastReceiver() {
    companion object {
        /**
         * 0 means no OFFHOOK has been seen since the last reset, so the call was never connected.
         */
        private var callStartTime: Long = 0
        private var activeNumber: String? = null
        private var callType: String = "UNKNOWN" // "INCOMING" or "OUTGOING"
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_NEW_OUTGOING_CALL) {
            val number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
            activeNumber = number
            callType = "OUTGOING"
            number?.let { CallOverlayService.start(context, it, "OUTGOING") }
        } else if (intent.action == TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
            val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
            when (state) {
                TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                    callStartTime = System.currentTimeMillis()
                    // For an answered incoming call, activeNumber was set by RINGING; if it is
                    // still null, no overlay is shown.
                    activeNumber?.let { CallOverlayService.start(context, it, "OFFHOOK") }
                }
                TelephonyManager.EXTRA_STATE_IDLE -> finalizeCall(context)
                TelephonyManager.EXTRA_STATE_RINGING -> {
                    val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                    // If the broadcast carries no number, the call is not tracked and finalizeCall
                    // later logs nothing.
                    if (incomingNumber != null) {
                        activeNumber = incomingNumber
                        callType = "INCOMING"
                        CallOverlayService.start(context, incomingNumber, "INCOMING")
                    }
                }
            }
        }
    }

    private fun finalizeCall(context: Context) {
        val leadRepository = LeadRepository.getInstance(context)
        val callLogRepository = CallLogRepository.getInstance(context)
        val settingsRepo = SettingsRepository.getInstance(context)
        val callEndTime = System.currentTimeMillis()
        // Milliseconds are truncated to whole seconds: a start of 10_000 and an end of 75_500 give
        // 65. An incoming call answered for under one second also gives 0, so it is logged as
        // MISSED below.
        val duration = if (callStartTime > 0) (callEndTime - callStartTime) / 1000 else 0L
        
        // Determine final type
        val finalType = if (callType == "INCOMING" && duration == 0L) "MISSED" else callType
        // Captured before the state below is reset
        val activeNumberAtEnd = activeNumber
        // A startTime of 0 makes the log timestamp fall back to the end time.
        val startTime = callStartTime

        // Not awaited, so onReceive returns and the fields below are reset before this block runs;
        // only the local copies are used inside it.
        CoroutineScope(Dispatchers.IO).launch {
            activeNumberAtEnd?.let { number ->
                leadRepository.finalizeLead(number, callEndTime)
                
                // --- AUTOMATIC RECORDING LINK ---
                var recordingUri: String? = null
                // Holds a document-tree URI string. When it is null, no folder is searched and
                // recordingUri stays null.
                val recordingPathValue = settingsRepo.recordingPath.value
                if (recordingPathValue != null) {
                    try {
                        val tree = DocumentFile.fromTreeUri(context, Uri.parse(recordingPathValue))
                        if (tree != null && tree.exists()) {
                            // Look for file modified between call start and end
                            val file = tree.listFiles().find { 
                                // The window runs from 5 s before the computed start to 60 s after
                                // the end. With an end of 100_000 ms and a duration of 30, that is
                                // 65_000 to 160_000. find keeps the first match in listing order.
                                it.lastModified() >= (callEndTime - (duration * 1000) - 5000) && // 5 sec buffer before
                                it.lastModified() <= callEndTime + 60000 // 1 min buffer after
                            }
                            recordingUri = file?.uri?.toString()
                        }
                    } catch (e: Exception) {
                        // Any failure while searching leaves recordingUri null, and the log is
                        // still written.
                        e.printStackTrace()
                    }
                }

                val normalized = PhoneNumberUtils.normalize(number)
                // No leadId is set here, so this entry is tied to the lead only through its phone
                // number fields.
                val log = CallLogEntity(
                    phoneNumber = number, 
                    phoneNumberNormalized = normalized,
                    callType = finalType, 
                    timestamp = if (startTime > 0) startTime else callEndTime, 
                    duration = duration,
                    recordingPath = recordingUri
                )
                callLogRepository.insertLog(log)
            }
        }
            
        // Reads the field before the reset below; an IDLE with no tracked number shows no summary.
        activeNumber?.let { CallOverlayService.showSummary(context, it) }
        activeNumber = null
        callStartTime = 0
        callType = "UNKNOWN"
    }
}
