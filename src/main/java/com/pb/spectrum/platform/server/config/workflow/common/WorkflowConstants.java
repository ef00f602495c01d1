/*
 * Holds shared message templates, classpath resource paths, version seeds and workflow names for
 * the approval workflow code. The message templates are String.format patterns. The manager fills
 * them with the entity type, for example producing "Approval flow for Entity type 'T' does not
 * exist." for type T.
 */
package com.pb.spectrum.platform.server.config.workflow.common;

import java.util.HashMap;
import java.util.Map;

public class WorkflowConstants {

	public static final String APPROVAL_FLOW_ALREADY_EXISTS = "Approval flow for entity type '%s' already exists.";

	public static final String APPROVAL_FLOW_DOES_NOT_EXIST = "Approval flow for Entity type '%s' does not exist.";

	public static final String ACL_TYPE_NOT_REGISTERED = "Module has not registered for approval flow.";

	/**
	 * Takes two arguments: the entity first, then the other user.
	 */
	public static final String OTHER_STEWARD_NOT_ALLOWED = "Entity '%s' is already being worked upon by other user - %s";

	public static final String APPROVAL_STARTED_NO_RECALL = "Entity '%s' cannot be recalled. Approval Process has started for this entity";

	public static final String APPROVAL_FOR_PUBLISH_STARTED_NO_DELETE = "Entity '%s' cannot be deleted. Approval process for publishing is already in-progress for this entity";

	public static final String APPROVAL_FOR_DELETE_STARTED_NO_DELETE = "Entity '%s' cannot be deleted. Deletion process has already been initiated for this entity.";

	public static final String REVISION_INPROGRESS_NO_DELETE = "Entity '%s' cannot be deleted. Next version is already in progress for this entity";

	/**
	 * Takes two arguments: the entity, then the approval level it has already passed.
	 */
	public static final String ENTITY_ALREADY_APPROVED = "Entity %s has already been approved at level-%s";

	public static final String ENTITY_NOT_PENDING_APPROVAL = "Entity %s is no more in the approval process";

	public static final String ENTITY_NOT_IN_DRAFT = "Entity %s has already been submitted for publishing and is no more in Draft state";

	public static final String NO_RECALL_ENTITY_IN_DRAFT = "Entity '%s' has already been recalled and is currently in Draft state";

	public static final String APPROVER_ROLES_DOES_NOT_EXIST = "No Approver Roles exist for Entity type '%s'";

	public static final String FIRST_MAJOR_VERSION = "1.";

	public static final String FIRST_MINOR_VERSION = "0";

	/**
	 * Evaluates to "1.0", the major prefix joined to the minor digit.
	 */
	public static final String FIRST_VERSION = FIRST_MAJOR_VERSION + FIRST_MINOR_VERSION;

	public static final int MINOR_VERSION_INCREMENT_SCALE = 1;

	public static final int FIRST_APPROVAL_LEVEL = 1;

	public static final String CURRENT_STATE_PREFIX = "currentState-";

	/**
	 * Account name that UserUtils.getUserNamesHavingRoles leaves out of its results.
	 */
	public static final String SYSTEM_ACCOUNT = "system";

	public static final String WORKFLOW_STATE_TRANSITIONS_JSON_PATH = "com/pb/spectrum/common/WorkflowStateTransitions.json";
	
	/**
	 * Classpath resource that the manager's initialize reads to seed default flows when none are
	 * stored.
	 */
	public static final String DEFAULT_APPROVAL_FLOWS_JSON_PATH = "com/pb/spectrum/common/ApprovalFlows.json";

	/**
	 * ACL type registered in the manager's initialize and named in its PreAuthorize and PostFilter
	 * expressions. Changing this value changes which permission entries those checks consult.
	 */
	public static final String APPROVAL_FLOW_ACL_TYPE = "Metadata Insights.Approval Flow";
	
	public static final String ACTION_NOT_PERMITTED = "%s requested action is not permitted";

	public static final String CURRENT_WORKFLOW_ACTOR = "currentWorkflowActor";
	
	public static enum WorkflowActor{
		datasteward, approver, consumer;
	}
	
	/**
	 * Maps an action to a state: Save gives Draft, Publish gives Published, Delete gives Delete
	 * Approved.
	 */
	public static final Map<String, String> noApprovalFlowActionStateMap = new HashMap<String, String>() {

		{
			put("Save", "Draft");
			put("Publish", "Published");
			put("Delete", "Delete Approved");
		}

	};



}
