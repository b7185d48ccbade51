package com.mc.api.project.exception;

/**
 * Thrown when the specified project cannot be found / obtained.
 */
public class NoSuchProjectException extends RuntimeException {

    private static final long serialVersionUID = -2619967497654902327L;

    public NoSuchProjectException(String message) {
        super(message);
    }
}
