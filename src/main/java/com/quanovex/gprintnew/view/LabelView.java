/*
 * Draws a label editor: a white rounded box sized to the label's millimetre width and height
 * across the screen width minus 80 px margins on each side, with millimetre rulers on its left and
 * bottom, then every item in listData drawn from its JSON fields. A caller supplies the items and
 * label size through setListData. A double tap runs selectIndex, which sets moveIndex to the item
 * under the finger and reports it through EventDataCallback; drags then shift textX/textY, which
 * onDraw copies into the selected item's x and y before framing it in red dashes. setUpdateData
 * resizes the selected item in steps scaled by materialProportion, and onDraw both reads and
 * writes the shared item objects.
 */
package com.quanovex.gprintnew.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.R;
import com.quanovex.gprintnew.utils.CodeUtils;

public class LabelView extends View {

    /**
     * Receives the index chosen by a double tap, or -1 when the tap hit nothing.
     */
    public interface EventDataCallback {
        public void dataUpdate(int index);
    }

    private Paint paint, framePaint;

    private int screen_width, screen_height;
    /**
     * Label size in millimetres; setListData replaces these from intent extras that default to the
     * same 40 x 20.
     */
    private int box_width = 40, box_height = 20;

    /**
     * Pixel height of the drawn box, kept in the label's aspect ratio against the drawn width
     * screen_width - 160; for a 40 x 20 mm label on a 1080 px screen, 20 / 40 * 920 = 460.
     */
    private float proportionHeight = 0;//高度按比例调整后高度

    /**
     * Set in setListData as box_width / (screen_width - 80); for an 80 mm label on a 1080 px
     * screen, 80 / 1000 = 0.08.
     */
    private float boxProportion = 0; //标签比例

    /**
     * 40 / box_width, so 1 for the default 40 mm label and 0.5 for an 80 mm one; every resize step
     * and the QR width are multiplied by it.
     */
    private float materialProportion = 0;//物料比例

    /**
     * Rewritten on every onDraw with the pixel x, y, width and height of the drawn label box, and
     * exposed through getBoxData.
     */
    JSONObject boxData = new JSONObject();

    /**
     * Items to draw, each a JSONObject with a "type" plus pixel x, y and type-specific fields such
     * as text, font, width, height, linewidth and levelWidth.
     */
    JSONArray listData = new JSONArray();

    /**
     * Finger position from the previous event, used to turn each ACTION_MOVE into a delta.
     */
    private float lastTouchX, lastTouchY;

    /**
     * Pixel position of the selected item: set to its origin on selection, shifted by drags, and
     * written into the item on every draw.
     */
    private float textX, textY;

    /**
     * Index into listData of the selected item; -1 means nothing is selected.
     */
    private int moveIndex = -1;

    private Handler handler;
    /**
     * Counts ACTION_UP events until the delayed runnable in onTouchEvent resets it to 0.
     */
    private int clickCount = 0;
    private EventDataCallback eventDataCallback;

    public LabelView(Context context) {
        super(context);
    }

    /**
     * Used when the view is inflated from a layout; it runs init, which sets up the paints and the
     * handler that the drawing and touch code use.
     */
    public LabelView(Context context, AttributeSet att) {
        super(context, att);
        init(context);
    }

    /**
     * Reads the screen width, computes the box height for the default 40 x 20 mm label, and
     * prepares a black text paint and a red 5 px frame paint dashed 10 px on, 10 px off.
     */
    private void init(Context mcontext) {

        paint = new Paint();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screen_width = dm.widthPixels;
        // The 160 is the two 80 px side margins that onDraw leaves around the box.
        proportionHeight = box_height / (float) box_width * (screen_width - 160);
        paint.setColor(Color.BLACK);
        framePaint = new Paint();
        framePaint.setColor(Color.RED);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(5);
        float[] dashValues = {10, 10};
        DashPathEffect dashPathEffect = new DashPathEffect(dashValues, 0);
        framePaint.setPathEffect(dashPathEffect);
        // A no-argument Handler runs posted tasks on the creating thread's looper, which is where
        // the double-tap timer runs.
        handler = new Handler();
    }

    //Drawable转换成Bitmap
    private Bitmap drawableToBitmap(Drawable drawable, int width, int height, int type) {
        Bitmap bitmap;
        // Type 1 forces a square from width; onDraw passes 2, so images keep both their width and
        // height.
        if (type == 1) {
            height = width;
        }
        // Uses ARGB_8888 so transparency survives, and the smaller RGB_565 only for an opaque
        // drawable.
        bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ?
                Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Without bounds the drawable would not be scaled to fill the bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    //重写ondraw画板上绘制画面
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Centres the box vertically; a 1200 px tall view with a 460 px box gives startY = 370.
        float startY = (getHeight() - proportionHeight) / 2;
        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);

        Paint mRecPaint = new Paint();
        mRecPaint.setColor(Color.BLACK);
        mRecPaint.setTextSize(50);
        String boxTitle = box_width + " mm" + " x " + box_height + " mm";
        float text_width = mRecPaint.measureText(boxTitle);
        // Right-aligns the size title with the box's right edge at screen_width - 80, 20 px above
        // the box.
        canvas.drawText(boxTitle, screen_width - text_width - 80, startY - 20, mRecPaint);

        // Stored on every draw, so boxData always matches the latest layout.
        boxData.put("x", 80);
        boxData.put("y", startY);
        boxData.put("width", screen_width - 160);
        boxData.put("height", proportionHeight);

        canvas.drawRoundRect(new RectF(80, startY, screen_width - 80, proportionHeight + startY), 10, 10, mPaint);
        //线段
        float heightSize = proportionHeight / box_height;
        float whithSize = (float) (screen_width - 160) / box_width;
        // Left ruler: a 10 px tick every millimetre, and every fifth millimetre a 20 px tick with
        // its number at x = 20, lowered by 6 px to sit beside the tick.
        for (int i = 0; i <= box_height; i++) {
            Paint mLPaint = new Paint();
            mLPaint.setStyle(Paint.Style.FILL);
            mLPaint.setColor(Color.BLACK);
            mLPaint.setAntiAlias(true);
            mLPaint.setStrokeWidth(2);
            if (i % 5 == 0) {
                canvas.drawLine(50, startY + i * heightSize, 70, startY + i * heightSize, mLPaint);
                paint.setTextSize(20);
                canvas.drawText("" + i, 20, startY + i * heightSize + 6, paint);
            } else {
                canvas.drawLine(60, startY + i * heightSize, 70, startY + i * heightSize, mLPaint);
            }
        }

        // Bottom ruler below the box: ticks start 10 px under the edge, reaching 30 px with a
        // number 70 px below every fifth millimetre.
        for (int i = 0; i <= box_width; i++) {
            Paint mLPaint = new Paint();
            mLPaint.setStyle(Paint.Style.FILL);
            mLPaint.setColor(Color.BLACK);
            mLPaint.setAntiAlias(true);
            mLPaint.setStrokeWidth(2);
            if (i % 5 == 0) {
                canvas.drawLine(80 + i * whithSize, startY + proportionHeight + 10, 80 + i * whithSize, startY + proportionHeight + 30, mLPaint);
                paint.setTextSize(20);
                canvas.drawText("" + i, 80 + i * whithSize - 6, startY + proportionHeight + 70, paint);
            } else {
                canvas.drawLine(80 + i * whithSize, startY + proportionHeight + 10, 80 + i * whithSize, startY + proportionHeight + 20, mLPaint);
            }
        }

        // Items are painted in list order, so later items cover earlier ones.
        for (int j = 0; j < listData.size(); j++) {
            JSONObject itemData = listData.getJSONObject(j);
            // Each item needs a non-null "type", because equals is called on it directly.
            if (itemData.getString("type").equals("text")) {
                int fontSize = itemData.getIntValue("font");
                paint.setTextSize(fontSize);
                Rect mRect = new Rect();
                paint.getTextBounds(itemData.getString("text"), 0, itemData.getString("text").length(), mRect);
                // The measured text height is stored back into the item under the key fontHeigt.
                itemData.put("fontHeigt", mRect.height());//记录字体高度
                // For the selected item the drag position is saved into x and y first, so it stays
                // put after selection changes; the text's y is its baseline, so the frame runs
                // from the baseline minus the text height to 10 px below it.
                if (moveIndex == j) {
                    itemData.put("x", textX);
                    itemData.put("y", textY);
                    canvas.drawText(itemData.getString("text"), textX, textY, paint);
                    float t_width = itemData.getFloatValue("x") + mRect.width();
                    float textHeight = mRect.height();
                    canvas.drawRect(itemData.getFloatValue("x") - 5, itemData.getFloatValue("y") - textHeight, t_width + 10,
                            itemData.getFloatValue("y") + 10, framePaint);
                } else {
                    canvas.drawText(itemData.getString("text"), itemData.getFloatValue("x"), itemData.getFloatValue("y"), paint);
                }
            } else if (itemData.getString("type").equals("qrcode")) {
                // The QR bitmap is rebuilt from the item's text and size on every draw.
                Bitmap qrcodeBitmap = CodeUtils.createQrcode(itemData.getString("text"),
                        itemData.getIntValue("width"), itemData.getIntValue("height"));
                if (moveIndex == j) {
                    itemData.put("x", textX);
                    itemData.put("y", textY);
                    canvas.drawBitmap(qrcodeBitmap, textX, textY, null);
                    float left = itemData.getFloatValue("x");
                    // The frame uses width for both sides because QR items keep width equal to
                    // height.
                    float right = itemData.getFloatValue("x") + itemData.getIntValue("width");
                    float bottom = itemData.getFloatValue("y") + itemData.getIntValue("width");
                    float top = itemData.getFloatValue("y");
                    canvas.drawRect(left, bottom, right, top, framePaint);
                } else {
                    canvas.drawBitmap(qrcodeBitmap, itemData.getFloatValue("x"), itemData.getFloatValue("y"), null);
                }
            } else if (itemData.getString("type").equals("barcode")) {
                // Barcodes are always requested in CODE_128 format.
                Bitmap barcodeBitmap = CodeUtils.createBarcode(itemData.getString("text"), "CODE_128", itemData.getIntValue("width"),
                        itemData.getIntValue("height"));
                if (moveIndex == j) {
                    itemData.put("x", textX);
                    itemData.put("y", textY);
                    canvas.drawBitmap(barcodeBitmap, textX, textY, null);
                    // The frame uses the bitmap's real size, not the stored width and height.
                    float barcode_width = itemData.getFloatValue("x") + barcodeBitmap.getWidth();
                    float barcode_height = itemData.getFloatValue("y");
                    float barcode_bottom = barcode_height + barcodeBitmap.getHeight();
                    canvas.drawRect(itemData.getFloatValue("x"), barcode_bottom, barcode_width, barcode_height, framePaint);
                } else {
                    canvas.drawBitmap(barcodeBitmap, itemData.getFloatValue("x"), itemData.getFloatValue("y"), null);
                }
            } else if (itemData.getString("type").equals("xline")) {
                // A horizontal line: width is its length and height is its stroke thickness,
                // centred on y; x and y are read before the selected branch replaces them.
                float startX = itemData.getFloatValue("x");
                float startLY = itemData.getFloatValue("y");
                int width = itemData.getIntValue("width");
                int l_height = itemData.getIntValue("height");
                Paint xLinePaint = new Paint();
                xLinePaint.setStyle(Paint.Style.FILL);
                xLinePaint.setColor(Color.BLACK);
                xLinePaint.setAntiAlias(true);
                xLinePaint.setStrokeWidth(l_height);
                if (moveIndex == j) {
                    itemData.put("x", textX);
                    itemData.put("y", textY);
                    canvas.drawLine(textX, textY, textX + width, textY, xLinePaint);
                    canvas.drawRect(textX - 10, textY - l_height - 10, textX + width + 10,
                            textY + 10, framePaint);
                } else {
                    canvas.drawLine(startX, startLY, startX + width, startLY, xLinePaint);
                }
            } else if (itemData.getString("type").equals("yline")) {
                // A vertical line: height is its length and width is its stroke thickness, centred
                // on x.
                float y_startX = itemData.getFloatValue("x");
                float y_startLY = itemData.getFloatValue("y");
                int y_width = itemData.getIntValue("width");
                int y_height = itemData.getIntValue("height");
                Paint yLinePaint = new Paint();
                yLinePaint.setStyle(Paint.Style.FILL);
                yLinePaint.setColor(Color.BLACK);
                yLinePaint.setAntiAlias(true);
                yLinePaint.setStrokeWidth(y_width);
                if (moveIndex == j) {
                    itemData.put("x", textX);
                    itemData.put("y", textY);
                    canvas.drawLine(textX, textY, textX, textY + y_height, yLinePaint);
                    canvas.drawRect(textX - y_width - 5, textY - 10, textX + y_width + 5,
                            textY + y_height + 10, framePaint);
                } else {
                    canvas.drawLine(y_startX, y_startLY, y_startX, y_startLY + y_height, yLinePaint);
                }
            } else if (itemData.getString("type").equals("rectangle")) {
                // An outlined rectangle whose border thickness is linewidth; the stroke is centred
                // on the edges.
                float r_startX = itemData.getFloatValue("x");
                float r_startLY = itemData.getFloatValue("y");
                int r_width = itemData.getIntValue("width");
                int r_height = itemData.getIntValue("height");
                int r_linewidth = itemData.getIntValue("linewidth");
                Paint r_paint = new Paint();
                r_paint.setColor(Color.BLACK);
                r_paint.setAntiAlias(true);
                r_paint.setStrokeWidth(r_linewidth);
                r_paint.setStyle(Paint.Style.STROKE);
                if (moveIndex == j) {
                    itemData.put("x", textX);
                    itemData.put("y", textY);
                    canvas.drawRect(textX, textY, textX + r_width, textY + r_height, r_paint);
                    canvas.drawRect(textX - 5, textY - 5, textX + r_width + 5,
                            textY + r_height + 5, framePaint);
                } else {
                    canvas.drawRect(r_startX, r_startLY, r_startX + r_width, r_startLY + r_height, r_paint);
                }
            } else if (itemData.getString("type").equals("image")) {
                // Every image item draws the printer_image resource scaled to the item's width and
                // height.
                Bitmap imageBitmap = drawableToBitmap(getResources().getDrawable(R.drawable.printer_image), itemData.getIntValue("width"),
                        itemData.getIntValue("height"), 2);
                if (moveIndex == j) {
                    itemData.put("x", textX);
                    itemData.put("y", textY);
                    canvas.drawBitmap(imageBitmap, textX, textY, null);
                    float i_width = itemData.getFloatValue("x") + imageBitmap.getWidth();
                    float i_height = itemData.getFloatValue("y");
                    float i_bottom = i_height + imageBitmap.getHeight();
                    canvas.drawRect(itemData.getFloatValue("x"), i_bottom, i_width, i_height, framePaint);
                } else {
                    canvas.drawBitmap(imageBitmap, itemData.getFloatValue("x"), itemData.getFloatValue("y"), null);
                }
            }

        }
    }

    /**
     * Returns the live array, so a caller's edits show up on the next redraw.
     */
    public JSONArray getListData() {
        return listData;
    }

    public JSONObject getBoxData() {
        return boxData;
    }

    //设置canvas数据
    public void setListData(JSONArray listData, Intent intent) {
        // The extras are millimetres, defaulting to 40 and 20.
        box_width = intent.getIntExtra("width", 40);
        box_height = intent.getIntExtra("height", 20);
        // The array is kept by reference, so this view and the caller share and change the same
        // item objects.
        this.listData = listData;
        // All derived sizes are recomputed for the new label; for 80 x 40 mm on 1080 px, the
        // height is 460, boxProportion 0.08 and materialProportion 0.5.
        proportionHeight = box_height / (float) box_width * (screen_width - 160);
        boxProportion = box_width / (float) (screen_width - 80);
        materialProportion = 40 / (float) box_width;
        Log.e("exportTsc", "== materialProportion==" + materialProportion);
        invalidate();
    }

    //通过按钮删除材料
    public void deleteItem() {
        // The range check keeps a stale index from removing the wrong item; after a removal
        // nothing is selected.
        if (moveIndex >= 0 && listData.size() > 0 && moveIndex < listData.size()) {
            listData.remove(moveIndex);
            moveIndex = -1;
            invalidate();
        }
    }

    public int getMoveIndex() {
        return moveIndex;
    }

    /**
     * Selects an item from outside the view; x and y become the position where it is drawn from
     * then on.
     */
    public void setSelectMoveIndex(int mIndex, float x, float y) {
        moveIndex = mIndex;
        textX = x;
        textY = y;
        invalidate();
    }

    //更新界面
    public void updateView() {
        invalidate();
    }

    //可选调整项的长宽
    public void setUpdateData(int tag, Activity mActivity, int materialType) {
        // Without a selection a toast is shown and nothing changes.
        if(moveIndex == -1){
            Toast.makeText(mActivity, "请先选择物料,再进行操作", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject itemData = listData.getJSONObject(moveIndex);
        String type = itemData.getString("type");
        // For materialType 0, tags 0 to 3 run both the generic step (text font, QR level, barcode
        // size) and the width or height step, each touching only the types it handles, so tag 0 on
        // a barcode shrinks both of its dimensions. Tags 4 and 5 change linewidth; other tags only
        // redraw.
        if (materialType == 0) {
            switch (tag) {
                case 0: //减小高度
                    reduce(type, itemData);
                    reduceHight(type, itemData);
                    break;
                case 1: //增加高度
                    increase(type, itemData);
                    increaseHight(type, itemData);
                    break;
                case 2: //减小宽度
                    reduce(type, itemData);
                    reduceWidth(type, itemData);
                    break;
                case 3: //增加宽度
                    increase(type, itemData);
                    increaseWidth(type, itemData);
                    break;
                case 4: //线条变宽
                    setRectangleLineWidth(itemData);
                    break;
                case 5: //线条变窄
                    setRectangleLineNarrow(itemData);
                    break;
            }
        } else if (materialType == 1) {
            switch (tag) {
                case 0: //线条变宽
                    setRectangleLineWidth(itemData);
                    break;
                case 1: //线条变窄
                    setRectangleLineNarrow(itemData);
                    break;
            }
        }
        invalidate();

    }

    //矩形线条宽度增加
    private void setRectangleLineWidth(JSONObject itemData) {
        // Grows by 1 with no upper limit.
        int linewidth = itemData.getIntValue("linewidth");
        itemData.put("linewidth", linewidth + 1);
    }

    //矩形宽度线条变窄
    private void setRectangleLineNarrow(JSONObject itemData) {
        int linewidth = itemData.getIntValue("linewidth");
        // Only a value above 5 is decremented, so it stops at 5 and values of 5 or less stay as
        // they are.
        if (linewidth > 5) {
            itemData.put("linewidth", linewidth - 1);
        }
    }

    //减小宽度
    private void reduceWidth(String type, JSONObject itemData) {
        if (type.equals("image") || type.equals("rectangle")) {
            // Step is 3 * materialProportion, so 3 px on a 40 mm label; a result under 5 is
            // dropped and the width stays.
            float width = itemData.getFloatValue("width") - 3 * materialProportion;
            if (width >= 5) {
                itemData.put("width", width);
            }
        } else if (type.equals("xline")) {
            float x_width = itemData.getFloatValue("width") - 3 * materialProportion;
            if (x_width >= 5) {
                itemData.put("width", x_width);
            }
        } else if (type.equals("yline")) {
            // A vertical line's width is its thickness, so it steps by only materialProportion;
            // the limit checks the current value, so with a step of 1, 6 becomes 5 and then stops.
            float y_width = itemData.getFloatValue("width");
            if (y_width > 5) {
                itemData.put("width", y_width - materialProportion);
            }

        }
    }

    //增加宽度
    private void increaseWidth(String type, JSONObject itemData) {
        if (type.equals("image") || type.equals("rectangle")) {
            itemData.put("width", itemData.getFloatValue("width") + 3 * materialProportion);
        } else if (type.equals("xline")) {
            float x_width = itemData.getFloatValue("width");
            itemData.put("width", x_width + 3 * materialProportion);
        } else if (type.equals("yline")) {
            float y_width = itemData.getFloatValue("width");
            itemData.put("width", y_width + materialProportion);
        }
    }

    //减小高度
    private void reduceHight(String type, JSONObject itemData) {
        // Image and rectangle heights shrink by 3 * materialProportion and are kept only if the
        // result is 5 or more.
        if (type.equals("image") || type.equals("rectangle")) {
            float height = itemData.getFloatValue("height") - 3 * materialProportion;
            if (height >= 5) {
                itemData.put("height", height);
            }
        } else if (type.equals("xline")) {
            // A horizontal line's height is its thickness, so it uses the small step and the same
            // check on the current value as the vertical line's width.
            float x_height = itemData.getFloatValue("height");
            if (x_height > 5) {
                itemData.put("height", x_height - materialProportion);
            }
        } else if (type.equals("yline")) {
            // A vertical line's height is its length, so it uses the larger step.
            float y_height = itemData.getFloatValue("height") - 3 * materialProportion;
            if (y_height >= 5) {
                itemData.put("height", y_height);
            }
        }
    }

    //增加高度
    private void increaseHight(String type, JSONObject itemData) {
        // Heights grow with no upper limit, by 3 * materialProportion, or by materialProportion
        // for a horizontal line's thickness.
        if (type.equals("image") || type.equals("rectangle")) {
            itemData.put("height", itemData.getFloatValue("height") + 3 * materialProportion);
        } else if (type.equals("xline")) {
            float x_height = itemData.getFloatValue("height");
            itemData.put("height", x_height + materialProportion);
        } else if (type.equals("yline")) {
            float y_height = itemData.getFloatValue("height");
            itemData.put("height", y_height + 3 * materialProportion);
        }
    }

    //加
    private void increase(String type, JSONObject itemData) {
        if (type.equals("text")) {
            // Font moves by 2 * materialProportion and is stored only if the result is at least 74
            // * materialProportion; on a 40 mm label 76 shrinks to 74, then 72 is refused, and the
            // same floor applies when growing.
            float font = itemData.getFloatValue("font") + 2 * materialProportion;
            if (font >= 74 * materialProportion) {
                itemData.put("font", font);
            }
        } else if (type.equals("qrcode")) {
            // QR sizes are 10 levels from 1 to 10; a step changes the level by one and sets width
            // and height to that level's size.
            int levelWidth = itemData.getIntValue("levelWidth");
            if (levelWidth >= 1 && levelWidth < 10) {
                int newLevelWidth = levelWidth + 1;
                int qrcodeWidth = setQrcodeWidth(newLevelWidth);
                itemData.put("width", qrcodeWidth);
                itemData.put("height", qrcodeWidth);
                itemData.put("levelWidth", newLevelWidth);
            }
        } else if (type.equals("barcode")) {
            float height = itemData.getFloatValue("height");
            float width = itemData.getFloatValue("width");
            itemData.put("width", width + 3 * materialProportion);
            // Height scales with the width to keep the barcode's aspect ratio: width 200 and
            // height 80 with a step of 3 become 203 and 81.2.
            itemData.put("height", height / width * (width + 3 * materialProportion));
        }
    }

    //减
    private void reduce(String type, JSONObject itemData) {
        if (type.equals("text")) {
            float font = itemData.getFloatValue("font") - 2 * materialProportion;
            if (font >= 74 * materialProportion) {
                itemData.put("font", font);
            }
        } else if (type.equals("qrcode")) {
            int levelWidth = itemData.getIntValue("levelWidth");
            if (levelWidth > 1 && levelWidth <= 10) {
                int newLevelWidth = levelWidth - 1;
                int qrcodeWidth = setQrcodeWidth(newLevelWidth);
                itemData.put("width", qrcodeWidth);
                itemData.put("height", qrcodeWidth);
                itemData.put("levelWidth", newLevelWidth);
            }
        } else if (type.equals("barcode")) {
            float height = itemData.getFloatValue("height");
            float width = itemData.getFloatValue("width");
            // The barcode shrinks only while its new width stays at least 5.
            if (width - 3 * materialProportion >= 5) {
                itemData.put("width", width - 3 * materialProportion);
                itemData.put("height", height / width * (width - 3 * materialProportion));
            }
        }
    }

    private int setQrcodeWidth(int levelWidth) {
        // Turns a QR level into a pixel size: pixels per millimetre times 2, 5, 8, 10, 13, 16, 19,
        // 21, 24 or 27 mm, then times materialProportion and truncated. At 23 px/mm, level 3 gives
        // 184; on an 80 mm label, 11.5 px/mm times 8 times 0.5 gives 46. Levels outside 1 to 10
        // give 0.
        float whithSize = (float) (screen_width - 160) / box_width;
        float newqrcodeWidth = 0f;
        switch (levelWidth) {
            case 1:
                newqrcodeWidth = whithSize * 2;
                break;
            case 2:
                newqrcodeWidth = whithSize * 5;
                break;
            case 3:
                newqrcodeWidth = whithSize * 8;
                break;
            case 4:
                newqrcodeWidth = whithSize * 10;
                break;
            case 5:
                newqrcodeWidth = whithSize * 13;
                break;
            case 6:
                newqrcodeWidth = whithSize * 16;
                break;
            case 7:
                newqrcodeWidth = whithSize * 19;
                break;
            case 8:
                newqrcodeWidth = whithSize * 21;
                break;
            case 9:
                newqrcodeWidth = whithSize * 24;
                break;
            case 10:
                newqrcodeWidth = whithSize * 27;
                break;
        }

        return (int) (newqrcodeWidth * materialProportion);

    }

    public void setEventDataCallback(EventDataCallback dataCallback) {
        eventDataCallback = dataCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The coordinates are captured by the delayed runnable created on ACTION_UP.
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves textX/textY by the finger's delta; onDraw uses them only while an item is
                // selected.
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;
                textX += dx;
                textY += dy;
                invalidate();
                lastTouchX = x;
                lastTouchY = y;
                break;
            // Double-tap detection: each up adds a count and posts a 300 ms check. The first check
            // to run clears every pending one and resets the count, so it uses its own tap's
            // coordinates. Two ups inside the window select at the first up's point; three ups
            // select nothing.
            case MotionEvent.ACTION_UP:
                clickCount++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (clickCount == 2) {
                            Log.e("drawableToBitamp", "==处理双击事件===");
                            selectIndex(x, y);
                        }
                        handler.removeCallbacksAndMessages(null);
                        clickCount = 0;
                    }
                }, 300);
                break;
        }
        // Returning true keeps ACTION_MOVE and ACTION_UP coming after ACTION_DOWN.
        return true;
    }

    //双击事件
    private void selectIndex(float x, float y) {
        for (int j = 0; j < listData.size(); j++) {
            JSONObject itemData = listData.getJSONObject(j);
            float start_x = itemData.getFloatValue("x");
            float start_y = itemData.getFloatValue("y");
            if (itemData.getString("type").equals("text")) {
                Rect mRect = new Rect();
                int fontSize = itemData.getIntValue("font");
                paint.setTextSize(fontSize);
                paint.getTextBounds(itemData.getString("text"), 0, itemData.getString("text").length(), mRect);
                float t_width = start_x + mRect.width();
                float t_height = start_y + mRect.height();
                // Text y is the baseline, so the box spans |y - height| to y + height; y 300 with
                // height 40 gives 260 to 340.
                float startTY = Math.abs(start_y - mRect.height());
                if (x >= start_x && x <= t_width
                        && y >= startTY && y <= t_height) {
                    moveIndex = j;
                    textX = start_x;
                    textY = start_y;
                    break;
                } else {
                    moveIndex = -1;
                }
            } else if (itemData.getString("type").equals("qrcode") || itemData.getString("type").equals("image")) {
                // QR and image items are tested as squares of side width.
                int q_width = itemData.getIntValue("width");
                if (x >= start_x && x <= start_x + q_width && y >= start_y
                        && y < start_y + q_width) {
                    textX = start_x;
                    textY = start_y;
                    moveIndex = j;
                    break;
                } else {
                    moveIndex = -1;
                }
            } else if (itemData.getString("type").equals("barcode") || itemData.getString("type").equals("rectangle")) {
                int b_width = itemData.getIntValue("width");
                int b_height = itemData.getIntValue("height");
                if (x >= start_x && x <= start_x + b_width && y >= start_y
                        && y < start_y + b_height) {
                    textX = start_x;
                    textY = start_y;
                    moveIndex = j;
                    break;
                } else {
                    moveIndex = -1;
                }
            } else if (itemData.getString("type").equals("xline") || itemData.getString("type").equals("yline")) {
                // Lines are tested against a width by height box starting at x, y.
                int b_width = itemData.getIntValue("width");
                int b_height = itemData.getIntValue("height");
                if (x >= start_x && x <= start_x + b_width && y >= start_y
                        && y < start_y + b_height) {
                    textX = start_x;
                    textY = start_y;
                    moveIndex = j;
                    break;
                } else {
                    moveIndex = -1;
                }
            }
        }
        // setEventDataCallback must have been called before any double tap, because the callback
        // is invoked here with no check.
        eventDataCallback.dataUpdate(moveIndex);
        invalidate();
    }
}
