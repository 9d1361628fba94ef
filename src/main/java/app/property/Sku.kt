/*
 * Lists the store products with identifier, purchase item and jewel amount, and keeps each one's
 * purchase state and display price, which are set from outside.
 */
package app.property

import com.talderix.easysudokuclassic.BuildConfig as AppConfig
import app.screen.PurchasePopup.PurchaseItem

/*
 * 課金項目
 */

enum class Sku(val sku: String,
               val product: PurchaseItem,
               consumable: Boolean,
               val jewelCount: Int
) {
  REMOVE_ADS("remove_ads", PurchaseItem.REMOVE_ADS, consumable = false, jewelCount = 0),
  JEWEL_A_PACK("jewel.a_pack", PurchaseItem.JEWEL_A, consumable = true, jewelCount = 120),
  JEWEL_B_PACK("jewel.b_pack", PurchaseItem.JEWEL_B, consumable = true, jewelCount = 620),
  JEWEL_C_PACK("jewel.c_pack", PurchaseItem.JEWEL_C, consumable = true, jewelCount = 1260),
  JEWEL_D_PACK("jewel.d_pack", PurchaseItem.JEWEL_D, consumable = true, jewelCount = 2560);

  companion object {
    /**
     * Holds only consumable identifiers; in a dev build with DEBUG_BACKGROUND_COLOR every constant
     * counts as consumable, so REMOVE_ADS joins the array.
     */
    val skus = Sku.values().filter { it.consumable }.map { it.sku }.toTypedArray()
    /** 購入済みか */
    fun allPurchased(): Boolean {
      // True only when every constant is purchased; it stops at the first one that is not.
      Sku.values().forEach { if (!it.purchased) return false }
      return true
    }

    /**
     * Returns null when no identifier matches.
     */
    fun findBySku(sku: String): Sku? {
      for (v in Sku.values()) {
        if (v.sku == sku) return v
      }
      return null
    }
  }

  /** 消耗品 */
  val consumable = if (AppConfig.DEV_BUILD && AppConfig.DEBUG_BACKGROUND_COLOR) { true } else { consumable }
  /** 購入済みか */
  var purchased = false
  /** 表示用の価格 */
  var price = "n/a"
}
