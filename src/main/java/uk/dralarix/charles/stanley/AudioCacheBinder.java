package uk.dralarix.charles.stanley;

import android.os.Binder;

/**
 * Hands the bound service to the caller.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
