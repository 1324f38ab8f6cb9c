/*
 * Declares asynchronous access to an installation's identifier and auth token, each delivered
 * through a Task.
 */
package app.installations;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.InstallationTokenResult;

public interface InstallationTokens {

  @NonNull
  Task<InstallationTokenResult> getAuthToken(boolean forceRefresh);

  @NonNull
  public Task<String> getId();
}
