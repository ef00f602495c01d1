/*
 * Stand-in for the server's user account, which is not part of this module.
 */
package com.g1.dcg.server.security;

import java.util.HashSet;
import java.util.Set;

/**
 * A user: name, e-mail address, the roles held, and whether the account is enabled.
 */
public class UserAccount {

    private String name;
    private String emailAddress;
    private Set<String> roles = new HashSet<>();
    private boolean enabled = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
