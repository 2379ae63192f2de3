/*
 * Shows a dialog with an IP field and a port field prefilled with 9100. On confirm, it posts a
 * message with what set to MSG_WIFI to the given handler, carrying the trimmed texts under the Ip
 * and Port bundle keys. Cancel only dismisses, and no message is sent. The values are not checked,
 * so an empty field arrives as an empty string.
 */
package com.quanovex.gprintnew.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * WIFI 打印机 IP/端口 输入对话框，结果以 what=9 的消息发回
 */
public class WifiParameterConfigDialog {

    /**
     * The handler matches this what value to tell the dialog's result from its other messages.
     */
    public static final int MSG_WIFI = 9;

    private final Activity activity;
    private final Handler handler;

    public WifiParameterConfigDialog(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    public void show() {
        // May be called from any thread, because the dialog is built and shown through
        // runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 16 dp in pixels, with half of it as the top inset, e.g. 48 and 24 px at density
                // 3.0.
                int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(pad, pad / 2, pad, 0);

                final EditText ipEdit = new EditText(activity);
                ipEdit.setHint("IP地址");
                ipEdit.setSingleLine(true);
                layout.addView(ipEdit);

                final EditText portEdit = new EditText(activity);
                portEdit.setHint("端口");
                // The number input type limits typing to digits, but the field can still be
                // cleared.
                portEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                portEdit.setText("9100");
                layout.addView(portEdit);

                new AlertDialog.Builder(activity)
                        .setTitle("WIFI打印机")
                        .setView(layout)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle = new Bundle();
                                bundle.putString("Ip", ipEdit.getText().toString().trim());
                                bundle.putString("Port", portEdit.getText().toString().trim());
                                // obtainMessage binds the message to this handler, so the result
                                // is handled on the handler's own thread.
                                Message msg = handler.obtainMessage(MSG_WIFI);
                                msg.setData(bundle);
                                handler.sendMessage(msg);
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
