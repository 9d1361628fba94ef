/*
 * Fills an already inflated Activity layout with a title and a text body loaded from a URL. Until
 * a result replaces it, a loading message is shown. The constructor builds a TextLoadCallback for
 * the result, wraps it with the url in an HttpGetCallback, and wires the close button to cancel
 * that request and hide the warning layout. TextLoadCallback accepts a body only when it starts
 * with an expected prefix, otherwise shows an error text naming the title, and posts the update to
 * the main thread.
 */
package app.core

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.deviceinfo.AppUtils
import com.talderix.easysudokuclassic.R.id as Ids
import com.talderix.easysudokuclassic.R.string as Strings
import app.web.HttpGetCallback

class HttpTextScreen(
    activity: Activity,
    title: String,
    url: String,
    webTextStartsWith: String
){
    init {
        // Each findViewById ends in !!, so the layout must contain titleText, bodyText,
        // warningLayout and closeButton, or construction throws.
        activity.findViewById<TextView>(Ids.titleText)!!.text = title
        val textView = activity.findViewById<TextView>(Ids.bodyText)!!.apply {
            text = activity.getString(Strings.loadingText)
        }
        val textLoadCallback = TextLoadCallback(
            activity = activity,
            view = textView,
            title = title,
            webTextStartsWith = webTextStartsWith
        )
        val httpGetCallback = HttpGetCallback(
            url = url,
            callback = textLoadCallback
        )
        val warningLayout: LinearLayout = activity.findViewById<LinearLayout>(Ids.warningLayout)!!
        // The close button cancels the request and hides only warningLayout; the title and body
        // views stay as they are.
        activity.findViewById<View>(Ids.closeButton)!!.setOnClickListener {
            retryAndHide(httpGetCallback, warningLayout, it)
        }
        // A listener that does nothing still makes the layout clickable, so taps on it are
        // consumed there instead of reaching views beneath it.
        warningLayout.setOnClickListener {
            onLayoutClick(it)
        }
        warningLayout.visibility = View.VISIBLE
    }

    private fun retryAndHide(httpGetCallback: HttpGetCallback, layout: LinearLayout, v: View){
        httpGetCallback.cancel()
        layout.visibility = View.GONE // レイアウト自体を見えなくする
    }

    private fun onLayoutClick(v: View) {
        // 何もしない
    }

    /**
     * [TextCallback]
     * * url, title, text を受け取るIF。
     */
    interface TextCallback {
        fun onResult(url: String, title: String, text: String)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    class TextLoadCallback(
        private val activity: Activity,
        private val view: TextView,
        private val title: String,
        private val webTextStartsWith: String
    ) : (String?) -> Unit {
        override fun invoke(value: String?) {
            onText(value)
        }
        fun onText(text: String?) {
            // A null body, or one that does not start with webTextStartsWith, is replaced by
            // loadErrorText formatted with the title, so a wrong page is never shown as content.
            val txt = if (text != null && text.startsWith(webTextStartsWith))
                text
            else
                activity.getString(Strings.loadErrorText, title)
            // The result may arrive off the main thread, so the TextView is set through the main
            // Handler; invoke and onText both take this path.
            AppUtils.mainHandler.post {
                applyText(view, txt)
            }
        }

        fun applyText(view: TextView, text: String) {
            view.text = text
        }
    }

}
