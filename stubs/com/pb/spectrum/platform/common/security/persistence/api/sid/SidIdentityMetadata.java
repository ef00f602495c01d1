/*
 * Stand-in for the server's security identity, which is not part of this module.
 */
package com.pb.spectrum.platform.common.security.persistence.api.sid;

/**
 * Names a security identity: a role, or a user when principal is true.
 */
public class SidIdentityMetadata {

    private final String sidName;
    private final boolean principal;

    public SidIdentityMetadata(String sidName, boolean principal) {
        this.sidName = sidName;
        this.principal = principal;
    }

    public String getSidName() {
        return sidName;
    }

    public boolean isPrincipal() {
        return principal;
    }
}
