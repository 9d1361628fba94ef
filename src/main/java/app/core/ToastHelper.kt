/*
 * Adds tester-only toasts on top of Toaster, and the companion object is itself a Toaster, so its
 * methods reach Toaster's own through super. showAlphaToast does nothing outside tester builds. In
 * them, it shows the message with an [AlphaTest] prefix, logs it at VERBOSE level and appends it
 * to LogBuffer.
 */
package app.core

import android.content.Context
import app.debug.LogBuffer
import app.log.LogPriority
import com.talderix.easysudokuclassic.BuildConfig
import app.toast.Toaster

/**
 * [ToastHelper]
 * [BuildConfig.testerMode] のときだけ [showAlphaToast] でトーストとログを出す。
 */
class ToastHelper : Toaster(){

    companion object : Toaster(){

        /**
         * Exposes the companion's inherited Toaster cancel under this name.
         */
        fun cancel2(){
            super.cancel()
        }

        /**
         * [showAlphaToast]
         *
         * テキスト表示する。
         * @param context [Context]
         * @param message メッセージ
         * */
        fun showAlphaToast(context: Context, message: String) {
            if (BuildConfig.testerMode) {
                super.showText(context, "[AlphaTest] $message")
                LogPriority.VERBOSE.log("[ToastLog]", message) // testerModeのときだけ表示するようにする
                LogBuffer.log(context, message)
            }
        }
    }
}
