/*
 * Shows a dialog holding a QR code image for a string passed in from web page JavaScript.
 * showQrCodeDialog moves itself to the UI thread if needed, inflates the dialog layout and fills
 * its image with the bitmap from generateQrCode. The dialog field keeps the last dialog so that a
 * second one is not opened while it is still visible.
 */
package com.elvonia.core.qrcode;

import net.glxn.qrgen.android.QRCode;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import com.elvonia.core.AppResources;
import com.elvonia.core.CoreApplication;

public class QrCodeDialog {
    private AlertDialog dialog;

    /**
     * Encodes msg into a 500 by 500 pixel bitmap; on any exception it prints the trace and returns
     * null, which leaves the image view empty.
     */
    public Bitmap generateQrCode(String msg) {
        Bitmap bitmap = null;
        try {
            bitmap = QRCode.from(msg).withSize(500,500).bitmap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @JavascriptInterface
    public void showQrCodeDialog(final String msg){
        // Bridge calls come on a background thread; the dialog is built and shown on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CoreApplication.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs this same method again on the UI thread, where the looper check passes.
                    showQrCodeDialog(msg);
                }
            });
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            LayoutInflater layoutInflater = CoreApplication.getActivity().getLayoutInflater();
            View dialogView = layoutInflater.inflate(AppResources.LayoutResources.qr_code_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(CoreApplication.getActivity())
                    .setView(dialogView);
            dialog = builder.create();

            ImageView qrcode = dialogView.findViewById(AppResources.IdResources.id_qr_code);

            qrcode.setImageBitmap(generateQrCode(msg));
            dialog.setCancelable(true);
            // Requested before show so the dialog appears without a title bar.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
