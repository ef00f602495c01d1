/*
 * Gives each test a newly loaded pair of contexts with the example's users, and helpers that log a
 * user in and act on an entity. loadContexts runs before every test and closeContexts after it.
 * The approval flow is left as loaded, and each test that wants two levels calls
 * enableTwoLevelFlow itself. The acting user is whoever logged in last, so each step goes through
 * act, which logs in first.
 */
package com.pb.spectrum.platform.server.config.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pb.spectrum.api.workflow.WorkflowManager;
import com.pb.spectrum.api.workflow.common.WorkflowEntityAction;
import com.pb.spectrum.api.workflow.common.WorkflowRuntimeException;
import com.pb.spectrum.api.workflow.entities.WorkflowEntity;
import com.pb.spectrum.platform.server.config.workflow.approvalengine.ApprovalFlowConfigurationManager;

import example.WorkflowExample;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Loads the host's and the module's contexts for each test, with the example's users; "guest" has
 * no account and no grants.
 */
public abstract class WorkflowTestSupport {

    protected static final String ENTITY_TYPE = WorkflowExample.ENTITY_TYPE;

    protected ClassPathXmlApplicationContext context;
    WorkflowManager workflowManager;
    protected ApprovalFlowConfigurationManager approvalFlowConfigurationManager;

    @BeforeEach
    void loadContexts() {
        context = WorkflowExample.loadContexts();
        // Users are added before each test, but the flow is not enabled here.
        WorkflowExample.addUsers(context);
        workflowManager = context.getBean(WorkflowManager.class);
        approvalFlowConfigurationManager = context.getBean(ApprovalFlowConfigurationManager.class);
    }

    @AfterEach
    void closeContexts() {
        context.close();
        // This clears the thread's authentication so the next test does not start logged in as the
        // last user of this one.
        SecurityContextHolder.clearContext();
    }

    protected void enableTwoLevelFlow() throws Exception {
        WorkflowExample.enableTwoLevelFlow(context);
    }

    WorkflowEntity act(String userName, WorkflowEntity entity, WorkflowEntityAction action, int levelNumber)
            throws WorkflowRuntimeException {
        WorkflowExample.logIn(userName);
        // "Customer" is used only when no entity, or an unnamed one, is passed.
        return workflowManager.processWorkFlow(ENTITY_TYPE, WorkflowEntity.class, entity, action, levelNumber, "Customer");
    }

    /**
     * This fails unless the call throws WorkflowRuntimeException with exactly this code; any other
     * exception type fails the assertion.
     */
    static void assertRefused(WorkflowRuntimeException.ErrorCode errorCode, Executable call) {
        assertEquals(errorCode, assertThrows(WorkflowRuntimeException.class, call).getErrorCode());
    }
}
