/*
 * Contract for fetching an installation id and an auth token, each returned as an asynchronous
 * Task.
 */
package app.auth;

import com.google.android.gms.tasks.Task;

import com.google.firebase.installations.InstallationTokenResult;

public interface InstallationTokens {
    Task<String> getId();
    Task<InstallationTokenResult> getToken(boolean forceRefresh);
}
