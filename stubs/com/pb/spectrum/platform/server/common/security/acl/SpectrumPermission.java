/*
 * Stand-in for the server's ACL permission set, which is not part of this module.
 */
package com.pb.spectrum.platform.server.common.security.acl;

import org.springframework.security.acls.domain.BasePermission;
import org.springframework.security.acls.model.Permission;

/**
 * The basic ACL permissions, and EXECUTE: the right to use an entity at run time.
 */
public class SpectrumPermission extends BasePermission {

    public static final Permission EXECUTE = new SpectrumPermission(1 << 5, 'E');

    protected SpectrumPermission(int mask, char code) {
        super(mask, code);
    }
}
