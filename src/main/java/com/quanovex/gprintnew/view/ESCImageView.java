/*
 * A View that draws a label template from a JSON array onto its canvas, dispatching on each item's
 * type: text, qrcode, barcode, xline, yline, rectangle or image. Positions and sizes come straight
 * from the item and are not scaled to the view. On every onDraw, codes are regenerated through
 * CodeUtils and images reloaded through POSXPrint.getbitmap. setData swaps the array and schedules
 * a redraw.
 */
package com.quanovex.gprintnew.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.POSXPrint;
import com.quanovex.gprintnew.utils.CodeUtils;

//把标签模板数据绘制到 Canvas 上(不依赖布局尺寸)
public class ESCImageView extends View {

    /**
     * Starts empty, so onDraw draws nothing before setData is called.
     */
    private JSONArray listData = new JSONArray();

    public ESCImageView(Context context) {
        super(context);
    }

    //设置模板数据
    public void setData(JSONArray data) {
        listData = data;
        // invalidate schedules onDraw for the next frame and must be called on the UI thread.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int j = 0; j < listData.size(); j++) {
            JSONObject itemData = listData.getJSONObject(j);
            String type = itemData.getString("type");
            // Missing numeric keys read as 0.
            float x = itemData.getFloatValue("x");
            float y = itemData.getFloatValue("y");
            int width = itemData.getIntValue("width");
            int height = itemData.getIntValue("height");
            if ("text".equals(type)) {
                String text = itemData.getString("text");
                Paint paint = new Paint();
                paint.setColor(Color.BLACK);
                // font is the text size in pixels.
                paint.setTextSize(itemData.getIntValue("font"));
                // y is the text baseline, so text with y 0 is drawn almost entirely above the
                // view.
                canvas.drawText(text, x, y, paint);
            } else if ("qrcode".equals(type)) {
                // A null bitmap, from content ZXing cannot encode, is skipped rather than drawn.
                Bitmap qrcodeBitmap = CodeUtils.createQrcode(itemData.getString("text"), width, height);
                if (qrcodeBitmap != null) {
                    canvas.drawBitmap(qrcodeBitmap, x, y, null);
                }
            } else if ("barcode".equals(type)) {
                // Barcodes are always drawn as CODE_128, whatever the item contains.
                Bitmap barcodeBitmap = CodeUtils.createBarcode(itemData.getString("text"), "CODE_128", width, height);
                if (barcodeBitmap != null) {
                    canvas.drawBitmap(barcodeBitmap, x, y, null);
                }
            } else if ("xline".equals(type)) {
                // For a horizontal line, height is the stroke thickness and width is the length;
                // yline swaps these roles. Example: x 10, y 5, width 100, height 2 draws a 2-pixel
                // line from (10,5) to (110,5).
                Paint linePaint = linePaint(height, Paint.Style.FILL);
                canvas.drawLine(x, y, x + width, y, linePaint);
            } else if ("yline".equals(type)) {
                Paint linePaint = linePaint(width, Paint.Style.FILL);
                canvas.drawLine(x, y, x, y + height, linePaint);
            } else if ("rectangle".equals(type)) {
                // Outline thickness comes from linewidth, while width and height give the
                // rectangle's size.
                Paint rectPaint = linePaint(itemData.getIntValue("linewidth"), Paint.Style.STROKE);
                canvas.drawRect(x, y, x + width, y + height, rectPaint);
            } else if ("image".equals(type)) {
                String image = itemData.getString("image");
                if (TextUtils.isEmpty(image)) {
                    // An item with no image path is skipped.
                    continue;
                }
                Bitmap bitmap = POSXPrint.getbitmap(image);
                if (bitmap != null) {
                    // A null source rect draws the whole image stretched into the width by height
                    // box, so its aspect ratio is not kept.
                    canvas.drawBitmap(bitmap, null, new RectF(x, y, x + width, y + height), null);
                }
            }
        }
    }

    //黑色线条画笔
    private Paint linePaint(float strokeWidth, Paint.Style style) {
        Paint paint = new Paint();
        paint.setStyle(style);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }
}
