/*
 * Verifies purchase data against a Base64 SHA1withRSA signature. A key that cannot be decoded or
 * parsed surfaces as IOException, while a malformed signature or one that does not match yields
 * false, so callers can tell a broken key from a bad purchase.
 */
package com.sm.carindicators

import android.util.Base64
import java.io.IOException
import java.security.KeyFactory
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec

/**
 * Checks the store's signature over the purchase data with the app's Base64 X.509 RSA public key.
 */
object Security {
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        val key = try {
            KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
        } catch (e: Exception) {
            throw IOException("Invalid public key", e)
        }
        return try {
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                // toByteArray encodes as UTF-8, so the signer must have signed exactly these UTF-8
                // bytes.
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: SignatureException) {
            false
        }
    }
}
