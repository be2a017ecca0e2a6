/*
 * Runs a foreground service that shows a Compose window above other apps during phone calls and
 * resizes it as the call state changes. Call state arrives as a string extra on start intents and
 * from a telephony listener registered in onCreate, and both paths write callState. showOverlay
 * adds the window on the main handler, updateWindowLayout sizes it, and removeOverlay detaches it
 * and ends the manual lifecycle given to the ComposeView. While a call is off hook, the window is
 * either a draggable bubble placed at bubbleX/bubbleY or a full-screen panel. In every other state
 * it is a centered full-width banner.
 */
package www.sbstechnologies.sbscrm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import androidx.activity.setViewTreeOnBackPressedDispatcherOwner
import androidx.annotation.RequiresApi
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import www.sbstechnologies.sbscrm.data.repository.SettingsRepository
import www.sbstechnologies.sbscrm.ui.overlay.OverlayRoot
import www.sbstechnologies.sbscrm.ui.theme.CRMCallTheme

/**
 * Stays alive across repeated start intents until stop() is called or the overlay's onClose calls
 * stopSelf; an ENDED or IDLE start only changes the layout and does not stop it.
 */
class CallOverlayService : Service() {

    private lateinit var windowManager: WindowManager
    private lateinit var telephonyManager: TelephonyManager
    /**
     * Null means no window is attached, and showOverlay uses it as a guard, so at most one window
     * exists at a time.
     */
    private var overlayView: ComposeView? = null
    /**
     * Passed to the view tree as lifecycle, saved-state and back-dispatcher owner, and stepped
     * through its states by showOverlay and removeOverlay.
     */
    private var lifecycleOwner: ComposeLifecycleOwner? = null
    
    /**
     * Every window change and the delayed show run through this main-thread handler; onDestroy
     * clears all of its pending messages.
     */
    private val handler = Handler(Looper.getMainLooper())
    // State driving Compose UI
    private var callState by mutableStateOf("UNKNOWN") 
    /**
     * Only a non-empty phone extra replaces this, so a later start with "" keeps the earlier
     * number for the bubble or the summary.
     */
    private var currentPhoneNumber = ""

    /**
     * Set only below API 31; on newer versions telephonyCallback is used instead.
     */
    private var phoneStateListener: PhoneStateListener? = null
    // Held as Any so the field type does not reference TelephonyCallback below API 31
    private var telephonyCallback: Any? = null

    // For Bubble Dragging
    private var isExpanded = false
    /**
     * Pixel offsets of the collapsed bubble from the top-left corner; showOverlay resets both to 0
     * when it builds a window, so the 100 only lasts until then.
     */
    private var bubbleX = 0
    private var bubbleY = 100

    companion object {
        /**
         * Checking permission here means no foreground service is started that could never draw
         * its window; the default state UNKNOWN is treated by onStartCommand as an active call.
         */
        fun start(context: Context, phoneNumber: String, state: String = "UNKNOWN") {
            if (!Settings.canDrawOverlays(context)) {
                Log.e("CRM_CALL", "Overlay permission missing, cannot start service")
                return
            }
            val intent = Intent(context, CallOverlayService::class.java).apply {
                putExtra("phone", phoneNumber)
                putExtra("state", state)
            }
            
            // Any exception from starting the service is logged and swallowed, so callers get no
            // signal of failure.
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                Log.e("CRM_CALL", "Failed to start overlay service", e)
            }
        }

        /**
         * Sends ENDED, which onStartCommand routes to the IDLE path: an existing window becomes
         * the banner, and a fresh service (callState UNKNOWN) shows the summary window.
         */
        fun showSummary(context: Context, phoneNumber: String) {
            start(context, phoneNumber, "ENDED")
        }

        /**
         * stopService leads to onDestroy, which removes the window and the listener.
         */
        fun stop(context: Context) {
            val intent = Intent(context, CallOverlayService::class.java)
            context.stopService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        
        // Called in onCreate, before the first onStartCommand, because a service started with
        // startForegroundService must promptly enter the foreground.
        startForegroundServiceNotification()
        // Registered once per service instance; repeated start intents reuse the same listener.
        registerCallStateListener()
    }

    /**
     * A START_STICKY restart delivers a null intent, which gives hint UNKNOWN and an empty number,
     * so the window is shown again with the stored number.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val stateHint = intent?.getStringExtra("state") ?: "UNKNOWN"
        val number = intent?.getStringExtra("phone") ?: ""
        if (number.isNotEmpty()) currentPhoneNumber = number

        // Any other hint, including RINGING, OFFHOOK and UNKNOWN, is stored as-is and treated as
        // an active call.
        if (stateHint != "ENDED" && stateHint != "IDLE") {
            callState = stateHint
            // If overlay view already exists, update its layout immediately
            if (overlayView != null) {
                updateWindowLayout(callState, isExpanded)
            }
            // showOverlay does nothing if the view was already added
            handler.postDelayed({ showOverlay(currentPhoneNumber) }, 400)
            // Asks the system to recreate the service if it is killed while a call is active.
            return START_STICKY
        } else {
            // ENDED and IDLE both go through the listener path, which stores "ENDED".
            handleCallStateChange(TelephonyManager.CALL_STATE_IDLE)
            return START_NOT_STICKY
        }
    }

    /**
     * Maps the platform call-state int to the strings the rest of the class compares against, then
     * applies the change on the main handler.
     */
    private fun handleCallStateChange(state: Int) {
        val newStateStr = when (state) {
            TelephonyManager.CALL_STATE_OFFHOOK -> "OFFHOOK"
            TelephonyManager.CALL_STATE_RINGING -> "RINGING"
            TelephonyManager.CALL_STATE_IDLE -> "ENDED"
            else -> "UNKNOWN"
        }

        // Repeats are ignored: two RINGING events in a row, or a listener event matching a state
        // already set by a start intent, cause no relayout.
        if (callState == newStateStr) return
        callState = newStateStr

        // callState is assigned at once, but window work waits for the handler, so it runs after
        // any start-command work already queued.
        handler.post {
            if (overlayView != null) {
                // Reset expansion unless the call is active
                if (newStateStr != "OFFHOOK") isExpanded = false
                // OFFHOOK keeps the current expansion; RINGING or ENDED collapse it first and get
                // the banner layout.
                updateWindowLayout(newStateStr, isExpanded)
            } else {
                // Show the summary overlay when the call ended without one
                if (newStateStr == "ENDED") {
                    // Uses the last stored number, which may be "" if no start intent carried one.
                    showOverlay(currentPhoneNumber)
                }
            }
        }
    }

    /**
     * Uses [TelephonyCallback] on API 31+ and [PhoneStateListener] below.
     */
    private fun registerCallStateListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            registerTelephonyCallback()
        } else {
            registerPhoneStateListener()
        }
    }

    private fun unregisterCallStateListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            unregisterTelephonyCallback()
        } else {
            // LISTEN_NONE stops further callbacks to this listener.
            phoneStateListener?.let { telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE) }
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private fun registerTelephonyCallback() {
        try {
            // The object must extend TelephonyCallback and implement CallStateListener for
            // call-state events to reach it; if registration throws, the error is logged and
            // telephonyCallback stays null.
            val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) {
                    handleCallStateChange(state)
                }
            }
            // mainExecutor delivers each callback on the main thread.
            telephonyManager.registerTelephonyCallback(mainExecutor, callback)
            telephonyCallback = callback
        } catch (e: Exception) {
            Log.e("CRM_CALL", "Failed to register TelephonyCallback", e)
        }
    }

    /**
     * The safe cast gives null when registration failed, so the unregister call is skipped.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private fun unregisterTelephonyCallback() {
        try {
            (telephonyCallback as? TelephonyCallback)?.let { telephonyManager.unregisterTelephonyCallback(it) }
        } catch (e: Exception) {
            Log.e("CRM_CALL", "Failed to unregister TelephonyCallback", e)
        }
    }

    /** Fallback for API < 31. Uses suppressed deprecation for compatibility. */
    @Suppress("DEPRECATION")
    private fun registerPhoneStateListener() {
        phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                handleCallStateChange(state)
            }
        }
        // Subscribes only to call-state changes; the phoneNumber argument of the callback is
        // ignored.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * OFFHOOK and expanded fills the screen; OFFHOOK and collapsed wraps its content at TOP|START
     * (bubbleX, bubbleY), so drags totalling (40, 250) put it 40 px from the left and 250 px from
     * the top; any other state is full width, content height and centered.
     */
    private fun updateWindowLayout(targetState: String, expanded: Boolean = false) {
        val view = overlayView ?: return
        try {
            // Edits the view's current params object in place, the same object showOverlay created
            // and onDrag moves.
            val params = view.layoutParams as WindowManager.LayoutParams
            
            if (targetState == "OFFHOOK") {
                if (expanded) {
                    params.width = WindowManager.LayoutParams.MATCH_PARENT
                    params.height = WindowManager.LayoutParams.MATCH_PARENT
                    params.gravity = Gravity.CENTER
                    params.x = 0
                    params.y = 0
                } else {
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT
                    params.gravity = Gravity.TOP or Gravity.START
                    params.x = bubbleX
                    params.y = bubbleY
                }
            } else {
                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                params.gravity = Gravity.CENTER
                params.x = 0
                params.y = 0
            }
            windowManager.updateViewLayout(view, params)
        } catch (e: Exception) {
            Log.e("CRM_CALL", "Failed to update window layout", e)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Pending posts are removed first so that a delayed showOverlay cannot add a window after
     * removeOverlay has run.
     */
    override fun onDestroy() {
        // Drops a pending showOverlay, so no window is added after the service is gone.
        handler.removeCallbacksAndMessages(null)
        unregisterCallStateListener()
        removeOverlay()
        super.onDestroy()
    }

    /**
     * Called from the overlay UI: focusable clears FLAG_NOT_FOCUSABLE so the window can take input
     * and show the keyboard, with ADJUST_RESIZE shrinking it above the keyboard; non-focusable
     * restores the flag and stops resizing.
     */
    private fun updateFocus(focusable: Boolean) {
        val view = overlayView ?: return
        try {
            val params = view.layoutParams as WindowManager.LayoutParams
            if (focusable) {
                // inv() builds a mask that clears only that one bit and keeps the other flags.
                params.flags = params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
                params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or 
                                     WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            } else {
                params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            }
            windowManager.updateViewLayout(view, params)
        } catch (e: Exception) {
            Log.e("CRM_CALL", "Failed to update focus", e)
        }
    }

    private fun showOverlay(phoneNumber: String) {
        if (overlayView != null) return
        
        // Checked again because the permission may have been revoked after start() ran.
        if (!Settings.canDrawOverlays(this)) {
            Log.e("CRM_CALL", "Overlay permission not granted")
            return
        }

        lifecycleOwner = ComposeLifecycleOwner().apply { onCreate() }

        // Starts as a centered banner of full width and content height; FLAG_NOT_TOUCH_MODAL sends
        // touches outside the window to the apps below it.
        @Suppress("DEPRECATION")
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            // Shown over the lock screen and turns the screen on
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.CENTER
            x = 0
            y = 0
        }

        overlayView = ComposeView(this@CallOverlayService).apply {
            setViewTreeLifecycleOwner(lifecycleOwner)
            setViewTreeSavedStateRegistryOwner(lifecycleOwner)
            // The !! cannot fail because lifecycleOwner was assigned just above.
            setViewTreeOnBackPressedDispatcherOwner(lifecycleOwner!!)

            // Start the bubble at the window's initial position
            bubbleX = params.x
            // Both become 0 because params.x and params.y were just set to 0.
            bubbleY = params.y

            setContent {
                val context = LocalContext.current
                // remember keeps one repository lookup across recompositions.
                val repository = remember { SettingsRepository.getInstance(context) }
                val themeModeStr by repository.themeMode.collectAsState()
                
                val isSystemDark = isSystemInDarkTheme()
                // "DARK" and "LIGHT" force a theme; any other stored value follows the system
                // setting.
                val isDarkTheme = when (themeModeStr) {
                    "DARK" -> true
                    "LIGHT" -> false
                    else -> isSystemDark
                }

                CRMCallTheme(darkTheme = isDarkTheme) {
                    // onClose removes the window before stopping, so removeOverlay in onDestroy
                    // later finds nothing to remove.
                    OverlayRoot(
                        phoneNumber = phoneNumber,
                        initialCallState = callState,
                        onClose = {
                            removeOverlay()
                            stopSelf()
                        },
                        onDrag = { dx, dy ->
                            bubbleX += dx.toInt()
                            bubbleY += dy.toInt()
                            if (!isExpanded && callState == "OFFHOOK") {
                                // Drag deltas always add up in bubbleX/bubbleY, but the window
                                // only moves while collapsed during OFFHOOK; toInt drops
                                // fractions, so dx 12.7 moves 12 px.
                                params.x = bubbleX
                                params.y = bubbleY
                                windowManager.updateViewLayout(this, params)
                            }
                        },
                        onFocusChange = { focus -> updateFocus(focus) },
                        onExpandChange = { expanded ->
                            isExpanded = expanded
                            updateWindowLayout(callState, expanded)
                        }
                    )
                }
            }
        }

        // Started and resumed before addView so that composition is active once the view attaches.
        lifecycleOwner?.onStart()
        lifecycleOwner?.onResume()

        try {
            windowManager.addView(overlayView, params)
            // Applies the real state right after attaching, so an OFFHOOK call turns the initial
            // banner into the bubble.
            updateWindowLayout(callState, isExpanded)
        } catch (e: Exception) {
            Log.e("CRM_CALL", "Overlay failed to attach", e)
        }
    }

    /**
     * Steps the lifecycle down in reverse order, then detaches the view; a second call finds both
     * null and does nothing.
     */
    private fun removeOverlay() {
        lifecycleOwner?.apply {
            onPause()
            onStop()
            onDestroy()
        }
        lifecycleOwner = null
        overlayView?.let {
            try { windowManager.removeView(it) } catch (e: Exception) { Log.e("CRM_CALL", "Error removing overlay", e) }
            overlayView = null
        }
    }

    private fun startForegroundServiceNotification() {
        val channelId = "crm_call_overlay"

        // Creating a channel that already exists has no effect; low importance keeps the ongoing
        // notification silent.
        val channel = NotificationChannel(channelId, "CRM Call Overlay", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        val notification = Notification.Builder(this, channelId)
            .setContentTitle("CRM Call Active")
            .setContentText("Managing call as lead")
            .setSmallIcon(R.drawable.sbs_logo)
            .build()

        try {
            // On API 34+ the special-use type is tried first and phone-call is used if it throws;
            // API 29–33 use phone-call, and older versions take no type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14
                try {
                    startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } catch (e: Exception) {
                    // Fall back to PHONE_CALL if special_use fails
                    startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10
                startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                startForeground(1, notification)
            }
        } catch (e: Exception) {
            // An exception escaping the typed calls gets one more try without a service type.
            Log.e("CRM_CALL", "Failed to start foreground service", e)
            // Last ditch fallback to standard startForeground
            try { startForeground(1, notification) } catch (e2: Exception) { Log.e("CRM_CALL", "Fallback failed", e2) }
        }
    }
}
