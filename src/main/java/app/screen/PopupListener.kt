/*
 * Declares the callbacks a popup host implements: selection, result handling, purchase and item
 * state queries and updates, loading, dismissal and error display.
 */
package app.screen

import app.gamelevel.GameLevel
import app.property.AssistType

interface PopupListener {
    fun onSelect(id: Int, orientation: Int): Boolean

    fun handleResult(
            success: Boolean,
            requestCode: Int,
            resultCode: Int,
            answers: BooleanArray,
            required: BooleanArray
    ): Boolean

    fun isShowing(): Boolean
    fun isPurchasable(level: GameLevel): Boolean
    fun setLoading(fromPurchase: Boolean)
    fun onProductUpdated(level: GameLevel, accepted: Boolean)
    fun onItemChanged(item: AssistType, erased: Boolean)
    fun onDismiss()
    /**
     * Takes an ErrorPopup.ErrorContents entry plus an optional string.
     */
    fun showError(contents: ErrorPopup.ErrorContents, pattern: String?)
}
