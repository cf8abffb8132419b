package com.dalvivo.actibook.api.exception;

/**
 * Thrown by {@link com.dalvivo.actibook.api.Viewer#start()} when the viewer cannot be started.
 */
public class Viewer_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public Viewer_Exception() {
        super();
    }

    public Viewer_Exception(String message) {
        super(message);
    }
}
