/*
 * Callback that takes one Sku, for code that reacts to a product.
 */
package app.property

interface SkuListener {
  fun onSku(sku: Sku)
}
