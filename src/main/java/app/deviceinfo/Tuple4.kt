/*
 * Immutable, serializable holder of four values of independent types, compared by value; Java
 * serialization fails unless each held value is serializable too.
 */
package app.deviceinfo

import java.io.Serializable

class Tuple4<A, B, C, D> : Serializable {

    val first: A
    val second: B
    val third: C
    val fourth: D

    constructor(first: A, second: B, third: C, fourth: D) : super() {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    override fun toString(): String {
        return "($first, $second, $third, $fourth)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any Tuple4 qualifies whatever its type arguments, which are erased at run time.
        if (other !is Tuple4<*, *, *, *>) return false

        if (first != other.first) return false
        if (second != other.second) return false
        if (third != other.third) return false
        if (fourth != other.fourth) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field adds 0; for example, (null, 1, null, null) hashes to 1*31*31 = 961.
        var result = first?.hashCode() ?: 0
        result = 31 * result + (second?.hashCode() ?: 0)
        result = 31 * result + (third?.hashCode() ?: 0)
        result = 31 * result + (fourth?.hashCode() ?: 0)
        return result
    }
}
