/*
 * Moves a workflow entity through its lifecycle for one ACL type. processWorkFlow works out the
 * caller's actor from permissions and approval-level roles, then updates either the draft and
 * version data or the approval level, applies a state transition from a configured map keyed by
 * actor and current state, and recomputes the entity's next actions. The level is updated before
 * the transition, because the transition reads the new level number to choose between pending and
 * non-pending states. The approval flow must be set through setApprovalFlowEntity before any
 * method that reads it is called.
 */
package com.pb.spectrum.platform.server.config.workflow;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.security.ProductSecurityException;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.api.workflow.common.WorkflowEntityAction;
import com.pb.spectrum.api.workflow.common.WorkflowRuntimeException;
import com.pb.spectrum.api.workflow.common.WorkflowRuntimeException.ErrorCode;
import com.pb.spectrum.api.workflow.entities.ApprovalLevel;
import com.pb.spectrum.api.workflow.entities.ApproverDetails;
import com.pb.spectrum.api.workflow.entities.WorkflowEntity;
import com.pb.spectrum.api.workflow.entities.WorkflowStatus;
import com.pb.spectrum.api.workflow.validator.WorkflowValidator;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;
import com.pb.spectrum.platform.server.config.core.acl.impl.ProductSecurityConfigurationManager;
import com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants;
import com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants.WorkflowActor;
import com.pb.spectrum.platform.server.config.workflow.entities.ApprovalFlowEntity;
import com.pb.spectrum.platform.server.config.workflow.validator.WorkflowValidatorManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowProcessor {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowProcessor.class);

    private ProductSecurityConfigurationManager productSecurityConfigurationManager;
    private MutableUserAccountService userAccountService;
    /**
     * Keyed by actor name; each value maps CURRENT_STATE_PREFIX plus a base state to a list of
     * transitions, each holding an "action" and a "nextState" entry.
     */
    private Map<String, Object> workFlowStatetransitionsMap;
    /**
     * Approval flow configuration; it stays null until setApprovalFlowEntity is called.
     */
    private ApprovalFlowEntity approvalFlowEntity;
    /**
     * ACL type passed to every hasPermission check, so all permission decisions are scoped to this
     * one entity type.
     */
    private String entityACLType;

    public WorkflowProcessor(String entityACLType,
                             ProductSecurityConfigurationManager productSecurityConfigurationManager,
                             MutableUserAccountService userAccountService,
                             Map<String, Object> workFlowStatetransitionsMap) {
        this.entityACLType = entityACLType;
        this.productSecurityConfigurationManager = productSecurityConfigurationManager;
        this.workFlowStatetransitionsMap = workFlowStatetransitionsMap;
        this.userAccountService = userAccountService;
    }

    /**
     * Resolves the caller's actor once and uses that same actor for validation, level update,
     * state change and next-action generation. A Save bypasses validation and the level update,
     * and passes 0 as the prior level. Every action named in the case list is validated and then
     * falls through to the default path. Any action not named there takes the default path without
     * validation.
     */
    public void processWorkFlow(Class entityClass,
                                WorkflowEntity workflowEntity,
                                WorkflowEntityAction workflowEntityAction,
                                int actionByLevelNumber,
                                Map<String, Object> workflowInfoMap,
                                WorkflowValidator workFlowValidator) throws WorkflowRuntimeException {

        String currentLoggedInUserName = productSecurityConfigurationManager.getCurrentLoggedInUsername();

        WorkflowActor currentWorkflowActor = determineCurrentWorkflowActor(currentLoggedInUserName, workflowEntityAction);

        int approvalLevelNumberBeforeUpdate = 0;
        // A null map is replaced locally so the validator still receives the actor; in that case
        // the caller never sees the map that was filled in.
        workflowInfoMap = workflowInfoMap == null ? new HashMap<>() : workflowInfoMap;
        workflowInfoMap.put(WorkflowConstants.CURRENT_WORKFLOW_ACTOR, currentWorkflowActor);

        switch (workflowEntityAction) {
            case Save:
                populateDraftStateData(workflowEntity, currentLoggedInUserName);
                performStateTransition(workflowEntity, workflowEntityAction, currentLoggedInUserName, currentWorkflowActor, approvalLevelNumberBeforeUpdate);
                break;
            case Recall:
            case Delete:
            case RejectDelete:
            case Publish:
            case Approve:
            case ApproveDelete:
            case ProposeChange:
                WorkflowValidatorManager.validateAndPreProcess(entityClass, workflowEntity, workflowEntityAction, actionByLevelNumber, workflowInfoMap, workFlowValidator);
                // validated actions continue with the common level update and transition
            default:
                // Captured before updateCurrentApprovalLevel overwrites it. If a RejectDelete at
                // level 2 resets the level to 0, the status suffix can still read " - Level 2".
                approvalLevelNumberBeforeUpdate = workflowEntity.getCurrentApprovalLevelNumber();
                updateCurrentApprovalLevel(workflowEntity, workflowEntityAction, currentWorkflowActor, currentLoggedInUserName);
                performStateTransition(workflowEntity, workflowEntityAction, currentLoggedInUserName, currentWorkflowActor, approvalLevelNumberBeforeUpdate);
        }
    }

    /**
     * Gives a new entity (null version) FIRST_VERSION and Draft status. Saving a Published entity
     * instead bumps the minor version and clears earlier approvals, so they do not carry over to
     * the new draft. Any other status keeps its version. The status itself is not changed here,
     * because the transition sets it.
     */
    private void populateDraftStateData(WorkflowEntity workflowEntity, String currentLoggedInUserName) throws WorkflowRuntimeException {

        if (workflowEntity.getVersion() == null) {
            workflowEntity.setVersion(WorkflowConstants.FIRST_VERSION);
            workflowEntity.setStatus(WorkflowStatus.Draft.getStatus());
        } else if (workflowEntity.getStatus().equals(WorkflowStatus.Published.getStatus())) {
            // Parses the digits after the first "." and adds the increment. A version with no "."
            // or a non-numeric minor part makes Integer.valueOf throw NumberFormatException.
            int minorVersion = Integer.valueOf(StringUtils.substringAfter(workflowEntity.getVersion(), ".")) + WorkflowConstants.MINOR_VERSION_INCREMENT_SCALE;
            // String concatenation, so the stored major part is always FIRST_MAJOR_VERSION
            // whatever major part the old version had.
            workflowEntity.setVersion(WorkflowConstants.FIRST_MAJOR_VERSION + minorVersion);

            //clear approval map
            if (workflowEntity.getApprovedByMap() != null) {
                workflowEntity.getApprovedByMap().clear();
            }
        }
        workflowEntity.setLastModifiedBy(currentLoggedInUserName);
        workflowEntity.setLastModifiedDateTime(new Date());

    }

    /**
     * The state must change first, because next actions are looked up from the new status.
     */
    private void performStateTransition(WorkflowEntity workflowEntity, WorkflowEntityAction workflowEntityAction, String currentLoggedInUserName, WorkflowActor currentWorkflowActor, int approvalLevelNumberBeforeUpdate) throws WorkflowRuntimeException {
        updateEntityState(workflowEntity, workflowEntityAction, currentWorkflowActor, approvalLevelNumberBeforeUpdate);
        updateNextActions(workflowEntity, currentLoggedInUserName, currentWorkflowActor);
    }

    public WorkflowActor determineCurrentWorkflowActor(String currentLoggedInUserName, WorkflowEntityAction workflowEntityAction) throws WorkflowRuntimeException {

        // Decision table: with none of E, I, U or D the caller is a datasteward for Publish or
        // Save and a consumer otherwise, including a null action. With I, U or D but no E the
        // caller is a datasteward. With E and an enabled flow, role overlap with any level decides
        // approver or datasteward. With E and a disabled flow, I, U or D gives datasteward, and E
        // alone gives consumer.
        if (!productSecurityConfigurationManager.hasPermission(null, entityACLType, ProductSecurityPermission.EXECUTE) &&
                !productSecurityConfigurationManager.hasPermission(null, entityACLType, ProductSecurityPermission.CREATE) &&
                !productSecurityConfigurationManager.hasPermission(null, entityACLType, ProductSecurityPermission.WRITE) &&
                !productSecurityConfigurationManager.hasPermission(null, entityACLType, ProductSecurityPermission.DELETE)) {
            if (workflowEntityAction != null && (workflowEntityAction.equals(WorkflowEntityAction.Publish) || (workflowEntityAction.equals(WorkflowEntityAction.Save)))) {
                return WorkflowActor.datasteward;
            }
            return WorkflowActor.consumer;
        }
        // User has E, I, U or D permissions
        if (!productSecurityConfigurationManager.hasPermission(null, entityACLType, ProductSecurityPermission.EXECUTE)) {
            // User has I, U or D permission only, so always a datasteward
            return WorkflowActor.datasteward;
        }
        // User has E permission
        if (approvalFlowEntity.isEnabled()) {
            //check if current user belongs to atleast one of the configured approval level
            //then he can be a approver
            try {
                Set<String> currentLoggedInUserRoles = productSecurityConfigurationManager.listUserRoles(currentLoggedInUserName);
                // A user counts as an approver if their roles share at least one role with any
                // configured level, not only the entity's current level.
                Optional<ApprovalLevel> currentUsersApprovalLevel = approvalFlowEntity.getApprovalLevels().stream().filter(approvalLevel -> !Collections.disjoint(approvalLevel.getApproverRoles(), currentLoggedInUserRoles)).findFirst();

                if (currentUsersApprovalLevel.isPresent()) {
                    return WorkflowActor.approver;
                }
                // Holds E but belongs to no approval level, so even an E-only user becomes a
                // datasteward while the flow is enabled.
                return WorkflowActor.datasteward;
            } catch (ProductSecurityException e) {
                // Wraps the role lookup failure and keeps its original message.
                throw new WorkflowRuntimeException(ErrorCode.INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }
        // No approval flow configured
        // User has E + I, U or D permissions, so datasteward
        if (productSecurityConfigurationManager.hasPermission(null, entityACLType, ProductSecurityPermission.CREATE) ||
                productSecurityConfigurationManager.hasPermission(null, entityACLType, ProductSecurityPermission.WRITE) ||
                productSecurityConfigurationManager.hasPermission(null, entityACLType, ProductSecurityPermission.DELETE)) {
            return WorkflowActor.datasteward;
        }
        // User has E only permission, so consumer
        return WorkflowActor.consumer;
    }

    /**
     * Picks the next level number and then resolves it to a level. The number is 0 when the flow
     * is disabled or a Draft is deleted. Publish and Delete take the number from the actor. Any
     * action whose name contains "Approve" records the approver and advances by one. Other
     * actions, such as Recall, RejectDelete or ProposeChange, leave it at 0 and so reset the
     * level. With three levels, approving at level 2 moves to level 3; approving at level 3 looks
     * up level 4, finds nothing and clears the level.
     */
    private void updateCurrentApprovalLevel(WorkflowEntity workflowEntity, WorkflowEntityAction workflowEntityAction, WorkflowActor currentWorkflowActor, String currentLoggedInUserName) throws WorkflowRuntimeException {
        int nextLevelNumber = 0;

        if (!approvalFlowEntity.isEnabled() || (workflowEntityAction.equals(WorkflowEntityAction.Delete) && workflowEntity.getStatus().equals(WorkflowStatus.Draft.getStatus()))) {
            nextLevelNumber = 0;
        } else if (workflowEntityAction.equals(WorkflowEntityAction.Publish) || workflowEntityAction.equals(WorkflowEntityAction.Delete)) {
            nextLevelNumber = getNextLevelNumberBasedOnActor(currentWorkflowActor, currentLoggedInUserName);
        } else if (workflowEntityAction.toString().contains(WorkflowEntityAction.Approve.toString())) {
            ApproverDetails approverDetails = new ApproverDetails();
            approverDetails.setApproverName(currentLoggedInUserName);
            approverDetails.setApprovalDateTime(new Date());
            // Recorded under the level being approved, before the number is advanced.
            workflowEntity.addApprovedBy(workflowEntityAction, workflowEntity.getCurrentApprovalLevelNumber(), approverDetails);
            nextLevelNumber = workflowEntity.getCurrentApprovalLevelNumber() + 1;

        }

        // Returns null for 0 or for a number past the last level, which sends control to the
        // clearing branch.
        ApprovalLevel nextApprovalLevel = getApprovalLevelByLevelNumber(nextLevelNumber);

        if (nextApprovalLevel != null) {
            workflowEntity.setCurrentApprovalLevel(nextApprovalLevel);
            workflowEntity.setCurrentApprovalLevelNumber(nextApprovalLevel.getLevelNumber());
            // The deadline is counted in calendar days from now, not from the previous deadline.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DATE, nextApprovalLevel.getDaysToApprove());
            workflowEntity.setApprovalDeadline(calendar.getTime());
        } else {
            workflowEntity.setCurrentApprovalLevel(null);
            workflowEntity.setCurrentApprovalLevelNumber(0);
            workflowEntity.setApprovalDeadline(null);
        }
    }

    /**
     * A datasteward always starts at the first level. Any other actor starts one level above the
     * highest level their roles belong to, so they do not approve their own submission. With three
     * levels, a user in levels 1 and 2 starts at 3. A user in level 3 gets 0, which clears the
     * level so no approval is pending.
     */
    private int getNextLevelNumberBasedOnActor(WorkflowActor currentWorkflowActor, String currentLoggedInUserName) throws WorkflowRuntimeException {
        int nextLevelNumber = 0;

        if (currentWorkflowActor.equals(WorkflowActor.datasteward)) {
            nextLevelNumber = WorkflowConstants.FIRST_APPROVAL_LEVEL;
        } else {
            // approver
            Integer highestApprovalLevelHavingCurrentActor = getHighestApprovalLevelForActor(currentLoggedInUserName);
            // The Integer is unboxed for the comparison; getHighestApprovalLevelForActor never
            // returns null.
            if (highestApprovalLevelHavingCurrentActor == 0) {
                //it can happen if there is no such approval level having current user belonging to roles of
                //given approval level and current users has some non data stewart role
                //in such case current level should be level 1
                nextLevelNumber = WorkflowConstants.FIRST_APPROVAL_LEVEL;
            } else if (isFinalLevelApprover(highestApprovalLevelHavingCurrentActor)) {
                nextLevelNumber = 0;
            } else {
                nextLevelNumber = highestApprovalLevelHavingCurrentActor + 1;
            }
        }

        return nextLevelNumber;
    }

    /**
     * Collects the numbers of every level whose approver roles overlap the user's roles and
     * returns the largest. Unlike determineCurrentWorkflowActor, a role lookup failure is reported
     * with a fixed message instead of the original one.
     */
    private Integer getHighestApprovalLevelForActor(String currentLoggedInUserName) throws WorkflowRuntimeException {
        try {

            Set<String> currentLoggedInUserRoles = productSecurityConfigurationManager.listUserRoles(currentLoggedInUserName);
            Set<Integer> approvalLevelsHavingCurrentActor = approvalFlowEntity.getApprovalLevels().stream().filter(approvalLevel -> !Collections.disjoint(approvalLevel.getApproverRoles(), currentLoggedInUserRoles)).map(ApprovalLevel::getLevelNumber).collect(Collectors.toSet());
            if (approvalLevelsHavingCurrentActor.size() == 0) {
                //it can happen if there is no such approval level having current user belonging to roles of
                //given approval level and current users has some non data stewart role
                //in such case current level should be level 1
                return 0;
            }
            return Collections.max(approvalLevelsHavingCurrentActor);
        } catch (ProductSecurityException e) {
            throw new WorkflowRuntimeException(ErrorCode.INTERNAL_SERVER_ERROR, "Error fetching logged-in user roles");
        }

    }


    private boolean isFinalLevelApprover(Integer highestApprovalLevelHavingCurrentActor) {
        // The Integer is unboxed and compared by value with the level count; this assumes levels
        // are numbered 1..n, so the level count is the final level number.
        return highestApprovalLevelHavingCurrentActor == approvalFlowEntity.getApprovalLevels().size();
    }

    /**
     * With the flow disabled, the new status comes straight from noApprovalFlowActionStateMap by
     * action name. With the flow enabled, the configured transitions for the actor and base state
     * are filtered by action. When several transitions match, the already updated level number
     * decides: a non-zero level takes a next state containing "Pending", and 0 takes one without.
     * Afterwards the status gets its level suffix.
     */
    private void updateEntityState(WorkflowEntity workflowEntity, WorkflowEntityAction workflowEntityAction, WorkflowActor currentWorkflowActor, int approvalLevelNumberBeforeUpdate) {

        //if approval flow is disabled then directly change the state
        if (!approvalFlowEntity.isEnabled()) {

            // The published time equals the status update time here, whatever action led to
            // Published.
            workflowEntity.setStatus(WorkflowConstants.noApprovalFlowActionStateMap.get(workflowEntityAction.toString()));
            workflowEntity.setStatusUpdateDateTime(new Date());
            if (workflowEntity.getStatus().equals(WorkflowStatus.Published.getStatus())) {
                workflowEntity.setPublishedDateTime(workflowEntity.getStatusUpdateDateTime());
            }

            return;
        }

        String currentState = workflowEntity.getStatus();
        // Strips a suffix written by updateApprovalLevelNumberInStatus, so "X - Level 2" is looked
        // up as "X".
        if (currentState.contains("-")) {
            currentState = StringUtils.substringBefore(workflowEntity.getStatus(), " -");
        }
        List<Map<String, String>> transitions = ((Map<String, List<Map<String, String>>>) workFlowStatetransitionsMap.get(currentWorkflowActor.toString())).get(WorkflowConstants.CURRENT_STATE_PREFIX + currentState);

        List<Map<String, String>> nextTransitions = transitions.stream().filter(transition -> transition.get("action").equals(workflowEntityAction.toString())).collect(Collectors.toList());

        // Every qualifying transition is applied in list order, so if more than one qualifies the
        // last one wins.
        if (nextTransitions.size() > 1) {
            if (workflowEntity.getCurrentApprovalLevelNumber() != 0) {
                nextTransitions.forEach(transitionMap -> {
                    if (transitionMap.get("nextState").contains("Pending")) {
                        workflowEntity.setStatus(transitionMap.get("nextState"));
                    }
                });
            } else {
                nextTransitions.forEach(transitionMap -> {
                    if (!transitionMap.get("nextState").contains("Pending")) {
                        workflowEntity.setStatus(transitionMap.get("nextState"));
                    }
                });
            }

        } else {
            // Requires at least one transition configured for this actor, state and action; with
            // none, get(0) throws IndexOutOfBoundsException.
            workflowEntity.setStatus(nextTransitions.get(0).get("nextState"));
        }

        workflowEntity.setStatusUpdateDateTime(new Date());
        //if entity is not in flow and moving from PendingPublish to Publish
        // or moving when end of flow is reached and current action is Approve OR Publish
        //then update published date time for Published entities
        if (workflowEntity.getStatus().equals(WorkflowStatus.Published.getStatus())) {
            // Only Approve and Publish stamp the published time; other actions that reach
            // Published leave the earlier value in place.
            if (workflowEntityAction.equals(WorkflowEntityAction.Approve) || workflowEntityAction.equals(WorkflowEntityAction.Publish)) {
                workflowEntity.setPublishedDateTime(workflowEntity.getStatusUpdateDateTime());
            }
        }

        //update approval level number in status
        updateApprovalLevelNumberInStatus(workflowEntity, approvalLevelNumberBeforeUpdate);
    }

    /**
     * Appends " - Level n" to statuses containing "Approval" or "Reject". n is the new current
     * level when it is non-zero, and otherwise the level passed in from before the update.
     * Approving at level 1 of 3 gives level 2 and the suffix " - Level 2". A RejectDelete at level
     * 2 resets the level to 0 but still yields " - Level 2".
     */
    private void updateApprovalLevelNumberInStatus(WorkflowEntity workflowEntity, int approvalLevelNumber) {

        // if status contains 'Approval' or 'Reject' then append approval level number
        if (workflowEntity.getStatus().contains("Approval") || workflowEntity.getStatus().contains("Reject")) {
            if (workflowEntity.getCurrentApprovalLevelNumber() != 0) {
                approvalLevelNumber = workflowEntity.getCurrentApprovalLevelNumber();
            }
            workflowEntity.setStatus(workflowEntity.getStatus() + " - Level " + approvalLevelNumber);
        }

    }

    /**
     * The list is always cleared first, so Published and DeleteApproved entities end up with no
     * next actions.
     */
    public void updateNextActions(WorkflowEntity workflowEntity, String currentLoggedInUserName, WorkflowActor currentWorkflowActor) throws WorkflowRuntimeException {
        workflowEntity.clearNextActionsList();

        // next-actions are not being generated for published or approved for delete entity
        if (!workflowEntity.getStatus().equals(WorkflowStatus.Published.getStatus()) && !workflowEntity.getStatus().equals(WorkflowStatus.DeleteApproved.getStatus())) {
            workflowEntity.setNextActions(getNextActions(workflowEntity.getStatus(), workflowEntity, currentLoggedInUserName, currentWorkflowActor));
        }

    }

    /**
     * Returns the action names the user may take from the given status. The candidates are the
     * actions configured for the actor and base state. Recall is then limited to users who hold
     * the matching permission while no approval of that kind is recorded yet. An approver who is
     * not named on the current level keeps only Recall, if it is allowed.
     */
    public Set<String> getNextActions(String currentStatus, WorkflowEntity workflowEntity, String currentLoggedInUserName, WorkflowActor currentWorkflowActor) throws WorkflowRuntimeException {

        Set<String> nextActions = new HashSet<>();

        // With a null user name, both the user and the actor are resolved here and the passed
        // actor is ignored. The action is null, so a caller with no E, I, U or D permission is
        // treated as a consumer.
        if (currentLoggedInUserName == null) {
            currentLoggedInUserName = productSecurityConfigurationManager.getCurrentLoggedInUsername();
            currentWorkflowActor = determineCurrentWorkflowActor(currentLoggedInUserName, null);
        }

        // If current user is a consumer then return empty set
        if (currentWorkflowActor.equals(WorkflowActor.consumer)) {
            return nextActions;
        }

        // If current user doesnt have create or update permission then he cannot perform any action on draft state entity
        if (currentStatus.equals(WorkflowStatus.Draft.getStatus())) {
            // Checked against the raw status before the level suffix is stripped.
            if (!canCreateOrUpdate()) {
                return nextActions;
            }
        }

        if (currentStatus.contains("-")) {
            currentStatus = StringUtils.substringBefore(currentStatus, " -");
        }
        List<Map<String, String>> nextTransitions = ((Map<String, List<Map<String, String>>>) workFlowStatetransitionsMap.get(currentWorkflowActor.toString())).get(WorkflowConstants.CURRENT_STATE_PREFIX + currentStatus);

        if (nextTransitions != null && !nextTransitions.isEmpty()) {
            nextTransitions.forEach(transition -> {
                nextActions.add(transition.get("action"));
            });
        }


        // Without an entity, the configured actions are returned unfiltered.
        if (workflowEntity != null && !nextActions.isEmpty()) {

            //if entity has been deleted and there is a pending approval for delete
            //allow recall only if user has delete permission and user has not approved deletion request
            //if entity has'nt been deleted and there is a pending for approval for create
            //allow recall only if user has create or write and user has not approved create request
            boolean hasRecall = false;
            // Recall of a pending delete needs DELETE and no recorded ApproveDelete. hasRecall
            // remembers this so the approver filtering below cannot drop Recall.
            if (currentStatus.equals(WorkflowStatus.PendingApprovalForDelete.getStatus()) && canDelete()) {
                if (workflowEntity.getApprovedByMap() != null && workflowEntity.getApprovedByMap().get(WorkflowEntityAction.ApproveDelete) != null && !workflowEntity.getApprovedByMap().get(WorkflowEntityAction.ApproveDelete).isEmpty()) {
                    nextActions.remove(WorkflowEntityAction.Recall.toString());
                } else {
                    hasRecall = true;
                }
            } else if (currentStatus.equals(WorkflowStatus.PendingApproval.getStatus()) && canCreateOrUpdate()) {
                if (workflowEntity.getApprovedByMap() != null && workflowEntity.getApprovedByMap().get(WorkflowEntityAction.Approve) != null && !workflowEntity.getApprovedByMap().get(WorkflowEntityAction.Approve).isEmpty()) {
                    nextActions.remove(WorkflowEntityAction.Recall.toString());
                } else {
                    hasRecall = true;
                }
            } else if ((currentStatus.equals(WorkflowStatus.PendingApprovalForDelete.getStatus()) && !canDelete()) || (currentStatus.equals(WorkflowStatus.PendingApproval.getStatus()) && !canCreateOrUpdate())) {
                nextActions.remove(WorkflowEntityAction.Recall.toString());
            }

            if (currentWorkflowActor.equals(WorkflowActor.approver)) {

                //clear nextactions only if approval level present
                if (workflowEntity.getCurrentApprovalLevel() != null && !workflowEntity.getCurrentApprovalLevel().getApproverNames().contains(currentLoggedInUserName)) {
                    nextActions.clear();
                }
                //add again RecallAction to next actions if permission given
                if (hasRecall) {
                    nextActions.add(WorkflowEntityAction.Recall.toString());
                }
            }
        }
        return nextActions;
    }

    /**
     * Returns null when the flow is disabled, the number is 0, or no level has that number.
     * Otherwise it takes the first level with that number and, on every call, refills its
     * approverNames with all accounts except SYSTEM_ACCOUNT that share a role with the level. This
     * writes into the level object held by approvalFlowEntity.
     */
    public ApprovalLevel getApprovalLevelByLevelNumber(int currentApprovalLevelNumber) {
        if (approvalFlowEntity.isEnabled() && currentApprovalLevelNumber != 0) {
            Optional<ApprovalLevel> opCurrentApprovalLevel = approvalFlowEntity.getApprovalLevels().stream()
                    .filter(approvalLevel -> approvalLevel.getLevelNumber() == currentApprovalLevelNumber).findFirst();

            if (opCurrentApprovalLevel != null && opCurrentApprovalLevel.isPresent()) {
                ApprovalLevel currentApprovalLevel = opCurrentApprovalLevel.get();

                //updating approval level pojo with approverNames
                Set<String> approverNames = userAccountService.listAccounts().stream()
                        .filter(userAccount -> !userAccount.getName().equals(WorkflowConstants.SYSTEM_ACCOUNT) && !Collections.disjoint(userAccount.getRoles(), currentApprovalLevel.getApproverRoles()))
                        .map(UserAccount::getName).collect(Collectors.toSet());

                currentApprovalLevel.setApproverNames(approverNames);

                return currentApprovalLevel;
            }
            return null;
        }
        return null;
    }

    /**
     * True with CREATE or WRITE; it gates Draft actions and Recall of a pending approval.
     */
    private boolean canCreateOrUpdate() {
        return (productSecurityConfigurationManager.hasPermission(null, entityACLType, ProductSecurityPermission.CREATE) ||
                productSecurityConfigurationManager.hasPermission(null, entityACLType, ProductSecurityPermission.WRITE));
    }

    private boolean canDelete() {
        return (productSecurityConfigurationManager.hasPermission(null, entityACLType, ProductSecurityPermission.DELETE));
    }

    /**
     * Must be called before processWorkFlow, getNextActions or getApprovalLevelByLevelNumber,
     * since each of them reads the flow.
     */
    public void setApprovalFlowEntity(ApprovalFlowEntity approvalFlowEntity) {
        this.approvalFlowEntity = approvalFlowEntity;
    }

    public ApprovalFlowEntity getApprovalFlowEntity() {
        return approvalFlowEntity;
    }

}
