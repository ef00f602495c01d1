/*
 * Checks that UserUtils finds users holding any of several permissions on an entity type and maps
 * their names to e-mail addresses, leaving out the system account and blank addresses.
 */
package com.pb.spectrum.platform.server.config.workflow.common;

import static example.WorkflowExample.addUser;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;
import com.pb.spectrum.platform.server.config.workflow.WorkflowTestSupport;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class UserUtilsTest extends WorkflowTestSupport {

	@Test
	void userNamesAndEmailsByPermissionLeaveOutSystemAndBlankAddresses() {
		// The system account is given EXECUTE on the type, so its absence below shows it is left
		// out by name, not for lack of permission.
		addUser(context, WorkflowConstants.SYSTEM_ACCOUNT, "sysadmin", ENTITY_TYPE, SpectrumPermission.EXECUTE);
		// approver2 keeps its permission and stays among the names, but its whitespace-only
		// address is dropped from the e-mails.
		context.getBean(MutableUserAccountService.class).getAccount("approver2").setEmailAddress(" ");
		UserUtils userUtils = context.getBean(UserUtils.class);

		Set<String> userNames = userUtils.getUserNamesWithAnyPermission(ENTITY_TYPE,
				List.of(SpectrumPermission.EXECUTE, SpectrumPermission.DELETE));
		assertEquals(Set.of("approver1", "approver2", "steward"), userNames);
		assertEquals(Set.of("approver1@example.com", "steward@example.com"),
				new HashSet<>(userUtils.getEmailIdsByUserNames(userNames)));
	}
}
