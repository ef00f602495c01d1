package com.pb.spectrum.api.workflow.common;

/**
 * Raised when an approval flow cannot be found, or is registered a second time.
 */
public class WorkflowConfigurationException extends Exception {

    public enum ErrorCode {
        NOT_FOUND, DUPLICATE
    }

    private final ErrorCode errorCode;

    public WorkflowConfigurationException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
