/*
 * Adds only a public constructor over plgUser's protected one, so instances behave exactly like
 * plgUser.
 */
package com.cyvatix.mergeSdk.merge.channel;

import android.app.Activity;

import com.cyvatix.mergeSdk.merge.plugin.plgUser;

// 服务器把其他渠道的包转到渠道2时,用公司的SDK登录,与plgUser共用代码
public class ChannelLoginHelper extends plgUser {

    public ChannelLoginHelper(Activity activity) {
        super(activity);
    }
}
