package com.ibm.net.ssl;

/**
 * A wrapper that hands out the object it wraps.
 */
public interface Unwrappable {

    Object unWrap();
}
