/*
 * Stand-in for the server's ACL configuration, which is not part of this module: it records the
 * names of the registered ACL types.
 */
package com.pb.spectrum.platform.server.config.api.acl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ACL types that modules register.
 */
public class AclConfigurationProvider {

    private final Set<String> registeredTypes = ConcurrentHashMap.newKeySet();

    public void registerType(String typeName, int typeKind, boolean secured) {
        registeredTypes.add(typeName);
    }

    public boolean isTypeRegistered(String typeName) {
        return registeredTypes.contains(typeName);
    }
}
