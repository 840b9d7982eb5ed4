/*
 * Turns a numeric code and optional data into an AuthResult tagged with the current request type
 * and sends it to the request's callback target, copying data into both data and message.
 */
package com.elbebex.sdk.openapi;

import ec.ResultCallback;
import ee.AuthResult;

final class AuthResultRelay implements ResultCallback {
	final AuthLauncher owner;
	
	AuthResultRelay(AuthLauncher owner) {
		this.owner = owner;
	}
	
    @Override
    public final void onResult(int code, String data, Object extra) {
        AuthResult result = new AuthResult(owner.params.type);
        result.data = data;
        result.message = data;
        result.code = code;
        AuthResult.sendResult(owner.activity, owner.params.callbackTarget, result);
    }
}
