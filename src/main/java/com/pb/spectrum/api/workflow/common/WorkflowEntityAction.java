package com.pb.spectrum.api.workflow.common;

/**
 * Actions that move a workflow entity between states; each name is the action string of the
 * state transitions configuration.
 */
public enum WorkflowEntityAction {
    Save("Save"),
    Publish("Publish"),
    Approve("Approve"),
    ProposeChange("ProposeChange"),
    Recall("Recall"),
    Delete("Delete"),
    ApproveDelete("ApproveDelete"),
    RejectDelete("RejectDelete");

    private final String action;

    WorkflowEntityAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
