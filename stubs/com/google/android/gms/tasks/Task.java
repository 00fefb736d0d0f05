// Stand-in for Google Sign-In (Play services, not served by Maven Central): only what the app calls.
// No Google server is reached: the sign-in screen is answered by whoever runs the app, which hands
// back the account (extras "email", "displayName", "photoUrl"); the account is remembered until
// sign-out, and GoogleAuthUtil gives it a token that the Drive stand-in server accepts.
package com.google.android.gms.tasks;

/** A finished task: its result, or none when it failed. */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return result != null;
    }

    public T getResult() {
        return result;
    }
}
