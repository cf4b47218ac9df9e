package com.zalnolin.fmslib.net.webservice;

/**
 * The JSON envelope of a web service answer: {"success": bool, "error": {type, description, details}}.
 * Subclasses declare the typed "response" field; a false success means the call failed with the error.
 */
public class FMSWebserviceCommonResponsePayload {
    public static class Error {
        public String type;
        public String description;
        public String details;
    }

    /**
     * If the answer has no "success" field, this stays false, its Java default.
     */
    public boolean success;
    public Error error;
}
