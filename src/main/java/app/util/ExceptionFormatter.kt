/*
 * Three independent helpers with no shared state: format turns a throwable into its full stack
 * trace text, formatTime prints an epoch time in the device's time zone, and isSignatureValid
 * checks a base64 RSA signature over a UTF-8 string. Every decoding or crypto failure in the
 * signature check becomes false rather than an exception.
 */
package app.util

import android.util.Base64
import java.io.PrintWriter
import java.io.StringWriter
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats exceptions and times for logs, and checks the signature of a store purchase.
 */
object ExceptionFormatter {

    private const val KEY_FACTORY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA1withRSA"

    /**
     * The throwable with its stack trace, as printStackTrace writes it.
     */
    fun format(throwable: Throwable): String {
        val stringWriter = StringWriter()
        val printWriter = PrintWriter(stringWriter)
        throwable.printStackTrace(printWriter)
        // The PrintWriter is made without auto-flush, so flushing makes sure everything
        // printStackTrace wrote has reached stringWriter before it is read.
        printWriter.flush()
        return stringWriter.toString()
    }

    /**
     * A time in ms since the epoch as local date and time, e.g. "2024/05/01 13:45:07".
     * A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
     */
    fun formatTime(timeMillis: Long): String {
        // Locale.US keeps the digits and separators fixed whatever the device language. The zone
        // is the device default, so the same timeMillis can print differently on two devices.
        return SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(Date(timeMillis))
    }

    /**
     * Checks that [signature] (base64) is the SHA1withRSA signature of [signedData] made with the
     * private key whose public key is [base64PublicKey] (base64 X.509). An empty key, data or
     * signature, or one that cannot be decoded, is refused.
     */
    fun isSignatureValid(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) {
            return false
        }
        return try {
            val publicKey = generatePublicKey(base64PublicKey)
            val signatureBytes = Base64.decode(signature, Base64.DEFAULT)
            val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
            verifier.initVerify(publicKey)
            // The data is verified as its UTF-8 bytes, so the signer must have signed that same
            // encoding. verify returns false on a mismatch and throws SignatureException, a
            // GeneralSecurityException caught below, on a malformed signature.
            verifier.update(signedData.toByteArray(Charsets.UTF_8))
            verifier.verify(signatureBytes)
        } catch (e: GeneralSecurityException) {
            false
        } catch (e: IllegalArgumentException) {
            // Base64 that cannot be decoded.
            false
        }
    }

    @Throws(GeneralSecurityException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
        return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(X509EncodedKeySpec(decodedKey))
    }
}
