/*
 * Stand-in for the server's security exception, which is not part of this module.
 */
package com.pb.spectrum.api.security;

/**
 * Raised when a security look-up cannot be answered.
 */
public class ProductSecurityException extends Exception {

    public ProductSecurityException(String message) {
        super(message);
    }
}
