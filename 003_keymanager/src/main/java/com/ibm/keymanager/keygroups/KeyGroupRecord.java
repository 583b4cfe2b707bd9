/*
 * Holds one key group member: the constructor requires an identifier, stores the provider,
 * certificate or chain, key, date, names and three status flags, and derives whether a certificate
 * entry and a key entry exist. No method changes a field after construction. The certificate,
 * chain and key getters throw KeyManagerException when the value is absent instead of returning
 * null, so callers can check hasCertificateEntry or hasKeyEntry first. Exception messages come
 * from a static table that decode fills once at class load.
 */
package com.ibm.keymanager.keygroups;

import com.ibm.keymanager.KeyManagerException;

import java.security.Key;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * This is a KMS utility class for representing a key group member.
 */
public class KeyGroupRecord
{
    /**
     * Never null once constructed, because the constructor throws on a null identifier.
     */
    private String identifier;
    private String fullName;
    private String displayName;
    private Provider provider;
    private Certificate certificate;
    private Certificate[] certificateChain;
    private Key key;
    private Date date;
    private boolean backedUp;
    private boolean sealed;
    private boolean active;
    private boolean hasCertificate;
    private boolean hasKey;
    
    public final static char SEPARATOR = ':';
    
    public KeyGroupRecord(Provider provider,
                   Certificate certificate,
                   Certificate[] certificateChain,
                   String identifier,
                   boolean backedUp,
                   Key key,
                   boolean sealed,
                   boolean active,
                   Date date,
                   String fullName,
                   String displayName)
        throws KeyManagerException
    {
        // Only the identifier is required; every other argument may be null.
        if (identifier == null) {
            throw new KeyManagerException(KeyGroupRecord.strings[1]);
        } else {
            this.identifier = identifier;
        }
        this.fullName = fullName;
        this.displayName = displayName;
        this.provider = provider;
        // A chain alone sets hasCertificate, so hasCertificateEntry can be true while
        // getCertificate still throws.
        if (certificate != null || certificateChain != null) {
            this.hasCertificate = true;
        }
        this.certificate = certificate;
        this.certificateChain = certificateChain;
        if (key != null) {
            this.hasKey = true;
        }
        this.key = key;
        this.date = date;
        this.sealed = sealed;
        this.active = active;
        this.backedUp = backedUp;
    }
    
    public Provider getProvider() {
        return this.provider;
    }
    
    public Certificate getCertificate()
        throws KeyManagerException
    {
        if (this.certificate != null) {
            return this.certificate;
        }
        throw new KeyManagerException(KeyGroupRecord.strings[3]);
    }
    
    public Certificate[] getCertificateChain()
        throws KeyManagerException
    {
        if (this.certificateChain != null) {
            return this.certificateChain;
        }
        throw new KeyManagerException(KeyGroupRecord.strings[2]);
    }
    
    public String getIdentifier()
        throws KeyManagerException
    {
        return this.identifier;
    }
    
    /**
     * Tries the explicit display name, then the full name, then null. If parseName splits the full
     * name into exactly five parts, the fifth is returned; with three parts, for example, the
     * whole full name is returned unchanged.
     */
    public String getDisplayName()
        throws KeyManagerException
    {
        if (this.displayName != null) {
            return this.displayName;
        }
        if (this.fullName != null) {
            // parseName may throw KeyManagerException, which propagates to the caller.
            String[] parsed = KeyGroupManager.parseName(this.fullName);
            if (parsed.length == 5) {
                return parsed[4];
            }
            return this.fullName;
        }
        return null;
    }
    
    public String getFullName()
        throws KeyManagerException
    {
        return this.fullName;
    }
    
    public Key getKey()
        throws KeyManagerException
    {
        if (this.key != null) {
            return this.key;
        }
        throw new KeyManagerException(KeyGroupRecord.strings[0]);
    }
    
    public Date getDate()
        throws KeyManagerException
    {
        return this.date;
    }
    
    public boolean isBackedUp()
        throws KeyManagerException
    {
        return this.backedUp;
    }
    
    public boolean isSealed()
        throws KeyManagerException
    {
        return this.sealed;
    }
    
    public boolean isActive()
        throws KeyManagerException
    {
        return this.active;
    }
    
    public boolean hasCertificateEntry()
        throws KeyManagerException
    {
        return this.hasCertificate;
    }
    
    public boolean hasKeyEntry()
        throws KeyManagerException
    {
        return this.hasKey;
    }
    
    /**
     * The message table is indexed by failure: 0 for a missing key, 1 for a null identifier, 2 for
     * a missing chain and 3 for a missing certificate.
     */
    private static String[] strings;
    
    static {
		// Static initialization finishes before any constructor or getter can throw, so the
		// messages are already set when they are needed.
		String temp_strings[] = new String[4];
		temp_strings[0] = decode("");
        temp_strings[1] = decode("");
        temp_strings[2] = decode("");
        temp_strings[3] = decode("");
        KeyGroupRecord.strings = temp_strings;
    }

    /**
     * Reverses the XOR encoding of an embedded message string.
     */
    private static String decode(String encoded) {
        // Each character is XORed with a mask picked by its index mod 5. For example, index 6
        // gives 6 % 5 = 1 and mask 107, and index 9 gives 4, which takes the default mask 31.
        char[] bytes = encoded.toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 107;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 31;
                    break;
            }
            bytes[i] ^= mask;
        }
        // The string is interned, so equal decoded strings share a single instance.
        return new String(bytes).intern();
    }
}
