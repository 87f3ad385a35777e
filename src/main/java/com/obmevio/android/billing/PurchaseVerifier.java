package com.obmevio.android.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.obmevio.android.WGSDK;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signed data against the app's Base64-encoded X.509 RSA public key.
 */
public class PurchaseVerifier {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";

    /**
     * False when the key, data or signature is empty, or when any of them cannot be decoded or
     * does not verify.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature, String algorithm) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(WGSDK.TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes(Charset.forName("UTF-8")));
            if (!verifier.verify(signatureBytes)) {
                Log.w(WGSDK.TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Bad key, unknown algorithm, malformed signature, or invalid Base64.
            Log.e(WGSDK.TAG, "Purchase verification error.", e);
            return false;
        }
    }
}
