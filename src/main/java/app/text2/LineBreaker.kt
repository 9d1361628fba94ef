/*
 * Wraps text to a pixel width measured with a TextPaint, either at spaces or at any character,
 * keeping closing marks off line starts and opening brackets off line ends. Both ways build the
 * result with embedded newlines in a StringBuilder and split it into one array entry per line.
 */
package app.text2

import android.text.Layout
import android.text.TextPaint

internal class LineBreaker {
    companion object {
        // Characters that must not begin a line.
        private val closingPunctuation: CharArray = charArrayOf(
            ')', '）', ']', '｝', '〉', '》', '」', '』', '】', '〟', '’', '”', '≫',
            'ー', 'ァ', 'ィ', 'ゥ', 'ェ', 'ォ', 'ッ', 'ャ', 'ュ', 'ョ', 'ヮ', 'ヵ', 'ヶ',
            'ぁ', 'ぃ', 'ぅ', 'ぇ', 'ぉ', 'っ', 'ゃ', 'ゅ', 'ょ',
            '－', '-', '～', '?', '？', '!', '！', '･', '・', '‥', '…', ':', ';', '：', '；'
        )
        // When set, a period that overflows stays at the end of the current line.
        private val hangingPeriod = true
        private val periodChars = charArrayOf(
            '。', '.', '、', ','
        )
        // Characters that must not end a line.
        private val openingPunctuation = charArrayOf(
            '(', '（', '[', '｛', '〈', '《', '「', '『', '【', '〝', '‘', '“', '≪'
        )

        /**
         * binarySearch below is only correct on sorted arrays, so the tables are sorted before
         * first use.
         */
        init {
            closingPunctuation.sort()
            periodChars.sort()
            openingPunctuation.sort()
        }

        // Breaks lines at spaces, for languages that separate words.
        internal fun wrapAtSpaces(string: String, paint: TextPaint, maxWidth: Float): Array<String> {
            val stringBuilderWordBuffer = StringBuilder()
            val stringBuilder = StringBuilder()
            val stringLength = string.length
            var i = 0
            while (i < stringLength) {
                val c = string[i]
                if (c != ' ') {
                    stringBuilder.append(c)
                    i++
                    continue
                }

                // At each space, tries the current text plus the space and the following word. The
                // space itself is not appended here, so on overflow a newline takes its place.
                stringBuilderWordBuffer.setLength(0)
                stringBuilderWordBuffer.append(stringBuilder.toString())
                stringBuilderWordBuffer.append(' ')

                for (x in (i + 1) until stringLength) {
                    val c2 = string[x]
                    // A word ends at the next space or at the string's last character, which is
                    // measured but appended later by the outer loop. For example, "ab cd" with
                    // room for four characters overflows and becomes "ab\ncd".
                    if (c2 == ' ' || x >= stringLength - 1) {
                        if (Layout.getDesiredWidth(stringBuilderWordBuffer.toString() + (if (c2 == ' ') "" else c2.toString()), paint) > maxWidth) {
                            stringBuilder.append('\n')
                        } else {
                            stringBuilder.setLength(0)
                            stringBuilder.append(stringBuilderWordBuffer.toString())
                            // Resumes at the space that ends the accepted word, or at the last
                            // character, because the i++ below advances one more.
                            i = x - 1
                        }
                        break
                    }

                    stringBuilderWordBuffer.append(c2)
                }

                i++
            }
            return stringBuilder.toString().split("\n".toRegex()).toTypedArray()
        }

        // Breaks lines at any character, respecting the line start and line end rules above.
        internal fun wrapAtCharacters(
            string: String,
            paint: TextPaint,
            maxWidth: Float
        ): Array<String> {
            // lastNewlinePos is where the current output line starts in the input; each step
            // measures that line up to and including character i.
            var lastNewlinePos = 0
            var lastCharPos: Int
            val stringBuilder = StringBuilder()
            val stringLength = string.length
            var i = 0
            while (i < stringLength) {
                lastCharPos = i + 1
                val testString = string.substring(lastNewlinePos, lastCharPos)
                val testChar = string[i]
                if (testChar == '\n') {
                    stringBuilder.append(string, lastNewlinePos, i)
                    stringBuilder.append('\n')
                    lastNewlinePos = lastCharPos
                } else if (Layout.getDesiredWidth(testString, paint) > maxWidth) {
                    var shouldTrimNewline = false

                    // A closing mark may not start a line, so the break moves back one and the
                    // preceding character goes down with it. The guard keeps at least one
                    // character on the line. With room for three, "あいう」" gives "あい" then "う」".
                    if (i - 1 > lastNewlinePos && closingPunctuation.binarySearch(testChar) >= 0) {
                        i--
                        shouldTrimNewline = true
                    }
                    if (!hangingPeriod && !shouldTrimNewline && i - 1 > lastNewlinePos) {
                        if (periodChars.binarySearch(testChar) >= 0) {
                            i--
                            shouldTrimNewline = true
                        }
                    }
                    // An opening bracket may not end a line, so it moves down with the overflowing
                    // character.
                    if (!shouldTrimNewline && i - 1 > lastNewlinePos) {
                        if (openingPunctuation.binarySearch(string[i - 1]) >= 0) {
                            i--
                            shouldTrimNewline = true
                        }
                    }

                    // With hanging periods, an overflowing period stays on the current line, which
                    // may then be wider than maxWidth.
                    val spaceNeeded =
                        if (hangingPeriod && !shouldTrimNewline && periodChars.binarySearch(testChar) >= 0) 1 else 0
                    stringBuilder.append(string, lastNewlinePos, i + spaceNeeded)
                    stringBuilder.append('\n')

                    lastNewlinePos = i + spaceNeeded
                    // Skips an input newline right after the break so that it does not produce an
                    // empty line.
                    if (lastNewlinePos < string.length && string[lastNewlinePos] == '\n') {
                        lastNewlinePos++
                        i++
                    }
                }
                i++
            }
            val s = string.substring(lastNewlinePos)
            if (s.isNotEmpty()) {
                stringBuilder.append(s)
            }
            return stringBuilder.toString().split("\n".toRegex()).toTypedArray()
        }
    }
}
