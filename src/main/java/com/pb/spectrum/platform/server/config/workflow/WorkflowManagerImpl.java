/*
 * Routes workflow requests for each ACL entity type to a WorkflowProcessor and returns or updates
 * the entity that processor works on. Each public entry point first calls getWorkflowProcessor,
 * which reuses or builds the processor for the type and attaches the latest approval flow before
 * any work is done. initialize must run before the first processor is built, because the
 * state-transition map it loads is handed to each new processor. The collaborators are wired
 * through the setters, and the processor cache is shared by all callers of this instance.
 */
package com.pb.spectrum.platform.server.config.workflow;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.workflow.WorkflowManager;
import com.pb.spectrum.api.workflow.common.WorkflowConfigurationException;
import com.pb.spectrum.api.workflow.common.WorkflowEntityAction;
import com.pb.spectrum.api.workflow.common.WorkflowRuntimeException;
import com.pb.spectrum.api.workflow.entities.WorkflowEntity;
import com.pb.spectrum.api.workflow.entities.WorkflowStatus;
import com.pb.spectrum.api.workflow.validator.WorkflowValidator;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;
import com.pb.spectrum.platform.server.config.core.acl.impl.ProductSecurityConfigurationManager;
import com.pb.spectrum.platform.server.config.workflow.approvalengine.ApprovalFlowConfigurationManager;
import com.pb.spectrum.platform.server.config.workflow.approvalengine.ApprovalFlowConfigurationManagerImpl;
import com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants;
import com.pb.spectrum.platform.server.config.workflow.common.WorkflowUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowManagerImpl implements WorkflowManager {
    private static final Logger logger = LoggerFactory.getLogger(WorkflowManagerImpl.class);
    private EntityManager entityManager;
    private ProductSecurityConfigurationManager productSecurityConfigurationManager;
    /**
     * Loaded from a JSON resource by initialize; it stays null if that load fails or initialize is
     * never called.
     */
    private Map<String, Object> workFlowStatetransitionsMap;
    /**
     * Keyed by ACL entity type, and filled only after a processor's approval flow has been loaded
     * successfully.
     */
    private Map<String, WorkflowProcessor> workFlowProcessorMap = new HashMap<String, WorkflowProcessor>();
    private ApprovalFlowConfigurationManager approvalFlowConfigurationManager;
    private MutableUserAccountService userAccountService;


    /**
     * A read failure is logged, not thrown, so startup goes on and processors are later built with
     * whatever map this field holds.
     */
    public void initialize() {
        try {
            workFlowStatetransitionsMap = WorkflowUtils.createMapFromResourceJson(WorkflowConstants.WORKFLOW_STATE_TRANSITIONS_JSON_PATH);
        } catch (IOException e) {
            logger.error("Error initializing StateTransitions mapping in WorkfLowEngine -> " + e.getMessage());
        }
    }

    @Override
    public WorkflowEntity processWorkFlow(String entityACLType, Class entityClass, WorkflowEntity workflowEntity,
                                          WorkflowEntityAction workflowEntityAction, int actionByLevelNumber,
                                          String entityName, Map<String, Object> workflowInfoMap,
                                          WorkflowValidator workFlowValidator) throws WorkflowRuntimeException {
        // A null entity, or one without a name, is replaced by a fresh entity that carries only
        // entityName. Any other state on a nameless entity passed in is dropped. Callers must use
        // the returned entity, which may not be the object they passed.
        if ((workflowEntity == null || workflowEntity.getEntityName() == null) && entityName != null) {
            workflowEntity = getWorkFlowEntity(entityName);
        }
        // Approval-flow lookup errors surface here as WorkflowRuntimeException, before the
        // processor is called.
        WorkflowProcessor workflowProcessor = getWorkflowProcessor(entityACLType);
        workflowProcessor.processWorkFlow(entityClass, workflowEntity, workflowEntityAction, actionByLevelNumber,
                workflowInfoMap, workFlowValidator);
        return workflowEntity;
    }

    @Override
    public WorkflowEntity processWorkFlow(String entityACLType, Class entityClass, WorkflowEntity workflowEntity,
                                          WorkflowEntityAction workflowEntityAction, int actionByLevelNumber, String entityName) throws WorkflowRuntimeException {
        // Runs the full overload without the extra workflow info map or validator.
        return processWorkFlow(entityACLType, entityClass, workflowEntity, workflowEntityAction, actionByLevelNumber,
                entityName, null, null);
    }

    /**
     * Processors are cached per ACL type, but the approval flow is reloaded on every call, so
     * approval-flow changes apply to the cached processor too. A NOT_FOUND error is turned into a
     * NOT_FOUND WorkflowRuntimeException, any other configuration error into an
     * INTERNAL_SERVER_ERROR one.
     */
    private WorkflowProcessor getWorkflowProcessor(String entityACLType) throws WorkflowRuntimeException {
        WorkflowProcessor workflowProcessor = workFlowProcessorMap.get(entityACLType);
        if (workflowProcessor == null) {
            workflowProcessor = new WorkflowProcessor(entityACLType, productSecurityConfigurationManager, userAccountService,
                    workFlowStatetransitionsMap);
        }
        try {
            workflowProcessor.setApprovalFlowEntity(approvalFlowConfigurationManager.getApprovalFlow(entityACLType));
        } catch (WorkflowConfigurationException e) {
            if (e.getErrorCode().equals(WorkflowConfigurationException.ErrorCode.NOT_FOUND)) {
                throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.NOT_FOUND, e.getMessage());
            }
            throw new WorkflowRuntimeException(WorkflowRuntimeException.ErrorCode.INTERNAL_SERVER_ERROR, e.getMessage());
        }
        // Reached only after the approval flow was set, so a processor whose flow lookup threw is
        // never cached.
        workFlowProcessorMap.put(entityACLType, workflowProcessor);
        return workflowProcessor;
    }

    /**
     * Builds a default ApprovalFlowConfigurationManagerImpl backed by the current entity manager
     * only if none was injected. The inner null check stops two threads that both saw null from
     * building two instances.
     */
    private ApprovalFlowConfigurationManager getApprovalFlowConfigurationManager() {
        if (approvalFlowConfigurationManager == null) {
            synchronized (this) {
                if (approvalFlowConfigurationManager == null) {
                    ApprovalFlowConfigurationManagerImpl approvalFlowConfigurationManagerImpl = new ApprovalFlowConfigurationManagerImpl();
                    approvalFlowConfigurationManagerImpl.setEntityManager(entityManager);
                    approvalFlowConfigurationManager = approvalFlowConfigurationManagerImpl;
                }
            }
        }
        return approvalFlowConfigurationManager;
    }

    private WorkflowEntity getWorkFlowEntity(String entityName) {
        WorkflowEntity workflowEntity = new WorkflowEntity();
        workflowEntity.setEntityName(entityName);
        return workflowEntity;
    }

    @Override
    public Set<String> getNextActions(String entityACLType, WorkflowStatus workflowStatus) throws WorkflowRuntimeException {
        WorkflowProcessor workflowProcessor = getWorkflowProcessor(entityACLType);
        // Only the status string is passed; the entity and the other context arguments go in as
        // null.
        return workflowProcessor.getNextActions(workflowStatus.getStatus(), null, null, null);
    }

    @Override
    public boolean updateRuntimeWorkFlowDetails(String entityACLType, WorkflowEntity workflowEntity, boolean
                                                requireNextActions) throws WorkflowRuntimeException {
        // Returns true only when the approval flow is disabled and the entity was part-way through
        // approval, so the pending step is completed at once.
        boolean isEntityAutoApproved = false;
        WorkflowProcessor workflowProcessor = getWorkflowProcessor(entityACLType);
        // Example: flow disabled, level 2, status PendingApprovalForDelete gives DeleteApproved
        // and true. The current level number stays 2 in that branch, because only the publish
        // branch resets it.
        if (!workflowProcessor.getApprovalFlowEntity().isEnabled() &&
                workflowEntity.getCurrentApprovalLevelNumber() > 0) {
            // A contains test, so any status string that includes the pending-for-delete text
            // takes the delete path.
            if (workflowEntity.getStatus().contains(WorkflowStatus.PendingApprovalForDelete.getStatus())) {
                workflowEntity.setStatus(WorkflowStatus.DeleteApproved.getStatus());
            } else {
                workflowEntity.setStatus(WorkflowStatus.Published.getStatus());
                // Published entities get a fresh publish time, and any recorded approvers are
                // cleared because the approval cycle is over.
                workflowEntity.setPublishedDateTime(new Date());
                if (workflowEntity.getApprovedByMap() != null) {
                    workflowEntity.getApprovedByMap().clear();
                }
                //Reset current approval level data to approval level 0.
                workflowEntity.setCurrentApprovalLevelNumber(0);
                workflowEntity.setCurrentApprovalLevel(null);
            }
            isEntityAutoApproved = true;
        } else {
            //Set current approval level from the approval workflow details.
            workflowEntity.setCurrentApprovalLevel(workflowProcessor.
                    getApprovalLevelByLevelNumber(workflowEntity.getCurrentApprovalLevelNumber()));
        }

        // Next actions are computed after any auto-approval above, so they reflect the updated
        // status.
        if (requireNextActions) {
            workflowEntity.setNextActions(workflowProcessor.getNextActions(workflowEntity.getStatus(), workflowEntity, null, null));
        }

        return isEntityAutoApproved;
    }

    @Override
    public void registerApprovalFlow(String entityACLName) throws WorkflowConfigurationException {
        // Uses the injected manager as is; nothing here builds a default one first.
        approvalFlowConfigurationManager.registerApprovalFlow(entityACLName);
    }

    @Override
    public void unregisterApprovalFlow(String entityACLName) throws WorkflowConfigurationException {
        // Delegates the same way as registerApprovalFlow, using the injected manager.
        approvalFlowConfigurationManager.unregisterApprovalFlow(entityACLName);
    }

    public void setEntityManager(EntityManager entityManager) {
        // Used by getApprovalFlowConfigurationManager when it builds a default manager.
        this.entityManager = entityManager;
    }

    public void setProductSecurityConfigurationManager(ProductSecurityConfigurationManager productSecurityConfigurationManager) {
        // Passed to each processor as it is built, so a processor already cached keeps the value
        // it was given.
        this.productSecurityConfigurationManager = productSecurityConfigurationManager;
    }

    public void setApprovalFlowConfigurationManager(ApprovalFlowConfigurationManager approvalFlowConfigurationManager) {
        // The manager that getWorkflowProcessor reads the approval flow from on every call.
        this.approvalFlowConfigurationManager = approvalFlowConfigurationManager;
    }

    public void setUserAccountService(MutableUserAccountService userAccountService) {
        // Handed to each new WorkflowProcessor together with the security configuration manager.
        this.userAccountService = userAccountService;
    }
}
