package com.ibm.keymanager.config;

import com.ibm.keymanager.KeyManagerException;

/**
 * Access to the server's configuration values.
 *
 * @see ConfigImpl
 */
public abstract class Config {

    /**
     * Returns the value for this key, or null when the key is not set.
     */
    public abstract Object get(String key) throws KeyManagerException;
}
