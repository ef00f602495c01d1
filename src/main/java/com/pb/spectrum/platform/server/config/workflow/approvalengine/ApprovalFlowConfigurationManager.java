package com.pb.spectrum.platform.server.config.workflow.approvalengine;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.workflow.common.WorkflowConfigurationException;
import com.pb.spectrum.platform.server.config.workflow.entities.ApprovalFlowEntity;

import java.util.List;

/**
 * Approval flows are keyed by entity type, which is the same string as the entity's ACL type name;
 * at most one flow exists per type.
 */
public interface ApprovalFlowConfigurationManager {

	/**
	 * Enable or disable the approval flow for a given entity type
	 * 
	 * @param entityType
	 * @param enabled
	 */
	public void toggleEnabled(String entityType, boolean enabled);

	/**
	 * Update the approval flow for a given entity type.
	 * 
	 * @param approvalFlowEntity
	 * @throws WorkflowConfigurationException
	 */
	public void updateApprovalFlow(ApprovalFlowEntity approvalFlowEntity) throws WorkflowConfigurationException;

	/**
	 * Get approver roles for a given entity type. An approver role is defined as the role having an execute
	 * permission(runtime) on a given entity type
	 * 
	 * @param entityType
	 * @throws WorkflowConfigurationException
	 */
	List<String> getApproverRolesForEntityType(String entityType) throws WorkflowConfigurationException;

	/**
	 * list all the approval flows
	 */
	public List<ApprovalFlowEntity> listApprovalFlows();

	/**
	 * Get approval flow for a given entity type
	 * 
	 * @param entityType
	 * @throws WorkflowConfigurationException
	 */
	public ApprovalFlowEntity getApprovalFlow(String entityType) throws WorkflowConfigurationException;

	/**
	 * Get detailed list of all active users having an execute permission on an entity type
	 * 
	 * @param entityType
	 */
	List<UserAccount> getAllActiveUserDetails(String entityType);

	/**
	 * Register approval flowfor an entity acl type that has enabled=false by default
	 * 
	 * @param entityACLName
	 * @throws WorkflowConfigurationException
	 */
	ApprovalFlowEntity registerApprovalFlow(String entityACLName) throws WorkflowConfigurationException;

	/**
	 * Unregister the approval flow for a given entity type
	 * 
	 * @param entityACLName
	 * @throws WorkflowConfigurationException
	 */
	void unregisterApprovalFlow(String entityACLName) throws WorkflowConfigurationException;
}
