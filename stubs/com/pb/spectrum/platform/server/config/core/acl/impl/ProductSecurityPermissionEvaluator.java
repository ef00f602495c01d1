/*
 * Stand-in for the server's permission evaluator, which is not part of this module.
 */
package com.pb.spectrum.platform.server.config.core.acl.impl;

import com.pb.spectrum.api.security.ProductSecurityPermission;

import java.io.Serializable;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;

/**
 * Answers the method security expression hasPermission(null, 'aclType', 'PERMISSION') for the
 * logged-in user through the product security manager.
 */
public class ProductSecurityPermissionEvaluator implements PermissionEvaluator {

    private ProductSecurityConfigurationManager productSecurityConfigurationManager;

    @Override
    public boolean hasPermission(Authentication authentication, Object targetDomainObject, Object permission) {
        return false;
    }

    @Override
    public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType, Object permission) {
        return productSecurityConfigurationManager.hasPermission(targetId, targetType,
                ProductSecurityPermission.valueOf(permission.toString()));
    }

    public void setProductSecurityConfigurationManager(ProductSecurityConfigurationManager productSecurityConfigurationManager) {
        this.productSecurityConfigurationManager = productSecurityConfigurationManager;
    }
}
