package com.dalvivo.actibook.api.exception;

/**
 * Thrown when the book save path is not set.
 */
public class Viewer_NotSetSavePath_Exception extends Viewer_Exception {

    private static final long serialVersionUID = 1L;

    public Viewer_NotSetSavePath_Exception() {
        super("book save path is not set");
    }
}
