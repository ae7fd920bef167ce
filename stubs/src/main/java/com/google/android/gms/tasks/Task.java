/*
 * Stand-in for Google Play services. The served client library only talks, over Binder, to the
 * Google Play services app of a phone, which these machines lack, and refuses to connect without
 * it; so this plays that device service: only the members the SDK calls.
 */
package com.google.android.gms.tasks;

/**
 * An already finished call: each listener added hears its outcome at once.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    public Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }
}
