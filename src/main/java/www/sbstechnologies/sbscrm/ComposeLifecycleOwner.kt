/*
 * Supplies a lifecycle, a saved-state registry and a back-press dispatcher to Compose content
 * whose host has none of its own. The host must drive it by calling the on* methods in lifecycle
 * order. onCreate restores an empty saved state before moving to CREATED, and each later method
 * forwards its event to the registry.
 */
package www.sbstechnologies.sbscrm

import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

class ComposeLifecycleOwner : SavedStateRegistryOwner, OnBackPressedDispatcherOwner {
    private var _lifecycleRegistry = LifecycleRegistry(this)
    private var _savedStateRegistryController = SavedStateRegistryController.create(this)
    /**
     * The fallback does nothing, so a back press with no registered callback is ignored.
     */
    private val _onBackPressedDispatcher = OnBackPressedDispatcher { }

    override val lifecycle: Lifecycle get() = _lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = _savedStateRegistryController.savedStateRegistry
    override val onBackPressedDispatcher: OnBackPressedDispatcher get() = _onBackPressedDispatcher

    fun onCreate() {
        // Must run before the lifecycle leaves INITIALIZED, which is why it comes before
        // ON_CREATE; null means no earlier state is restored.
        _savedStateRegistryController.performRestore(null)
        _lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    fun onStart() {
        _lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    fun onResume() {
        _lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    fun onPause() {
        _lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    fun onStop() {
        _lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    fun onDestroy() {
        _lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    }
}
