// Stands in for Google Play services (its tasks API), which can't be had here.
package com.google.android.gms.tasks;

/**
 * Turns a completed task into the next result.
 */
public interface Continuation {
    Object then(Task task);
}
