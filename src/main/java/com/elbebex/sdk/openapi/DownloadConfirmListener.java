/*
 * Handles the install dialog's positive button by checking connectivity before downloading. With
 * no network it reports 0x3ee; on a non-mobile network it starts the download at once; on a mobile
 * network it shows a second dialog whose continue button goes to DownloadContinueListener and
 * whose cancel button goes to DownloadAbortListener.
 */
package com.elbebex.sdk.openapi;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ea.PermissionUtil;
import eb.ResourceUtil;

final class DownloadConfirmListener implements DialogInterface.OnClickListener {
	final AuthLauncher owner;
	
	DownloadConfirmListener(AuthLauncher owner) {
		this.owner = owner;
	}
	
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (PermissionUtil.isNetworkAvailable(owner.activity)) {
            if (PermissionUtil.isMobileNetwork(owner.activity)) {
                // ask before downloading over a mobile connection
                int title = ResourceUtil.getResourceId(owner.activity, "string", "auth_alert_title");
                int text = ResourceUtil.getResourceId(owner.activity, "string", "auth_download_network");
                int btnLeft = ResourceUtil.getResourceId(owner.activity, "string", "auth_ssl_continue");
                int btnRight = ResourceUtil.getResourceId(owner.activity, "string", "auth_ssl_cancel");
                AlertDialog.Builder builder = new AlertDialog.Builder(owner.activity);
                builder.setTitle(owner.activity.getString(title));
                builder.setMessage(owner.activity.getString(text));
                // Continue sits on the negative button and cancel on the positive one, so the
                // listeners follow the labels, not the button roles.
                builder.setNegativeButton(owner.activity.getString(btnLeft), new DownloadContinueListener(owner));
                builder.setPositiveButton(owner.activity.getString(btnRight), new DownloadAbortListener(owner));
                builder.show();
            }
            // On a mobile network this is skipped, so the download waits for the user's choice in
            // the dialog above.
            if (!PermissionUtil.isMobileNetwork(owner.activity)) owner.startDownload(); 
        } else {
            owner.callback.onResult(0x3ee, null, null);
        }
    }
}
