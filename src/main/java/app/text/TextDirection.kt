/*
 * Start, center and end directions; opposite swaps START and END and keeps CENTER.
 */
package app.text

enum class TextDirection {
    START { override val opposite: TextDirection get() = END },
    CENTER { override val opposite: TextDirection get() = this },
    END { override val opposite: TextDirection get() = START };

    abstract val opposite: TextDirection
}
