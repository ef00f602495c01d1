/*
 * Stand-in for the server's product security service, which is not part of this module: it answers
 * from the accounts and grants held by the stand-in services.
 */
package com.pb.spectrum.platform.server.config.core.acl.impl;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.security.ProductSecurityException;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.EntitySidMetadataService;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;

import java.io.Serializable;
import java.util.Set;

import org.springframework.security.acls.domain.DefaultPermissionFactory;
import org.springframework.security.acls.domain.PermissionFactory;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Who is logged in, which roles a user holds, and whether the logged-in user may do something on
 * an ACL type: true when one of the user's roles is granted that permission on the type.
 */
public class ProductSecurityConfigurationManager {

    private static final PermissionFactory permissionFactory = new DefaultPermissionFactory(SpectrumPermission.class);
    private MutableUserAccountService userAccountService;
    private EntitySidMetadataService entitySidMetadataService;

    /**
     * @return the name of the logged-in user, or null when nobody is logged in
     */
    public String getCurrentLoggedInUsername() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : authentication.getName();
    }

    public Set<String> listUserRoles(String userName) throws ProductSecurityException {
        UserAccount userAccount = userName == null ? null : userAccountService.getAccount(userName);
        if (userAccount == null) {
            throw new ProductSecurityException("No account for user '" + userName + "'");
        }
        return userAccount.getRoles();
    }

    public boolean hasPermission(Serializable targetId, String aclType, ProductSecurityPermission permission) {
        Permission aclPermission = permissionFactory.buildFromName(permission.name());
        try {
            return listUserRoles(getCurrentLoggedInUsername()).stream()
                    .anyMatch(role -> entitySidMetadataService.hasPermission(role, false, aclType, aclPermission));
        } catch (ProductSecurityException e) {
            return false;
        }
    }

    public void setUserAccountService(MutableUserAccountService userAccountService) {
        this.userAccountService = userAccountService;
    }

    public void setEntitySidMetadataService(EntitySidMetadataService entitySidMetadataService) {
        this.entitySidMetadataService = entitySidMetadataService;
    }
}
