/*
 * Registers a JCA provider named "AndroidKeyStore" for tests, whose AES key generator and key
 * store share one static key. install must run before code asks for that provider. The generator
 * writes the key, and the store hands it out for any alias.
 */
package com.atm.photoapps;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Stands in for the device's "AndroidKeyStore" provider, which Robolectric lacks: one AES key kept in memory. */
public class AndroidKeyStoreStandIn extends Provider {
    static SecretKey key;

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "test stand-in");
        // The JCA builds these classes by name through reflection, so they are public static
        // nested classes with no-arg constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    static void install() {
        // addProvider skips a name already present, so any provider of that name is removed first;
        // the new one goes last in preference order.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static class Generator extends KeyGeneratorSpi {
        protected void engineInit(SecureRandom r) {}
        protected void engineInit(int size, SecureRandom r) {}
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {}

        /**
         * Init parameters are ignored. Every call makes a new random 128-bit key and replaces the
         * shared one, so later store lookups see the newest key.
         */
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            return key = new SecretKeySpec(bytes, "AES");
        }
    }

    public static class Store extends KeyStoreSpi {
        /**
         * Every alias maps to the same key, which is null until a key has been generated.
         */
        public Key engineGetKey(String a, char[] p) { return key; }
        public Certificate[] engineGetCertificateChain(String a) { return null; }
        public Certificate engineGetCertificate(String a) { return null; }
        public Date engineGetCreationDate(String a) { return null; }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) {}
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) {}
        public void engineSetCertificateEntry(String a, Certificate c) {}
        /**
         * Deleting, setting and loading do nothing, so the key stays until the next generation.
         */
        public void engineDeleteEntry(String a) {}
        public Enumeration<String> engineAliases() { return null; }
        public boolean engineContainsAlias(String a) { return key != null; }
        public int engineSize() { return 1; }
        public boolean engineIsKeyEntry(String a) { return true; }
        public boolean engineIsCertificateEntry(String a) { return false; }
        public String engineGetCertificateAlias(Certificate c) { return null; }
        public void engineStore(OutputStream o, char[] p) {}
        public void engineLoad(InputStream i, char[] p) {}
    }
}
