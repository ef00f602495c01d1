/*
 * Stand-in for the server's product permission names, which are not part of this module.
 */
package com.pb.spectrum.api.security;

/**
 * Permissions a user can hold on an ACL type, named as the ACL permissions are.
 */
public enum ProductSecurityPermission {
    EXECUTE, CREATE, WRITE, DELETE, READ
}
