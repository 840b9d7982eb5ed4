/*
 * Receives the message of a finished authorization, whether it succeeded or failed.
 */
package eb;

public interface AuthCallback {
    void onSuccess(String message);

    void onFailure(String message);
}
