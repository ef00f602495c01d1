/*
 * Checks that a requested workflow action fits the entity's current status, then hands off to an
 * optional custom validator. The built-in check first reduces the status to its base form by
 * dropping any level suffix. It then switches on the action and throws WorkflowRuntimeException
 * with CONFLICT for a wrong state or NOT_ALLOWED for a barred actor. For Delete and Publish it
 * also edits the entity's approved-by map, clearing earlier approvals so that a new round starts
 * fresh.
 */
package com.pb.spectrum.platform.server.config.workflow.validator;

import com.pb.spectrum.api.workflow.common.WorkflowEntityAction;
import com.pb.spectrum.api.workflow.common.WorkflowRuntimeException;
import com.pb.spectrum.api.workflow.entities.WorkflowEntity;
import com.pb.spectrum.api.workflow.entities.WorkflowStatus;
import com.pb.spectrum.api.workflow.validator.WorkflowValidator;
import com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WorkflowValidatorManager {
    /**
     * The built-in checks run first, so any exception they throw skips the custom validator. By
     * the time the custom validator runs, the entity's approved-by map may already have been
     * changed. A null validator means only the built-in rules apply.
     */
    public static void validateAndPreProcess(Class entityClass, WorkflowEntity workflowEntity, WorkflowEntityAction workflowEntityAction,
                                             int actionByLevelNumber, Map<String, Object> workflowInfoMap,
                                             WorkflowValidator workFlowValidator) throws WorkflowRuntimeException {
        defaultValidateAndPreProcess (entityClass, workflowEntity, workflowEntityAction, actionByLevelNumber, workflowInfoMap);
        if (workFlowValidator != null)  {
            workFlowValidator.validateAndPreProcess (entityClass, workflowEntity, workflowEntityAction, actionByLevelNumber, workflowInfoMap);
        }
    }

    /**
     * getStatus() must be non-null, since contains is called on it. Changes to the approved-by map
     * are made in place on the passed entity.
     */
    @SuppressWarnings("unchecked")
    private static void defaultValidateAndPreProcess(Class entityClass, WorkflowEntity workflowEntity,
                                              WorkflowEntityAction workflowEntityAction,
                                              int actionByLevelNumber, Map<String, Object> workflowInfoMap)
            throws WorkflowRuntimeException {
        String currentStatus = workflowEntity.getStatus(); //can come in different forms such as PendingApproval, PendingApproval - 1, PendingApprovalForDelete

        // remove "- 1"  or "- 2" or the approval level from the current status
        if (currentStatus.contains("-")) {
            // For example, "PendingApproval - 1" becomes "PendingApproval". A status with a "-"
            // but no " -" is returned whole by substringBefore and stays unchanged.
            currentStatus = StringUtils.substringBefore(currentStatus, " -");
        }

        switch (workflowEntityAction) {
            case Recall:
                // Recall is refused once the matching approval round has at least one recorded
                // approver. That means delete approvals while pending delete, or publish approvals
                // while pending publish. An empty entry still allows recall.
                if (workflowEntity.getApprovedByMap() != null &&
                        ((currentStatus.equals(WorkflowStatus.PendingApprovalForDelete.getStatus()) && workflowEntity.getApprovedByMap().get(WorkflowEntityAction.ApproveDelete) != null
                                && !workflowEntity.getApprovedByMap().get(WorkflowEntityAction.ApproveDelete).isEmpty())
                                || (currentStatus.equals(WorkflowStatus.PendingApproval.getStatus()) && workflowEntity.getApprovedByMap().get(WorkflowEntityAction.Approve) != null
                                && !workflowEntity.getApprovedByMap().get(WorkflowEntityAction.Approve).isEmpty())
                        )) {
                    throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.CONFLICT,
                            String.format(WorkflowConstants.APPROVAL_STARTED_NO_RECALL, workflowEntity.getEntityName()));
                }
                else if (workflowEntity.getStatus().equals(WorkflowStatus.Draft.getStatus()) ) {
                    throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.CONFLICT,
                            String.format(WorkflowConstants.NO_RECALL_ENTITY_IN_DRAFT,
                                    workflowEntity.getEntityName()));
                }
                break;


            case Delete:
                // Delete is refused while either kind of approval is pending, checked on the base
                // status. In any other state, earlier delete approvals are dropped.
                if (currentStatus.equals(WorkflowStatus.PendingApprovalForDelete.getStatus())) {
                    throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.CONFLICT,
                            String.format(WorkflowConstants.APPROVAL_FOR_DELETE_STARTED_NO_DELETE,
                                    workflowEntity.getEntityName()));
                }
                else if (currentStatus.equals(WorkflowStatus.PendingApproval.getStatus())) {
                    throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.CONFLICT,
                            String.format(WorkflowConstants.APPROVAL_FOR_PUBLISH_STARTED_NO_DELETE,
                                    workflowEntity.getEntityName()));
                }
                else if (workflowEntity.getApprovedByMap() != null && workflowEntity.getApprovedByMap().get(WorkflowEntityAction.ApproveDelete) != null) {
                    workflowEntity.getApprovedByMap().remove(WorkflowEntityAction.ApproveDelete);
                }
                break;


            case Publish:

                // The raw status must equal Draft exactly; any other status, pending or not, is
                // rejected.
                if (! workflowEntity.getStatus().equals(WorkflowStatus.Draft.getStatus()) ) {
                    throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.CONFLICT,
                            String.format(WorkflowConstants.ENTITY_NOT_IN_DRAFT, workflowEntity.getEntityName()));
                }

                // Earlier publish approvals are cleared once the Draft check has passed; delete
                // approvals are kept.
                if (workflowEntity.getApprovedByMap() != null && workflowEntity.getApprovedByMap().get(WorkflowEntityAction.Approve) != null) {
                    workflowEntity.getApprovedByMap().remove(WorkflowEntityAction.Approve);
                }

                break;

            case Approve:
            case ProposeChange:
                // check to see if its already approved at the current level
                if (!currentStatus.equals(WorkflowStatus.PendingApproval.getStatus())) {

                    throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.CONFLICT,
                            String.format(WorkflowConstants.ENTITY_NOT_PENDING_APPROVAL,
                                    workflowEntity.getEntityName(), actionByLevelNumber));
                }
                else if (workflowEntity.getApprovedByMap() != null && workflowEntity.getApprovedByMap().get(WorkflowEntityAction.Approve) != null && workflowEntity.getApprovedByMap().get(WorkflowEntityAction.Approve).get(actionByLevelNumber) != null) {

                    throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.CONFLICT,
                            String.format(WorkflowConstants.ENTITY_ALREADY_APPROVED,
                                    workflowEntity.getEntityName(), actionByLevelNumber ));
                }
                else if (workflowInfoMap != null && workflowInfoMap.get(WorkflowConstants.CURRENT_WORKFLOW_ACTOR) != null &&
                        (((WorkflowConstants.WorkflowActor) workflowInfoMap.get(WorkflowConstants.CURRENT_WORKFLOW_ACTOR)).equals(WorkflowConstants.WorkflowActor.datasteward) ||
                                ((WorkflowConstants.WorkflowActor) workflowInfoMap.get(WorkflowConstants.CURRENT_WORKFLOW_ACTOR)).equals(WorkflowConstants.WorkflowActor.consumer))) {
                    throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.NOT_ALLOWED,
                            String.format(WorkflowConstants.ACTION_NOT_PERMITTED,
                                    workflowEntityAction.getAction()));
                }


                break;


            case ApproveDelete:
            case RejectDelete:

                // todo add a check based on user role
                // check to see if its already approved at the current level

                if (!currentStatus.equals(WorkflowStatus.PendingApprovalForDelete.getStatus())) {

                    throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.CONFLICT,
                            String.format(WorkflowConstants.ENTITY_NOT_PENDING_APPROVAL,
                                    workflowEntity.getEntityName(), actionByLevelNumber));
                }
                else if (workflowEntity.getApprovedByMap() != null && workflowEntity.getApprovedByMap().get(WorkflowEntityAction.ApproveDelete) != null && workflowEntity.getApprovedByMap().get(WorkflowEntityAction.ApproveDelete).get(actionByLevelNumber) != null) {

                    throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.CONFLICT,
                            String.format(WorkflowConstants.ENTITY_ALREADY_APPROVED,
                                    workflowEntity.getEntityName(), actionByLevelNumber));
                }


                break;

            // Any other action passes with no built-in checks and no changes to the map.
            default:
                break;
        }
    }
}
