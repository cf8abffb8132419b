package com.dalvivo.actibook.util;

/**
 * Called from the OK button of BookUtil.showReloadConfirmDialog.
 */
public interface BookReloadConfirmable {
    void BookReloadConfirmed();
}
