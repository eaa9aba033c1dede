package com.priviria.streamtv.addons;

import java.io.Serializable;
import java.util.Objects;

/**
 * Typed outcome of any addon operation (catalog, meta, streams, subtitles).
 *
 * <p>The UI branches on {@link #getStatus()} to distinguish empty / success / error states.
 *
 * @param <T> the payload type (e.g. an immutable list or map)
 */
public final class AddonResult<T> implements Serializable {

    /**
     * Fixed so that serialized results stay readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** Coarse state used by UI layers to choose the right affordance. */
    public enum Status {
        /** Operation completed and produced data. */
        SUCCESS,
        /** Operation completed but the addon returned no payload. */
        EMPTY,
        /** Operation failed; see {@link #getError()}. */
        FAILURE
    }

    private final Status status;
    private final String addonId;
    private final T data;
    private final String emptyReason;
    private final AddonException error;

    private AddonResult(Status status, String addonId, T data, String emptyReason, AddonException error) {
        // A null status becomes FAILURE and a null addonId becomes "unknown", so the getters never
        // return null for these two.
        this.status = status != null ? status : Status.FAILURE;
        this.addonId = addonId != null ? addonId : "unknown";
        this.data = data;
        this.emptyReason = emptyReason;
        this.error = error;
    }

    /** Produces a successful result carrying {@code data}. */
    public static <T> AddonResult<T> success(String addonId, T data) {
        return new AddonResult<T>(Status.SUCCESS, addonId, data, null, null);
    }

    /**
     * Produces an empty result: the operation worked but the addon returned no content.
     * UI should render a "no content" placeholder rather than an error.
     */
    public static <T> AddonResult<T> empty(String addonId, String reason) {
        // An EMPTY result always has a non-null reason and null data.
        return new AddonResult<T>(Status.EMPTY, addonId, null,
                reason != null ? reason : "No data available", null);
    }

    /** Produces a failure result carrying an error. */
    public static <T> AddonResult<T> failure(String addonId, AddonException error) {
        // A FAILURE built here always has an error. The fallback error receives addonId as passed,
        // before the constructor's "unknown" substitution.
        return new AddonResult<T>(Status.FAILURE, addonId, null, null,
                error != null ? error : new AddonException(addonId, "Unknown failure"));
    }

    public boolean isSuccess() { return status == Status.SUCCESS; }
    public boolean isEmpty() { return status == Status.EMPTY; }
    public boolean isFailure() { return status == Status.FAILURE; }

    public Status getStatus() { return status; }
    public String getAddonId() { return addonId; }
    /** @return the payload, or {@code null} if empty/failed. */
    public T getData() { return data; }
    /** @return the payload, or {@code fallback} if empty/failed. */
    public T getDataOrDefault(T fallback) { return data != null ? data : fallback; }
    public String getEmptyReason() { return emptyReason; }
    public AddonException getError() { return error; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddonResult)) return false;
        AddonResult<?> that = (AddonResult<?>) o;
        // Results are equal only when status, addon, payload, reason and error all match by
        // equals.
        return status == that.status
                && Objects.equals(addonId, that.addonId)
                && Objects.equals(data, that.data)
                && Objects.equals(emptyReason, that.emptyReason)
                && Objects.equals(error, that.error);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, addonId, data, emptyReason, error);
    }

    @Override
    public String toString() {
        // Failures print the sanitized message rather than the raw error, so toString is the form
        // to use for logging.
        switch (status) {
            case SUCCESS: return "AddonResult.Success{addon=" + addonId + ", data=" + data + "}";
            case EMPTY:   return "AddonResult.Empty{addon=" + addonId + ", reason='" + emptyReason + "'}";
            case FAILURE: return "AddonResult.Failure{addon=" + addonId + ", error="
                    + (error != null ? error.getSanitizedMessage() : "null") + "}";
            default:      return "AddonResult{" + status + "}";
        }
    }
}
