// Stand-in for the obfuscated QR code bitmap builder: c.a(text).a(width, height).a() drawn with zxing's QRCodeWriter.
package a.a.a.a;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class c {
    private final String text;
    private int width = 125;
    private int height = 125;

    private c(String text) {
        this.text = text;
    }

    public static c a(String text) {
        return new c(text);
    }

    public c a(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public Bitmap a() {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            throw new RuntimeException(e);
        }
    }
}
