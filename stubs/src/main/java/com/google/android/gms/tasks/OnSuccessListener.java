/*
 * Stand-in for Google Play services. The served client library only talks, over Binder, to the
 * Google Play services app of a phone, which these machines lack, and refuses to connect without
 * it; so this plays that device service: only the members the SDK calls.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
