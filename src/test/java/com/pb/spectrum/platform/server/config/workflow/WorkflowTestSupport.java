package com.pb.spectrum.platform.server.config.workflow;

import static com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants.APPROVAL_FLOW_ACL_TYPE;
import static example.WorkflowExample.addUser;
import static example.WorkflowExample.approvalLevel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pb.spectrum.api.workflow.WorkflowManager;
import com.pb.spectrum.api.workflow.common.WorkflowEntityAction;
import com.pb.spectrum.api.workflow.common.WorkflowRuntimeException;
import com.pb.spectrum.api.workflow.entities.WorkflowEntity;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.config.workflow.approvalengine.ApprovalFlowConfigurationManager;

import example.WorkflowExample;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Loads the host's and the module's contexts for each test, with a flow administrator, a data
 * steward and one approver for each of two levels; "guest" has no account and no grants.
 */
public abstract class WorkflowTestSupport {

    protected static final String ENTITY_TYPE = WorkflowExample.ENTITY_TYPE;

    protected ClassPathXmlApplicationContext context;
    WorkflowManager workflowManager;
    protected ApprovalFlowConfigurationManager approvalFlowConfigurationManager;

    @BeforeEach
    void loadContexts() {
        context = WorkflowExample.loadContexts();
        addUser(context, "admin", "flowadmin", APPROVAL_FLOW_ACL_TYPE, SpectrumPermission.READ, SpectrumPermission.WRITE);
        addUser(context, "steward", "steward", ENTITY_TYPE,
                SpectrumPermission.CREATE, SpectrumPermission.WRITE, SpectrumPermission.DELETE);
        addUser(context, "approver1", "level1", ENTITY_TYPE, SpectrumPermission.EXECUTE);
        addUser(context, "approver2", "level2", ENTITY_TYPE, SpectrumPermission.EXECUTE);
        workflowManager = context.getBean(WorkflowManager.class);
        approvalFlowConfigurationManager = context.getBean(ApprovalFlowConfigurationManager.class);
    }

    @AfterEach
    void closeContexts() {
        context.close();
        SecurityContextHolder.clearContext();
    }

    /**
     * Enables the default flow with level 1 (3 days, role level1) and level 2 (5 days, role level2).
     */
    protected void enableTwoLevelFlow() throws Exception {
        WorkflowExample.logIn("admin");
        WorkflowExample.enableApprovalFlow(context, approvalLevel(1, 3, "level1"), approvalLevel(2, 5, "level2"));
    }

    WorkflowEntity act(String userName, WorkflowEntity entity, WorkflowEntityAction action, int levelNumber)
            throws WorkflowRuntimeException {
        WorkflowExample.logIn(userName);
        return workflowManager.processWorkFlow(ENTITY_TYPE, WorkflowEntity.class, entity, action, levelNumber, "Customer");
    }

    static void assertRefused(WorkflowRuntimeException.ErrorCode errorCode, Executable call) {
        assertEquals(errorCode, assertThrows(WorkflowRuntimeException.class, call).getErrorCode());
    }
}
