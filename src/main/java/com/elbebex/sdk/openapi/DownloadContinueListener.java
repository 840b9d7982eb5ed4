/*
 * Starts the download once the user agrees to use mobile data, re-checking connectivity first
 * since it may have dropped while the dialog was open; with no network it reports 0x3ee.
 */
package com.elbebex.sdk.openapi;

import android.content.DialogInterface;

import ea.PermissionUtil;

final class DownloadContinueListener implements DialogInterface.OnClickListener {
	final AuthLauncher owner;
	
	DownloadContinueListener(AuthLauncher owner) {
		this.owner = owner;
	}
	
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (PermissionUtil.isNetworkAvailable(owner.activity)) {
            owner.startDownload();
        } else {
            owner.callback.onResult(0x3ee, null, null);
        }
    }
}
