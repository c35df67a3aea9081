/*
 * Makes the app's KeyGenerator and KeyStore calls on AndroidKeyStore work under Robolectric;
 * Generator and Store share one static map, so keys outlive any single KeyStore instance.
 */
package com.syrebex.preview.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks: AES keys made
 * by KeyGenerator from a KeyGenParameterSpec and kept in memory under their alias, read back
 * through KeyStore. Installed inside the Robolectric sandbox before app code runs.
 */
public final class AndroidKeyStoreStandIn extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null));
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
  }

  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom secureRandom) {
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
      if (secureRandom != null) random = secureRandom;
    }
    @Override protected void engineInit(SecureRandom secureRandom) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
    @Override protected void engineInit(int size, SecureRandom secureRandom) { throw new UnsupportedOperationException("KeyGenParameterSpec required"); }
    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[32];
      random.nextBytes(bytes);
      // The device keystore's AES keys give null from getEncoded and follow the spec's size and
      // purposes; this key is always 256 bits and its bytes are readable.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream stream, char[] password) {}
  }
}
