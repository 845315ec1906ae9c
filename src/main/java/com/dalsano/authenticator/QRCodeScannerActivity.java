/*
 * A full-screen camera scanner that decodes only QR codes. It returns the first decoded text to
 * the caller as an ACTION_VIEW intent with RESULT_OK, then finishes. The camera starts in onResume
 * with this activity as the result handler and stops in onPause and onStop. A nested finder view
 * draws a pulsing cross in the framing rectangle and a translated hint below it.
 */
package com.dalsano.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.dalsano.authenticator.keystore.LocaleContextWrapper;

import java.util.Arrays;

public class QRCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private static final String TAG = QRCodeScannerActivity.class.getName();

    private ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // The anonymous subclass overrides the library's factory so the scanner draws FinderView
        // instead of the default finder.
        scannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                FinderView finderView = new FinderView(context);
                finderView.setSquareViewFinder(true);
                finderView.setLaserEnabled(true);
                finderView.setBorderStrokeWidth(12);
                return finderView;
            }
        };
        scannerView.setKeepScreenOn(true);
        scannerView.setSquareViewFinder(true);
        scannerView.setFormats(Arrays.asList(BarcodeFormat.QR_CODE));

        // On API 21 and up, the layout extends behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scannerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(scannerView);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the field to null makes onPause and onStop skip stopCamera once the activity is
        // destroyed.
        scannerView = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is registered again on every resume, because handleResult clears it.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        // Any decoded text is passed to Uri.parse, which does not validate it.
        String result = rawResult.getText();

        // Return result to user
        setResult(Activity.RESULT_OK, new Intent(Intent.ACTION_VIEW, Uri.parse(result)));

        // Stop scanning for QRCode
        scannerView.setResultHandler(null);

        // Exit from scanner
        finish();
    }

    private static class FinderView extends ViewFinderView {
        /**
         * Alpha steps for the laser paint, rising from 0 to 255 and falling back, one step per
         * redraw.
         */
        private static final int[] ALPHAS = {
                0, 64, 128, 192, 255, 192, 128, 64
        };

        /**
         * Index into ALPHAS; it wraps to 0 after the last entry.
         */
        private int alphaIndex;

        private final Paint paint;

        FinderView(Context context) {
            super(context);

            paint = new Paint();
            initPaint();
        }

        private void drawHint(Rect frame, Canvas canvas) {
            String message = getResources().getString(R.string.qr_scan_hint);
            // The baseline sits one text height plus 20 px below the frame's bottom edge.
            float y = frame.bottom + paint.getTextSize() + 20;
            // Centres the text: for a canvas 1080 wide and a message 400 wide, x is 340; a message
            // wider than the canvas makes x negative, and it then falls back to the frame's left
            // edge.
            float x = (canvas.getWidth() - paint.measureText(message)) * 0.5f;
            if (x < 0) {
                x = frame.left;
            }
            canvas.drawText(message, x, y, paint);
        }

        private void initPaint() {
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);

            // Converts 16 sp to pixels, so the hint follows the user's font scale.
            float textPixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                    getResources().getDisplayMetrics());
            paint.setTextSize(textPixelSize);
        }

        @Override
        public void drawLaser(Canvas canvas) {
            Rect frame = getFramingRect();
            // Pulse the inherited laser paint and draw a cross in the frame centre
            mLaserPaint.setAlpha(ALPHAS[alphaIndex]);
            alphaIndex = (alphaIndex + 1) % ALPHAS.length;
            // The centre of the frame: for left 100 and width 600, middleX is 400.
            float middleY = frame.height() * 0.5f + frame.top;
            float middleX = frame.left + frame.width() * 0.5f;
            // A centre closer than 60 px to an edge is moved to 0.
            if (middleY < 60) {
                middleY = 0;
            }
            if (middleX < 60) {
                middleX = 0;
            }
            // Horizontal arm 120 px wide and 11 px tall; at centre (400, 500) it spans x 340 to
            // 460 and y 495 to 506. The next line draws the matching vertical arm.
            canvas.drawRect(middleX - 60, middleY - 5, middleX + 60, middleY + 6, mLaserPaint);
            canvas.drawRect(middleX - 5, middleY - 60, middleX + 6, middleY + 60, mLaserPaint);

            // Redraws only the frame grown by 10 px on each side, every 80 ms, so one full ALPHAS
            // cycle takes 8 × 80 = 640 ms.
            postInvalidateDelayed(80L,
                    frame.left - 10,
                    frame.top - 10,
                    frame.right + 10,
                    frame.bottom + 10);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            Rect frame = getFramingRect();

            // Skips the hint while there is no framing rectangle.
            if (frame != null) {
                drawHint(frame, canvas);
            }
        }
    }

}
