/*
 * Stores approval-flow records keyed by entity type through the injected EntityManager, and finds
 * which roles and active users hold execute permission on a type by delegating to UserUtils. The
 * three setters must inject their collaborators before initialize runs. initialize registers the
 * entity class and the ACL type, then loads defaults from a bundled JSON resource, but only when
 * no records exist yet. Register, update and unregister first check whether the record exists with
 * find, and throw WorkflowConfigurationException with NOT_FOUND or DUPLICATE instead of
 * overwriting or ignoring. Listing, updating and toggling are guarded by Spring Security
 * expressions on the approval-flow ACL type.
 */
package com.pb.spectrum.platform.server.config.workflow.approvalengine;

import static com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants.APPROVAL_FLOW_ACL_TYPE;
import static com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants.APPROVAL_FLOW_ALREADY_EXISTS;
import static com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants.APPROVAL_FLOW_DOES_NOT_EXIST;
import static com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants.APPROVER_ROLES_DOES_NOT_EXIST;
import static com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants.DEFAULT_APPROVAL_FLOWS_JSON_PATH;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.workflow.common.WorkflowConfigurationException;
import com.pb.spectrum.api.workflow.common.WorkflowConfigurationException.ErrorCode;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;
import com.pb.spectrum.platform.server.config.workflow.common.UserUtils;
import com.pb.spectrum.platform.server.config.workflow.common.WorkflowUtils;
import com.pb.spectrum.platform.server.config.workflow.entities.ApprovalFlowEntity;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

public class ApprovalFlowConfigurationManagerImpl implements ApprovalFlowConfigurationManager {

	private static final Logger logger = LoggerFactory.getLogger(ApprovalFlowConfigurationManagerImpl.class);
	private AclConfigurationProvider aclConfigurationProvider;
	private EntityManager entityManager;
	/**
	 * Supplies the permission-based role and user lookups and must be set before those methods are
	 * called.
	 */
	private UserUtils userUtils;

	/**
	 * Must be called once after injection. registerEntity runs first so that the query on
	 * ApprovalFlowEntity below can execute.
	 */
	public void initialize() {

		entityManager.registerEntity(ApprovalFlowEntity.class);

		aclConfigurationProvider.registerType(APPROVAL_FLOW_ACL_TYPE, 3, true);

		try {
			// Seeding happens only when the store is empty, so once any record exists, even one
			// added by registerApprovalFlow, a later initialize adds no defaults.
			if (entityManager.createQuery(entityManager.createStatementBuilder().select(ApprovalFlowEntity.class))
					.execute().asList().size() == 0) {

				// The resource is read as a map whose top-level keys are ignored, and each value
				// is converted into an ApprovalFlowEntity. For example, a value of
				// {"entityType":"T","enabled":false} yields one stored flow for T.
				Map<String, Object> defaultApprovalFlowsMap = WorkflowUtils.createMapFromResourceJson(DEFAULT_APPROVAL_FLOWS_JSON_PATH);
				defaultApprovalFlowsMap.forEach((k, v) -> {
					ObjectMapper oMapper = new ObjectMapper();
					ApprovalFlowEntity approvalFlowEntity = oMapper.convertValue(v, ApprovalFlowEntity.class);
					this.createApprovalFlow(approvalFlowEntity);
				});
			}
		} catch (IOException e) {
			// A read failure is only logged, so startup continues with no default flows. Only
			// IOException is caught here.
			logger.error("Error configuring default Approval flows -> " + e.getMessage());
		}
	}

	@Override
	public List<String> getApproverRolesForEntityType(String entityType) throws WorkflowConfigurationException {

		// Approver roles are the SIDs holding EXECUTE on the type. A null or an empty result
		// becomes a NOT_FOUND error rather than an empty list.
		List<String> approverRoles = userUtils.getRoleswithPermission(entityType, SpectrumPermission.EXECUTE);

		if (approverRoles == null || approverRoles.isEmpty()) {
			throw new WorkflowConfigurationException(ErrorCode.NOT_FOUND,
					String.format(APPROVER_ROLES_DOES_NOT_EXIST, entityType));
		}

		return approverRoles;
	}

	@Override
	public ApprovalFlowEntity getApprovalFlow(String entityType) throws WorkflowConfigurationException {

		// Existence is checked first so that a missing type yields NOT_FOUND. The record is then
		// fetched a second time for the return value.
		if (null == entityManager.find(ApprovalFlowEntity.class, entityType))
			throw new WorkflowConfigurationException(ErrorCode.NOT_FOUND,
					String.format(APPROVAL_FLOW_DOES_NOT_EXIST, entityType));

		return entityManager.find(ApprovalFlowEntity.class, entityType);

	}

	@Override
	public List<UserAccount> getAllActiveUserDetails(String entityType) {

		// Unlike getApproverRolesForEntityType, a type with no matching roles yields an empty list
		// rather than an exception.
		return userUtils.getAllActiveUserDetailsWithPermission(entityType, SpectrumPermission.EXECUTE);
	}

	/**
	 * The filter expression does not refer to the element, so the same READ check on the
	 * approval-flow ACL type is evaluated for each entry of the list.
	 */
	@Override
	@PostFilter("hasPermission(null,'" + APPROVAL_FLOW_ACL_TYPE + "', 'READ')")
	public List<ApprovalFlowEntity> listApprovalFlows() {
		Query<ApprovalFlowEntity> query = entityManager
				.createQuery(entityManager.createStatementBuilder().select(ApprovalFlowEntity.class));

		return query.execute().asList();
	}

	/**
	 * Called only from initialize while seeding defaults, and it persists without any existence
	 * check.
	 */
	@Transactional
	private void createApprovalFlow(ApprovalFlowEntity approvalFlowEntity) {

		entityManager.persist(approvalFlowEntity);

	}

	/**
	 * Requires WRITE on the approval-flow ACL type. Because of the existence check, this method
	 * only updates: an unregistered type is rejected with NOT_FOUND instead of being created.
	 */
	@Override
	@PreAuthorize("hasPermission(null, '" + APPROVAL_FLOW_ACL_TYPE + "', 'WRITE')")
	@Transactional
	public void updateApprovalFlow(ApprovalFlowEntity approvalFlowEntity) throws WorkflowConfigurationException {

		if (null == entityManager.find(ApprovalFlowEntity.class, approvalFlowEntity.getEntityType()))
			throw new WorkflowConfigurationException(ErrorCode.NOT_FOUND,
					String.format(APPROVAL_FLOW_DOES_NOT_EXIST, approvalFlowEntity.getEntityType()));

		entityManager.persist(approvalFlowEntity);

	}

	/**
	 * Enables or disables the approval flow of an entity type
	 * 
	 * @param entityType
	 * @param enabled
	 */
	@Override
	@Transactional
	@PreAuthorize("hasPermission(null, '" + APPROVAL_FLOW_ACL_TYPE + "', 'WRITE')")
	public void toggleEnabled(String entityType, boolean enabled) {

		// Unlike updateApprovalFlow, no existence check is made here. The statement sets only the
		// enabled column on the row whose entityType matches.
		Update update = entityManager.createStatementBuilder().update(ApprovalFlowEntity.class)
				.set("enabled", enabled).where(StatementBuilder.eq("entityType", entityType));

		entityManager.update(update);

	}

	/**
	 * Registers an approval flow for an entity ACL type
	 * 
	 * @param entityACLName
	 * @throws WorkflowConfigurationException
	 */
	@Override
	public ApprovalFlowEntity registerApprovalFlow(String entityACLName) throws WorkflowConfigurationException {
		// A second registration for the same ACL name throws DUPLICATE rather than resetting the
		// existing flow's enabled flag.
		if (null == entityManager.find(ApprovalFlowEntity.class, entityACLName)) {

			ApprovalFlowEntity approvalFlowEntity = new ApprovalFlowEntity();
			approvalFlowEntity.setEntityType(entityACLName);

			// When an acl type is being registered, approval flow will be disabled by default
			approvalFlowEntity.setEnabled(false);
			// Returns the result of persist, which gives the caller the stored record with enabled
			// false.
			return entityManager.persist(approvalFlowEntity);

		} else
			throw new WorkflowConfigurationException(ErrorCode.DUPLICATE,
					String.format(APPROVAL_FLOW_ALREADY_EXISTS, entityACLName));

	}

	@Override
	public void unregisterApprovalFlow(String entityACLName) throws WorkflowConfigurationException {
		// NOT_FOUND is raised before remove is attempted, so unregistering the same name twice
		// fails on the second call.
		ApprovalFlowEntity approvalFlowEntity = entityManager.find(ApprovalFlowEntity.class, entityACLName);

		if (null == approvalFlowEntity) {
			throw new WorkflowConfigurationException(ErrorCode.NOT_FOUND,
					String.format(APPROVAL_FLOW_DOES_NOT_EXIST, entityACLName));
		}

		entityManager.remove(ApprovalFlowEntity.class, entityACLName);
	}

	/**
	 * Injection setter. This one and the two setters below must all be called before initialize.
	 */
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public void setAclConfigurationProvider(AclConfigurationProvider aclConfigurationProvider) {
		this.aclConfigurationProvider = aclConfigurationProvider;
	}

	public void setUserUtils(UserUtils userUtils) {
		this.userUtils = userUtils;
	}

}
