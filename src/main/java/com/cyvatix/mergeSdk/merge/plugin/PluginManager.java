/*
 * Singleton slots for the plgUser and plgPay that their getInstance methods create lazily; reset
 * empties both so they are created afresh.
 */
package com.cyvatix.mergeSdk.merge.plugin;

// 持有渠道插件实例
public class PluginManager {
    private static PluginManager instance;
    plgUser user;
    plgPay pay;

    public static PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }

    // 登出后丢弃插件实例,下一个用户使用新的实例
    public void reset() {
        user = null;
        pay = null;
    }
}
