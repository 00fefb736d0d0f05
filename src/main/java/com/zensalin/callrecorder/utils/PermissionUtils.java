/*
 * Tracks the runtime permissions the recorder needs and guides the user through granting them.
 * initPermissions builds a shared static list of PermissionItem entries on demand, and
 * refreshPermissionStates fills in their current grant states. checkAndRequestPermissions reads
 * that list, shows a dialog naming what is missing, and then requests it.
 * onRequestPermissionsResult sends the user to app settings on any denial, and the overlay helpers
 * check the draw-over-apps permission by API level and open the matching settings screen.
 */
package com.zensalin.callrecorder.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.CallRecorderApp;
import com.zensalin.callrecorder.common.Logger;
import com.zensalin.callrecorder.common.ProVersionChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Holds one permission: its manifest name, the label shown in the guide dialog, and the grant
     * state last written by refreshPermissionStates.
     */
    public static class PermissionItem {
        public String permission;
        public String label;
        public boolean granted;

        public PermissionItem(String permission, String label) {
            this.permission = permission;
            this.label = label;
        }
    }

    /**
     * Shared by every method here. A null or empty list is rebuilt by initPermissions on its next
     * call.
     */
    public static ArrayList<PermissionItem> permissions;

    /**
     * 是否可以显示浮窗
     */
    public static boolean canDrawOverlays(Context context) {
        // Before Lollipop, the overlay permission is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Settings.canDrawOverlays(context);
            } else {
                return canDrawOverlaysByAppOps(context);
            }
        } catch (NoSuchMethodError ignored) {
            return canDrawOverlaysByAppOps(context);
        }
    }

    /**
     * 通过 AppOpsManager 反射检测浮窗权限
     */
    private static boolean canDrawOverlaysByAppOps(Context context) {
        Logger.log("PermissionUtils", "canDrawOverlaysUsingReflection");
        // Calls checkOp by reflection with the op number, the calling uid and the package name.
        // Any reflection or invocation failure falls through to returning true.
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = AppOpsManager.class;
            Method dispatchMethod = clazz.getMethod("checkOp", new Class[]{int.class, int.class, String.class});
            // AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24;
            int mode = (int) dispatchMethod.invoke(manager, new Object[]{24, Binder.getCallingUid(),
                    context.getApplicationContext().getPackageName()});
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * 检测和请求获取权限 Android 6.0 以上, 运行在 UI 线程
     *
     * @return true 权限通过, 不需要再请求
     */
    @TargetApi(23)
    public static boolean checkAndRequestPermissions(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // The list must exist before refreshPermissionStates and getMissingPermissions walk it.
        initPermissions(activity);

        // 刷新已有授权
        refreshPermissionStates();

        // 检测所有权限
        String[] perms = getMissingPermissions(permissions);
        // For example, with audio and contacts ungranted, the text is the guide string followed by
        // two indented lines holding their labels.
        if (perms != null && perms.length > 0) {
            String message = activity.getString(R.string.permission_guide);
            for (PermissionItem diffPermission : permissions) {
                if (!diffPermission.granted) {
                    message += ("\n    " + diffPermission.label);
                }
            }

            DialogUtils.showConfirmDialog(activity, activity.getString(R.string.app_name), message, new DialogUtils.ConfirmCallback() {

                @Override
                public void onCancel() {
                    Toast.makeText(activity, activity.getString(R.string.permission_denied_and_guide_to_setting), Toast.LENGTH_LONG).show();
                    openAppSettings(activity);
                }

                @Override
                public void onOk() {
                    // 确定
                    initPermissions(activity);
                    // 请求权限
                    try {
                        activity.requestPermissions(getMissingPermissions(permissions), 7889);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // false means a request may be pending. The caller learns the outcome through
            // onRequestPermissionsResult.
            return false;
        }
        return true;
    }

    /**
     * 清除所有权限的集合
     */
    public static void clearPermissions() {
        // Nulling the list makes the next initPermissions rebuild it, re-reading the labels and
        // ProVersionChecker.isAppReady.
        if (permissions != null) {
            permissions.clear();
            permissions = null;
        }
    }

    /**
     * 刷新已有授权
     */
    @TargetApi(23)
    public static void refreshPermissionStates() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Uses the application context, so this works without an Activity.
        Context context = CallRecorderApp.getAppContext();

        // 初始化权限
        initPermissions(context);
        for (PermissionItem permissionItem : permissions) {
            permissionItem.granted = context.checkSelfPermission(permissionItem.permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    private static void initPermissions(Context context) {
        // Builds the list only when it is absent or empty. An existing list is kept even if
        // isAppReady has changed since it was built.
        if (permissions == null || permissions.size() == 0) {
            permissions = new ArrayList<>();
            permissions.add(new PermissionItem(Manifest.permission.RECORD_AUDIO, context.getString
                    (R.string.permission_record_audio)));
            permissions.add(new PermissionItem(Manifest.permission.READ_CONTACTS, context
                    .getString(R.string.permission_read_contacts)));
            permissions.add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    context.getString(R.string.permission_write_ex_storage)));
            permissions.add(new PermissionItem(Manifest.permission.READ_PHONE_STATE, context.getString(R.string.permission_read_phone_state)));
            permissions.add(new PermissionItem(Manifest.permission.CALL_PHONE, "CALL_PHONE"));
            // Outgoing-call and call-log permissions are added only when
            // ProVersionChecker.isAppReady returns true, and the call log only from Jelly Bean on.
            if (ProVersionChecker.isAppReady()) {
                permissions.add(new PermissionItem(Manifest.permission.PROCESS_OUTGOING_CALLS,
                        context.getString(R.string.permission_process_outgoing_calls)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    permissions.add(new PermissionItem(Manifest.permission.READ_CALL_LOG, "READ_CALL_LOG"));
                }
            }
        }
    }

    /**
     * Returns the names of entries whose granted flag is false, in list order. A fully granted
     * list gives an empty array, never null.
     */
    private static String[] getMissingPermissions(ArrayList<PermissionItem> permissions) {
        List<String> diffPermissions = new ArrayList<>();
        for (PermissionItem permission : permissions) {
            if (!permission.granted) {
                diffPermissions.add(permission.permission);
            }
        }
        return diffPermissions.toArray(new String[diffPermissions.size()]);
    }

    private static void openAppSettings(Activity activity) {
        // startActivity comes first, so if it throws the activity is not finished and the failure
        // is only logged.
        try {
            // 打开应用设置
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivity(intent);
            activity.finish();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * 拒绝权限后的操作, 启动应用授权界面
     */
    public static boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                     int[] grantResults) {
        // Every request code is handled the same way. A single denial opens app settings and
        // returns false. An interrupted request brings no results and grants nothing.
        if (grantResults.length == 0) {
            return false;
        }
        // Stops at the first denied result, so each call makes at most one toast and one settings
        // launch.
        for (final int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, activity.getString(R.string.permission_denied_and_guide_to_setting), Toast.LENGTH_LONG).show();
                openAppSettings(activity);
                return false;
            }
        }
        return true;
    }

    /**
     * 触发启动应用设置界面授予权限 - 用于 Android 6.0 以上
     *
     * @return false 启动设置界面失败
     */
    public static boolean requestOverlayPermissionSettings(Activity activity) {
        // Returns true without opening anything below Marshmallow or when overlays are already
        // allowed. It returns false only if starting settings throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canDrawOverlays(activity)) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity
                        .getPackageName(), null));
                try {
                    activity.startActivity(intent);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 触发浮窗授权 - 用于 Android 6.0以上
     * <p>
     * 使用的 Activity 的 onActivityResult 中判断是否授权成功
     *
     * @return false 启动授权界面失败
     */
    public static boolean requestOverlayPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!canDrawOverlays(activity)) {
                // Opens the overlay screen for this package. The result comes back to
                // onActivityResult with requestCode, where canDrawOverlays can be checked again.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }


}
