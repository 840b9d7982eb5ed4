/*
 * A dialog button listener that ends the owning AuthLauncher's flow by passing code 0x3ee and two
 * nulls to owner.callback.
 */
package com.elbebex.sdk.openapi;

import android.content.DialogInterface;

final class DownloadAbortListener implements DialogInterface.OnClickListener {
    final AuthLauncher owner;

    DownloadAbortListener(AuthLauncher owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        owner.callback.onResult(0x3ee, null, null);
    }
}
