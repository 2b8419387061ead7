/*
 * Encrypts text with an RSA public key embedded as a Base64 DER string, using PKCS#1 v1.5 padding,
 * and returns the ciphertext as Base64. The key is parsed again on every call to encrypt. Failures
 * are logged and become a null result instead of an exception.
 */
package com.evnelor.mochat.core;

import android.util.Base64;

import com.evnelor.log.Logger;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaHelper {
  /**
   * Returns null if the bytes are not a valid X.509 key or RSA is unavailable; a malformed Base64
   * string throws from decode instead.
   */
  private static PublicKey loadPublicKey(String publicDer) {
    PublicKey key = null;
    // Base64 of the DER-encoded RSA public key
    byte[] pk = Base64.decode(publicDer, Base64.DEFAULT);

    X509EncodedKeySpec spec = new X509EncodedKeySpec(pk);
    KeyFactory factory;
    try {
      factory = KeyFactory.getInstance("RSA");
      key = factory.generatePublic(spec);
    } catch (InvalidKeySpecException e) {
      Logger.error("KeyGenerator", e.getMessage(), e);
    } catch (NoSuchAlgorithmException e) {
      Logger.error("KeyGenerator", e.getMessage(), e);
    }

    return key;
  }

  public static String encryptWithTimestamp(String cleartext) {
    // Appends the Unix time in whole seconds after a space, e.g. "abc" at 5000 ms becomes "abc 5".
    long ts = System.currentTimeMillis() / 1000;
    return encrypt(cleartext + " " + String.valueOf(ts));
  }

  public static String encrypt(String cleartext) {
    String redata = null;
    String pubStr = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAOHOTJ/vIqetExxV9LPnyemMSzoXTwfyBkJZ9ZIybonlYefJRpv5YolEBbw/cBswjq8HR9CqnKowvJS7/id8wRsCAwEAAQ==";
    PublicKey key = loadPublicKey(pubStr);

    Cipher cipher;
    if (key != null) {
      try {
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Text is turned into bytes with the platform default charset, and DEFAULT output contains
        // newlines; input longer than the key allows makes doFinal throw, which yields null.
        redata = Base64.encodeToString(cipher.doFinal(cleartext.getBytes()), Base64.DEFAULT);
      } catch (Exception e) {
        Logger.error("KeyGenerator", e.getMessage(), e);
      }
    }
    return redata;
  }
}
