/*
 * Runs a label editor in which listData holds one JSON object per element (text, barcode, qrcode,
 * rectangle, image, xline or yline), with positions and sizes in screen pixels. The array is
 * handed to LabelView for drawing. Its entries are mirrored as display strings in dataList for the
 * ListView. Material buttons and input dialogs append or edit entries and then call updateList,
 * which rebuilds dataList and asks LabelView to refresh. Export buttons turn the entries into TSC
 * commands plus a JSON command list, CPCL commands, or the raw template, and broadcast the result
 * under an action built from the package name. The list starts from the intent's template or, when
 * that is empty, from the copy saved in onDestroy.
 */
package com.quanovex.gprintnew;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.view.LabelView;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CustomizeActivity extends AppCompatActivity {
    /**
     * Wraps dataList, so updateList only has to refill that list and call notifyDataSetChanged for
     * the ListView to follow.
     */
    ArrayAdapter<String> adapter;
    /**
     * One JSON object per label element, keyed by "type", with x, y, width and height in screen
     * pixels and other fields per type.
     */
    JSONArray listData = new JSONArray();
    /**
     * Display strings built from listData by the type switch in onCreate and updateList; types
     * outside the seven cases add no row.
     */
    ArrayList<String> dataList;
    private ListView list_View;
    private LabelView labelView;
    /**
     * Label size in millimetres from the launching intent; the export code multiplies it by 8 to
     * get printer dots.
     */
    private int box_width;
    private int box_heigth;
    /**
     * Scales the default pixel sizes of newly added elements: 40 divided by box_width, so a 40 mm
     * label gives 1.0 and an 80 mm label gives 0.5, shrinking a new QR code from 230 to 115
     * pixels.
     */
    private float materialProportion = 0.0f;
    /**
     * Set by list taps and by LabelView's selection callback; -1 until either fires.
     */
    private int selectPosition = -1;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_customize);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
        this.list_View = findViewById(R.id.list_View);
        this.labelView = findViewById(R.id.labelView);
        // Missing extras fall back to a 40 x 20 mm label.
        this.box_width = getIntent().getIntExtra("width", 40);
        this.box_heigth = getIntent().getIntExtra("height", 20);
        // Float division, so a width of 0 yields Infinity rather than an exception.
        this.materialProportion = 40.0f / this.box_width;
        // LabelView receives this same listData instance and the intent before any items are added
        // here.
        this.labelView.setListData(this.listData, getIntent());
        // LabelView reports the index of the element chosen on the canvas; any negative index is
        // handled as no selection.
        this.labelView.setEventDataCallback(new LabelView.EventDataCallback() {
            @Override
            public void dataUpdate(int index) {
                if (index >= 0) {
                    // The lineWidth and lineWidth2 controls are shown only while a rectangle is
                    // selected.
                    if (CustomizeActivity.this.listData.getJSONObject(index).getString("type").equals("rectangle")) {
                        CustomizeActivity.this.findViewById(R.id.lineWidth).setVisibility(View.VISIBLE);
                        CustomizeActivity.this.findViewById(R.id.lineWidth2).setVisibility(View.VISIBLE);
                    } else {
                        CustomizeActivity.this.findViewById(R.id.lineWidth).setVisibility(View.GONE);
                        CustomizeActivity.this.findViewById(R.id.lineWidth2).setVisibility(View.GONE);
                    }
                } else {
                    CustomizeActivity.this.findViewById(R.id.lineWidth).setVisibility(View.GONE);
                    CustomizeActivity.this.findViewById(R.id.lineWidth2).setVisibility(View.GONE);
                }
                // The ListView holds child views only for visible rows, so child i shows adapter
                // position getFirstVisiblePosition() + i; only the row matching index turns red.
                int count = CustomizeActivity.this.list_View.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (index == CustomizeActivity.this.list_View.getFirstVisiblePosition() + i) {
                        ((TextView) CustomizeActivity.this.list_View.getChildAt(i)).setTextColor(Color.RED);
                    } else {
                        ((TextView) CustomizeActivity.this.list_View.getChildAt(i)).setTextColor(Color.BLACK);
                    }
                }
                CustomizeActivity.this.selectPosition = index;
            }
        });
        // Builds the initial display strings from whatever listData holds at this point, with the
        // same mapping as updateList.
        this.dataList = new ArrayList<>();
        for (int i = 0; i < this.listData.size(); i++) {
            JSONObject item = this.listData.getJSONObject(i);
            String type = item.getString("type");
            String text = item.getString("text");
            switch (type) {
                case "text":
                    this.dataList.add("文本:" + text);
                    break;
                case "barcode":
                    this.dataList.add("条型码:" + text);
                    break;
                case "qrcode":
                    this.dataList.add("二维码:" + text);
                    break;
                case "rectangle":
                    this.dataList.add("矩型");
                    break;
                case "image":
                    this.dataList.add("图片");
                    break;
                case "yline":
                    this.dataList.add("竖线条");
                    break;
                case "xline":
                    this.dataList.add("横线条");
                    break;
            }
        }
        this.adapter = new ArrayAdapter<>(this, R.layout.label_name_item, this.dataList);
        this.list_View.setAdapter(this.adapter);
        this.list_View.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position is used directly as the index into listData.
                CustomizeActivity.this.selectPosition = position;
                JSONObject item = CustomizeActivity.this.listData.getJSONObject(position);
                // Tells LabelView to select this element, passing its current stored coordinates.
                CustomizeActivity.this.labelView.setSelectMoveIndex(position, item.getFloatValue("x"), item.getFloatValue("y"));
                if (item.getString("type").equals("rectangle")) {
                    CustomizeActivity.this.findViewById(R.id.lineWidth).setVisibility(View.VISIBLE);
                    CustomizeActivity.this.findViewById(R.id.lineWidth2).setVisibility(View.VISIBLE);
                } else {
                    CustomizeActivity.this.findViewById(R.id.lineWidth).setVisibility(View.GONE);
                    CustomizeActivity.this.findViewById(R.id.lineWidth2).setVisibility(View.GONE);
                }
                // Resets every visible row to black before marking the tapped row red, so only one
                // highlight remains.
                if (view instanceof TextView) {
                    int count = CustomizeActivity.this.list_View.getChildCount();
                    for (int i = 0; i < count; i++) {
                        ((TextView) CustomizeActivity.this.list_View.getChildAt(i)).setTextColor(Color.BLACK);
                    }
                    ((TextView) view).setTextColor(Color.RED);
                }
            }
        });
        this.list_View.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A long press opens the edit dialog with a title chosen per type; an image has no
                // branch, so nothing opens. Returning true consumes the press so no click follows
                // it.
                JSONObject item = CustomizeActivity.this.listData.getJSONObject(position);
                if (item.getString("type").equals("text")) {
                    CustomizeActivity.this.showInputDialog(item.getString("text"), position, "输入文本", item.getString("type"));
                } else if (item.getString("type").equals("qrcode")) {
                    CustomizeActivity.this.showInputDialog(item.getString("text"), position, "输入二维码内容", item.getString("type"));
                } else if (item.getString("type").equals("barcode")) {
                    CustomizeActivity.this.showInputDialog(item.getString("text"), position, "输入条型码内容,仅支持数字英文", item.getString("type"));
                } else if (item.getString("type").equals("rectangle")) {
                    CustomizeActivity.this.showInputDialog(item.getString("text"), position, "矩形宽高设置", item.getString("type"));
                } else if (item.getString("type").equals("xline")) {
                    CustomizeActivity.this.showInputDialog(item.getString("text"), position, "横线宽度设置", item.getString("type"));
                } else if (item.getString("type").equals("yline")) {
                    CustomizeActivity.this.showInputDialog(item.getString("text"), position, "竖线高度设置", item.getString("type"));
                }
                return true;
            }
        });
        Button exportTsc = findViewById(R.id.exportTsc);
        Button exportCpcl = findViewById(R.id.exportCpcl);
        Button exportJson = findViewById(R.id.exportJson);
        exportTsc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getBoxData gives the on-screen label box in pixels; dividing the label's
                // millimetre size by it gives millimetres per pixel. For a 40 mm label drawn 800
                // pixels wide, scaleX is 0.05.
                JSONObject baseMap = CustomizeActivity.this.labelView.getBoxData();
                int screenWidth = baseMap.getIntValue("width");
                int screenHeight = baseMap.getIntValue("height");
                int boxX = baseMap.getIntValue("x");
                int boxY = baseMap.getIntValue("y");
                float scaleX = (float) CustomizeActivity.this.box_width / screenWidth;
                float scaleY = (float) CustomizeActivity.this.box_heigth / screenHeight;
                StringBuffer tsc = new StringBuffer();
                // TSPL header: label size in mm, a 3 mm gap, then CLS to clear the image buffer
                // before the drawing commands.
                tsc.append("SIZE " + CustomizeActivity.this.box_width + " mm," + CustomizeActivity.this.box_heigth + " mm \n");
                tsc.append("GAP 3 mm,0 mm \nCLS \n");
                // Holds a setup object first, then one command object per exported element in
                // listData order, mirroring the text commands.
                JSONArray tscJson = new JSONArray();
                JSONObject setup = new JSONObject();
                setup.put("width", CustomizeActivity.this.box_width);
                setup.put("height", CustomizeActivity.this.box_heigth);
                setup.put("gap", 3);
                setup.put("page", 1);
                setup.put("direction", 0);
                tscJson.add(setup);
                for (int i = 0; i < CustomizeActivity.this.listData.size(); i++) {
                    JSONObject item = CustomizeActivity.this.listData.getJSONObject(i);
                    String type = item.getString("type");
                    int itemX = item.getIntValue("x");
                    int itemY = item.getIntValue("y");
                    // Screen position to printer dots (8 dots per mm) with a 16-dot left offset
                    int x = (int) ((itemX - boxX) * scaleX * 8.0f + 16.0f);
                    // Each branch below sets its own y; text computes its top separately and
                    // leaves y at 0.
                    int y;
                    if (type.equals("text")) {
                        // Moves the top up by the stored fontHeigt pixels before scaling to dots;
                        // with boxY 100, itemY 300, fontHeigt 40 and scaleY 0.05, the top is 160 *
                        // 0.05 * 8 = 64 dots.
                        float textY = (itemY - boxY - item.getIntValue("fontHeigt")) * scaleY * 8.0f;
                        // The stored font value is divided by 8.86 and truncated: a font of 74
                        // gives 8.35, sent as 8.
                        int fontSize = (int) (item.getFloatValue("font") / 8.86f);
                        int textTop = (int) textY;
                        tsc.append("CustomText " + fontSize + "," + x + "," + textTop + ",\"自定义字体路径,空则默认字体\"," + item.getString("text") + " \n");
                        JSONObject command = new JSONObject();
                        command.put("x", x);
                        command.put("y", textTop);
                        command.put("customText", item.getString("text"));
                        command.put("fontSize", fontSize);
                        command.put("fontPath", "自定义字体路径,空则默认字体");
                        tscJson.add(command);
                        // No later branch matches "text", so this y is never written out.
                        y = 0;
                    } else {
                        y = (int) ((itemY - boxY) * scaleY * 8.0f);
                    }
                    if (type.equals("qrcode")) {
                        // A stored levelWidth n is sent as n - 1, and 0 or below becomes 1; the
                        // default of 4 gives 3. It is the cell width in QRCODE with error level L,
                        // auto mode and no rotation.
                        int level = item.getIntValue("levelWidth");
                        if (level > 0) {
                            level--;
                        } else {
                            level = 1;
                        }
                        tsc.append("QRCODE " + x + "," + y + ",L," + level + ",A,0,\"" + item.getString("text") + "\" \n");
                        JSONObject command = new JSONObject();
                        command.put("x", x);
                        command.put("y", y);
                        command.put("qrcode", item.getString("text"));
                        command.put("width", level);
                        tscJson.add(command);
                    } else if (type.equals("barcode")) {
                        // Bar height in dots is the stored pixel height times scaleX times 8; 200
                        // pixels at scaleX 0.05 gives 80 dots.
                        int barHeight = (int) (item.getIntValue("height") * scaleX * 8.0f);
                        // Code 128 with no human-readable line, no rotation, and narrow and wide
                        // bar widths of 2.
                        tsc.append("BARCODE " + x + "," + y + ",\"128\"," + barHeight + ",0,0,2,2,\"" + item.getString("text") + "\" \n");
                        JSONObject command = new JSONObject();
                        command.put("x", x);
                        command.put("y", y);
                        command.put("barcode", item.getString("text"));
                        command.put("type", "CODE128");
                        command.put("width", 2);
                        command.put("height", barHeight);
                        command.put("narrow", 2);
                        command.put("readable", false);
                        tscJson.add(command);
                    } else if (type.equals("xline")) {
                        // A horizontal line is exported as a filled BAR whose width and height are
                        // converted from pixels to dots.
                        int itemWidth = item.getIntValue("width");
                        int itemHeight = item.getIntValue("height");
                        int width = (int) (itemWidth * scaleX * 8.0f);
                        int height = (int) (itemHeight * scaleY * 8.0f);
                        tsc.append("BAR " + x + "," + y + "," + width + "," + height + " \n");
                        JSONObject command = new JSONObject();
                        JSONObject bar = new JSONObject();
                        bar.put("x", x);
                        bar.put("y", y);
                        bar.put("width", width);
                        bar.put("height", height);
                        command.put("addBar", bar);
                        tscJson.add(command);
                    } else if (type.equals("yline")) {
                        // Converted the same way as xline; only the stored proportions differ,
                        // thin and tall.
                        int itemWidth = item.getIntValue("width");
                        int itemHeight = item.getIntValue("height");
                        int width = (int) (itemWidth * scaleX * 8.0f);
                        int height = (int) (itemHeight * scaleY * 8.0f);
                        tsc.append("BAR " + x + "," + y + "," + width + "," + height + " \n");
                        JSONObject command = new JSONObject();
                        JSONObject bar = new JSONObject();
                        bar.put("x", x);
                        bar.put("y", y);
                        bar.put("width", width);
                        bar.put("height", height);
                        command.put("addBar", bar);
                        tscJson.add(command);
                    } else if (type.equals("rectangle")) {
                        int itemWidth = item.getIntValue("width");
                        int itemHeight = item.getIntValue("height");
                        // BOX takes the end corner rather than a size, so the scaled width and
                        // height are added to the start point; the line thickness comes from
                        // linewidth.
                        int thickness = (int) (item.getIntValue("linewidth") * scaleX * 8.0f);
                        int xEnd = (int) (itemWidth * scaleX * 8.0f) + x;
                        int yEnd = (int) (itemHeight * scaleX * 8.0f) + y;
                        tsc.append("BOX " + x + "," + y + "," + xEnd + "," + yEnd + "," + thickness + " \n");
                        JSONObject command = new JSONObject();
                        JSONObject box = new JSONObject();
                        box.put("x", x);
                        box.put("y", y);
                        box.put("xend", xEnd);
                        box.put("yend", yEnd);
                        box.put("thickness", thickness);
                        command.put("addBox", box);
                        tscJson.add(command);
                    } else if (type.equals("image")) {
                        // Only the width is converted for BITMAP; the image path is a fixed
                        // literal in both the text command and the JSON entry.
                        int width = (int) (item.getIntValue("width") * scaleX * 8.0f);
                        tsc.append("BITMAP " + x + "," + y + "," + width + ",\"图片地址\" \n");
                        JSONObject command = new JSONObject();
                        command.put("x", x);
                        command.put("y", y);
                        command.put("image", "填写图片路径");
                        command.put("width", width);
                        tscJson.add(command);
                    }
                }
                tsc.append("PRINT 1 \n");
                // The commands are built even when listData is empty, but they are broadcast only
                // if at least one element exists; otherwise a "no data" toast is shown.
                if (CustomizeActivity.this.listData.size() > 0) {
                    JSONObject result = new JSONObject();
                    result.put("type", "tsc");
                    result.put("tsc", tsc.toString());
                    result.put("tscJson", tscJson);
                    // Receivers must register for exactly "LableEdit-" plus the package name; the
                    // "data" extra is a JSON string whose "type" says which key holds the payload.
                    Intent intent = new Intent("LableEdit-" + CustomizeActivity.this.getPackageName());
                    intent.putExtra("data", result.toJSONString());
                    CustomizeActivity.this.sendBroadcast(intent);
                    Toast.makeText(CustomizeActivity.this, "TSC 数据已导出,请查看回调数据", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(CustomizeActivity.this, "没有可用的数据", Toast.LENGTH_SHORT).show();
            }
        });
        exportCpcl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject baseMap = CustomizeActivity.this.labelView.getBoxData();
                int screenWidth = baseMap.getIntValue("width");
                int screenHeight = baseMap.getIntValue("height");
                int boxX = baseMap.getIntValue("x");
                int boxY = baseMap.getIntValue("y");
                float scaleX = (float) CustomizeActivity.this.box_width / screenWidth;
                float scaleY = (float) CustomizeActivity.this.box_heigth / screenHeight;
                StringBuffer cpcl = new StringBuffer();
                // CPCL header: offset 0, 200 by 200 dpi, label height in dots and a quantity of 1;
                // a 20 mm label gives 160 dots.
                cpcl.append("! 0 200 200 " + CustomizeActivity.this.box_heigth * 8 + " 1 \n");
                // Page width in dots, 320 for a 40 mm label.
                cpcl.append("PAGE-WIDTH " + CustomizeActivity.this.box_width * 8 + " \n");
                for (int i = 0; i < CustomizeActivity.this.listData.size(); i++) {
                    JSONObject item = CustomizeActivity.this.listData.getJSONObject(i);
                    String type = item.getString("type");
                    int itemX = item.getIntValue("x");
                    int itemY = item.getIntValue("y");
                    // Screen position to printer dots (8 dots per mm) with a 16-dot left offset
                    int x = (int) ((itemX - boxX) * scaleX * 8.0f + 16.0f);
                    int y;
                    if (type.equals("text")) {
                        // Same top and font-size conversion as the TSC export, written in
                        // space-separated form.
                        float textY = (itemY - boxY - item.getIntValue("fontHeigt")) * scaleY * 8.0f;
                        cpcl.append("CustomText " + (int) (item.getFloatValue("font") / 8.86f) + " " + x + " " + (int) textY
                                + " \"自定义字体路径,空则默认字体\" " + item.getString("text") + " \n");
                        y = 0;
                    } else {
                        y = (int) ((itemY - boxY) * scaleY * 8.0f);
                    }
                    if (type.equals("qrcode")) {
                        int level = item.getIntValue("levelWidth");
                        if (level > 0) {
                            level--;
                        } else {
                            level = 1;
                        }
                        // The adjusted level becomes the U unit size; the content follows on an
                        // "MA," line and the block closes with ENDQR.
                        cpcl.append("BARCODE QR " + x + " " + y + " M 0 U " + level + " \n");
                        cpcl.append("MA," + item.getString("text") + " \n");
                        cpcl.append("ENDQR \n");
                    } else if (type.equals("barcode")) {
                        // Code 128 with narrow width 2 and ratio 2, the height converted as in the
                        // TSC export, then position and data.
                        cpcl.append("BARCODE 128 2 2 " + (int) (item.getIntValue("height") * scaleX * 8.0f) + " "
                                + x + " " + y + " " + item.getString("text") + " \n");
                    } else if (type.equals("xline")) {
                        // A horizontal LINE ends at x plus the scaled width on the same y; the
                        // stored height becomes the line thickness.
                        cpcl.append("LINE " + x + " " + y + " "
                                + (x + (int) (item.getIntValue("width") * scaleX * 8.0f)) + " " + y + " "
                                + (int) (item.getIntValue("height") * scaleY * 8.0f) + " \n");
                    } else if (type.equals("yline")) {
                        // A vertical LINE ends at y plus the scaled height on the same x; the
                        // stored width becomes the line thickness.
                        int itemWidth = item.getIntValue("width");
                        cpcl.append("LINE " + x + " " + y + " " + x + " "
                                + (y + (int) (item.getIntValue("height") * scaleY * 8.0f)) + " "
                                + (int) (itemWidth * scaleX * 8.0f) + " \n");
                    } else if (type.equals("rectangle")) {
                        // BOX gets start and end corners plus a thickness, computed as in the TSC
                        // export.
                        cpcl.append("BOX " + x + " " + y + " "
                                + ((int) (item.getIntValue("width") * scaleX * 8.0f) + x) + " "
                                + ((int) (item.getIntValue("height") * scaleX * 8.0f) + y) + " "
                                + (int) (item.getIntValue("linewidth") * scaleX * 8.0f) + " \n");
                    } else if (type.equals("image")) {
                        // EG is given the converted width and the position, with a fixed path
                        // literal.
                        cpcl.append("EG " + (int) (item.getIntValue("width") * scaleX * 8.0f) + " " + x + " " + y
                                + " \"图片地址\" \n");
                    }
                }
                // PRINT closes the CPCL job; the same empty-list check as TSC follows.
                cpcl.append("PRINT \n");
                if (CustomizeActivity.this.listData.size() > 0) {
                    JSONObject result = new JSONObject();
                    result.put("type", "cpcl");
                    result.put("cpcl", cpcl.toString());
                    Intent intent = new Intent("LableEdit-" + CustomizeActivity.this.getPackageName());
                    intent.putExtra("data", result.toJSONString());
                    CustomizeActivity.this.sendBroadcast(intent);
                    Toast.makeText(CustomizeActivity.this, "CPCL 数据已导出,请查看回调数据", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(CustomizeActivity.this, "没有可用的数据", Toast.LENGTH_SHORT).show();
            }
        });
        exportJson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exports listData as it stands, in screen pixels, so it can be passed back later
                // as templateData.
                if (CustomizeActivity.this.listData.size() > 0) {
                    JSONObject result = new JSONObject();
                    result.put("type", "template");
                    result.put("template", CustomizeActivity.this.listData);
                    Intent intent = new Intent("LableEdit-" + CustomizeActivity.this.getPackageName());
                    intent.putExtra("data", result.toJSONString());
                    CustomizeActivity.this.sendBroadcast(intent);
                    Toast.makeText(CustomizeActivity.this, "模板数据已导出,请查看回调数据", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(CustomizeActivity.this, "没有可用的数据", Toast.LENGTH_SHORT).show();
            }
        });
        controlButtons();
        // A non-empty templateData JSON array from the intent replaces the recovery prompt; when
        // it is empty, the saved list is offered instead and onCreate returns either way.
        JSONArray templateData = JSONArray.parseArray(getIntent().getStringExtra("templateData"));
        if (templateData.size() == 0) {
            // Reads the JSON string that onDestroy stores under "LableListData".
            String LableListData = SharedPreferencesUtil.getInstantiation(this).getString("", "LableListData");
            if (!TextUtils.isEmpty(LableListData)) {
                dataRecoveryDialog(LableListData);
                return;
            }
            return;
        }
        // Template items are appended in order, then updateList refreshes both the list and the
        // canvas.
        for (int i = 0; i < templateData.size(); i++) {
            this.listData.add(templateData.getJSONObject(i));
        }
        updateList();
    }
    
    /**
     * Asks before restoring; an empty saved array shows no dialog. Restored items are appended to
     * listData, not swapped in for it.
     */
    private void dataRecoveryDialog(String LableListData) {
        JSONArray recoveryData = JSONArray.parseArray(LableListData);
        if (recoveryData.size() == 0) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("数据恢复");
        builder.setMessage("上一次的编辑数据需要恢复吗？");
        builder.setPositiveButton("恢复", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < recoveryData.size(); i++) {
                    CustomizeActivity.this.listData.add(recoveryData.getJSONObject(i));
                }
                CustomizeActivity.this.updateList();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    /**
     * Clears dataList first so repeated calls don't duplicate rows, then notifies the adapter and
     * calls LabelView.updateView so both views reflect listData.
     */
    private void updateList() {
        this.dataList.clear();
        for (int i = 0; i < this.listData.size(); i++) {
            JSONObject item = this.listData.getJSONObject(i);
            String type = item.getString("type");
            String text = item.getString("text");
            switch (type) {
                case "text":
                    this.dataList.add("文本:" + text);
                    break;
                case "barcode":
                    this.dataList.add("条型码:" + text);
                    break;
                case "qrcode":
                    this.dataList.add("二维码:" + text);
                    break;
                case "rectangle":
                    this.dataList.add("矩型");
                    break;
                case "image":
                    this.dataList.add("图片");
                    break;
                case "yline":
                    this.dataList.add("竖线条");
                    break;
                case "xline":
                    this.dataList.add("横线条");
                    break;
            }
        }
        this.adapter.notifyDataSetChanged();
        this.labelView.updateView();
    }

    /**
     * Wires every Button in four containers; each button's index is its child position in the
     * container, counting non-Button children, so the layout order fixes what each button does.
     */
    private void controlButtons() {
        LinearLayout buttonContainer = findViewById(R.id.controlButtons);
        for (int i = 0; i < buttonContainer.getChildCount(); i++) {
            View view = buttonContainer.getChildAt(i);
            if (view instanceof Button) {
                final int index = i;
                ((Button) view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Buttons in controlButtons pass mode 0 with their index to
                        // LabelView.setUpdateData.
                        CustomizeActivity.this.labelView.setUpdateData(index,CustomizeActivity.this,0);
                    }
                });
            }
        }

        LinearLayout buttonContainer2 = findViewById(R.id.controlButtons2);
        for (int i = 0; i < buttonContainer2.getChildCount(); i++) {
            View view = buttonContainer2.getChildAt(i);
            if (view instanceof Button) {
                final int index = i;
                ((Button) view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Buttons in controlButtons2 pass mode 1 with their index.
                        CustomizeActivity.this.labelView.setUpdateData(index,CustomizeActivity.this,1);
                    }
                });
            }
        }

        // 物料设置按钮
        LinearLayout materialButtonContainer = findViewById(R.id.materialSelection);
        // Index 0 opens the text dialog with index -1, meaning a new element; indices 1 to 3 add a
        // QR code, barcode or image at fixed screen positions, sized by materialProportion.
        for (int i = 0; i < materialButtonContainer.getChildCount(); i++) {
            View view = materialButtonContainer.getChildAt(i);
            if (view instanceof Button) {
                final int index = i;
                ((Button) view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject addData = new JSONObject();
                        switch (index) {
                            case 0:
                                showInputDialog("", -1,"输入文本","text");
                                break;
                            case 1:
                                // With materialProportion 1.0 the new QR code is 230 x 230 pixels
                                // at (200, 450); levelWidth 4 is exported as size 3.
                                addData.put("type", "qrcode"); addData.put("x", 200);  addData.put("y", 450);  addData.put("text", "这是二维码内容");  addData.put("width",230 * CustomizeActivity.this.materialProportion); addData.put("height", 230*CustomizeActivity.this.materialProportion); addData.put("levelWidth", 4);
                                CustomizeActivity.this.listData.add(addData);
                                CustomizeActivity.this.updateList();
                                break;
                            case 2:
                                addData.put("type", "barcode"); addData.put("x", 200);  addData.put("y", 650);  addData.put("text", "123456789");  addData.put("width", 515*CustomizeActivity.this.materialProportion); addData.put("height", 200*CustomizeActivity.this.materialProportion);
                                CustomizeActivity.this.listData.add(addData);
                                CustomizeActivity.this.updateList();
                                break;
                            case 3:
                                addData.put("type", "image");
                                addData.put("x", 250); addData.put("y", 300); addData.put("width", 299*CustomizeActivity.this.materialProportion); addData.put("height",299*CustomizeActivity.this.materialProportion);
                                CustomizeActivity.this.listData.add(addData);
                                CustomizeActivity.this.updateList();
                                break;
                        }

                    }
                });
            }
        }

        // 物料设置按钮2
        LinearLayout materialButtonContainer2 = findViewById(R.id.materialSelection2);
        // Indices 0 to 2 add a horizontal line, vertical line or rectangle, and index 3 asks to
        // delete the selected element.
        for (int i = 0; i < materialButtonContainer2.getChildCount(); i++) {
            View view = materialButtonContainer2.getChildAt(i);
            if (view instanceof Button) {
                final int index = i;
                ((Button) view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject addData = new JSONObject();
                        switch (index) {
                            case 0:
                                // At proportion 1.0 the new horizontal line is 300 x 10 pixels at
                                // (200, 250).
                                addData.put("type", "xline"); addData.put("x", 200); addData.put("y", 250);  addData.put("width", 300*CustomizeActivity.this.materialProportion); addData.put("height", 10*CustomizeActivity.this.materialProportion);
                                CustomizeActivity.this.listData.add(addData);
                                CustomizeActivity.this.updateList();
                                break;
                            case 1:
                                addData.put("type", "yline"); addData.put("x", 250); addData.put("y", 300); addData.put("width", 10*CustomizeActivity.this.materialProportion); addData.put("height", 300*CustomizeActivity.this.materialProportion);
                                CustomizeActivity.this.listData.add(addData);
                                CustomizeActivity.this.updateList();
                                break;
                            case 2:
                                // The new rectangle is 300 x 300 pixels with a 10-pixel line width
                                // at proportion 1.0.
                                addData.put("type", "rectangle"); addData.put("x", 250); addData.put("y", 300); addData.put("width", 300*CustomizeActivity.this.materialProportion); addData.put("height", 300 * CustomizeActivity.this.materialProportion); addData.put("linewidth", 10*CustomizeActivity.this.materialProportion);
                                CustomizeActivity.this.listData.add(addData);
                                CustomizeActivity.this.updateList();
                                break;
                            case 3:
                                showDeleteConfirmationDialog();
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Deletion uses LabelView's selection from getMoveIndex, not selectPosition; -1 means nothing
     * is selected and only a toast is shown.
     */
    private void showDeleteConfirmationDialog() {
        int selectIndex =  this.labelView.getMoveIndex();
        if(selectIndex == -1){
            Toast.makeText(this,"请先选中物料,再执行删除",Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认删除");
        builder.setMessage("你确定要删除吗？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the selection again when the user confirms, so the type belongs to the
                // element selected at that moment.
                String type = CustomizeActivity.this.listData.getJSONObject(CustomizeActivity.this.labelView.getMoveIndex()).getString("type");
                if(type.equals("rectangle")){
                    CustomizeActivity.this.findViewById(R.id.lineWidth).setVisibility(View.GONE);
                    CustomizeActivity.this.findViewById(R.id.lineWidth2).setVisibility(View.GONE);
                }
                // Clears every row highlight, since the selected row is being removed.
                int count = CustomizeActivity.this.list_View.getChildCount();
                for (int i = 0; i < count; i++) {
                    ((TextView) CustomizeActivity.this.list_View.getChildAt(i)).setTextColor(Color.BLACK);
                  }
                // LabelView removes the element, then updateList rebuilds the rows and redraws.
                CustomizeActivity.this.labelView.deleteItem();
                CustomizeActivity.this.updateList();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * With index -1 the confirmed text becomes a new text element; otherwise listData[index] is
     * edited. Rectangle and line sizes are typed in millimetres and stored in screen pixels.
     */
    private void showInputDialog(String text, final int index, String title, final String type) {
        View view = LayoutInflater.from(this).inflate(R.layout.printer_dialog_input, null);
        final EditText editText = view.findViewById(R.id.editText);
        TextView context = view.findViewById(R.id.context);
        // The helper text shows the label's limits in millimetres for size-editing types.
        if(type.equals("rectangle")){
            context.setText("当前标签最大宽高"+ this.box_width + "mm x " + this.box_heigth + "mm, 设置宽高示例: 10x10");
            editText.setHint("例如：10x10");
        }else if(type.equals("xline")){
            context.setText("当前标签最大宽度:" + this.box_width + "mm, 设置宽示例: 10");
            editText.setHint("例如：10");
        }else if(type.equals("yline")){
            context.setText("当前标签最大高度:" + this.box_heigth + "mm, 设置宽高示例: 10");
            editText.setHint("例如：10");
        }
        editText.setText(text);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = editText.getText().toString();
                // Empty input is rejected with a toast; returning here still closes the dialog, as
                // AlertDialog buttons dismiss it by default.
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(CustomizeActivity.this, "请输入内容不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(type.equals("barcode")){
                    // Barcode text must consist entirely of ASCII characters, since matches tests
                    // the whole string.
                    if (containsChinese(text) || !text.matches("\\p{ASCII}+")) {
                        Toast.makeText(CustomizeActivity.this, "条型码内容不能包含中文", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // A new text element is placed at (200, 300) with a font of 74 times
                // materialProportion, 74 on a 40 mm label.
                if(index == -1){
                    JSONObject addData = new JSONObject();
                    addData.put("type", "text");
                    addData.put("text", text);  addData.put("x", 200);  addData.put("y", 300);  addData.put("font", 74 * CustomizeActivity.this.materialProportion);
                    CustomizeActivity.this.listData.add(addData);
                }else{
                    if(type.equals("rectangle")){
                        // The x must come after at least one character; input without one, or
                        // starting with it, changes nothing.
                        if(text.indexOf("x") > 0){
                          // The limit of -1 keeps a trailing empty part, so "10x" yields an empty
                          // height that fails parsing and shows the integer toast; parts after the
                          // second are ignored.
                          String [] sizeStr  = text.split("x", -1);
                          int w, h;
                          try {
                              w = Integer.parseInt(sizeStr[0]);
                              h = Integer.parseInt(sizeStr[1]);
                          } catch (NumberFormatException e) {
                              Toast.makeText(CustomizeActivity.this,"矩形宽高请输入整数,例如：10x10",Toast.LENGTH_SHORT).show();
                              return;
                          }
                          // Both sizes must be 1 up to the label size; millimetres become pixels
                          // as screen size over label size times value, so 10 mm on an 800-pixel,
                          // 40 mm box gives 200 pixels.
                          if(h > 0 && h <= CustomizeActivity.this.box_heigth && w > 0 && w <= CustomizeActivity.this.box_width){
                              JSONObject baseMap = CustomizeActivity.this.labelView.getBoxData();
                              int screenWidth = baseMap.getIntValue("width");
                              int screenHeight = baseMap.getIntValue("height");
                              float setWidth = ((float) screenWidth / CustomizeActivity.this.box_width) * w;
                              float setHeight = ((float) screenHeight / CustomizeActivity.this.box_heigth) * h;
                              CustomizeActivity.this.listData.getJSONObject(index).put("width", setWidth);
                              CustomizeActivity.this.listData.getJSONObject(index).put("height", setHeight);
                          }else if(h > CustomizeActivity.this.box_heigth){
                              Toast.makeText(CustomizeActivity.this,"矩形高度大于标签实际高度,请重新设置",Toast.LENGTH_SHORT).show();
                          }else if(w > CustomizeActivity.this.box_width){
                              Toast.makeText(CustomizeActivity.this,"矩形宽度大于标签实际宽度",Toast.LENGTH_SHORT).show();
                          }
                        }
                    }else if(type.equals("xline")){
                        int w;
                        try {
                            w = Integer.parseInt(text);
                        } catch (NumberFormatException e) {
                            Toast.makeText(CustomizeActivity.this,"请输入整数,例如：10",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Accepts 0 up to the label width and stores only the width; the line's
                        // thickness is kept.
                        if(w <= CustomizeActivity.this.box_width && w >= 0){
                            JSONObject baseMap = CustomizeActivity.this.labelView.getBoxData();
                            int screenWidth = baseMap.getIntValue("width");
                            float setWidth = ((float) screenWidth / CustomizeActivity.this.box_width) * w;
                            CustomizeActivity.this.listData.getJSONObject(index).put("width", setWidth);
                        }else{
                            Toast.makeText(CustomizeActivity.this,"横线宽度大于标签实际宽度,请重新设置",Toast.LENGTH_SHORT).show();
                        }

                    }else if(type.equals("yline")){
                        int h;
                        try {
                            h = Integer.parseInt(text);
                        } catch (NumberFormatException e) {
                            Toast.makeText(CustomizeActivity.this,"请输入整数,例如：10",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Accepts 0 up to the label height and stores only the height, converted
                        // as for xline.
                        if(h <= CustomizeActivity.this.box_heigth && h >= 0){
                            JSONObject baseMap = CustomizeActivity.this.labelView.getBoxData();
                            int screenHeight = baseMap.getIntValue("height");
                            float setHeight = ((float)  screenHeight / CustomizeActivity.this.box_heigth) * h;
                            CustomizeActivity.this.listData.getJSONObject(index).put("height", setHeight);
                        }else{
                            Toast.makeText(CustomizeActivity.this,"竖线高度大于标签实际高度,请重新设置",Toast.LENGTH_SHORT).show();
                        }

                    }else{
                        // Text, QR code and barcode edits replace only the "text" field; position
                        // and size are kept.
                        CustomizeActivity.this.listData.getJSONObject(index).put("text", text);
                    }
                }

                // Runs on every path that did not return early, including the out-of-range ones
                // that only showed a toast.
                CustomizeActivity.this.updateList();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Pattern.matches must match the whole string, so the leading and trailing .* let any single
     * character in the range 一 to 龥 return true. The dot does not match line terminators, so a
     * string with a newline returns false.
     */
    public static boolean containsChinese(String str) {
        String regex = ".*[一-龥].*";
        return Pattern.matches(regex, str);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves listData as JSON under "LableListData" for the recovery prompt in a later
        // onCreate, then broadcasts "LableEditEed-" plus the package name.
        SharedPreferencesUtil.getInstantiation(this).putString(this.listData.toJSONString(), "LableListData");
        sendBroadcast(new Intent("LableEditEed-" + getPackageName()));
    }
}
