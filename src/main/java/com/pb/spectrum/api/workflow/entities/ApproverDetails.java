/*
 * Holds the name of the account that approved an entity at one level and the time it approved.
 * WorkflowEntity.addApprovedBy files one of these under an action and a level number.
 */
package com.pb.spectrum.api.workflow.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * Who approved an entity at one level, and when.
 */
public class ApproverDetails implements Serializable {

    private String approverName;
    private Date approvalDateTime;

    public String getApproverName() {
        return approverName;
    }

    public void setApproverName(String approverName) {
        this.approverName = approverName;
    }

    public Date getApprovalDateTime() {
        return approvalDateTime;
    }

    public void setApprovalDateTime(Date approvalDateTime) {
        this.approvalDateTime = approvalDateTime;
    }
}
