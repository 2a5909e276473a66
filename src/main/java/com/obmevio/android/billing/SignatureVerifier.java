/*
 * Checks a Base64 signature over purchase data using a Base64 X.509 RSA public key. verifyPurchase
 * rejects empty input, decodes the key, then hands off to verifySignature, which decodes the
 * signature and runs the named algorithm. Signature and algorithm failures return false, but a
 * malformed key throws out of decodePublicKey instead.
 */
package com.obmevio.android.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.obmevio.android.WGSDK;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {

    public static boolean verifyPurchase(String publicKey, String signedData, String signature, String signatureAlgorithm) {
        boolean result = false;
        // Any null or empty argument gives false with a warning. The key is decoded again on every
        // call.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(signature)) {
            PublicKey key = decodePublicKey(publicKey);
            return verifySignature(key, signedData, signature, signatureAlgorithm);
        } else
            Log.w(WGSDK.TAG, "Purchase verification failed: missing data.");
        return result;
    }

    /**
     * Throws instead of returning null: SecurityException if RSA is unavailable,
     * IllegalArgumentException for a bad key spec. Key text that is not valid Base64 also lets
     * Base64.decode's IllegalArgumentException reach the caller.
     */
    private static PublicKey decodePublicKey(String base64PublicKey) {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);

            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("RSA not available", e);
        } catch (InvalidKeySpecException e) {
            Log.e(WGSDK.TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Checks the Base64-encoded signature of the signed data against the given public key
     * using the given signature algorithm.
     */
    private static boolean verifySignature(PublicKey key, String signedData, String signature, String signatureAlgorithm) {
        Signature sig;
        byte[] signatureBytes;
        try {
            // Invalid Base64 in the signature is caught here and gives false, unlike invalid
            // Base64 in the key.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(WGSDK.TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            sig = Signature.getInstance(signatureAlgorithm);
            sig.initVerify(key);
            // getBytes() uses the platform default charset to turn the signed text into bytes.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.w(WGSDK.TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            Log.e(WGSDK.TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.w(WGSDK.TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.w(WGSDK.TAG, "Signature exception.");
        }
        // Reached only after one of the three caught exceptions has been logged.
        return false;
    }
}
