/*
 * Adds only a public constructor over plgPay's protected one; all behavior is plgPay's.
 */
package com.cyvatix.mergeSdk.merge.channel;

import android.app.Activity;

import com.cyvatix.mergeSdk.merge.plugin.plgPay;

// 服务器把其他渠道的包转到渠道2时,用公司的SDK支付,与plgPay共用代码
public class ChannelPayHelper extends plgPay {

    public ChannelPayHelper(Activity activity) {
        super(activity);
    }
}
