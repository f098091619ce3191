/*
 * Serves as the DisposableEffect cleanup that removes a lifecycle observer from its owner when the
 * effect leaves composition.
 */
package com.example.ui.settings

class OnDisposeResult(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
