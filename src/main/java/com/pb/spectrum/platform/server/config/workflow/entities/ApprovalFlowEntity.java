/*
 * Holds one entity type's approval setup: its approval levels and an on/off flag, stored as a
 * persisted node keyed by the entity type string. Its accessors store and return the list
 * reference as given, without copying it.
 */
package com.pb.spectrum.platform.server.config.workflow.entities;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;
import com.pb.spectrum.api.workflow.entities.ApprovalLevel;

import java.io.Serializable;
import java.util.List;

@NodeEntity
public class ApprovalFlowEntity implements Serializable {

    @Id
    private String entityType;

    @Property
    private List<ApprovalLevel> approvalLevels;

    /**
     * A primitive, so a newly built instance is disabled until setEnabled(true) is called.
     */
    @Property
    private boolean enabled;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public List<ApprovalLevel> getApprovalLevels() {
        return approvalLevels;
    }

    public void setApprovalLevels(List<ApprovalLevel> approvalLevels) {
        this.approvalLevels = approvalLevels;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
