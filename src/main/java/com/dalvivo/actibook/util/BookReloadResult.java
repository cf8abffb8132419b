/*
 * Collects the outcome of a book reload as three independent booleans, for the sample book, the
 * contents and the ibook XML; the reload sets the ones that apply and the caller reads them
 * afterwards. A new instance reports nothing reloaded until a setter is called.
 */
package com.dalvivo.actibook.util;

/**
 * What BookUtil.reloadBook reloaded. Every flag starts false.
 */
public class BookReloadResult {
    private boolean sampleBookReloaded = false;
    private boolean contentsReloaded = false;
    private boolean iBookXMLReloaded = false;

    public boolean isSampleBookReloaded() {
        return sampleBookReloaded;
    }

    public void setSampleBookReloaded(boolean sampleBookReloaded) {
        this.sampleBookReloaded = sampleBookReloaded;
    }

    public boolean isContentsReloaded() {
        return contentsReloaded;
    }

    public void setContentsReloaded(boolean contentsReloaded) {
        this.contentsReloaded = contentsReloaded;
    }

    public boolean isIBookXMLReloaded() {
        return iBookXMLReloaded;
    }

    public void setIBookXMLReloaded(boolean iBookXMLReloaded) {
        this.iBookXMLReloaded = iBookXMLReloaded;
    }
}
