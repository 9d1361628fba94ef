/*
 * Maps integer levels 0 to 3 to constants; any other value becomes ZERO.
 */
package app.property

enum class Tier (val value: Int) {
  LARGE(3),
  SMALL(2),
  TRY(1),
  ZERO(0) ;
  companion object {
    fun fromValue(value: Int): Tier {
      for (b in Tier.values()) {
        if (b.value == value) {
          return b
        }
      }
      return ZERO
    }
  }
}
