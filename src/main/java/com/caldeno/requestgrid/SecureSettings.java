/*
 * Keeps the service settings in the "grid" preferences. The token is stored there as Base64
 * ciphertext, with its GCM IV saved alongside. key() creates the keystore key on first use and
 * loads it on every later call. The token must be written by saveToken() before token() can
 * decrypt it.
 */
package com.caldeno.requestgrid;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// Stores the node token encrypted with an Android Keystore AES-GCM key.
final class SecureSettings {
  private static final String ALIAS = "request-grid-token-v1";
  final SharedPreferences prefs;

  SecureSettings(Context context) {
    prefs = context.getSharedPreferences("grid", Context.MODE_PRIVATE);
  }

  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
      generator.generateKey();
    }
    // No password is passed because keystore entries are protected by the platform itself.
    return (SecretKey) store.getKey(ALIAS, null);
  }

  void saveToken(String token) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The cipher generates a fresh IV for each save. The IV must be stored, because decryption
    // needs it.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // commit() writes synchronously, and the IV and ciphertext are written in one edit so they
    // stay paired.
    prefs.edit().putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
        .putString("token", Base64.encodeToString(
            cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
        .commit();
  }

  String token() throws Exception {
    // Returns an empty string when no token has been saved.
    if (!prefs.contains("token")) return "";
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A 128-bit tag is checked, so a changed ciphertext, a wrong IV or a replaced key makes
    // doFinal throw.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
        Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(
        prefs.getString("token", ""), Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }
}
