/*
 * Stand-in for the server's security identity service, which is not part of this module: it keeps
 * the identities in memory.
 */
package com.pb.spectrum.platform.server.common.security.config.sid;

import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidMetadata;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The security identities: roles, and users as principals.
 */
public class MutableSidMetadataService {

    private final List<SidMetadata> sids = new CopyOnWriteArrayList<>();

    /**
     * @param includePrincipals false lists the roles alone
     */
    public Collection<SidMetadata> listAllSids(boolean includePrincipals) {
        return sids.stream().filter(sid -> includePrincipals || !sid.getId().isPrincipal()).collect(Collectors.toList());
    }

    public void addSid(String sidName, boolean principal) {
        sids.add(new SidMetadata(new SidIdentityMetadata(sidName, principal)));
    }
}
