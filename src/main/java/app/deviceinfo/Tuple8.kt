/*
 * Immutable, serializable holder of eight values of independent types, compared by value. The
 * componentN operators let callers destructure it, as in val (a, b, c, d, e, f, g, h) = t. equals
 * accepts any Tuple8 whose fields are pairwise equal regardless of type arguments, which are
 * erased at run time, and hashCode combines the fields in order with factor 31 so equal tuples
 * hash alike.
 */
package app.deviceinfo

import java.io.Serializable

class Tuple8<A, B, C, D, E, F, G, H> : Serializable {
    val first: A
    val second: B
    val third: C
    val fourth: D
    val fifth: E
    val sixth: F
    val seventh: G
    val eighth: H

    constructor(first: A, second: B, third: C, fourth: D, fifth:E, sixth:F, seventh: G, eighth: H) : super() {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
        this.seventh = seventh
        this.eighth = eighth
    }

    /**
     * Each operator returns the field of the same position, so destructuring order follows
     * constructor order.
     */
    operator fun component1(): A = first
    operator fun component2(): B = second
    operator fun component3(): C = third
    operator fun component4(): D = fourth
    operator fun component5(): E = fifth
    operator fun component6(): F = sixth
    operator fun component7(): G = seventh
    operator fun component8(): H = eighth

    override fun toString(): String {
        return "($first, $second, $third, $fourth, $fifth, $sixth, $seventh, $eighth)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Tuple8<*, *, *, *, *, *, *, *>) return false

        if (first != other.first) return false
        if (second != other.second) return false
        if (third != other.third) return false
        if (fourth != other.fourth) return false
        if (fifth != other.fifth) return false
        if (sixth != other.sixth) return false
        if (seventh != other.seventh) return false
        if (eighth != other.eighth) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field adds 0; for example, sixth = 1 with every other field null gives 1*31*31 =
        // 961.
        var result = first?.hashCode() ?: 0
        result = 31 * result + (second?.hashCode() ?: 0)
        result = 31 * result + (third?.hashCode() ?: 0)
        result = 31 * result + (fourth?.hashCode() ?: 0)
        result = 31 * result + (fifth?.hashCode() ?: 0)
        result = 31 * result + (sixth?.hashCode() ?: 0)
        result = 31 * result + (seventh?.hashCode() ?: 0)
        result = 31 * result + (eighth?.hashCode() ?: 0)
        return result
    }

}
