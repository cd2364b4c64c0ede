// Stand-in for Play services' asynchronous result (com.google.android.gms.tasks.Task).
// The stand-ins finish their work at once, so a Task holds its result from the start and hands it
// to a success listener on the main looper, the thread a listener is called on for an Activity.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
