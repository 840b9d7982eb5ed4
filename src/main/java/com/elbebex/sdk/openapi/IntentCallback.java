/*
 * Receives the AuthResult that AuthHandler.onIntentReceived reads from an Intent.
 */
package com.elbebex.sdk.openapi;

import ee.AuthResult;

public interface IntentCallback {
    void onResult(AuthResult result);
}
