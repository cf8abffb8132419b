package com.dalvivo.actibook.api.exception;

/**
 * Thrown when the book URL is not set.
 */
public class Viewer_NotSetBookUrl_Exception extends Viewer_Exception {

    private static final long serialVersionUID = 1L;

    public Viewer_NotSetBookUrl_Exception() {
        super("book url is not set");
    }
}
