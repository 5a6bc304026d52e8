/*
 * Shares plain text through the system chooser, started from MergeSdkCore's current activity. The
 * title is used both as the subject and as the chooser title. The text is the content, followed by
 * a newline and the url when one is set.
 */
package com.cyvatix.mergeSdk.merge.plugin;

import android.content.Intent;

import com.cyvatix.mergeSdk.merge.MergeSdkCore;
import com.cyvatix.mergeSdk.merge.param.ShareParams;

// 通过系统分享面板分享
public class ShareManager {
    private static ShareManager instance;

    public static ShareManager getInstance() {
        if (instance == null) {
            instance = new ShareManager();
        }
        return instance;
    }

    public void share(ShareParams params) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, params.getUrl() == null ? params.getContent()
                : params.getContent() + "\n" + params.getUrl());
        MergeSdkCore.getInstance().getActivity().startActivity(Intent.createChooser(send, params.getTitle()));
    }
}
