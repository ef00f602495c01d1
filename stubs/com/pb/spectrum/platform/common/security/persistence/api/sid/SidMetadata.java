/*
 * Stand-in for the server's security identity record, which is not part of this module.
 */
package com.pb.spectrum.platform.common.security.persistence.api.sid;

/**
 * A stored security identity.
 */
public class SidMetadata {

    private final SidIdentityMetadata id;

    public SidMetadata(SidIdentityMetadata id) {
        this.id = id;
    }

    public SidIdentityMetadata getId() {
        return id;
    }
}
