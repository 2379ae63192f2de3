/*
 * Shows a dialog the user cannot dismiss by tapping outside it, asking them to turn on location
 * services for Bluetooth scanning. One button opens the system location settings and then notifies
 * a callback; the other just closes the dialog.
 */
package com.quanovex.gprintnew.zxing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * 提示用户开启位置服务的对话框
 */
public class CustomAlertDialog {

    /**
     * Callback for the settings button only; cancelling does not call it.
     */
    public interface BackClick {
        void onSettingsClick();
    }

    /**
     * context must be an Activity, because the dialog is posted to its UI thread. backClick may be
     * null.
     */
    public static void showLocationDialog(final Context context, final BackClick backClick) {
        // 模块方法可能在后台线程调用，切回 UI 线程显示
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage("搜索蓝牙设备需要开启位置服务")
                        .setCancelable(false)
                        .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback runs right after the settings screen starts, not
                                // when the user returns, so it cannot tell whether location was
                                // turned on.
                                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                if (backClick != null) backClick.onSettingsClick();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }
}
