/*
 * Drives WorkflowManager through the contexts and users of WorkflowTestSupport. After each action
 * it checks status text, version, level, deadline, approvers and next actions; for each refused
 * action it checks the error code. Most tests first call enableTwoLevelFlow, which gives level 1
 * to role level1 with 3 days and level 2 to role level2 with 5 days. Tests that skip that call run
 * against the flow as loaded, which publishes and deletes at once. The helpers pendingApproval and
 * published build an entity up to those states by chaining act calls.
 */
package com.pb.spectrum.platform.server.config.workflow;

import static com.pb.spectrum.api.workflow.common.WorkflowEntityAction.Approve;
import static com.pb.spectrum.api.workflow.common.WorkflowEntityAction.ApproveDelete;
import static com.pb.spectrum.api.workflow.common.WorkflowEntityAction.Delete;
import static com.pb.spectrum.api.workflow.common.WorkflowEntityAction.ProposeChange;
import static com.pb.spectrum.api.workflow.common.WorkflowEntityAction.Publish;
import static com.pb.spectrum.api.workflow.common.WorkflowEntityAction.Recall;
import static com.pb.spectrum.api.workflow.common.WorkflowEntityAction.RejectDelete;
import static com.pb.spectrum.api.workflow.common.WorkflowEntityAction.Save;
import static com.pb.spectrum.api.workflow.common.WorkflowRuntimeException.ErrorCode.CONFLICT;
import static com.pb.spectrum.api.workflow.common.WorkflowRuntimeException.ErrorCode.NOT_ALLOWED;
import static com.pb.spectrum.api.workflow.common.WorkflowRuntimeException.ErrorCode.NOT_FOUND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.workflow.common.WorkflowConfigurationException;
import com.pb.spectrum.api.workflow.common.WorkflowEntityAction;
import com.pb.spectrum.api.workflow.common.WorkflowRuntimeException;
import com.pb.spectrum.api.workflow.entities.WorkflowEntity;
import com.pb.spectrum.api.workflow.entities.WorkflowStatus;
import com.pb.spectrum.api.workflow.validator.WorkflowValidator;

import example.WorkflowExample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WorkflowManagerImplTest extends WorkflowTestSupport {

    /**
     * With the two-level flow enabled, this returns an entity in "PendingApproval - Level 1".
     */
    private WorkflowEntity pendingApproval() throws Exception {
        WorkflowEntity entity = act("steward", null, Save, 0);
        return act("steward", entity, Publish, 0);
    }

    /**
     * approver1 approves level 1 and then approver2 approves level 2. The entity ends up
     * Published.
     */
    private WorkflowEntity published() throws Exception {
        WorkflowEntity entity = pendingApproval();
        act("approver1", entity, Approve, 1);
        return act("approver2", entity, Approve, 2);
    }

    @Test
    void saveStartsDraftAndSavingPublishedStartsNextVersion() throws Exception {
        enableTwoLevelFlow();
        // Passing null makes the manager create a new entity named "Customer", the name act
        // passes.
        WorkflowEntity entity = act("steward", null, Save, 0);
        assertEquals("Draft", entity.getStatus());
        assertEquals("1.0", entity.getVersion());
        assertEquals("steward", entity.getLastModifiedBy());

        entity = published();
        assertEquals("Published", entity.getStatus());
        // The approvals recorded the approvers, so the map exists and holds entries here. A new
        // Save is expected to empty it, not set it to null.
        assertFalse(entity.getApprovedByMap().isEmpty());
        act("steward", entity, Save, 0);
        assertEquals("Draft", entity.getStatus());
        assertEquals("1.1", entity.getVersion());
        assertTrue(entity.getApprovedByMap().isEmpty());
    }

    @Test
    void disabledFlowPublishesAndDeletesAtOnce() throws Exception {
        // The flow is not enabled here, so Publish skips approval and Delete needs no approval
        // either.
        WorkflowEntity entity = act("steward", null, Save, 0);
        act("steward", entity, Publish, 0);
        assertEquals("Published", entity.getStatus());
        assertNotNull(entity.getPublishedDateTime());
        assertTrue(entity.getNextActions().isEmpty());

        act("steward", entity, Delete, 0);
        assertEquals("Delete Approved", entity.getStatus());
    }

    @Test
    void publishWaitsForFirstLevelWithDeadlineAndApprovers() throws Exception {
        enableTwoLevelFlow();
        // before and after bracket the Save and the Publish. If Publish happens at time T, the
        // level 1 deadline is T + 259,200,000 ms (3 × 86,400,000), so subtracting 3 days must land
        // inside the bracket.
        long before = System.currentTimeMillis();
        WorkflowEntity entity = pendingApproval();
        long after = System.currentTimeMillis();

        assertEquals("PendingApproval - Level 1", entity.getStatus());
        assertEquals(1, entity.getCurrentApprovalLevelNumber());
        // Only approver1 holds role level1, so that account is the only name filled in for level
        // 1.
        assertEquals(Collections.singleton("approver1"), entity.getCurrentApprovalLevel().getApproverNames());
        long deadline = entity.getApprovalDeadline().getTime() - TimeUnit.DAYS.toMillis(3);
        assertTrue(deadline >= before && deadline <= after);
        // While waiting for approval, the steward who published may only Recall.
        assertEquals(Collections.singleton("Recall"), entity.getNextActions());
    }

    @Test
    void approverPublishingStartsPastOwnLevels() throws Exception {
        enableTwoLevelFlow();
        // A publisher who approves at a level is expected to skip that level. approver1 lands on
        // level 2, and approver2 holds the last level, so the entity goes straight to Published.
        WorkflowEntity byFirstLevelApprover = act("approver1", null, Save, 0);
        act("approver1", byFirstLevelApprover, Publish, 0);
        assertEquals("PendingApproval - Level 2", byFirstLevelApprover.getStatus());

        WorkflowEntity byFinalLevelApprover = act("approver2", null, Save, 0);
        act("approver2", byFinalLevelApprover, Publish, 0);
        assertEquals("Published", byFinalLevelApprover.getStatus());
    }

    @Test
    void approvalGoesLevelByLevelToPublished() throws Exception {
        enableTwoLevelFlow();
        WorkflowEntity entity = pendingApproval();
        act("approver1", entity, Approve, 1);
        assertEquals("PendingApproval - Level 2", entity.getStatus());
        assertEquals("approver1", entity.getApprovedByMap().get(Approve).get(1).getApproverName());
        // Once the entity has moved on to level 2, approver1 is expected to have no actions left
        // on it.
        assertEquals(Collections.emptySet(), entity.getNextActions());

        act("approver2", entity, Approve, 2);
        assertEquals("Published", entity.getStatus());
        // Publishing resets the level number to 0.
        assertEquals(0, entity.getCurrentApprovalLevelNumber());
        assertNotNull(entity.getPublishedDateTime());
    }

    @Test
    void approvalRefusals() throws Exception {
        enableTwoLevelFlow();
        WorkflowEntity draft = act("steward", null, Save, 0);
        // Acting in the wrong state gives CONFLICT. A user without EXECUTE on the type, such as
        // the steward or guest, gets NOT_ALLOWED even when the state is right.
        assertRefused(CONFLICT, () -> act("approver1", draft, Approve, 1));

        WorkflowEntity entity = pendingApproval();
        assertRefused(NOT_ALLOWED, () -> act("steward", entity, Approve, 1));
        assertRefused(NOT_ALLOWED, () -> act("guest", entity, Approve, 1));
        // ApproveDelete does not apply to a publish approval, and level 1 cannot be approved again
        // once the entity is at level 2.
        assertRefused(CONFLICT, () -> act("approver1", entity, ApproveDelete, 1));
        act("approver1", entity, Approve, 1);
        assertRefused(CONFLICT, () -> act("approver1", entity, Approve, 1));
        // Publish and Recall are refused once approval has started. The last assertion shows that
        // none of these refusals changed the status.
        assertRefused(CONFLICT, () -> act("steward", entity, Publish, 0));
        assertRefused(CONFLICT, () -> act("steward", entity, Recall, 0));
        assertEquals("PendingApproval - Level 2", entity.getStatus());
    }

    @Test
    void proposeChangeSendsBackToDraft() throws Exception {
        enableTwoLevelFlow();
        // ProposeChange by the level 1 approver sends the entity back to Draft and clears the
        // level number, the level object and the deadline.
        WorkflowEntity entity = act("approver1", pendingApproval(), ProposeChange, 1);
        assertEquals("Draft", entity.getStatus());
        assertEquals(0, entity.getCurrentApprovalLevelNumber());
        assertNull(entity.getCurrentApprovalLevel());
        assertNull(entity.getApprovalDeadline());
    }

    @Test
    void recallReturnsToDraftUntilApprovalStarts() throws Exception {
        enableTwoLevelFlow();
        WorkflowEntity entity = act("steward", pendingApproval(), Recall, 0);
        assertEquals("Draft", entity.getStatus());
        assertEquals(0, entity.getCurrentApprovalLevelNumber());
        // A second Recall from Draft is refused, and so is a Recall after level 1 has approved.
        assertRefused(CONFLICT, () -> act("steward", entity, Recall, 0));

        WorkflowEntity approved = act("approver1", pendingApproval(), Approve, 1);
        assertRefused(CONFLICT, () -> act("steward", approved, Recall, 0));
    }

    @Test
    void deleteOfDraftIsImmediateAndOfPublishedWaitsForApproval() throws Exception {
        enableTwoLevelFlow();
        WorkflowEntity draft = act("steward", null, Save, 0);
        // A Draft is deleted at once even with the flow enabled. An entity waiting for publish
        // approval cannot be deleted.
        assertEquals("Delete Approved", act("steward", draft, Delete, 0).getStatus());

        WorkflowEntity pending = pendingApproval();
        assertRefused(CONFLICT, () -> act("steward", pending, Delete, 0));

        // Deleting a Published entity starts the delete approval at level 1. Recall cancels it and
        // returns the entity to Published.
        WorkflowEntity entity = act("steward", published(), Delete, 0);
        assertEquals("PendingApprovalForDelete - Level 1", entity.getStatus());
        assertRefused(CONFLICT, () -> act("steward", entity, Delete, 0));
        assertEquals("Published", act("steward", entity, Recall, 0).getStatus());
    }

    @Test
    void deleteApprovalGoesLevelByLevelOrIsRejected() throws Exception {
        enableTwoLevelFlow();
        // Delete approval runs through the levels in the same order as publish approval. Once
        // level 1 has approved, repeating that approval or a Recall is refused.
        WorkflowEntity entity = act("steward", published(), Delete, 0);
        act("approver1", entity, ApproveDelete, 1);
        assertEquals("PendingApprovalForDelete - Level 2", entity.getStatus());
        assertRefused(CONFLICT, () -> act("approver1", entity, ApproveDelete, 1));
        assertRefused(CONFLICT, () -> act("steward", entity, Recall, 0));
        act("approver2", entity, ApproveDelete, 2);
        assertEquals("Delete Approved", entity.getStatus());

        // The final-level approver publishes this entity with no approval. After the steward
        // deletes it, plain Approve is refused, because only ApproveDelete applies while a delete
        // waits.
        WorkflowEntity publishedByFinalApprover = act("approver2", act("approver2", null, Save, 0), Publish, 0);
        assertRefused(CONFLICT, () -> act("approver1", act("steward", publishedByFinalApprover, Delete, 0), Approve, 1));

        WorkflowEntity rejected = act("steward", published(), Delete, 0);
        // RejectDelete at level 1 ends the delete request and returns the entity to Published.
        assertEquals("Published", act("approver1", rejected, RejectDelete, 1).getStatus());
    }

    @Test
    void callersValidatorRunsAfterBuiltInChecks() throws Exception {
        WorkflowEntity entity = act("steward", null, Save, 0);
        List<WorkflowEntityAction> validated = new ArrayList<>();
        // This validator records each action it sees and then refuses it, so the list shows which
        // calls reached it.
        WorkflowValidator refuseAll = (entityClass, workflowEntity, action, levelNumber, workflowInfoMap) -> {
            validated.add(action);
            throw new WorkflowRuntimeException(NOT_ALLOWED, "refused by the caller");
        };
        // The caller's refusal keeps its NOT_ALLOWED code and leaves the entity in Draft.
        // entityName is null here because an entity is given.
        assertRefused(NOT_ALLOWED, () -> workflowManager.processWorkFlow(ENTITY_TYPE, WorkflowEntity.class, entity,
                Publish, 0, null, null, refuseAll));
        assertEquals("Draft", entity.getStatus());

        // Recall from Draft fails the built-in check with CONFLICT before the validator runs, so
        // only Publish is recorded.
        assertRefused(CONFLICT, () -> workflowManager.processWorkFlow(ENTITY_TYPE, WorkflowEntity.class, entity,
                Recall, 0, null, null, refuseAll));
        assertEquals(Collections.singletonList(Publish), validated);
    }

    @Test
    void nextActionsFollowStatusAndUser() throws Exception {
        WorkflowExample.logIn("steward");
        // Next actions depend on the status and on the grants of the logged-in user. The steward
        // holds CREATE, WRITE and DELETE, while guest has no grants and gets an empty set.
        assertEquals(Set.of("Save", "Publish", "Delete"), workflowManager.getNextActions(ENTITY_TYPE, WorkflowStatus.Draft));
        assertEquals(Set.of("Save", "Delete"), workflowManager.getNextActions(ENTITY_TYPE, WorkflowStatus.Published));

        WorkflowExample.logIn("guest");
        assertTrue(workflowManager.getNextActions(ENTITY_TYPE, WorkflowStatus.Draft).isEmpty());
    }

    @Test
    void runtimeDetailsFillLevelOrApproveOnceFlowIsDisabled() throws Exception {
        enableTwoLevelFlow();
        WorkflowEntity pending = pendingApproval();
        WorkflowEntity pendingDelete = act("steward", published(), Delete, 0);
        // Clearing the level checks that updateRuntimeWorkFlowDetails fills it in again from the
        // flow. With the flow still enabled it returns false, and requireNextActions true fills in
        // approver1's actions.
        pending.setCurrentApprovalLevel(null);

        WorkflowExample.logIn("approver1");
        assertFalse(workflowManager.updateRuntimeWorkFlowDetails(ENTITY_TYPE, pending, true));
        assertEquals(Collections.singleton("approver1"), pending.getCurrentApprovalLevel().getApproverNames());
        assertEquals(Set.of("Approve", "ProposeChange"), pending.getNextActions());

        WorkflowExample.logIn("admin");
        // Disabling the flow as the admin makes the next update approve whatever is pending. It
        // returns true, the publish request becomes Published at level 0, and the delete request
        // becomes Delete Approved.
        approvalFlowConfigurationManager.toggleEnabled(ENTITY_TYPE, false);
        assertTrue(workflowManager.updateRuntimeWorkFlowDetails(ENTITY_TYPE, pending, false));
        assertEquals("Published", pending.getStatus());
        assertEquals(0, pending.getCurrentApprovalLevelNumber());
        assertTrue(workflowManager.updateRuntimeWorkFlowDetails(ENTITY_TYPE, pendingDelete, false));
        assertEquals("Delete Approved", pendingDelete.getStatus());
    }

    @Test
    void registerAndUnregisterApprovalFlow() throws Exception {
        // A second registration of the same type gives DUPLICATE. The newly registered flow works
        // at once for a Save.
        workflowManager.registerApprovalFlow("Other.Type");
        assertEquals(WorkflowConfigurationException.ErrorCode.DUPLICATE,
                assertThrows(WorkflowConfigurationException.class, () -> workflowManager.registerApprovalFlow("Other.Type")).getErrorCode());
        WorkflowExample.logIn("steward");
        assertEquals("Draft", workflowManager.processWorkFlow("Other.Type", WorkflowEntity.class, null, Save, 0, "Other").getStatus());

        // After unregistering, processWorkFlow on the type fails with the runtime NOT_FOUND.
        // Unregistering again fails with the configuration NOT_FOUND.
        workflowManager.unregisterApprovalFlow("Other.Type");
        assertRefused(NOT_FOUND, () -> workflowManager.processWorkFlow("Other.Type", WorkflowEntity.class, null, Save, 0, "Other"));
        assertEquals(WorkflowConfigurationException.ErrorCode.NOT_FOUND,
                assertThrows(WorkflowConfigurationException.class, () -> workflowManager.unregisterApprovalFlow("Other.Type")).getErrorCode());
    }
}
