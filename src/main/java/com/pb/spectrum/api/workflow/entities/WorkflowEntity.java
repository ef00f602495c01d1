/*
 * Carries an entity's workflow state between calls to WorkflowManager.processWorkFlow: its
 * version, status, current level and deadline, approvers and next actions. The tests pass the same
 * object to one action after another and read these fields back from it, often ignoring the value
 * returned. Approval history is a map keyed first by action and then by level number, and
 * addApprovedBy creates it on first use. nextActions starts as an empty set, and
 * clearNextActionsList puts a new empty set in its place.
 */
package com.pb.spectrum.api.workflow.entities;

import com.pb.spectrum.api.workflow.common.WorkflowEntityAction;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Workflow state of an entity: its version, status, current approval level and deadline, who
 * approved it at each level, and the actions open to the current user.
 */
public class WorkflowEntity {

    private String entityName;
    /**
     * In the tests the first Save gives "1.0", and saving a Published entity starts "1.1".
     */
    private String version;
    /**
     * Stored text such as "Draft", "Published", "Delete Approved", or a pending status with its
     * level, e.g. "PendingApproval - Level 1".
     */
    private String status;
    private String lastModifiedBy;
    private Date lastModifiedDateTime;
    private Date statusUpdateDateTime;
    private Date publishedDateTime;
    /**
     * In the tests this is the publish time plus the level's days to approve, and it is null after
     * ProposeChange.
     */
    private Date approvalDeadline;
    /**
     * After ProposeChange the tests expect this to be null. While the entity waits, its approver
     * names list the accounts that hold the level's roles.
     */
    private ApprovalLevel currentApprovalLevel;
    /**
     * The tests expect 0 once the entity is Draft or Published, and otherwise the level whose
     * approvers act next.
     */
    private int currentApprovalLevelNumber;

    /**
     * Approvers by action and level number; null until the first approval.
     */
    private Map<WorkflowEntityAction, Map<Integer, ApproverDetails>> approvedByMap;
    private Set<String> nextActions = new HashSet<>();

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Date getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(Date lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public Date getStatusUpdateDateTime() {
        return statusUpdateDateTime;
    }

    public void setStatusUpdateDateTime(Date statusUpdateDateTime) {
        this.statusUpdateDateTime = statusUpdateDateTime;
    }

    public Date getPublishedDateTime() {
        return publishedDateTime;
    }

    public void setPublishedDateTime(Date publishedDateTime) {
        this.publishedDateTime = publishedDateTime;
    }

    public Date getApprovalDeadline() {
        return approvalDeadline;
    }

    public void setApprovalDeadline(Date approvalDeadline) {
        this.approvalDeadline = approvalDeadline;
    }

    public ApprovalLevel getCurrentApprovalLevel() {
        return currentApprovalLevel;
    }

    public void setCurrentApprovalLevel(ApprovalLevel currentApprovalLevel) {
        this.currentApprovalLevel = currentApprovalLevel;
    }

    public int getCurrentApprovalLevelNumber() {
        return currentApprovalLevelNumber;
    }

    public void setCurrentApprovalLevelNumber(int currentApprovalLevelNumber) {
        this.currentApprovalLevelNumber = currentApprovalLevelNumber;
    }

    public Map<WorkflowEntityAction, Map<Integer, ApproverDetails>> getApprovedByMap() {
        return approvedByMap;
    }

    /**
     * Records who took an approving action at a level.
     */
    public void addApprovedBy(WorkflowEntityAction workflowEntityAction, int levelNumber, ApproverDetails approverDetails) {
        // The map is created lazily, so getApprovedByMap returns null until the first approval and
        // callers must check for null.
        if (approvedByMap == null) {
            approvedByMap = new HashMap<>();
        }
        // computeIfAbsent creates the inner map the first time an action is recorded. A second
        // record for the same action and level replaces the earlier approver.
        approvedByMap.computeIfAbsent(workflowEntityAction, action -> new HashMap<>()).put(levelNumber, approverDetails);
    }

    public Set<String> getNextActions() {
        return nextActions;
    }

    public void setNextActions(Set<String> nextActions) {
        this.nextActions = nextActions;
    }

    /**
     * This replaces the set rather than emptying it, so a set obtained earlier from getNextActions
     * keeps its old contents.
     */
    public void clearNextActionsList() {
        nextActions = new HashSet<>();
    }
}
