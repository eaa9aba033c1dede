/*
 * Defines the checked exceptions that AddonClient turns into failure results: a base type carrying
 * the provider id, plus subtypes for unsupported resources, missing resources, parse errors, HTTP
 * errors, timeouts and cancellation. Every constructor passes its composed message through
 * UrlSanitizer.sanitize before it reaches Exception, so getMessage returns the sanitized text.
 * Subtypes build their message from the provider id and their own arguments, then call the base
 * constructors. AddonClient catches this type and wraps it in AddonResult.failure, and wraps any
 * other Throwable in a base instance with the original as cause.
 */
package com.priviria.streamtv.addons;

/**
 * Custom exception hierarchy for addon protocol operations.
 * Exception messages are passed through UrlSanitizer.
 */
public class AddonException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String addonId;
    
    /**
     * A null addonId is stored as "unknown", so getAddonId never returns null; the cause-taking
     * constructor applies the same default.
     */
    public AddonException(String addonId, String message) {
        super(UrlSanitizer.sanitize(message));
        this.addonId = addonId != null ? addonId : "unknown";
    }
    
    public AddonException(String addonId, String message, Throwable cause) {
        super(UrlSanitizer.sanitize(message), cause);
        this.addonId = addonId != null ? addonId : "unknown";
    }
    
    public String getAddonId() {
        return addonId;
    }
    
    /**
     * Returns the same text as getMessage, which was already sanitized in the constructor; nothing
     * further is done here.
     */
    public String getSanitizedMessage() {
        return getMessage();
    }

    /**
     * Thrown when manifest resource is not supported.
     */
    public static class UnsupportedResourceException extends AddonException {
        private static final long serialVersionUID = 1L;
        private final String resource;
        private final String type;
        private final String id;
        /**
         * The resource, type and id fields keep the arguments exactly as passed, while only the
         * message text goes through sanitization.
         */
        public UnsupportedResourceException(String addonId, String resource, String type, String id) {
            super(addonId, "Resource [" + resource + "] for type [" + type + "] and id [" + id + "] is not supported by manifest");
            this.resource = resource;
            this.type = type;
            this.id = id;
        }
        public String getResource() { return resource; }
        public String getType() { return type; }
        public String getId() { return id; }
    }

    /**
     * Thrown when a remote resource is not found.
     */
    public static class ResourceNotFoundException extends AddonException {
        private static final long serialVersionUID = 1L;
        private final String resource;
        private final String type;
        private final String id;
        public ResourceNotFoundException(String addonId, String resource, String type, String id) {
            // The raw addonId is put into the message before the base constructor defaults it, so
            // a null id shows as "null" in the text while getAddonId returns "unknown"; the other
            // subtypes behave the same way.
            super(addonId, "Resource not found on provider [" + addonId + "]: " + resource + "/" + type + "/" + id);
            this.resource = resource;
            this.type = type;
            this.id = id;
        }
        public String getResource() { return resource; }
        public String getType() { return type; }
        public String getId() { return id; }
    }

    /**
     * Thrown when provider JSON responses cannot be parsed.
     */
    public static class ParseException extends AddonException {
        private static final long serialVersionUID = 1L;
        public ParseException(String addonId, String message) {
            super(addonId, "Parse error on provider [" + addonId + "]: " + message);
        }
        public ParseException(String addonId, String message, Throwable cause) {
            super(addonId, "Parse error on provider [" + addonId + "]: " + message, cause);
        }
    }

    /**
     * Thrown when a network connection or HTTP response goes wrong.
     */
    public static class NetworkException extends AddonException {
        private static final long serialVersionUID = 1L;
        /**
         * The status code is whatever the caller supplies; AddonClient.fetchManifest passes 400
         * for a URL that fails normalization, before any request is made.
         */
        private final int httpStatusCode;
        public NetworkException(String addonId, int httpStatusCode, String operation) {
            super(addonId, "HTTP " + httpStatusCode + " on provider [" + addonId + "]: " + operation);
            this.httpStatusCode = httpStatusCode;
        }
        public NetworkException(String addonId, int httpStatusCode, String operation, Throwable cause) {
            super(addonId, "HTTP " + httpStatusCode + " on provider [" + addonId + "]: " + operation, cause);
            this.httpStatusCode = httpStatusCode;
        }
        public int getHttpStatusCode() {
            return httpStatusCode;
        }
    }

    /**
     * Thrown when network requests timeout.
     */
    public static class TimeoutException extends AddonException {
        private static final long serialVersionUID = 1L;
        public TimeoutException(String addonId, String operation) {
            super(addonId, "Request timed out for provider [" + addonId + "]: " + operation);
        }
        public TimeoutException(String addonId, String operation, Throwable cause) {
            super(addonId, "Request timed out for provider [" + addonId + "]: " + operation, cause);
        }
    }

    /**
     * Thrown when an operation is cancelled.
     */
    public static class CancelledException extends AddonException {
        private static final long serialVersionUID = 1L;
        /**
         * Takes only the provider id, so the message carries no operation detail and there is no
         * cause.
         */
        public CancelledException(String addonId) {
            super(addonId, "Operation cancelled for provider [" + addonId + "]");
        }
    }
}
