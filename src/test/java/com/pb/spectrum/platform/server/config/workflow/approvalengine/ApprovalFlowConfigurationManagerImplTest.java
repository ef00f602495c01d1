/*
 * Checks the approval flow configuration manager through the shared test context: start-up
 * registration and seeding, reading and listing flows, updating and enabling them, and resolving
 * approver roles and active approvers. The tests switch the logged-in user with logIn, so the
 * admin and steward cases show which calls depend on the caller's permissions. A refused call is
 * checked either as a WorkflowConfigurationException carrying a specific error code or as an
 * AccessDeniedException from method security.
 */
package com.pb.spectrum.platform.server.config.workflow.approvalengine;

import static com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants.APPROVAL_FLOW_ACL_TYPE;
import static example.WorkflowExample.approvalLevel;
import static example.WorkflowExample.logIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.workflow.common.WorkflowConfigurationException;
import com.pb.spectrum.api.workflow.common.WorkflowConfigurationException.ErrorCode;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.workflow.WorkflowTestSupport;
import com.pb.spectrum.platform.server.config.workflow.common.UserUtils;
import com.pb.spectrum.platform.server.config.workflow.entities.ApprovalFlowEntity;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.security.access.AccessDeniedException;

class ApprovalFlowConfigurationManagerImplTest extends WorkflowTestSupport {

	/**
	 * Fails the test unless the call throws WorkflowConfigurationException with exactly this error
	 * code; no throw, or any other exception type, also fails.
	 */
	private static void assertConfigRefused(ErrorCode errorCode, Executable call) {
		assertEquals(errorCode, assertThrows(WorkflowConfigurationException.class, call).getErrorCode());
	}

	@Test
	void startRegistersTypesAndSeedsDefaultFlowsOnlyIntoEmptyStore() throws Exception {
		assertTrue(context.getBean(AclConfigurationProvider.class).isTypeRegistered(APPROVAL_FLOW_ACL_TYPE));
		assertFalse(approvalFlowConfigurationManager.getApprovalFlow(ENTITY_TYPE).isEnabled());
		enableTwoLevelFlow();

		// A second manager wired to the same entity manager acts as a restart; because the store
		// already holds the enabled two-level flow, initialize must leave it as it is rather than
		// seed the disabled default again.
		ApprovalFlowConfigurationManagerImpl restarted = new ApprovalFlowConfigurationManagerImpl();
		restarted.setEntityManager(context.getBean(EntityManager.class));
		restarted.setAclConfigurationProvider(context.getBean(AclConfigurationProvider.class));
		restarted.setUserUtils(context.getBean(UserUtils.class));
		// initialize runs only after all three setters, since it uses the entity manager, ACL
		// provider and user utilities.
		restarted.initialize();
		assertTrue(restarted.getApprovalFlow(ENTITY_TYPE).isEnabled());
		assertEquals(2, restarted.getApprovalFlow(ENTITY_TYPE).getApprovalLevels().size());
	}

	@Test
	void getAndListApprovalFlowsNeedReadToList() throws Exception {
		assertEquals(ENTITY_TYPE, approvalFlowConfigurationManager.getApprovalFlow(ENTITY_TYPE).getEntityType());
		// An unknown entity type is refused with NOT_FOUND rather than answered with null.
		assertConfigRefused(ErrorCode.NOT_FOUND, () -> approvalFlowConfigurationManager.getApprovalFlow("Unknown.Type"));

		logIn("admin");
		assertEquals(Collections.singletonList(ENTITY_TYPE), approvalFlowConfigurationManager.listApprovalFlows().stream()
				.map(ApprovalFlowEntity::getEntityType).collect(Collectors.toList()));
		logIn("steward");
		// A user without the needed permission gets an empty list, not an AccessDeniedException.
		assertTrue(approvalFlowConfigurationManager.listApprovalFlows().isEmpty());
	}

	@Test
	void updateAndToggleNeedWriteAndAnExistingFlow() throws Exception {
		ApprovalFlowEntity approvalFlowEntity = new ApprovalFlowEntity();
		approvalFlowEntity.setEntityType(ENTITY_TYPE);
		approvalFlowEntity.setApprovalLevels(Collections.singletonList(approvalLevel(1, 2, "level1")));

		logIn("admin");
		approvalFlowConfigurationManager.updateApprovalFlow(approvalFlowEntity);
		approvalFlowConfigurationManager.toggleEnabled(ENTITY_TYPE, true);
		ApprovalFlowEntity stored = approvalFlowConfigurationManager.getApprovalFlow(ENTITY_TYPE);
		// The update replaces the stored levels, so the flow ends with exactly the one level sent.
		assertEquals(1, stored.getApprovalLevels().size());
		assertTrue(stored.isEnabled());

		ApprovalFlowEntity unknown = new ApprovalFlowEntity();
		unknown.setEntityType("Unknown.Type");
		// Updating a type that has no stored flow is refused with NOT_FOUND; it does not create
		// one.
		assertConfigRefused(ErrorCode.NOT_FOUND, () -> approvalFlowConfigurationManager.updateApprovalFlow(unknown));

		logIn("steward");
		assertThrows(AccessDeniedException.class, () -> approvalFlowConfigurationManager.toggleEnabled(ENTITY_TYPE, false));
		// The entity here has no type at all, yet the answer is AccessDeniedException, so the
		// permission check runs before any lookup or validation.
		assertThrows(AccessDeniedException.class, () -> approvalFlowConfigurationManager.updateApprovalFlow(new ApprovalFlowEntity()));
		// The flag is still true, so the refused toggle changed nothing.
		assertTrue(approvalFlowConfigurationManager.getApprovalFlow(ENTITY_TYPE).isEnabled());
	}

	@Test
	void approverRolesAndActiveApprovers() throws Exception {
		assertEquals(List.of("level1", "level2"),
				approvalFlowConfigurationManager.getApproverRolesForEntityType(ENTITY_TYPE).stream().sorted().collect(Collectors.toList()));
		assertConfigRefused(ErrorCode.NOT_FOUND, () -> approvalFlowConfigurationManager.getApproverRolesForEntityType(APPROVAL_FLOW_ACL_TYPE));

		UserAccount approver2 = context.getBean(MutableUserAccountService.class).getAccount("approver2");
		// Disabling the stored account is enough to drop approver2 from the active approvers
		// below.
		approver2.setEnabled(false);
		List<UserAccount> activeApprovers = approvalFlowConfigurationManager.getAllActiveUserDetails(ENTITY_TYPE);
		assertEquals(1, activeApprovers.size());
		UserAccount approver1 = activeApprovers.get(0);
		assertEquals("approver1", approver1.getName());
		assertEquals("approver1@example.com", approver1.getEmailAddress());
		// Only the approval role is kept on the returned account.
		assertEquals(Collections.singleton("level1"), approver1.getRoles());
		// The returned account is a separate object, so narrowing its roles leaves the stored
		// account untouched.
		assertNotSame(context.getBean(MutableUserAccountService.class).getAccount("approver1"), approver1);
	}
}
