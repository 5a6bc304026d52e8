// Stand-in for the company's runtime-permission helper: a small working replacement over the
// Android permission API. The activity hands its onRequestPermissionsResult to
// PermissionUtils.onRequestPermissionsResult.
package com.cyvatix.sdk.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtils {
    private static final int REQUEST_CODE = 0x5057;
    private static PermissionUtils pending;
    private final Activity activity;
    private String[] permissions = {};
    private Action<List<String>> granted;
    private Action<List<String>> denied;
    private Action<List<String>> rationale;

    private PermissionUtils(Activity activity) {
        this.activity = activity;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static PermissionUtils with(Activity activity) {
        return new PermissionUtils(activity);
    }

    public PermissionUtils runtime() {
        return this;
    }

    public PermissionUtils permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionUtils onGranted(Action<List<String>> action) {
        granted = action;
        return this;
    }

    public PermissionUtils onDenied(Action<List<String>> action) {
        denied = action;
        return this;
    }

    public PermissionUtils onRationale(Action<List<String>> action) {
        rationale = action;
        return this;
    }

    public void start() {
        for (String permission : permissions) {
            if (rationale != null && activity.shouldShowRequestPermissionRationale(permission)) {
                rationale.onAction(Arrays.asList(permissions));
                return;
            }
        }
        pending = this;
        activity.requestPermissions(permissions, REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils request = pending;
        if (requestCode != REQUEST_CODE || request == null) return;
        pending = null;
        List<String> refused = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) refused.add(permissions[i]);
        }
        if (refused.isEmpty()) {
            if (request.granted != null) request.granted.onAction(Arrays.asList(permissions));
        } else if (request.denied != null) {
            request.denied.onAction(refused);
        }
    }
}
