// Stand-in for androidx.core.text.HtmlCompat (androidx.core): turns HTML into styled text through
// android.text.Html, with the flags the library passes on.
package androidx.core.text;

import android.text.Html;
import android.text.Spanned;

public final class HtmlCompat {
    public static final int FROM_HTML_MODE_LEGACY = Html.FROM_HTML_MODE_LEGACY;
    public static final int FROM_HTML_MODE_COMPACT = Html.FROM_HTML_MODE_COMPACT;

    private HtmlCompat() {
    }

    public static Spanned fromHtml(String source, int flags) {
        // Skips HtmlCompat's API 24 check and its fallback for older releases.
        return Html.fromHtml(source, flags);
    }
}
