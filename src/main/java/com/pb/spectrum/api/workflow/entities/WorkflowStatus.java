package com.pb.spectrum.api.workflow.entities;

/**
 * States of a workflow entity. A pending status is stored with its level, e.g.
 * "PendingApproval - Level 2".
 */
public enum WorkflowStatus {
    Draft("Draft"),
    PendingApproval("PendingApproval"),
    PendingApprovalForDelete("PendingApprovalForDelete"),
    Published("Published"),
    DeleteApproved("Delete Approved");

    private final String status;

    WorkflowStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
