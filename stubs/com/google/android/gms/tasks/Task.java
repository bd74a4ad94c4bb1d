// Stand-in for Google Play services' tasks API: the outcome of a call, handed to the listeners on
// the main looper (posted, as the real Task does), each listener once.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        successListeners.add(listener);
        postDelivery();
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        postDelivery();
        return this;
    }

    private void postDelivery() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<OnSuccessListener<? super TResult>> successes = new ArrayList<>(successListeners);
                List<OnFailureListener> failures = new ArrayList<>(failureListeners);
                successListeners.clear();
                failureListeners.clear();
                if (exception == null) {
                    for (OnSuccessListener<? super TResult> listener : successes) {
                        listener.onSuccess(result);
                    }
                } else {
                    for (OnFailureListener listener : failures) {
                        listener.onFailure(exception);
                    }
                }
            }
        });
    }
}
