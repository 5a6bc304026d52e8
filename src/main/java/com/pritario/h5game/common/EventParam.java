/*
 * Immutable holder that pairs an event code with its text parameter, both set once in the
 * constructor and only read afterward.
 */
package com.pritario.h5game.common;

// 游戏页面经EventBus发给应用的事件:10001 支付,10002 登出,10003 提交角色数据
public class EventParam {
    private final int code;
    private final String param;

    public EventParam(int code, String param) {
        this.code = code;
        this.param = param;
    }

    public int getCode() {
        return code;
    }

    public String getParam() {
        return param;
    }
}
