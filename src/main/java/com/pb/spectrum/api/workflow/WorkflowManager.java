package com.pb.spectrum.api.workflow;

import com.pb.spectrum.api.workflow.common.WorkflowConfigurationException;
import com.pb.spectrum.api.workflow.common.WorkflowEntityAction;
import com.pb.spectrum.api.workflow.common.WorkflowRuntimeException;
import com.pb.spectrum.api.workflow.entities.WorkflowEntity;
import com.pb.spectrum.api.workflow.entities.WorkflowStatus;
import com.pb.spectrum.api.workflow.validator.WorkflowValidator;

import java.util.Map;
import java.util.Set;

/**
 * Moves an entity through its life cycle (Draft, approval level by level, Published, and through a
 * delete approval to Delete Approved), following the approval flow registered for its ACL type.
 */
public interface WorkflowManager {

    /**
     * Applies an action to an entity as the logged-in user.
     *
     * @param entityACLType       ACL type of the entity, which names its approval flow
     * @param entityClass         class of the entity, handed on to the validators
     * @param workflowEntity      the entity; a missing or unnamed one is replaced by a new one named entityName
     * @param workflowEntityAction the action to apply
     * @param actionByLevelNumber approval level the action is taken at
     * @param entityName          name used when no entity is given
     * @param workflowInfoMap     extra information for the validators, may be null
     * @param workFlowValidator   the caller's own checks, run after the built-in ones, may be null
     * @return the entity as changed by the action
     * @throws WorkflowRuntimeException
     */
    WorkflowEntity processWorkFlow(String entityACLType, Class entityClass, WorkflowEntity workflowEntity,
                                   WorkflowEntityAction workflowEntityAction, int actionByLevelNumber,
                                   String entityName, Map<String, Object> workflowInfoMap,
                                   WorkflowValidator workFlowValidator) throws WorkflowRuntimeException;

    /**
     * Applies an action to an entity with no extra information and no validator of the caller's.
     *
     * @throws WorkflowRuntimeException
     */
    WorkflowEntity processWorkFlow(String entityACLType, Class entityClass, WorkflowEntity workflowEntity,
                                   WorkflowEntityAction workflowEntityAction, int actionByLevelNumber,
                                   String entityName) throws WorkflowRuntimeException;

    /**
     * Actions the logged-in user may take on an entity of the given type in the given status.
     *
     * @throws WorkflowRuntimeException
     */
    Set<String> getNextActions(String entityACLType, WorkflowStatus workflowStatus) throws WorkflowRuntimeException;

    /**
     * Brings a stored entity up to date with its current approval flow.
     *
     * @return true when the entity was approved because its flow has been disabled
     * @throws WorkflowRuntimeException
     */
    boolean updateRuntimeWorkFlowDetails(String entityACLType, WorkflowEntity workflowEntity,
                                         boolean requireNextActions) throws WorkflowRuntimeException;

    /**
     * Registers a disabled approval flow for an entity ACL type.
     *
     * @throws WorkflowConfigurationException
     */
    void registerApprovalFlow(String entityACLName) throws WorkflowConfigurationException;

    /**
     * Removes the approval flow of an entity ACL type.
     *
     * @throws WorkflowConfigurationException
     */
    void unregisterApprovalFlow(String entityACLName) throws WorkflowConfigurationException;
}
