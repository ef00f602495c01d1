package com.pb.spectrum.api.workflow.validator;

import com.pb.spectrum.api.workflow.common.WorkflowEntityAction;
import com.pb.spectrum.api.workflow.common.WorkflowRuntimeException;
import com.pb.spectrum.api.workflow.entities.WorkflowEntity;

import java.util.Map;

/**
 * A caller's own checks on a workflow action, run after the built-in ones; throwing refuses the
 * action.
 */
public interface WorkflowValidator {

    void validateAndPreProcess(Class entityClass, WorkflowEntity workflowEntity, WorkflowEntityAction workflowEntityAction,
                               int actionByLevelNumber, Map<String, Object> workflowInfoMap) throws WorkflowRuntimeException;
}
