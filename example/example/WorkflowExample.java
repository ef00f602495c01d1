package example;

import static com.pb.spectrum.platform.server.config.workflow.common.WorkflowConstants.APPROVAL_FLOW_ACL_TYPE;

import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.workflow.WorkflowManager;
import com.pb.spectrum.api.workflow.common.WorkflowConfigurationException;
import com.pb.spectrum.api.workflow.common.WorkflowEntityAction;
import com.pb.spectrum.api.workflow.entities.ApprovalLevel;
import com.pb.spectrum.api.workflow.entities.WorkflowEntity;
import com.pb.spectrum.platform.server.common.security.acl.SpectrumPermission;
import com.pb.spectrum.platform.server.common.security.acl.entity.sid.EntitySidMetadataService;
import com.pb.spectrum.platform.server.common.security.config.account.MutableUserAccountService;
import com.pb.spectrum.platform.server.common.security.config.sid.MutableSidMetadataService;
import com.pb.spectrum.platform.server.config.workflow.approvalengine.ApprovalFlowConfigurationManager;
import com.pb.spectrum.platform.server.config.workflow.entities.ApprovalFlowEntity;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.security.acls.model.Permission;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Does the host's part of a run: loads the host's and the module's contexts, adds users with their
 * roles and grants, gives the default approval flow two levels, and takes one entity through
 * Save, Publish and the approval of both levels, printing its status after each step.
 */
public class WorkflowExample {

    /**
     * The entity type of the default approval flow in ApprovalFlows.json.
     */
    public static final String ENTITY_TYPE = "Workflow.Entity";

    public static ClassPathXmlApplicationContext loadContexts() {
        return new ClassPathXmlApplicationContext("host-context.xml", "workflow-context.xml");
    }

    /**
     * Adds an account holding one role, and grants that role the permissions on an ACL type.
     */
    public static void addUser(ApplicationContext context, String userName, String role, String aclType,
                               Permission... permissions) {
        UserAccount userAccount = new UserAccount();
        userAccount.setName(userName);
        userAccount.setEmailAddress(userName + "@example.com");
        userAccount.setRoles(Collections.singleton(role));
        context.getBean(MutableUserAccountService.class).addAccount(userAccount);
        context.getBean(MutableSidMetadataService.class).addSid(role, false);
        EntitySidMetadataService entitySidMetadataService = context.getBean(EntitySidMetadataService.class);
        Arrays.stream(permissions).forEach(permission -> entitySidMetadataService.grantPermission(role, false, aclType, permission));
    }

    public static void logIn(String userName) {
        SecurityContextHolder.getContext().setAuthentication(
                UsernamePasswordAuthenticationToken.authenticated(userName, null, Collections.emptyList()));
    }

    public static ApprovalLevel approvalLevel(int levelNumber, int daysToApprove, String... approverRoles) {
        ApprovalLevel approvalLevel = new ApprovalLevel();
        approvalLevel.setLevelNumber(levelNumber);
        approvalLevel.setDaysToApprove(daysToApprove);
        approvalLevel.setApproverRoles(Arrays.asList(approverRoles));
        return approvalLevel;
    }

    /**
     * Adds a flow administrator (READ and WRITE on the approval-flow ACL type), a data steward, and
     * one approver for each of the two levels of {@link #enableTwoLevelFlow}.
     */
    public static void addUsers(ApplicationContext context) {
        addUser(context, "admin", "flowadmin", APPROVAL_FLOW_ACL_TYPE, SpectrumPermission.READ, SpectrumPermission.WRITE);
        addUser(context, "steward", "steward", ENTITY_TYPE,
                SpectrumPermission.CREATE, SpectrumPermission.WRITE, SpectrumPermission.DELETE);
        addUser(context, "approver1", "level1", ENTITY_TYPE, SpectrumPermission.EXECUTE);
        addUser(context, "approver2", "level2", ENTITY_TYPE, SpectrumPermission.EXECUTE);
    }

    /**
     * Gives the default approval flow level 1 (3 days, role level1) and level 2 (5 days, role level2)
     * and enables it, as the flow administrator.
     */
    public static void enableTwoLevelFlow(ApplicationContext context) throws WorkflowConfigurationException {
        logIn("admin");
        ApprovalFlowConfigurationManager approvalFlowConfigurationManager = context.getBean(ApprovalFlowConfigurationManager.class);
        ApprovalFlowEntity approvalFlowEntity = approvalFlowConfigurationManager.getApprovalFlow(ENTITY_TYPE);
        approvalFlowEntity.setApprovalLevels(Arrays.asList(approvalLevel(1, 3, "level1"), approvalLevel(2, 5, "level2")));
        approvalFlowConfigurationManager.updateApprovalFlow(approvalFlowEntity);
        approvalFlowConfigurationManager.toggleEnabled(ENTITY_TYPE, true);
    }

    public static void main(String[] args) throws Exception {
        try (ClassPathXmlApplicationContext context = loadContexts()) {
            addUsers(context);
            enableTwoLevelFlow(context);

            WorkflowManager workflowManager = context.getBean(WorkflowManager.class);
            WorkflowEntity entity = run(workflowManager, "steward", null, WorkflowEntityAction.Save, 0);
            run(workflowManager, "steward", entity, WorkflowEntityAction.Publish, 0);
            run(workflowManager, "approver1", entity, WorkflowEntityAction.Approve, 1);
            run(workflowManager, "approver2", entity, WorkflowEntityAction.Approve, 2);
        }
    }

    private static WorkflowEntity run(WorkflowManager workflowManager, String userName, WorkflowEntity entity,
                                      WorkflowEntityAction action, int levelNumber) throws Exception {
        logIn(userName);
        entity = workflowManager.processWorkFlow(ENTITY_TYPE, WorkflowEntity.class, entity, action, levelNumber, "Customer");
        System.out.printf("%-10s %-8s -> %-27s version %s, next actions %s%n", userName, action, "'" + entity.getStatus() + "'",
                entity.getVersion(), entity.getNextActions());
        return entity;
    }
}
