package com.dalvivo.actibook.api.exception;

/**
 * Thrown when the book id is not set.
 */
public class Viewer_NotSetBookId_Exception extends Viewer_Exception {

    private static final long serialVersionUID = 1L;

    public Viewer_NotSetBookId_Exception() {
        super("book id is not set");
    }
}
