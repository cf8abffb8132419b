/*
 * Carries one analytics event, made of product, book, event code and its Params, as a Serializable
 * in a Bundle, and is serialized to JSON by Gson before recording.
 */
package com.dalvivo.actibook.maplog;

import java.io.Serializable;

public class MapLogBean implements Serializable {
    private static final long serialVersionUID = 1L;
    public String product = "";
    public String book = "";
    public String code = "";
    public Params params;

    public MapLogBean(String book, String code, Params params) {
        // Defaults product to "actibook".
        this("actibook", book, code, params);
    }

    public MapLogBean(String product, String book, String code, Params params) {
        this.product = product;
        this.book = book;
        this.code = code;
        this.params = params;
    }
    public static class Params implements Serializable {
        private static final long serialVersionUID = 1L;
        public String category = "";
        public String action = "";
        public String label = "";
        public String value = "";

        public Params(String category, String action, String label) {
            // Leaves value null, which the senders' null-serializing Gson writes as null in the
            // JSON.
            this(category, action, label, null);
        }

        public Params(String category, String action, String label, String value) {
            this.category = category;
            this.action = action;
            this.label = label;
            this.value = value;
        }
    }
}
