/*
 * Resolves the roles (SIDs) and user accounts that hold given ACL permissions on an entity type,
 * and maps user names to email addresses. Role lookups list every SID and ask the entity SID
 * service, one SID at a time, whether it holds the permission. User lookups then keep the accounts
 * whose roles intersect that role set. The three collaborator services come in through setters and
 * must all be set before any lookup runs.
 */
package com.pb.spectrum.platform.server.config.workflow.common;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidIdentityMetadata;
import com.pb.spectrum.platform.common.security.persistence.api.sid.SidMetadata;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.EntitySidMetadataService;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;
import com.pb.spectrum.platform.server.common.security.config.sid.MutableSidMetadataService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.acls.model.Permission;

public class UserUtils {

	private MutableSidMetadataService mutableSidMetadataService;
	private EntitySidMetadataService entitySidMetadataService;
	private MutableUserAccountService userAccountService;

	/**
	 * Returns SID names in the order listAllSids yields them, without removing duplicates, and
	 * returns an empty list when no SID qualifies.
	 */
	public List<String> getRoleswithPermission(String entityType, Permission permission) {

		Collection<SidMetadata> sidMetadataList = mutableSidMetadataService.listAllSids(false);

		return sidMetadataList.stream()
				.filter((sidMetadata) -> entitySidMetadataService.hasPermission(sidMetadata.getId().getSidName(), false,
						entityType, permission))
				.map(SidMetadata::getId).map(SidIdentityMetadata::getSidName).collect(Collectors.toList());

	}
	
	/**
	 * A role is included once if it holds any listed permission, because the set absorbs repeats.
	 * An empty permissions list gives an empty set. hasPermission is still called for every pair
	 * of SID and permission, even after a match.
	 */
	public Set<String> getRoleswithAnyPermission(String entityType, List<Permission> permissions) {

		Set<String> roles = new HashSet<String>();
		
		mutableSidMetadataService.listAllSids(false).forEach(sidMetadata -> {
			
			permissions.forEach(permission -> {
				
				if(entitySidMetadataService.hasPermission(sidMetadata.getId().getSidName(), false, entityType, permission))
				{
					roles.add(sidMetadata.getId().getSidName());
				}
			});
		});
		
		return roles;

	}
	
public Set<String> getUserNamesWithAnyPermission(String entityType, List<Permission> permissions) {
		
		Set<String> roles = getRoleswithAnyPermission(entityType, permissions);
		
		return getUserNamesHavingRoles(roles);
	}

/**
 * Drops the system account by name and any account that shares no role with the set, so an empty
 * role set gives an empty result. Disabled accounts are not filtered out here.
 */
public Set<String> getUserNamesHavingRoles(Set<String> roles) {
	
	return userAccountService.listAccounts().stream()
	.filter(userAccount -> !userAccount.getName().equals(WorkflowConstants.SYSTEM_ACCOUNT)
			&& !Collections.disjoint(userAccount.getRoles(),roles))
	.map(UserAccount::getName).collect(Collectors.toSet());
	
}
	
	/**
	 * Each name is looked up again through the account service, and null or blank addresses are
	 * dropped. For example, names {a, b} where b has an empty address yield only a's address.
	 */
	public List<String> getEmailIdsByUserNames(Set<String> userNames)
	{
		return userNames
	    	    .stream().map(name -> userAccountService.getAccount(name).getEmailAddress()).filter(emailAddress->!StringUtils.isBlank(emailAddress))
	    	    .collect(Collectors.toList());
	}
	
	/**
	 * Keeps enabled accounts that share at least one role with the permitted roles. Each match is
	 * returned as a new UserAccount carrying only the name, email and roles, so any other fields
	 * keep the new object's defaults. The system account is not excluded by name here.
	 */
	public List<UserAccount> getAllActiveUserDetailsWithPermission(String entityType, Permission permission) {

		List<String> roles = getRoleswithPermission(entityType, permission);

		List<UserAccount> accountList = new ArrayList<>();

		userAccountService.listAccounts().stream().
				filter(userAccount -> userAccount.isEnabled() && !Collections.disjoint(userAccount.getRoles(), roles))
				.forEach(userAccount -> {
					UserAccount account = new UserAccount();
					account.setName(userAccount.getName());
					account.setEmailAddress(userAccount.getEmailAddress());
					account.setRoles(userAccount.getRoles());
					accountList.add(account);

				});
		return accountList;
	}
	
	

	public void setMutableSidMetadataService(MutableSidMetadataService mutableSidMetadataService) {
		this.mutableSidMetadataService = mutableSidMetadataService;
	}

	public void setEntitySidMetadataService(EntitySidMetadataService entitySidMetadataService) {
		this.entitySidMetadataService = entitySidMetadataService;
	}

	public void setUserAccountService(MutableUserAccountService userAccountService) {
		this.userAccountService = userAccountService;
	}
}
