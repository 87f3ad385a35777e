// Stand-in for Google Play services Tasks (not served): Tasks, making completed tasks for the other stand-ins.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }
}
