package com.priviria.streamtv.addons;

/**
 * Async callback for addon loading results.
 * 
 * @param <T> the type of data returned on success
 */
public interface AddonCallback<T> {
    /**
     * Called when the addon operation completes.
     * 
     * @param result The result of the operation, either success or failure
     */
    void onResult(AddonResult<T> result);
}
