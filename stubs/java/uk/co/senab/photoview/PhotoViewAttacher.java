// Stand-in for PhotoView's attacher (the only served PhotoView lacks onOutsidePhotoTap): it
// reports taps on an ImageView, on the shown picture or beside it. No zoom.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {

    public interface OnPhotoTapListener {
        /** x and y are the tap's position as fractions of the shown picture's width and height. */
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    private ImageView imageView;
    private OnPhotoTapListener listener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.listener = listener;
    }

    public void cleanup() {
        if (imageView != null) {
            imageView.setOnTouchListener(null);
        }
        imageView = null;
        listener = null;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP || listener == null) {
            return true;
        }
        Drawable drawable = imageView.getDrawable();
        RectF shown = null;
        if (drawable != null) {
            shown = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            Matrix matrix = new Matrix(imageView.getImageMatrix());
            matrix.postTranslate(imageView.getPaddingLeft(), imageView.getPaddingTop());
            matrix.mapRect(shown);
        }
        if (shown != null && shown.contains(event.getX(), event.getY())) {
            listener.onPhotoTap(view, (event.getX() - shown.left) / shown.width(),
                    (event.getY() - shown.top) / shown.height());
        } else {
            listener.onOutsidePhotoTap();
        }
        return true;
    }
}
