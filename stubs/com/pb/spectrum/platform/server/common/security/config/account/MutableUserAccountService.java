/*
 * Stand-in for the server's user account service, which is not part of this module: it keeps the
 * accounts in memory.
 */
package com.pb.spectrum.platform.server.common.security.config.account;

import com.g1.dcg.server.security.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user accounts, by name.
 */
public class MutableUserAccountService {

    private final Map<String, UserAccount> accounts = new ConcurrentHashMap<>();

    public List<UserAccount> listAccounts() {
        return new ArrayList<>(accounts.values());
    }

    /**
     * @return the account, or null when no user has that name
     */
    public UserAccount getAccount(String name) {
        return accounts.get(name);
    }

    public void addAccount(UserAccount userAccount) {
        accounts.put(userAccount.getName(), userAccount);
    }
}
