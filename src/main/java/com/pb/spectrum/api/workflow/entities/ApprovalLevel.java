package com.pb.spectrum.api.workflow.entities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

/**
 * One level of an approval flow: the roles that approve at it and the days they have. The
 * approver names are filled in at run time from the accounts holding those roles.
 */
public class ApprovalLevel implements Serializable {

    private int levelNumber;
    private int daysToApprove;
    private Collection<String> approverRoles;
    private Set<String> approverNames;

    public int getLevelNumber() {
        return levelNumber;
    }

    public void setLevelNumber(int levelNumber) {
        this.levelNumber = levelNumber;
    }

    public int getDaysToApprove() {
        return daysToApprove;
    }

    public void setDaysToApprove(int daysToApprove) {
        this.daysToApprove = daysToApprove;
    }

    public Collection<String> getApproverRoles() {
        return approverRoles;
    }

    public void setApproverRoles(Collection<String> approverRoles) {
        this.approverRoles = approverRoles;
    }

    public Set<String> getApproverNames() {
        return approverNames;
    }

    public void setApproverNames(Set<String> approverNames) {
        this.approverNames = approverNames;
    }
}
