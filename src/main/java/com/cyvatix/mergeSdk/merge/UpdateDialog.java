/*
 * Non-cancelable alert that holds the player until they tap the update button, which opens
 * updateUrl through whatever app handles an ACTION_VIEW intent.
 */
package com.cyvatix.mergeSdk.merge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class UpdateDialog extends AlertDialog {

    public UpdateDialog(final Activity activity, final String updateUrl) {
        super(activity);
        setTitle("版本更新");
        setMessage("发现新版本,请更新后进入游戏");
        // Back press and outside touches cannot close it.
        setCancelable(false);
        setButton(BUTTON_POSITIVE, "立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
            }
        });
    }
}
