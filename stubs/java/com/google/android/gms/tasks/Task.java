// Stands in for Google Play services (its tasks API), which can't be had here.
package com.google.android.gms.tasks;

/**
 * The outcome of an asynchronous operation, read once it has completed.
 */
public interface Task {
    boolean isSuccessful();

    Object getResult();
}
