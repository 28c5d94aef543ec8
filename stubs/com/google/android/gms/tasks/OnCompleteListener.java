// Stand-in for Play services OnCompleteListener (play-services-tasks is served, but it needs play-
// services-basement, whose classes the base stand-in takes).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
