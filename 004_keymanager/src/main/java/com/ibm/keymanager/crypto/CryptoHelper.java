/*
 * Performs the key manager's cryptographic operations (hashing, secret-key generation, wrapping a
 * secret key under public keys, unwrapping it with a private key, building public keys from X.509
 * encodings, building secret keys from raw specs and verifying signatures) through a JCA provider
 * chosen once per instance. The constructor reads the request's configuration and keystore type
 * and settles either on a Provider object taken from the keystore (useProvider) or on a provider
 * name. Each operation then branches on useProvider, locking on the shared Provider object in the
 * first case and looking the provider up by name in the second. A second flag, paramsEnabled, lets
 * key generation and unwrapping under two of the named providers pass a parameter spec. Fixed
 * setting names, provider names, the cipher and key-factory algorithm and all log text come from a
 * static table decoded by the two private helpers at class load.
 */
package com.ibm.keymanager.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import com.ibm.keymanager.KeyLogger;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.KeyRequest;

/**
 * Instances are built per KeyRequest, and the provider decision is fixed at construction; no
 * method changes providerName, provider, useProvider or paramsEnabled afterwards.
 */
public class CryptoHelper
{
    /**
     * Obtained from KeyLogger.getInstance() in the constructor; every log call passes strings[2]
     * and className as its first two arguments and a method-specific table entry as the third.
     */
    private KeyLogger log;
    private static String className;

    /**
     * Set only when useProvider is false; it is then passed to each getInstance(..., String) call,
     * so it must name an installed provider or those lookups fail.
     */
    String providerName;

    /**
     * Used only when useProvider is true, both as the lookup provider and as the monitor for
     * synchronized blocks, so it must be non-null on that path or synchronized throws
     * NullPointerException.
     */
    Provider provider;

    /**
     * Selects between the Provider-object path and the provider-name path in every operation
     * method; true only when the keystore type matches strings[48].
     */
    boolean useProvider;

    /**
     * Read only on the provider-name path of generateSecretKey and unwrapKey, and only when
     * providerName equals strings[26] or strings[12]; the Provider-object path ignores it.
     */
    private boolean paramsEnabled;

    // Encoded string table, decoded once at class initialization
    private static final String[] strings = {
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor("")), decryptString(toCharsXor("")), decryptString(toCharsXor("")),
            decryptString(toCharsXor(""))};

    static {
        // Decoded after the strings array because static initializers run in textual order; only
        // instance methods read it, so it is always set before use.
        CryptoHelper.className = decryptString(toCharsXor(""));
    }

    /**
     * Throws whatever KeyRequest's getters throw; a null configuration or keystore from the
     * request would fail here with NullPointerException before any provider is chosen.
     */
    public CryptoHelper(final KeyRequest keyRequest) throws KeyManagerException {
        this.log = KeyLogger.getInstance();
        this.providerName = null;
        this.provider = null;
        this.useProvider = false;
        this.paramsEnabled = false;
        this.log.entry(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[49]);
        // A configuration override checked first; when it matches strings[41] (case-insensitive)
        // the keystore type is not consulted at all.
        final String providerSetting = (String) keyRequest.getConfiguration().getValue(CryptoHelper.strings[53]);
        if (providerSetting != null && providerSetting.compareToIgnoreCase(CryptoHelper.strings[41]) == 0) {
            this.providerName = CryptoHelper.strings[45];
        }
        else {
            // getType() must not return null, since compareToIgnoreCase is called on it directly.
            final String type = keyRequest.getKeyStore().getType();
            // The keystore's provider is captured on every non-override branch, but it only takes
            // effect when the type check below also sets useProvider.
            this.provider = keyRequest.getKeyStore().getProvider();
            // Keystore type strings[48] routes all later operations through the keystore's own
            // Provider object instead of a lookup by name.
            if (type.compareToIgnoreCase(CryptoHelper.strings[48]) == 0) {
                this.provider = keyRequest.getKeyStore().getProvider();
                this.useProvider = true;
            }
            else if (type.compareToIgnoreCase(CryptoHelper.strings[52]) == 0 || type.compareToIgnoreCase(CryptoHelper.strings[55]) == 0) {
                this.providerName = CryptoHelper.strings[26];
            }
            else if (type.compareToIgnoreCase(CryptoHelper.strings[47]) == 0 || type.compareToIgnoreCase(CryptoHelper.strings[51]) == 0) {
                this.providerName = CryptoHelper.strings[12];
            }
            else {
                // Any unrecognised keystore type falls back to provider name strings[43], so
                // construction never fails on an unknown type.
                this.providerName = CryptoHelper.strings[43];
            }
        }
        String paramSetting = (String) keyRequest.getConfiguration().getValue(CryptoHelper.strings[44]);
        // A missing setting defaults to strings[46]; params are then enabled only if that default
        // itself equals strings[50] case-insensitively.
        if (paramSetting == null) {
            paramSetting = CryptoHelper.strings[46];
        }
        if (paramSetting.compareToIgnoreCase(CryptoHelper.strings[50]) == 0) {
            this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[49], CryptoHelper.strings[54]);
            this.paramsEnabled = true;
        }
        else {
            this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[49], CryptoHelper.strings[42]);
            this.paramsEnabled = false;
        }
        this.log.exit(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[49]);
    }

    /**
     * Hashes data[offset, offset+length) with a fresh MessageDigest and returns the result. If the
     * chosen provider lacks the algorithm it retries with the default provider lookup, so a result
     * can come from a different provider than the rest of this instance.
     */
    byte[] digest(final String algorithm, final byte[] data, final int offset, final int length) throws KeyManagerException {
        byte[] digest = null;
        if (this.useProvider) {
            // Serialises all use of the shared Provider object across threads and across the other
            // methods that lock on it.
            synchronized (this.provider) {
                MessageDigest instance = null;
                try {
                    // On this path only NoSuchAlgorithmException triggers the fallback; any other
                    // exception propagates unchanged.
                    instance = MessageDigest.getInstance(algorithm, this.provider);
                }
                catch (NoSuchAlgorithmException ex) {
                    try {
                        instance = MessageDigest.getInstance(algorithm);
                    }
                    catch (NoSuchAlgorithmException fallbackEx) {
                        this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[40], CryptoHelper.strings[6] + fallbackEx.getMessage());
                        // The thrown KeyManagerException wraps the first lookup failure, while the
                        // log shows the fallback's message.
                        throw new KeyManagerException(ex);
                    }
                }
                instance.update(data, offset, length);
                digest = instance.digest();
            }
        }
        else {
            MessageDigest instance = null;
            try {
                // Catching Exception here also covers NoSuchProviderException, so an unknown
                // provider name degrades to the default lookup with only a trace entry rather than
                // an error.
                instance = MessageDigest.getInstance(algorithm, this.providerName);
            }
            catch (Exception ex) {
                this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[40], CryptoHelper.strings[39] + ex.getMessage());
                try {
                    instance = MessageDigest.getInstance(algorithm);
                }
                catch (NoSuchAlgorithmException fallbackEx) {
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[40], CryptoHelper.strings[6] + fallbackEx.getMessage());
                    // As in the other branch, the wrapped cause is the provider-specific failure,
                    // not the fallback's.
                    throw new KeyManagerException(ex);
                }
            }
            instance.update(data, offset, length);
            digest = instance.digest();
        }
        return digest;
    }

    /**
     * Creates a new secret key for the given algorithm. Lookup failures surface as
     * NoSuchAlgorithmException, while parameter-spec failures on the name path surface as
     * KeyManagerException. When the algorithm matches strings[23], the key is initialised to 256
     * bits (directly or through a spec); otherwise the provider's default initialisation applies.
     */
    SecretKey generateSecretKey(final String algorithm) throws KeyManagerException, NoSuchAlgorithmException {
        SecretKey secretKey = null;
        if (this.useProvider) {
            synchronized (this.provider) {
                KeyGenerator instance = null;
                try {
                    instance = KeyGenerator.getInstance(algorithm, this.provider);
                }
                catch (NoSuchAlgorithmException ex) {
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[30], CryptoHelper.strings[6] + ex.getMessage());
                    // Rethrown as a new NoSuchAlgorithmException carrying only the message, so the
                    // original stack trace is not attached.
                    throw new NoSuchAlgorithmException(ex.getMessage());
                }
                catch (Error error) {
                    String stackText = null;
                    final StackTraceElement[] stackTrace = error.getStackTrace();
                    // Builds one line per frame, e.g. frames A and B give "A\nB\n"; with an empty
                    // stack trace stackText stays null and string concatenation renders it as
                    // "null".
                    for (int i = 0; i < stackTrace.length; ++i) {
                        if (stackText == null) {
                            stackText = stackTrace[i].toString() + "\n";
                        }
                        else {
                            stackText = stackText + stackTrace[i].toString() + "\n";
                        }
                    }
                    this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[27], CryptoHelper.strings[9] + stackText);
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[27], CryptoHelper.strings[6] + error.getMessage());
                    throw new NoSuchAlgorithmException(stackText + "\n" + error.getMessage());
                }
                // getAlgorithm() returns the name the generator was created with, so this matches
                // only when the caller passed exactly strings[23] (case-sensitive equals).
                if (instance.getAlgorithm().equals(CryptoHelper.strings[23])) {
                    instance.init(256);
                }
                secretKey = instance.generateKey();
            }
        }
        else {
            KeyGenerator instance = null;
            try {
                // Catching Exception covers both an unknown algorithm and an unknown provider
                // name; both are reported as NoSuchAlgorithmException.
                instance = KeyGenerator.getInstance(algorithm, this.providerName);
            }
            catch (Exception ex) {
                this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[13], CryptoHelper.strings[6] + ex.getMessage());
                throw new NoSuchAlgorithmException(ex.getMessage());
            }
            catch (Error error) {
                String stackText = null;
                final StackTraceElement[] stackTrace = error.getStackTrace();
                for (int i = 0; i < stackTrace.length; ++i) {
                    if (stackText == null) {
                        stackText = stackTrace[i].toString() + "\n";
                    }
                    else {
                        stackText = stackText + stackTrace[i].toString() + "\n";
                    }
                }
                this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[21], CryptoHelper.strings[9] + stackText);
                this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[21], CryptoHelper.strings[6] + error.getMessage());
                throw new NoSuchAlgorithmException(stackText + "\n" + error.getMessage());
            }
            AlgorithmParameterSpec paramSpec = null;
            // Case-insensitive match on the provider name, while the algorithm checks below use
            // case-sensitive equals.
            if ((this.providerName.equalsIgnoreCase(CryptoHelper.strings[26]) || this.providerName.equalsIgnoreCase(CryptoHelper.strings[12])) && this.paramsEnabled) {
                // The parameter spec class is provider specific and loaded by reflection
                if (instance.getAlgorithm().equals(CryptoHelper.strings[23])) {
                    this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[28], CryptoHelper.strings[19] + this.providerName);
                    try {
                        final Class<?> specClass = Class.forName(CryptoHelper.strings[24]);
                        // Reflection finds the constructor by primitive int; the boxed Integer
                        // argument is unboxed by newInstance to satisfy it, giving a spec built
                        // with 256.
                        paramSpec = (AlgorithmParameterSpec) specClass.getConstructor(Integer.TYPE).newInstance(new Integer(256));
                    }
                    catch (Exception ex) {
                        // Any reflective failure (class absent on this runtime, constructor
                        // missing, instantiation failure) aborts key generation rather than
                        // falling back to a plain init.
                        this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[17], CryptoHelper.strings[6] + ex.getMessage());
                        throw new KeyManagerException(ex);
                    }
                }
                else {
                    this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[22], CryptoHelper.strings[15] + this.providerName);
                    try {
                        final Class<?> specClass = Class.forName(CryptoHelper.strings[24]);
                        // For algorithms other than strings[23] the same spec class is
                        // instantiated with its no-argument constructor.
                        paramSpec = (AlgorithmParameterSpec) specClass.getConstructor(new Class[0]).newInstance(new Object[0]);
                    }
                    catch (Exception ex) {
                        this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[20], CryptoHelper.strings[6] + ex.getMessage());
                        throw new KeyManagerException(ex);
                    }
                }
            }
            if (paramSpec != null) {
                try {
                    // The explicit null SecureRandom leaves the choice of randomness to the
                    // provider's KeyGenerator implementation.
                    instance.init(paramSpec, (SecureRandom)null);
                }
                catch (InvalidAlgorithmParameterException ex) {
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[14], CryptoHelper.strings[6] + ex.getMessage());
                    throw new KeyManagerException(ex);
                }
            }
            else if (instance.getAlgorithm().equals(CryptoHelper.strings[23])) {
                this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[18], CryptoHelper.strings[29] + this.providerName);
                instance.init(256);
            }
            else {
                // Other algorithms are left uninitialised, so generateKey uses the provider's
                // default parameters.
                this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[16], CryptoHelper.strings[25] + this.providerName);
            }
            secretKey = instance.generateKey();
        }
        return secretKey;
    }

    /**
     * Wraps the same secret key once under each public key and returns the results in the same
     * order, so wrapped[i] belongs to publicKeys[i]. An empty key array yields an empty result
     * after the cipher lookup still runs. A failure on any key aborts the whole call, discarding
     * keys already wrapped.
     */
    public byte[][] wrapKeys(final PublicKey[] publicKeys, final SecretKey secretKey) throws KeyManagerException {
        // Sized before any crypto work; a null publicKeys array fails here with
        // NullPointerException.
        byte[][] wrapped = new byte[publicKeys.length][];
        if (this.useProvider) {
            synchronized (this.provider) {
                Cipher instance = null;
                try {
                    // The cipher transformation strings[3] is the same name used for KeyFactory in
                    // generatePublicKey, so both must be supported by the chosen provider.
                    instance = Cipher.getInstance(CryptoHelper.strings[3], this.provider);
                }
                catch (Exception ex) {
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[5], CryptoHelper.strings[6] + ex.getMessage());
                    // Only the message is carried into KeyManagerException; the original exception
                    // is not kept as a cause.
                    throw new KeyManagerException(ex.getMessage());
                }
                catch (Error error) {
                    String stackText = null;
                    final StackTraceElement[] stackTrace = error.getStackTrace();
                    for (int i = 0; i < stackTrace.length; ++i) {
                        if (stackText == null) {
                            stackText = stackTrace[i].toString() + "\n";
                        }
                        else {
                            stackText = stackText + stackTrace[i].toString() + "\n";
                        }
                    }
                    this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[8], CryptoHelper.strings[9] + stackText);
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[8], CryptoHelper.strings[6] + error.getMessage());
                    throw new KeyManagerException(stackText + "\n" + error.getMessage());
                }
                for (int i = 0; i < publicKeys.length; ++i) {
                    try {
                        // One Cipher instance is reused; each init in WRAP_MODE resets it to the
                        // next public key, so no state carries over between iterations.
                        instance.init(Cipher.WRAP_MODE, publicKeys[i]);
                        wrapped[i] = instance.wrap(secretKey);
                    }
                    catch (Exception ex) {
                        this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[0], CryptoHelper.strings[6] + ex.getMessage());
                        throw new KeyManagerException(ex.getMessage());
                    }
                }
            }
        }
        else {
            Cipher instance = null;
            try {
                // On the name path no lock is held, because each call gets its own Cipher instance
                // from the named provider.
                instance = Cipher.getInstance(CryptoHelper.strings[3], this.providerName);
            }
            catch (Exception ex) {
                this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[1], CryptoHelper.strings[6] + ex.getMessage());
                throw new KeyManagerException(ex.getMessage());
            }
            catch (Error error) {
                String stackText = null;
                final StackTraceElement[] stackTrace = error.getStackTrace();
                for (int i = 0; i < stackTrace.length; ++i) {
                    if (stackText == null) {
                        stackText = stackTrace[i].toString() + "\n";
                    }
                    else {
                        stackText = stackText + stackTrace[i].toString() + "\n";
                    }
                }
                this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[4], CryptoHelper.strings[9] + stackText);
                this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[4], CryptoHelper.strings[6] + error.getMessage());
                throw new KeyManagerException(stackText + "\n" + error.getMessage());
            }
            // Same per-key reinitialisation as the provider path; paramsEnabled is not consulted
            // when wrapping.
            for (int i = 0; i < publicKeys.length; ++i) {
                try {
                    instance.init(Cipher.WRAP_MODE, publicKeys[i]);
                    wrapped[i] = instance.wrap(secretKey);
                }
                catch (Exception ex) {
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[7], CryptoHelper.strings[6] + ex.getMessage());
                    throw new KeyManagerException(ex.getMessage());
                }
            }
        }
        return wrapped;
    }

    /**
     * Reverses wrapKeys for one recipient: the private key must match the public key used to wrap,
     * and the algorithm names the recovered key's algorithm. The result is cast to SecretKey
     * because the unwrap type is Cipher.SECRET_KEY.
     */
    public SecretKey unwrapKey(final byte[] wrappedKey, final PrivateKey privateKey, final String algorithm) throws KeyManagerException {
        SecretKey secretKey = null;
        if (this.useProvider) {
            synchronized (this.provider) {
                Cipher instance = null;
                try {
                    instance = Cipher.getInstance(CryptoHelper.strings[3], this.provider);
                }
                catch (Exception ex) {
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[31], CryptoHelper.strings[6] + ex.getMessage());
                    throw new KeyManagerException(ex.getMessage());
                }
                catch (Error error) {
                    String stackText = null;
                    final StackTraceElement[] stackTrace = error.getStackTrace();
                    for (int i = 0; i < stackTrace.length; ++i) {
                        if (stackText == null) {
                            stackText = stackTrace[i].toString() + "\n";
                        }
                        else {
                            stackText = stackText + stackTrace[i].toString() + "\n";
                        }
                    }
                    this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[33], CryptoHelper.strings[9] + stackText);
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[33], CryptoHelper.strings[6] + error.getMessage());
                    throw new KeyManagerException(stackText + "\n" + error.getMessage());
                }
                try {
                    instance.init(Cipher.UNWRAP_MODE, privateKey);
                    // Failures in init or unwrap, including a mismatched private key or corrupted
                    // bytes, are reported as KeyManagerException with the original message.
                    secretKey = (SecretKey)instance.unwrap(wrappedKey, algorithm, Cipher.SECRET_KEY);
                }
                catch (Exception ex) {
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[35], CryptoHelper.strings[6] + ex.getMessage());
                    throw new KeyManagerException(ex.getMessage());
                }
            }
        }
        else {
            Cipher instance = null;
            try {
                instance = Cipher.getInstance(CryptoHelper.strings[3], this.providerName);
            }
            catch (Exception ex) {
                this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[37], CryptoHelper.strings[6] + ex.getMessage());
                throw new KeyManagerException(ex.getMessage());
            }
            catch (Error error) {
                String stackText = null;
                final StackTraceElement[] stackTrace = error.getStackTrace();
                for (int i = 0; i < stackTrace.length; ++i) {
                    if (stackText == null) {
                        stackText = stackTrace[i].toString() + "\n";
                    }
                    else {
                        stackText = stackText + stackTrace[i].toString() + "\n";
                    }
                }
                this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[38], CryptoHelper.strings[9] + stackText);
                this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[38], CryptoHelper.strings[6] + error.getMessage());
                throw new KeyManagerException(stackText + "\n" + error.getMessage());
            }
            try {
                // The same provider-name and paramsEnabled test as in generateSecretKey, so a key
                // generated with a spec on these providers is unwrapped with the matching spec
                // class.
                if ((this.providerName.equalsIgnoreCase(CryptoHelper.strings[26]) || this.providerName.equalsIgnoreCase(CryptoHelper.strings[12])) && this.paramsEnabled) {
                    this.log.trace(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[32], CryptoHelper.strings[34]);
                    final Class<?> specClass = Class.forName(CryptoHelper.strings[24]);
                    // The spec is built fresh with its no-argument constructor for every call; a
                    // reflective failure is caught below like any crypto failure.
                    instance.init(Cipher.UNWRAP_MODE, privateKey, (AlgorithmParameterSpec)specClass.getConstructor(new Class[0]).newInstance(new Object[0]), (SecureRandom)null);
                    secretKey = (SecretKey)instance.unwrap(wrappedKey, algorithm, Cipher.SECRET_KEY);
                }
                else {
                    // Without params, init uses only the private key and the provider's defaults.
                    instance.init(Cipher.UNWRAP_MODE, privateKey);
                    secretKey = (SecretKey)instance.unwrap(wrappedKey, algorithm, Cipher.SECRET_KEY);
                }
            }
            catch (Exception ex) {
                this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[36], CryptoHelper.strings[6] + ex.getMessage());
                throw new KeyManagerException(ex.getMessage());
            }
        }
        return secretKey;
    }

    /**
     * Decodes an X.509 SubjectPublicKeyInfo encoding with the strings[3] key factory. The cast
     * means a key that is not an RSAPublicKey fails with ClassCastException, which the catch turns
     * into KeyManagerException.
     */
    RSAPublicKey generatePublicKey(final X509EncodedKeySpec x509EncodedKeySpec) throws KeyManagerException {
        RSAPublicKey rsaPublicKey = null;
        if (this.useProvider) {
            synchronized (this.provider) {
                try {
                    // A new KeyFactory is fetched per call; on this path the call runs under the
                    // Provider lock like the other operations.
                    final KeyFactory instance = KeyFactory.getInstance(CryptoHelper.strings[3], this.provider);
                    rsaPublicKey = (RSAPublicKey)instance.generatePublic(x509EncodedKeySpec);
                }
                catch (Exception ex) {
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[57], CryptoHelper.strings[6] + ex.getMessage());
                    throw new KeyManagerException(ex.getMessage());
                }
            }
        }
        else {
            try {
                final KeyFactory instance = KeyFactory.getInstance(CryptoHelper.strings[3], this.providerName);
                rsaPublicKey = (RSAPublicKey)instance.generatePublic(x509EncodedKeySpec);
            }
            catch (Exception ex) {
                this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[58], CryptoHelper.strings[6] + ex.getMessage());
                throw new KeyManagerException(ex.getMessage());
            }
        }
        return rsaPublicKey;
    }

    /**
     * Turns raw key material into a provider-specific SecretKey through SecretKeyFactory. The
     * algorithm argument selects the factory and should agree with the algorithm inside the spec.
     */
    SecretKey deriveSecretKey(final String algorithm, final SecretKeySpec secretKeySpec) throws KeyManagerException {
        SecretKey secretKey = null;
        if (this.useProvider) {
            synchronized (this.provider) {
                try {
                    // Lookup and conversion share one try, so a missing algorithm and a rejected
                    // spec both become KeyManagerException with only the message.
                    secretKey = SecretKeyFactory.getInstance(algorithm, this.provider).generateSecret(secretKeySpec);
                }
                catch (Exception ex) {
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[11], CryptoHelper.strings[6] + ex.getMessage());
                    throw new KeyManagerException(ex.getMessage());
                }
            }
        }
        else {
            try {
                secretKey = SecretKeyFactory.getInstance(algorithm, this.providerName).generateSecret(secretKeySpec);
            }
            catch (Exception ex) {
                this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[10], CryptoHelper.strings[6] + ex.getMessage());
                throw new KeyManagerException(ex.getMessage());
            }
        }
        return secretKey;
    }

    /**
     * Returns null when the instance uses the keystore's Provider object, since providerName is
     * then never set.
     */
    public String getProviderName() {
        return this.providerName;
    }

    /**
     * Verifies signature over the whole data array with the given public key and algorithm.
     * Returns false for a well-formed signature that does not match; malformed input, a wrong key
     * type or a missing algorithm become KeyManagerException.
     */
    boolean verifySignature(final PublicKey publicKey, final String algorithm, final byte[] signature, final byte[] data) throws KeyManagerException {
        boolean verify = false;
        if (this.useProvider) {
            synchronized (this.provider) {
                try {
                    // A fresh Signature per call keeps verification stateless between calls.
                    final Signature instance = Signature.getInstance(algorithm, this.provider);
                    instance.initVerify(publicKey);
                    instance.update(data);
                    // Signature.verify also resets the object, but since the instance is discarded
                    // this has no later effect.
                    verify = instance.verify(signature);
                }
                catch (Exception ex) {
                    this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[56], CryptoHelper.strings[6] + ex.getMessage());
                    throw new KeyManagerException(ex.getMessage());
                }
            }
        }
        else {
            try {
                final Signature instance = Signature.getInstance(algorithm, this.providerName);
                instance.initVerify(publicKey);
                instance.update(data);
                verify = instance.verify(signature);
            }
            catch (Exception ex) {
                // Both branches log under the same table entry strings[56], so log lines do not
                // show which provider path failed.
                this.log.traceError(CryptoHelper.strings[2], CryptoHelper.className, CryptoHelper.strings[56], CryptoHelper.strings[6] + ex.getMessage());
                throw new KeyManagerException(ex.getMessage());
            }
        }
        return verify;
    }

    // First decoding step: single-character inputs get their only character masked
    private static char[] toCharsXor(final String s) {
        // Inputs of two or more characters pass through unchanged; only a one-character input is
        // altered before the repeating-key step.
        final char[] chars = s.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        // XORs the single character with 0x1A (26); e.g. 0x41 becomes 0x5B. The later step XORs
        // index 0 with 54, so a one-character input is effectively XORed with 0x1A ^ 0x36 = 0x2C.
        chars[0] ^= 0x1A;
        return chars;
    }

    // Second decoding step: XOR every character with a repeating five-value key
    private static String decryptString(final char[] chars) {
        // Operates in place on the array handed in by toCharsXor, then builds a String from it.
        final int length = chars.length;
        int i = 0;
        do {
            final int mask;
            // The key repeats every five characters by index: i = 7 gives 7 % 5 = 2, mask 17; i =
            // 10 gives mask 54 again.
            switch (i % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 21;
                    break;
                case 2:
                    mask = 17;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 26;
                    break;
            }
            // XOR is its own inverse, so applying the same mask sequence twice restores the
            // original characters.
            chars[i] = (char)(chars[i] ^ mask);
            ++i;
        } while (i < length);
        // Interning makes equal decoded entries share one String instance in the JVM's string
        // pool.
        return new String(chars).intern();
    }
}
