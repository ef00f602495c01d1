package com.pb.spectrum.api.workflow.common;

/**
 * Raised when a workflow action cannot be applied to an entity.
 */
public class WorkflowRuntimeException extends Exception {

    public enum ErrorCode {
        NOT_FOUND, CONFLICT, NOT_ALLOWED, INTERNAL_SERVER_ERROR
    }

    private final ErrorCode errorCode;

    public WorkflowRuntimeException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
