/*
 * Lets the driver sign on a SignatureView and returns the signature as a file. The result is set
 * to RESULT_CANCELED at the start, so Back or any exit without saving reports a cancel. save draws
 * the view onto a white bitmap, writes it as a JPEG into the app's files, and replaces the result
 * with RESULT_OK and the file Uri under imageurl. SignatureView keeps all strokes in one Path,
 * which clear empties.
 */
package com.calvivan.sylectusmobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivan.sylectusmobile.utils.Toaster;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The driver signs with a finger. Save returns the signature as a JPEG file's Uri under
 * "imageurl"; leaving without saving returns RESULT_CANCELED.
 */
public class SigActivity extends AppCompatActivity {
    private SignatureView signature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_signature);
        // Default result until save succeeds.
        setResult(RESULT_CANCELED);

        signature = findViewById(R.id.signature_pad);
        findViewById(R.id.signature_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signature.clear();
            }
        });
        findViewById(R.id.signature_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Math.max keeps both sides at least 1, since createBitmap throws on a zero size, as it
        // would get from a view not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(signature.getWidth(), 1),
                Math.max(signature.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // JPEG has no alpha channel, so the background is painted white before the strokes are
        // drawn on top.
        canvas.drawColor(Color.WHITE);
        signature.draw(canvas);

        // The millisecond clock in the name gives each save its own file.
        File file = new File(getFilesDir(), "signature_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            Toaster.makeToast(this, "Could not save the signature.");
            return;
        }

        // Uri.fromFile gives a file Uri, whose path names this file in app storage.
        setResult(RESULT_OK, new Intent().putExtra("imageurl", Uri.fromFile(file)));
        finish();
    }

    /** Draws the strokes a finger makes on it. */
    public static class SignatureView extends View {
        /**
         * One Path holds every stroke; each ACTION_DOWN starts a new contour with moveTo, so
         * separate strokes are not joined by a line.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public SignatureView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // Stroke width in pixels.
            paint.setStrokeWidth(6f);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true for DOWN is what makes the view get the MOVE and UP events of that
            // gesture. Other actions, such as CANCEL, return false and leave the path unchanged.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        public void clear() {
            // Empties every stroke; invalidate redraws the blank view.
            path.reset();
            invalidate();
        }
    }
}
