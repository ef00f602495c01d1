/*
 * Stand-in for the server's entity ACL service, which is not part of this module: it keeps the
 * grants in memory.
 */
package com.pb.spectrum.platform.server.common.security.acl.entity.sid;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.acls.model.Permission;

/**
 * The permissions each security identity holds on each entity type.
 */
public class EntitySidMetadataService {

    private final Map<String, Set<Permission>> grants = new ConcurrentHashMap<>();

    public boolean hasPermission(String sidName, boolean principal, String entityType, Permission permission) {
        return grants.getOrDefault(key(sidName, principal, entityType), Collections.emptySet()).contains(permission);
    }

    public void grantPermission(String sidName, boolean principal, String entityType, Permission permission) {
        grants.computeIfAbsent(key(sidName, principal, entityType), k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    private static String key(String sidName, boolean principal, String entityType) {
        return (principal ? "user:" : "role:") + sidName + "|" + entityType;
    }
}
