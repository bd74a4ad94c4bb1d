// Stand-in for Google Play services' tasks API: what a Task calls with its failure.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
