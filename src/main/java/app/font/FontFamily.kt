/*
 * Groups each script's regular, bold and small numeric font styles from FontPresets, so callers
 * pick all three with one constant.
 */
package app.font

import app.graphics.TextRenderer

enum class FontFamily(
    val regularStyle: TextRenderer.NumericFont,
    val boldStyle: TextRenderer.NumericFont,
    val smallStyle: TextRenderer.NumericFont,
) {
    STANDARD(
        FontPresets.notoSansStyle,
        FontPresets.notoSansBoldStyle,
        FontPresets.notoSansSmallStyle,
    ),
    ARABIC(
        FontPresets.amiriStyle,
        FontPresets.amiriBoldStyle,
        FontPresets.amiriSmallStyle,
    );
}
