/*
 * Renders text as a Code 128 barcode or a QR code bitmap with ZXing, sized from the screen width.
 * Each method encodes into a BitMatrix of the target size. It then copies the matrix pixel by
 * pixel into an ARGB_8888 bitmap, black for set modules and white otherwise.
 */
package com.dorsazo.app.GlobalUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeUtils {
    public static Bitmap buildBarcode(Context context, String input_message ) {

        // 條碼寬度為螢幕的 3/5，高度為寬度的 1/5
        double barcodeWidth_double = 0.6 * context.getResources().getDisplayMetrics().widthPixels ;
        int barcodeWidth = (int)barcodeWidth_double;
        // On a 1080-pixel-wide screen this gives 648 × 129 pixels: 0.6 × 1080 = 648, and 648 / 5 =
        // 129.6 truncates to 129.
        int barcodeHeight = barcodeWidth / 5 ;

        OneDimensionalCodeWriter writer = new Code128Writer();
        Bitmap barcodeBM = null;

        try {
            BitMatrix bitMatrix = writer.encode(input_message, BarcodeFormat.CODE_128, barcodeWidth , barcodeHeight);  //製作條碼

            barcodeBM = Bitmap.createBitmap(barcodeWidth, barcodeHeight, Bitmap.Config.ARGB_8888);

            for (int i = 0; i < barcodeHeight; i++) {
                for (int j = 0; j < barcodeWidth; j++) {
                    barcodeBM.setPixel(j, i, bitMatrix.get(j, i) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (IllegalArgumentException e) {
            // Code128Writer rejects content it cannot encode with IllegalArgumentException. The
            // bitmap is then never created, and null is returned.
            e.printStackTrace();
        }
        return barcodeBM;
    }


    //2D
    public static Bitmap buildQRcode(Context context, String input_message) {

        double Width_double = 0.4 * context.getResources().getDisplayMetrics().widthPixels ;
        // The QR code is square with a side of 0.4 × screen width, for example 432 pixels on a
        // 1080-pixel-wide screen.
        int Width = (int)Width_double;

        Bitmap QRcodeBM;
        BitMatrix bitMatrix;

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");



        MultiFormatWriter writer = new MultiFormatWriter();

        try {
            // Level H is ZXing's highest error correction level. The symbol stays readable with
            // more damage, but it holds less data for a given size.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

           bitMatrix = writer.encode(input_message, BarcodeFormat.QR_CODE, Width, Width , hints);

            QRcodeBM = Bitmap.createBitmap(Width, Width, Bitmap.Config.ARGB_8888);

            for (int i = 0; i < Width; i++) {
                for (int j = 0; j < Width; j++) {
                    QRcodeBM.setPixel(j, i, bitMatrix.get(j, i) ? Color.BLACK : Color.WHITE);
                }
            }
        } catch (WriterException e) {
            e.printStackTrace();
            return  null;
        }
        return QRcodeBM;
    }
}
