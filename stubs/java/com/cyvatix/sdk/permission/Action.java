// Stand-in: callback of the runtime-permission helper (see PermissionUtils).
package com.cyvatix.sdk.permission;

public interface Action<T> {
    void onAction(T data);
}
