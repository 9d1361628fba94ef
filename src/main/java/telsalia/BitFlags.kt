/*
 * Integer bit set: set() turns the given bits on and keeps the rest, while setFlags() replaces
 * every bit.
 */
package telsalia

/**
 * Bit Flag operations.
 */

class BitFlags {
    private var flags: Int = 0

    private fun setMasked(value: Int, mask: Int) {
        flags = flags and mask.inv() or (value and mask)
    }

    fun set(flag: Int) {
        setMasked(flag, flag)
    }

    fun setFlags(flags: Int) {
        this.flags = flags
    }

    fun isSet(flag: Int): Boolean {
        // Any shared bit counts as set, and isSet(0) is true only while no bits are set.
        return flag == this.flags || flags and flag != 0
    }

    companion object
}
