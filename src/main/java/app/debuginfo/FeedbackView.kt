/*
 * Builds and runs an in-activity feedback or contact form: setUp finds the form's views in the
 * host activity, wires watchers and listeners, then shows the form in one of two layouts. Live
 * checks come from EmailWatcher, NotEmptyWatcher and the terms checkbox listener, and they only
 * change error labels and backgrounds. On submit, validate repeats all three checks and hands
 * valid input to Inquiry.submit. An account picker can fill the email field, but the host activity
 * must pass its results to onActivityResult for that to work. setUp must run before any other
 * interaction, because every view reference and listener is created there.
 */
package app.debuginfo

import android.accounts.AccountManager
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.analytics.Logging
import app.core.ExternalIntents
import app.core.ToastHelper
import app.deviceinfo.AppUtils
import app.log.LogPriority
import com.google.android.gms.common.AccountPicker
import com.talderix.easysudokuclassic.R.drawable as Drawables
import com.talderix.easysudokuclassic.R
import com.talderix.easysudokuclassic.R.string as Strings
import java.util.regex.Matcher
import java.util.regex.Pattern

class FeedbackView(private val _activity: Activity) {
    /**
     * Selects the layout setUp applies: CONTACT turns the email option on and hides the feedback
     * section, while FEEDBACK turns the email option off and shows that section.
     */
    enum class FeedbackType {
        CONTACT,  // 問い合わせ : メール
        FEEDBACK
    }

    interface FeedbackListener {
        fun onFeedback(feedbackType: FeedbackType, callerCode: String, adLogDebugInfo: String)
    }

    /**
     * Re-checks the email field on every edit. The field counts as valid when the email checkbox
     * is off, or when the trimmed text fully matches the pattern. While the box is checked, an
     * empty field shows the error.
     */
    private class EmailWatcher(
        private val emailCheck: CheckBox,
        private val emailInput: EditText,
        private val emailPattern: String,
        private val emailError: TextView,
        private val emailLayout: LinearLayout
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            val emailCheck = emailCheck.isChecked
            val email: String = emailInput.text.toString().trim { it <= ' ' }
            val matcher: Matcher = Pattern.compile(emailPattern).matcher(email)
            val noIssue: Boolean = (!emailCheck || matcher.matches())
            emailError.visibility = if (noIssue) View.GONE else View.VISIBLE
            emailLayout.setBackgroundResource(if (noIssue) Drawables.NORMAL else Drawables.ERROR)
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Keeps the feedback error label and background in step with whether the feedback field has
     * any non-whitespace text.
     */
    private class NotEmptyWatcher(
        private val feedbackInput: EditText,
        private val feedbackError: TextView
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // isNotBlank treats a field of only spaces or newlines as empty, so such input still
            // shows the error.
            val notEmpty: Boolean = feedbackInput.text.toString().isNotBlank()
            feedbackError.visibility = if (notEmpty) View.GONE else View.VISIBLE
            feedbackInput.setBackgroundResource(if (notEmpty) Drawables.NORMAL else Drawables.ERROR)
        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    private fun logWarning(string: String) {
        Logging.logMessage(LogPriority.WARN, "FeedbackView", string)
    }

    /**
     * Opens the Google account chooser, limited to the "com.google" account type. The chosen name
     * comes back through onActivityResult under the same request code.
     */
    private fun pickAccount(activity: Activity) {
        try {
            val intent = AccountPicker.newChooseAccountIntent(
                AccountPicker.AccountChooserOptions.Builder()
                    .setAllowableAccountsTypes(listOf("com.google"))
                    .build()
            )
            // request code is checked in onActivityResult()
            activity.startActivityForResult(intent, 1012)
        } catch (e: ActivityNotFoundException) {
            // If no activity can handle the chooser intent, the failure is logged twice, once as
            // text and once as a throwable, and a toast tells the user. The form stays usable for
            // typing an address by hand.
            logWarning(AppUtils.stackTraceToString(e))
            Logging.logThrowable(e)
            ToastHelper.showResource(activity, Strings.account_picker_error)
        }
    }

    /**
     * Acts only on results carrying the account-picker request code that was accepted. Cancelled
     * or unrelated results are ignored without a message.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1012 && resultCode == Activity.RESULT_OK) {
            // A successful result with no data is treated as a picker failure.
            if (data == null) {
                ToastHelper.showResource(
                    _activity,
                    Strings.account_picker_error
                )
            } else {
                val accountName: String? = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                val emailInput: EditText = _activity.findViewById<View>(R.id.email_input) as EditText
                // Setting the text fires EmailWatcher, so the picked address is validated at once.
                emailInput.setText(accountName)
            }
        }
    }

    /**
     * Must run before the form is used. It looks up every view, sets up the contact-address label,
     * registers all listeners, applies the mode-specific layout and finally clears all error state
     * and shows the form.
     */
    fun setUp(
        context: Context,
        feedbackType: FeedbackType,
        caller: String,
        contentsAppend: String
    ) {
        val formLayout: LinearLayout = _activity.findViewById<View>(R.id.form_layout) as LinearLayout
        // A click listener makes the form layout clickable, so taps on its empty areas are
        // consumed instead of reaching the views behind it.
        formLayout.setOnClickListener { }
        val submitButton: Button = _activity.findViewById<View>(R.id.submit_button) as Button
        val submitButton2: Button = _activity.findViewById<View>(R.id.submit_button2) as Button
        // EMAIL
        val contactEmailLabel: TextView =
            _activity.findViewById<View>(R.id.contact_email_label) as TextView
        try {
            val contactEmail: String = "support@support.example"
            val indexOf: Int = contactEmail.indexOf("@")
            val domain: String = contactEmail.substring(indexOf)
            val contactEmailLabelString: String = _activity.getString(
                Strings.contact_email_label,
                "<font color=\"#1A0DAB\"><b>" + domain + "</b></font>"
            )
            // Newlines in the string resource become <br> because HTML parsing would otherwise
            // collapse them into spaces.
            contactEmailLabel.text =
                HtmlCompat.fromHtml(contactEmailLabelString.replace("\n", "<br>"), HtmlCompat.FROM_HTML_MODE_COMPACT)
            contactEmailLabel.setTextIsSelectable(true)
        } catch (e: Exception) {
            Logging.logThrowable(e)
        }
        val emailError: TextView = _activity.findViewById<View>(R.id.email_error) as TextView
        val emailLayout: LinearLayout = _activity.findViewById<View>(R.id.email_layout) as LinearLayout
        val emailInput: EditText = _activity.findViewById<View>(R.id.email_input) as EditText
        val termsError: TextView = _activity.findViewById<View>(R.id.terms_error) as TextView
        val termsLayout: LinearLayout = _activity.findViewById<View>(R.id.terms_layout) as LinearLayout
        val termsLabel: TextView = _activity.findViewById<View>(R.id.terms_label) as TextView
        termsLabel.setPaintFlags(termsLabel.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        val termsCheck: CheckBox = _activity.findViewById<View>(R.id.terms_check) as CheckBox
        // Terms consent always starts unchecked each time the form is set up.
        termsCheck.setChecked(false)
        val emailCheck: CheckBox = _activity.findViewById<View>(R.id.email_check) as CheckBox
        val feedbackError: TextView = _activity.findViewById<View>(R.id.feedback_error) as TextView
        val feedbackInput: EditText = _activity.findViewById<View>(R.id.feedback_input) as EditText
        // Closing hides the keyboard and restores full screen before hiding the form, without
        // sending anything.
        _activity.findViewById<View>(R.id.close_button)!!
            .setOnClickListener {
                AppUtils.hideKeyboard(_activity)
                AppUtils.setFullScreen(_activity)
                formLayout.visibility = View.GONE
            }
        // Both submit buttons share one listener, so either runs the same validation and send.
        val submitClickListener = View.OnClickListener { clicked ->
            validate(
                emailCheck, emailInput, feedbackInput, "[\\w.\\-]+@(?:[\\w\\-]+\\.)+[\\w\\-]+",
                emailError, emailLayout, termsCheck, termsError, termsLayout, feedbackError,
                this, caller, contentsAppend, formLayout, clicked
            )
        }
        submitButton.setOnClickListener(submitClickListener)
        submitButton2.setOnClickListener(submitClickListener)
        emailInput.addTextChangedListener(
            EmailWatcher(
                emailCheck, emailInput, "[\\w.\\-]+@(?:[\\w\\-]+\\.)+[\\w\\-]+", emailError, emailLayout
            )
        )
        _activity.findViewById<View>(R.id.account_picker)!!
            .setOnClickListener { pickAccount(_activity) }
        termsLabel.setOnClickListener {
            val url: String = _activity.getString(Strings.app_privacy_url)
            ExternalIntents.openUrl(context, url)
        }
        // Shows the terms error as soon as consent is unchecked while the email option is on.
        // Consent is not required when email is off.
        termsCheck.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, _ ->
            val emailChecked = emailCheck.isChecked
            val notNeedTerms: Boolean = (!emailChecked || termsCheck.isChecked)
            termsError.visibility = if (notNeedTerms) View.GONE else View.VISIBLE
            termsLayout.setBackgroundResource(if (notNeedTerms) Drawables.NORMAL else Drawables.ERROR)
        })
        // Turning email on reveals the address and terms rows. Turning it off hides them together
        // with their error labels, so stale errors do not reappear later.
        emailCheck.setOnCheckedChangeListener({ _, isChecked ->
            if (isChecked) {
                contactEmailLabel.visibility = View.VISIBLE
                emailLayout.visibility = View.VISIBLE
                termsLayout.visibility = View.VISIBLE
            } else {
                contactEmailLabel.visibility = View.GONE
                emailError.visibility = View.GONE
                emailLayout.visibility = View.GONE
                termsError.visibility = View.GONE
                termsLayout.visibility = View.GONE
            }
            // setChecked only notifies listeners when the state changes. If consent was checked,
            // resetting it here runs the terms listener, which shows the terms error when email
            // has just been turned on.
            termsCheck.setChecked(false)
        })
        feedbackInput.addTextChangedListener(NotEmptyWatcher(feedbackInput, feedbackError))
        // The listeners above are already registered, so setting emailCheck here may fire them.
        // The reset block after this switch clears any error state they produce.
        when (feedbackType) {
            FeedbackType.CONTACT -> {
                val title: TextView =
                    _activity.findViewById<View>(R.id.title) as TextView
                title.setText(Strings.contact_title)
                emailCheck.isChecked = true
                contactEmailLabel.visibility = View.VISIBLE
                emailLayout.visibility = View.VISIBLE
                termsLayout.visibility = View.VISIBLE
                _activity.findViewById<View>(R.id.feedback_section)!!
                    .setVisibility(View.GONE)
                val feedbackHint: Int = Strings.contact_hint
                feedbackError.setText(feedbackHint)
                feedbackInput.setHint(feedbackHint)
            }

            FeedbackType.FEEDBACK -> {
                val title: TextView =
                    _activity.findViewById<View>(R.id.title) as TextView
                title.setText(Strings.feedback_title)
                emailCheck.isChecked = false
                contactEmailLabel.visibility = View.GONE
                emailLayout.visibility = View.GONE
                termsLayout.visibility = View.GONE
                _activity.findViewById<View>(R.id.feedback_section)!!
                    .setVisibility(View.VISIBLE)
                val feedbackHint: Int = Strings.feedback_hint
                feedbackError.setText(feedbackHint)
                feedbackInput.setHint(feedbackHint)
            }
        }
        // Clears every error background and label, whatever the mode branch or the listeners just
        // set, so the form always opens without errors.
        emailLayout.setBackgroundResource(Drawables.NORMAL)
        termsLayout.setBackgroundResource(Drawables.NORMAL)
        feedbackInput.setBackgroundResource(Drawables.NORMAL)
        termsCheck.setChecked(false)
        emailError.visibility = View.GONE
        termsError.visibility = View.GONE
        feedbackError.visibility = View.GONE
        formLayout.visibility = View.VISIBLE
    } // end of setUp()

    companion object {
        /**
         * Re-runs all three checks together so every problem is marked at once. Only input that
         * passes all of them reaches Inquiry.submit.
         */
        private fun validate(
            emailCheck: CheckBox,
            emailInput: EditText,
            feedbackInput: EditText,
            emailPattern: String,
            emailError: TextView,
            emailLayout: LinearLayout,
            termsCheck: CheckBox,
            termsError: TextView,
            termsLayout: LinearLayout,
            feedbackError: TextView,
            feedbackView: FeedbackView,
            caller: String,
            contentsAppend: String,
            formLayout: LinearLayout,
            submitButton: View
        ) {
            // check
            var email: String = emailInput.text.toString().trim { it <= ' ' }
            val feedback: String = feedbackInput.text.toString()
            val matcher: Matcher = Pattern.compile(emailPattern).matcher(email)
            val emailCheckFlag = emailCheck.isChecked
            // An address problem counts only when the email option is checked.
            val emailIssue: Boolean = (emailCheckFlag && !matcher.matches())
            emailError.visibility = if (emailIssue) View.VISIBLE else View.GONE
            emailLayout.setBackgroundResource(if (emailIssue) Drawables.ERROR else Drawables.NORMAL)
            // Consent is required only when replying by email.
            val termsIssue: Boolean = (emailCheckFlag && !termsCheck.isChecked)
            termsError.visibility = if (termsIssue) View.VISIBLE else View.GONE
            termsLayout.setBackgroundResource(if (termsIssue) Drawables.ERROR else Drawables.NORMAL)
            val feedbackIssue: Boolean = !feedback.isNotBlank()
            feedbackError.visibility = if (feedbackIssue) View.VISIBLE else View.GONE
            feedbackInput.setBackgroundResource(if (feedbackIssue) Drawables.ERROR else Drawables.NORMAL)
            // On any problem the form stays open, with the errors shown above.
            if (emailIssue || termsIssue || feedbackIssue) {
                return
            }
            // The success toast appears only when submit returns true. A false result means submit
            // has already fallen back to a mail app.
            if (Inquiry.submit(
                    feedbackView._activity,
                    emailCheckFlag,
                    email,
                    caller,
                    contentsAppend,
                    feedback
                )
            ) {
                ToastHelper.showResource(
                    feedbackView._activity,
                    Strings.feedback_sent
                )
            }
            // After a send attempt the form closes whatever submit returned.
            AppUtils.hideKeyboard(feedbackView._activity)
            AppUtils.setFullScreen(feedbackView._activity)
            formLayout.visibility = View.GONE
        }
    }
}
