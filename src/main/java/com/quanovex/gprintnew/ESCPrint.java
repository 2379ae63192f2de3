/*
 * Builds printer command bytes from a JSON print job, using the printer library's EscCommand
 * builder. setPrinter splits the "ESC" payload into one or more receipts and calls
 * sendReceiptWithResponse once for each, collecting one byte vector per receipt.
 * sendReceiptWithResponse initializes the printer and applies job-wide settings and raw bytes. It
 * then walks the entries in order, appending text, styles, images, codes, feeds and cuts to one
 * shared EscCommand, so a setting made by one entry can carry into later entries. The static
 * helpers below load bitmaps from URLs, file paths or base64 data URIs, and measure text width for
 * two-column alignment.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.command.EscCommand;
import com.gprinter.command.EscCommand.ENABLE;
import com.gprinter.command.EscCommand.FONT;
import com.gprinter.command.EscCommand.HEIGHT_ZOOM;
import com.gprinter.command.EscCommand.JUSTIFICATION;
import com.gprinter.command.EscCommand.UNDERLINE_MODE;
import com.gprinter.command.EscCommand.WIDTH_ZOOM;
import com.gprinter.command.LabelCommand;
import com.quanovex.gprintnew.view.ESCImageView;
import com.taobao.weex.WXEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

public class ESCPrint {
  /**
   * All members are static, so the class is never instantiated.
   */
  private ESCPrint() {}

  /**
   * The type of the first element of "ESC" decides the layout. An object means the whole array is
   * one receipt. An array means each inner array is a separate receipt. A missing or empty "ESC"
   * returns an empty array, and nothing is built.
   */
  public static JSONArray setPrinter(JSONObject json,Context context) {
    JSONArray resultArr = new JSONArray();
    JSONArray array = json.getJSONArray("ESC");
    int openbox = json.getIntValue("openbox");
    if (array != null && array.size() > 0) {
      if (array.get(0) instanceof JSONObject) {
        // The receipt's byte vector is wrapped in a one-element array, so callers handle both
        // layouts the same way.
        resultArr.add(sendReceiptWithResponse(json, openbox, context));
        return resultArr;
      } else if (array.get(0) instanceof JSONArray) {
        for (int i = 0; i<array.size();i++) {
          JSONObject res = new JSONObject();
          if (array.getJSONArray(i) != null) {
            // Each receipt copies all top-level keys, such as margins and addArrayCmd, then
            // replaces "ESC" with its own entry list. Every receipt is therefore built with the
            // same job-wide settings.
            res.putAll(json);
            res.put("ESC", array.getJSONArray(i));
            // The same openbox value is passed for every receipt, so a drawer pulse is emitted
            // once per receipt, not once per job.
            resultArr.add(sendReceiptWithResponse(res, openbox, context));
          }
        }
        return resultArr;
      }
    }
    return resultArr;
  }

  /**
   * Returns the raw command bytes and sends nothing itself. openbox 1 adds the drawer pulse before
   * the content, 2 adds it after, and any other value adds none. "ESC" must be present here,
   * because the entry loop reads its size.
   */
  public static Vector<Byte> sendReceiptWithResponse(JSONObject json, int openbox,
                                                  Context context) {

    JSONArray escArray = json.getJSONArray("ESC");


    EscCommand esc = new EscCommand();
    // Initialization must come first so that margins, raw bytes and entry settings apply on top of
    // a reset printer state.
    esc.addInitializePrinter();// 初始化设备

    if (openbox == 1) {// 打印前发送钱箱脉冲
      esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);
    }
    // Margin and area width are truncated to short. They are sent only when present, so an absent
    // key keeps the printer's current value.
    Integer leftMargin = json.getInteger("leftMargin");
    if (leftMargin != null) {
      esc.addSetLeftMargin(leftMargin.shortValue());
    }
    Integer printingAreaWidth = json.getInteger("printingAreaWidth");
    if (printingAreaWidth != null) {
      esc.addSetPrintingAreaWidth(printingAreaWidth.shortValue());
    }
    //自定义指令
    JSONArray addArrayCmd = json.getJSONArray("addArrayCmd");

    // Each inner array is appended byte by byte with no checks. Each int is narrowed to a byte, so
    // 255 becomes -1 with the same bits and 256 becomes 0. Every inner element must be an array,
    // or the getJSONArray call fails.
    if (addArrayCmd!= null) {
      for(int v=0; v< addArrayCmd.size();v++) {
        JSONArray array = addArrayCmd.getJSONArray(v);
        for(int i=0; i<array.size();i++){
          byte b =(byte) array.getIntValue(i);
          esc.getCommand().add(b);
        }
      }
    }
    // Entries are handled strictly in order. Within one entry, the blocks below also run in a
    // fixed order: position and styles, then text, then images, then codes, then feed, cut and
    // sound.
    for (int x=0; x < escArray.size(); x++) {

      JSONObject job = escArray.getJSONObject(x);
      String font = job.getString("font");
      String bottom = job.getString("bottom");
      String bottomPoint = job.getString("bottomPoint");
      String center = job.getString("center");
      JSONArray left = job.getJSONArray("left");
      String text = job.getString("text");
      JSONArray title = job.getJSONArray("title");
      String image = job.getString("image");
      String width = job.getString("width");
      String barcode = job.getString("barcode");
      String type = job.getString("type");
      String height = job.getString("height");
      String position = job.getString("position");
      String qrcode = job.getString("qrcode");
      String size = job.getString("size");
      String cut = job.getString("cut");
      int mode = job.getIntValue("mode");
      String errorlevel = job.getString("errorlevel");
      int reversemode = job.getIntValue("reversemode");
      int rightspacing = job.getIntValue("rightspacing");
      String pageWidth = job.getString("pageWidth");
      // The character-set name is looked up by enum constant name at the valueOf call below. A
      // value that matches no constant throws IllegalArgumentException. The "CHINA" default
      // applies only when the key is absent.
      String aChar = job.getString("char");
      if (aChar == null) {
        aChar = "CHINA";
      }
      int rotatin = job.getIntValue("rotatin");
      int zoom = job.getIntValue("zoom");
      int lineSpacing = job.getIntValue("lineSpacing");

      // An empty or missing errorlevel falls back to "L", so the QR block always has a level to
      // compare.
      if (TextUtils.isEmpty(errorlevel)) {
        errorlevel = "L";
      }
      int hor = job.getIntValue("hor");
      int ver = job.getIntValue("ver");
      // Motion units are changed only when hor is positive. Otherwise the units from an earlier
      // entry, or the printer's defaults, stay in effect.
      if(hor > 0) {
        esc.addSetHorAndVerMotionUnits((byte) hor, (byte) ver);
      }

      // A missing "positionLeft" reads as 0, so every entry resets the absolute print position.
      esc.addSetAbsolutePrintPosition(job.getShortValue("positionLeft"));
      JSONArray addArrayCmd1 = job.getJSONArray("addArrayCmd");
      if(addArrayCmd1 != null) {
        for(int v=0; v< addArrayCmd1.size();v++) {
          // Unlike the job-wide raw commands, entries that are not arrays are skipped here rather
          // than failing.
          if (addArrayCmd1.get(v) instanceof JSONArray) {
            JSONArray array = addArrayCmd1.getJSONArray(v);
            for (int i = 0; i < array.size(); i++) {
              byte b = (byte) array.getIntValue(i);
              esc.getCommand().add(b);
            }
          }
        }
      }
      // Rotation is set on every entry, so an entry without "rotatin" turns rotation off again.
      esc.addTurn90ClockWiseRotatin(rotatin==0? ENABLE.OFF : ENABLE.ON);


      // Style commands are sent only when "font" is given. An entry without "font" inherits bold,
      // underline, size, reverse mode and spacing from the previous entry.
      if(!TextUtils.isEmpty(font)) {
        esc.addTurnUnderlineModeOnOrOff(UNDERLINE_MODE.OFF);
        esc.addSelectInternationalCharacterSet(EscCommand.CHARACTER_SET.valueOf(aChar));
        if(reversemode > 0) {
          esc.addTurnReverseModeOnOrOff(reversemode==0? ENABLE.OFF : ENABLE.ON);
        } else {
          esc.addTurnReverseModeOnOrOff(ENABLE.OFF);
        }
        if(rightspacing>0) {
          esc.addSetRightSideCharacterSpacing((byte) rightspacing);
        } else {
          esc.addSetRightSideCharacterSpacing((byte) 0);
        }


        // Styles are reset to plain before the matches below. An unrecognized font value therefore
        // prints plain, and at most one of the exact matches adds its mode on top.
        esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF,
          ENABLE.OFF, ENABLE.OFF);// 取消倍高倍宽
        esc.addSetCharcterSize(WIDTH_ZOOM.MUL_1, HEIGHT_ZOOM.MUL_1);// 设置标准倍宽倍高
        if(font.equals("bold")) {
          esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF,
            ENABLE.OFF, ENABLE.OFF);
        }
        if(font.equals("max")) {
          esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.ON,
            ENABLE.ON, ENABLE.OFF);// 设置为倍高倍宽
          esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);
        }
        if(font.equals("underline")) {
          esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF,
            ENABLE.OFF, ENABLE.ON);
        }
        if(font.equals("max|underline")) {
          esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF,
            ENABLE.OFF, ENABLE.ON);
          esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);
        }
        if(font.equals("underline|bold")) {
          esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF,
            ENABLE.OFF, ENABLE.ON);
        }
      }
      // The third byte of the three-byte user command is chosen from zoom. For example, zoom 3
      // gives 0x13, while any value above 7 gives 0x10. A zoom of 0 or below sends nothing.
      if(zoom>0) {
        byte[] datas = {0x1D, 0x21, 0x00};
        switch (zoom) {
          case 1:
            datas[2] = 0x11;
            break;
          case 2:
            datas[2] = 0x12;
            break;
          case 3:
            datas[2] = 0x13;
            break;
          case 4:
            datas[2] = 0x14;
            break;
          case 5:
            datas[2] = 0x15;
            break;
          case 6:
            datas[2] = 0x16;
            break;
          case 7:
            datas[2] = 0x17;
            break;
          default:
            datas[2] = 0x10;
            break;
        }
        esc.addUserCommand(datas);
      }
      Integer widthZoom = job.getInteger("widthZoom");
      Integer heightZoom = job.getInteger("heightZoom");
      // Both factors must lie between 1 and 8 to build the enum names. For example, 2 and 3 select
      // MUL_2 width and MUL_3 height. This runs after the font block, so it overrides the size the
      // font chose.
      if(widthZoom != null && heightZoom != null) {
        if(widthZoom>0 && widthZoom<9 && heightZoom>0 && heightZoom<9) {
          WIDTH_ZOOM wi = WIDTH_ZOOM.valueOf("MUL_" + widthZoom);
          HEIGHT_ZOOM he = HEIGHT_ZOOM.valueOf("MUL_" + heightZoom);
          esc.addSetCharcterSize(wi, he);
        }
      }

      // An unrecognized alignment sends no justification command and keeps the previous one. An
      // empty or missing value forces left alignment.
      if (!TextUtils.isEmpty(center)) {
        if (center.equals("center")) {
          esc.addSelectJustification(JUSTIFICATION.CENTER);
        } else if (center.equals("left")) {
          esc.addSelectJustification(JUSTIFICATION.LEFT);
        } else if (center.equals("right")) {
          esc.addSelectJustification(JUSTIFICATION.RIGHT);
        }
      } else {
        esc.addSelectJustification(JUSTIFICATION.LEFT);
      }
      if (!TextUtils.isEmpty(text)) {
        String charsetName = job.getString("charsetName");
        if (TextUtils.isEmpty(charsetName)) {
          esc.addText(text);
        } else {
          esc.addText(text, charsetName);
        }
      }
      // Each line item sets its own style and size before its text, but the settings persist into
      // the next item and into later entries.
      JSONArray lineTextArray = job.getJSONArray("lineTextArray");
      if(lineTextArray != null) {
        for(int i =0;i<lineTextArray.size();i++) {
          JSONObject lineTextJson = lineTextArray.getJSONObject(i);
          if(i == 0) {
            // Motion units are set once before the first line item only.
            esc.addSetHorAndVerMotionUnits((byte) 43, (byte) 0);
          }
          int lreversemode = lineTextJson.getIntValue("reversemode");
          // Reverse mode is only switched on here and never switched off, so it stays on for the
          // following items.
          if(lreversemode > 0) {
            esc.addTurnReverseModeOnOrOff(lreversemode==0? ENABLE.OFF : ENABLE.ON);
          }
          String lfont = lineTextJson.getString("font");
          if(!TextUtils.isEmpty(lfont)) {
            if(lfont.equals("bold")) {
              esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF,
                ENABLE.OFF, ENABLE.OFF);
            }else if(lfont.equals("underline")) {
              esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF,
                ENABLE.OFF, ENABLE.ON);
            }else if(lfont.equals("underline|bold")) {
              esc.addSelectPrintModes(FONT.FONTA, ENABLE.ON, ENABLE.OFF,
                ENABLE.OFF, ENABLE.ON);
            } else if(lfont.equals("max")) {
              esc.addSetCharcterSize(WIDTH_ZOOM.MUL_2, HEIGHT_ZOOM.MUL_2);
            }else {
              esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF,
                ENABLE.OFF, ENABLE.OFF);// 取消倍高倍宽
              esc.addSetCharcterSize(WIDTH_ZOOM.MUL_1, HEIGHT_ZOOM.MUL_1);// 设置标准倍宽倍高
            }
          } else {
            esc.addSelectPrintModes(FONT.FONTA, ENABLE.OFF, ENABLE.OFF,
              ENABLE.OFF, ENABLE.OFF);// 取消倍高倍宽
            esc.addSetCharcterSize(WIDTH_ZOOM.MUL_1, HEIGHT_ZOOM.MUL_1);// 设置标准倍宽倍高
          }

          int lwidthZoom = lineTextJson.getIntValue("widthZoom");
          int lheightZoom = lineTextJson.getIntValue("heightZoom");
          // Missing per-line zoom values read as 0 and fail the range check, so the size chosen by
          // the font branch stays.
          if(lwidthZoom>0 && lwidthZoom<9 && lheightZoom>0 && lheightZoom<9) {
            WIDTH_ZOOM wi = WIDTH_ZOOM.valueOf("MUL_" + lwidthZoom);
            HEIGHT_ZOOM he = HEIGHT_ZOOM.valueOf("MUL_" + lheightZoom);
            esc.addSetCharcterSize(wi, he);
          }

          String charset = lineTextJson.getString("charsetName");
          if(TextUtils.isEmpty(charset)) {
            esc.addText(lineTextJson.getString("text"));
          }else {
            esc.addText(lineTextJson.getString("text"), charset);
          }
        }
      }

      // The text is rendered into a bitmap with the application context, not the passed-in
      // context. The bitmap's own pixel width is used instead of the "width" key.
      String customText = job.getString("customText");
      if(!TextUtils.isEmpty(customText)) {
        float fontSize = job.getFloatValue("fontSize");
        String fontPath = job.getString("fontPath");
        boolean strikeline = job.getBooleanValue("strikeline");
        boolean ubderline = job.getBooleanValue("ubderline");
        boolean bole = job.getBooleanValue("bole");
        Bitmap itembitmap = Utils.getXmlBitmap(WXEnvironment.getApplication().getApplicationContext(),customText, fontSize,fontPath, strikeline, ubderline,bole);
        if(itembitmap!= null) {

          float rotation = job.getFloatValue("rotation");
          if(rotation > 0) {
            itembitmap = Utils.setRotationBitmap(itembitmap, rotation);
          }
          // The image blocks read "type" as an integer: empty or 0 for raster, 1 and 2 for the two
          // other draw calls. Any other number prints nothing. A non-numeric type throws
          // NumberFormatException, so an entry cannot combine an image with a named barcode type.
          int type1=0;
          if (TextUtils.isEmpty(type)) {
            type1=0;
          } else {
            type1 = Integer.parseInt(type);
          }
          if (type1 == 0) {
            esc.addRastBitImage(itembitmap, itembitmap.getWidth(), mode);
          } else if (type1 == 1) {
            esc.drawImage(itembitmap, itembitmap.getWidth());
          } else if (type1 == 2) {
            esc.drawJpgImage(itembitmap, itembitmap.getWidth());
          }
          // The bitmap is recycled after its pixels have been encoded into the command, which
          // frees pixel memory right away.
          itembitmap.recycle();
        }
      }


      //两个文本 多个文本
      if(title!= null && !title.isEmpty() && left!=null) {
        // Each title is printed at its own absolute position: the left value times 4.2, truncated
        // to short. For example, left 10 gives position 42. "left" must have at least as many
        // entries as "title".
        for (int z = 0; z < title.size(); z++) {
          int left1 = left.getInteger(z);
          // A left value of 0 first sets both motion units to 0, before the position is set.
          if(left1 == 0) {
            esc.addSetHorAndVerMotionUnits((byte) 0, (byte) 0);
          }
          esc.addSetAbsolutePrintPosition((short) (left1 *4.2));

          String charsetName = job.getString("charsetName");
          if (TextUtils.isEmpty(charsetName)) {
            esc.addText(title.getString(z));
          } else {
            esc.addText(title.getString(z), charsetName);
          }
        }
      }

      // Only the length of pageWidth is used, not its content. The gap is that length minus the
      // display widths of both strings. For example, a 32-character pageWidth with "Total" and
      // "12.00" gives 22 spaces. A gap of zero or less joins the strings with no padding.
      if(!TextUtils.isEmpty(pageWidth) && title!=null && title.size()==2){//两边对齐
        String content0 = title.getString(0);
        String content1 = title.getString(1);

        int n = pageWidth.length() - getStrlength(content0) - getStrlength(content1);

        String str = "";
        for (int k = 0; k < n; k++) {
          str += " ";
        }
        String charsetName = job.getString("charsetName");
        if (TextUtils.isEmpty(charsetName)) {
          esc.addText(content0+str+content1);
        } else {

          esc.addText(content0+str+content1, charsetName);
        }
      }

      // 打印图片
      if (!TextUtils.isEmpty(image)) {
        Log.e("image","===image=="+image);
        // The source can be an http URL, a local path or a base64 data URI. An unreadable source
        // yields null and skips printing.
        Bitmap bitmap =
          getbitmap(image);
        if (bitmap != null) {
          float rotation = job.getFloatValue("rotation");
          if (rotation > 0) {
            bitmap = Utils.setRotationBitmap(bitmap, rotation);
          }
          int type1 = 0;
          if (TextUtils.isEmpty(type)) {
            type1 = 0;
          } else {
            type1 = Integer.parseInt(type);
          }
          if (type1 == 0) {
            // For images "width" is required and parsed as an integer. A missing or non-numeric
            // value throws NumberFormatException.
            esc.addRastBitImage(bitmap, Integer.parseInt(width), mode);
          } else if (type1 == 1) {
            esc.drawImage(bitmap, Integer.parseInt(width));
          } else if (type1 == 2) {
            esc.drawJpgImage(bitmap, Integer.parseInt(width));
          }
          bitmap.recycle();
        }
      }

      JSONArray canvasImage = job.getJSONArray("canvasImage");
      if(canvasImage!= null) {
        // The canvas size comes from the same "width" key read as an int, plus "height". Both must
        // be positive or the canvas block is skipped.
        int width2 = job.getIntValue("width");
        int height2 = job.getIntValue("height");
        if (width2 > 0 && height2 > 0) {
          ESCImageView imageView = new ESCImageView(context);
          ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          imageView.setLayoutParams(lp);

          imageView.setData(canvasImage);
          // The view draws onto a white ARGB bitmap, so unpainted areas print as white rather than
          // transparent.
          Bitmap bitmap = Bitmap.createBitmap(width2, height2, Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(bitmap);
          canvas.drawColor(Color.WHITE);
          imageView.draw(canvas);

          if (bitmap != null) {
            float rotation = job.getFloatValue("rotation");
            if (rotation > 0) {
              bitmap = Utils
                .setRotationBitmap(bitmap, rotation);
            }

            int type1 = 0;
            if (TextUtils.isEmpty(type)) {
              type1 = 0;
            } else {
              type1 = Integer.parseInt(type);
            }
            if (type1 == 0) {
              esc.addRastBitImage(bitmap, Integer.parseInt(width), mode);
            } else if (type1 == 1) {
              esc.drawImage(bitmap, Integer.parseInt(width));
            } else if (type1 == 2) {
              esc.drawJpgImage(bitmap, Integer.parseInt(width));
            }
            bitmap.recycle();
          }
        }
      }


      String qrcodeImage =
        job.getString("qrcodeImage");
      if (!TextUtils.isEmpty(qrcodeImage)) {
        // The QR parameters are packed into a JSON object for the bitmap helper. Here width is
        // passed as the raw string, while the barcode-image block passes it as an int.
        JSONObject object = new JSONObject();
        object.put("width",width);
        object.put("level", job.getString("level"));
        object.put("text", qrcodeImage);
        object.put("margin", job.getIntValue("margin"));
        object.put("type", "qrcode");

        Bitmap codebitmap = Utils.textToQrcodeBitmap(object);

        if (codebitmap!=null) {

          float rotation = job.getFloatValue("rotation");
          if (rotation > 0) {
            codebitmap = Utils.setRotationBitmap(codebitmap, rotation);
          }

          int type1 = 0;
          if (TextUtils.isEmpty(type)) {
            type1 = 0;
          } else {
            type1 = Integer.parseInt(type);
          }
          if (type1 == 0) {
            esc.addRastBitImage(codebitmap, Integer.parseInt(width), mode);
          } else if (type1 == 1) {
            esc.drawImage(codebitmap, Integer.parseInt(width));
          } else if (type1 == 2) {
            esc.drawJpgImage(codebitmap, Integer.parseInt(width));
          }
          codebitmap.recycle();
        }
      }

      String barcodeImage =
        job.getString("barcodeImage");
      if (!TextUtils.isEmpty(barcodeImage)) {
        JSONObject object = new JSONObject();
        object.put("width",job.getIntValue("width"));
        object.put("height",job.getIntValue("height"));
        object.put("level", job.getString("level"));
        object.put("text", barcodeImage);
        object.put("margin", job.getIntValue("margin"));
        object.put("type", "barcode");
        object.put("barcodeType", job.getIntValue("barcodeType"));
        object.put("isShowText",job.getBooleanValue("isShowText"));
        object.put("setTextAlign",job.getString("setTextAlign"));
        // Text size and top offset default to 22 and 5 when they are missing or 0. An explicit 0
        // cannot be requested.
        object.put("setTextSize",job.getIntValue("setTextSize")==0?22:job.getIntValue("setTextSize"));
        object.put("setTextTop",job.getIntValue("setTextTop")==0?5:job.getIntValue("setTextTop"));

        Bitmap barcodebitmap = Utils.textToQrcodeBitmap(object);

        if (barcodebitmap!=null) {

          float rotation = job.getFloatValue("rotation");
          if (rotation > 0) {
            barcodebitmap = Utils.setRotationBitmap(barcodebitmap, rotation);
          }

          int type1 = 0;
          if (TextUtils.isEmpty(type)) {
            type1 = 0;
          } else {
            type1 = Integer.parseInt(type);
          }
          if (type1 == 0) {
            esc.addRastBitImage(barcodebitmap, Integer.parseInt(width), mode);
          } else if (type1 == 1) {
            esc.drawImage(barcodebitmap, Integer.parseInt(width));
          } else if (type1 == 2) {
            esc.drawJpgImage(barcodebitmap, Integer.parseInt(width));
          }
          barcodebitmap.recycle();
        }
      }

      //打印一维码
      if (!TextUtils.isEmpty(barcode)) {

        // An empty position becomes "" and selects no human-readable text, so the equals checks
        // below are never called on null.
        if (TextUtils.isEmpty(position)) {
          position = "";
          esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.NO_PRINT);
        }

        if (position.equals("BELOW")) {
          esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
        }
        if (position.equals("NO_PRINT")) {
          esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.NO_PRINT);
        }

        if (position.equals("ABOVE")) {
          esc.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.ABOVE);
        }

        // Height and width are required for barcodes and are truncated to a byte. Here "type" is
        // compared by name. An unmatched name sets height and width but prints no barcode.
        int inthigh = Integer.parseInt(height);
        int intwidth = Integer.parseInt(width);
        esc.addSetBarcodeHeight((byte) inthigh);// 设置条码高度
        esc.addSetBarcodeWidth((byte) intwidth);// 设置条码宽度

        if (type.equals("CODE128")) {
          // CODE128 converts the data with genCodeB, CODE128C with genCodeC, and CODE128B sends
          // the data unchanged.
          esc.addCODE128(esc.genCodeB(barcode));// 打印Code128码
        }
        if (type.equals("CODE128B")) {
          esc.addCODE128(barcode);// 打印Code128码
        }
        if (type.equals("CODE128C")) {
          esc.addCODE128(esc.genCodeC(barcode));// 打印Code128码
        }

        if (type.equals("CODE93")) {
          esc.addCODE93(barcode);// 打印Code93码
        }
        if (type.equals("CODE39")) {
          esc.addCODE39(barcode);// 打印Code39码
        }
        if (type.equals("UPCA")) {
          esc.addUPCA(barcode);// 打印UPCA码
        }
        if (type.equals("UPCE")) {
          esc.addUPCE(barcode);// 打印UPCE码
        }
        if (type.equals("EAN13")) {
          esc.addEAN13(barcode);// 打印EAN13码
        }
        if (type.equals("EAN8")) {
          esc.addEAN8(barcode);// 打印EAN8码
        }
        if (type.equals("ITF")) {
          esc.addITF(barcode);// 打印ITF码
        }
        if (type.equals("CODABAR")) {
          esc.addCODABAR(barcode);// 打印CODABAR码
        }
      }
      //打印二维码
      if (!TextUtils.isEmpty(qrcode)) {//打印二维码
        // Each letter maps to one level byte, for example "M" to 0x31. An unknown letter keeps
        // 0x30, the same as "L".
        byte level = 0x30;
        if (errorlevel.equals("L")) {
          level = 0x30;
        }
        if (errorlevel.equals("M")) {
          level = 0x31;
        }
        if (errorlevel.equals("Q")) {
          level = 0x32;
        }
        if (errorlevel.equals("H")) {
          level = 0x33;
        }
        esc.addSelectErrorCorrectionLevelForQRCode(level);
        // "size" is required when qrcode is set. A missing or non-numeric value throws
        // NumberFormatException.
        esc.addSelectSizeOfModuleForQRCode((byte) Integer.valueOf(size).intValue());
        esc.addStoreQRCodeData(qrcode);
        // The data is stored first and printed afterward, because the print command outputs
        // whatever was stored last.
        esc.addPrintQRCode();
      }

      if(lineSpacing > 0) {
        esc.addSetLineSpacing((byte) lineSpacing);
      }

      // Exactly one of the two feed keys must be set for it to take effect. For example, bottom
      // "3" feeds 3 lines. If both or neither are set, or the value is 0 or below, a single line
      // feed is used.
      if(!TextUtils.isEmpty(bottom) && TextUtils.isEmpty(bottomPoint)) {
        int n = Integer.valueOf(bottom);
        if(n>0) {
          esc.addPrintAndFeedLines((byte) n);
        } else {
          esc.addPrintAndLineFeed();
        }
      } else if(TextUtils.isEmpty(bottom) && !TextUtils.isEmpty(bottomPoint)){
        int n = Integer.valueOf(bottomPoint);
        if(n>0) {
          esc.addPrintAndFeedPaper((byte) n);
        } else {
          esc.addPrintAndLineFeed();
        }
      } else {
        esc.addPrintAndLineFeed();
      }

      if(!TextUtils.isEmpty(cut)) {
        // The cut value is parsed and truncated to a byte. A non-numeric value throws
        // NumberFormatException.
        esc.addCutAndFeedPaper((byte) Integer.parseInt(cut));
      }

      JSONArray addSound = job.getJSONArray("addSound");
      if(addSound != null) {
        // The first two array elements are passed as the two sound arguments. Missing elements
        // read as 0.
        esc.addSound((byte) addSound.getIntValue(0),(byte) addSound.getIntValue(1));
      }
    }

    if (openbox == 2) {// 打印后发送钱箱脉冲
      esc.addGeneratePlus(LabelCommand.FOOT.F2, (byte) 255, (byte) 255);
    }
    // The vector holds every byte appended during this call.
    return esc.getCommand();

  }


  /**
   * The prefix checks are tried in order. "http" also matches https. A null imageUri throws a
   * NullPointerException, which is why callers check for an empty string first.
   */
  public static Bitmap getbitmap(String imageUri) {
    if (imageUri.startsWith("http")) {
      HttpURLConnection conn = null;
      try {
        // 创建URL
        URL url = new URL(imageUri);
        // 创建链接
        conn = (HttpURLConnection) url.openConnection();
        conn.setDoInput(true);
        conn.connect();
        // The stream is closed by try-with-resources before the finally block disconnects. An
        // undecodable body makes decodeStream return null.
        try (InputStream is = conn.getInputStream()) {
          return BitmapFactory.decodeStream(is);
        }
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
      return null;
    } else if (imageUri.startsWith("/storage")|| imageUri.startsWith("storage") || imageUri.startsWith("/data") || (imageUri.startsWith("data") && imageUri.indexOf("base64") < 1)) {
      File file = new File(imageUri);
      if (!file.exists()) {
        return null;
      }
      // decodeFile returns null for an unreadable or non-image file, so a missing image never
      // throws here.
      return BitmapFactory.decodeFile(file.getPath());
    } else if (imageUri.indexOf("base64")>0) {
      return stringToBitmap(imageUri);
    }
    // Any other string, such as a relative path or a content URI, returns null and nothing is
    // printed.
    return null;
  }

  /**
   * Measures display width for the two-column layout. Each character in the range U+0391 to U+FFE5
   * counts 2 and any other counts 1. For example, "ab中" measures 4.
   */
  public static int getStrlength(String str) {// 获取字段长度
    int valueLength = 0;
    String chinese = "[\u0391-\uFFE5]";
    // 获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1
    for (int i = 0; i < str.length(); i++) {
      // 获取一个字符
      String temp = str.substring(i, i + 1);
      // 判断是否为中文字符
      if (temp.matches(chinese)) {
        // 中文字符长度为2
        valueLength += 2;
      } else {
        // 其他字符长度为1
        valueLength += 1;
      }
    }
    return valueLength;
  }

  /**
   * Only the text after the first comma is decoded, as in a data URI. A string without a comma
   * throws an index exception, which is caught and returns null. Bad base64 is handled the same
   * way.
   */
  public static Bitmap stringToBitmap(String string){
    Bitmap bitmap = null;
    try {
      byte[] bitmapArray;
      bitmapArray = Base64.decode(string.split(",")[1], Base64.DEFAULT);

      // decodeByteArray returns null when the bytes are not a supported image format.
      bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bitmap;
  }
}
