/*
 * Shows an incoming photo, either passed from the app's camera flow as an "imageUri" extra or
 * shared in through EXTRA_STREAM, after straightening it with OpenCV, then lets the user save it
 * to the device gallery or send it to the FileUpload service. onCreate decodes the bitmap into the
 * shared originalImage field and starts ProcessImage. That task's background thread halves wide
 * images, looks for a large four-cornered shape, and warps that shape into a flat grayscale
 * rectangle. When processing ends the result is shown in a zoomable view, and any tap opens the
 * options list. Uploading writes originalImage as a JPEG into app-specific storage and hands that
 * file's Uri, a pro number and a document code to the service; saving or uploading sets
 * actionComplete, which the back key checks.
 */
package com.calvivan.sylectusmobile.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvivan.sylectusmobile.R;
import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.services.FileUpload;
import com.calvivan.sylectusmobile.utils.Toaster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import uk.co.senab.photoview.PhotoViewAttacher;

@SuppressWarnings("deprecation")
public class UploadImage extends Activity{
    private ImageView mainImage;
    /**
     * Created only in onPostExecute, so it stays null until processing finishes; onDestroy cleans
     * it up when present.
     */
    private PhotoViewAttacher mAttacher;
    private static final String TAG = "UPLOADIMAGE";
    private static final boolean SpeedHack = false;
    /**
     * Set once a gallery save succeeds or the upload service is started; until then onBackPressed
     * does nothing.
     */
    private boolean actionComplete = false;
    /**
     * Shared by onCreate, the background task and both option actions. ProcessImage replaces it
     * with the resized and possibly straightened result, so save and upload use the processed
     * bitmap rather than the one first decoded.
     */
    private Bitmap originalImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_upload_image);
        mainImage = findViewById(R.id.imageView);
        Uri sourceuri;
        boolean internalCapture;

        // The usedCamera flag marks a capture made by this app and later decides whether the
        // source file is deleted.
        internalCapture = getIntent().getBooleanExtra("usedCamera", false);
        sourceuri = getIntent().getParcelableExtra("imageUri");


        // Without an imageUri extra the intent is treated as a share from another app, which is
        // refused until Preferences reports setup is done; the return keeps the rest of onCreate
        // from running after finish.
        if (sourceuri == null) {//incoming from sharing, read the passed Uri
            if (!Preferences.isSetup(getBaseContext())) {
                Toaster.makeToast(this, "Calvivan Mobile is not Setup!");
                finish();
                return;
            }
            sourceuri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
        }
        try {
            // Decodes the whole image into memory; an IOException leaves originalImage null, which
            // the next check turns into a toast and finish.
            originalImage = MediaStore.Images.Media.getBitmap(this.getContentResolver(), sourceuri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (originalImage == null) {
            Toaster.makeToast(this, "Unable to open the image!");
            finish();
            return;
        }
        // Deletes only for images flagged usedCamera whose Uri is a file path resolving outside
        // the app's data directory; the bitmap is already in memory at this point, so the file is
        // not read again.
        if (internalCapture && isOutsideAppData(sourceuri)) {
            File fileToDelete = new File (sourceuri.getPath());
            fileToDelete.delete();
        }

        // Processing runs off the UI thread; the image view stays empty until onPostExecute.
        ProcessImage prepare = new ProcessImage(this);
        prepare.execute();



    }
    /**
     * Lists the entries of R.array.image_options: position 0 opens the upload prompt, position 1
     * saves originalImage to the gallery, any other position does nothing. PhotoTapListener calls
     * this on every tap.
     */
    public void showImageOptions() {
        AlertDialog.Builder optionsDialog = new AlertDialog.Builder(this);
        optionsDialog.setTitle("Image Options");
        optionsDialog.setItems(R.array.image_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                switch (option) {
                    case 0://Upload
                        UploadImageDialog();
                        break;
                    case 1://Save
                        // insertImage returns the new entry's Uri as a string, or null on failure,
                        // which is reported and leaves actionComplete false.
                        String imgSaved = MediaStore.Images.Media.insertImage(getContentResolver(), originalImage, "Calvivan Mobile", null);
                        if (imgSaved == null) {
                            ShowBasicAlert("Image Not Saved!", "The image could not be saved to your phone.");
                            break;
                        }
                        Uri saveUri = Uri.parse(imgSaved);
                        // Both date columns are stamped with the current time in milliseconds and
                        // written back to the entry just inserted.
                        ContentValues media = new ContentValues();
                        media.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                        media.put(MediaStore.Images.Media.DATE_ADDED,  System.currentTimeMillis());
                        getContentResolver().update(saveUri, media, null, null);
                        actionComplete = true;
                        ShowBasicAlert("Image Saved!", "Check the Photos app on your phone to see the image.");

                        break;
                    default:
                        break;
                }
            }
        });
        // Finishes the activity whether or not anything was saved or uploaded.
        optionsDialog.setNegativeButton("Return to App", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               finish();
            }
        });
        AlertDialog optionsAlert = optionsDialog.create();
        optionsAlert.show();
    }

    /**
     * Builds the upload prompt from prompt_upload: a numeric pro number field that may be left
     * blank and a spinner filled from R.array.document_types, whose selected position
     * UploadListener maps to a code.
     */
    private void UploadImageDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View prompt = li.inflate(R.layout.prompt_upload, null);
        TextView uploadTitle = prompt.findViewById(R.id.upload_title);
        TextView pronum_label = prompt.findViewById(R.id.pronum_label);
        EditText pronum_input = prompt.findViewById(R.id.pronum_input);
        TextView doctype_label = prompt.findViewById(R.id.doctype_label);
        Spinner doctype_input = prompt.findViewById(R.id.doctype_input);

        uploadTitle.setText("Upload to Calvivan");
        pronum_label.setText("Pro Number:");
        pronum_input.setInputType(InputType.TYPE_CLASS_NUMBER);
        pronum_input.setHint("Leave blank for active Load");
        doctype_label.setText("Document Type:");

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.document_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        doctype_input.setAdapter(adapter);

        AlertDialog.Builder promptDialog = new AlertDialog.Builder(this);
        promptDialog.setView(prompt);
        promptDialog
                .setCancelable(false)
                .setPositiveButton("Upload",  new DialogInterface.OnClickListener() {
                    // The button needs some listener to be created; the real handler replaces this
                    // one after the dialog is shown.
                    public void onClick(DialogInterface dialog, int id) {
                        //check in onclick listener
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog uploadAlert = promptDialog.create();
        // show() has to come before getButton below, because the dialog's buttons exist only once
        // it has been shown.
        uploadAlert.show();


        // Override button behavior so we wont close the dialog automatically
        uploadAlert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new UploadListener(uploadAlert));
    }

    /**
     * Runs on the prompt's Upload button: reads the fields, writes originalImage to a JPEG file
     * and starts FileUpload with it.
     */
    class UploadListener implements View.OnClickListener {
        private final AlertDialog dialog;

        public UploadListener(AlertDialog dialog) {
            this.dialog = dialog;
        }
        @Override
        public void onClick(View v) {
            EditText pronum_input = dialog.findViewById(R.id.pronum_input);
            Spinner doctype_input = dialog.findViewById(R.id.doctype_input);
            // BP is also the value kept when the spinner position is outside 0 to 3.
            String docType = "BP";

            // The prompt closes before any work, so a failure below appears as a separate alert
            // and the prompt must be reopened from the options list.
            dialog.cancel();
            // Example: position 1 gives P, position 3 gives O.
            switch (doctype_input.getSelectedItemPosition()) {
                case 0:
                    docType = "B";
                    break;
                case 1:
                    docType = "P";
                    break;
                case 2:
                    docType = "BP"; //B,P,  Bill of Lading With POD Attached
                    break;
                case 3:
                    docType = "O";
                    break;
            }
            // An IOException and a null result from GetTmpOutputMediaFile both end in the same
            // alert.
            File newFile = null;
            try {
                newFile = GetTmpOutputMediaFile();
            } catch (IOException e1) {
            }
            if (newFile == null) {
                ShowBasicAlert("Upload Failed!", "The image could not be stored for upload.");
                return;
            }
            Uri fileUri = Uri.fromFile(newFile);
            // JPEG quality on the 0 to 100 scale that compress takes.
            int quality = 75;

            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(newFile);
                // Any exception while writing or closing returns before the service is started.
                originalImage.compress(Bitmap.CompressFormat.JPEG, quality, fout);
                fout.close();
            } catch (Exception e) {
                e.printStackTrace();
                ShowBasicAlert("Upload Failed!", "The image could not be stored for upload.");
                return;
            }

            // FileUpload receives the JPEG file's Uri, the pro number text, which is empty when
            // left blank, and the document code.
            Intent intent = new Intent(getApplication(), FileUpload.class);
            intent.putExtra("FILE_URI", fileUri);
            intent.putExtra("PRO_NUMBER", pronum_input.getText().toString());
            intent.putExtra("DOCUMENT_TYPE", docType);
            startService(intent);
            // Marks completion when the service starts, not when the upload itself finishes.
            actionComplete = true;
        }
    }

    /**
     * Returns true only for a file-scheme Uri whose canonical path lies outside
     * getApplicationInfo().dataDir; any other scheme, a null path or an IOException gives false,
     * so nothing is deleted in those cases. Canonical paths resolve ".." and symbolic links before
     * comparing. Example: with dataDir /x/app, /x/app/cache/a.jpg is inside, while /x/appx/a.jpg
     * is outside because the prefix check appends the separator.
     */
    private boolean isOutsideAppData(Uri uri) {
        if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            return !(path.equals(dataDir) || path.startsWith(dataDir + File.separator));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Shows a one-button alert that only closes itself.
     */
    private void ShowBasicAlert(String title, String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(UploadImage.this);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setPositiveButton("OK", null);
        alert.create().show();
    }

 /**
  * Builds the file in the app-specific external Pictures directory under "Calvivan Mobile".
  * Returns null when that directory cannot be made. createTempFile adds random characters after
  * the yyyyMMdd_HHmmss stamp, so files from the same second do not collide.
  */
 private File GetTmpOutputMediaFile() throws IOException {
        File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Calvivan Mobile");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // createTempFile also creates the empty file on disk, which UploadListener then overwrites
        // with the JPEG.
        return File.createTempFile("IMG_" + timeStamp + "_",  ".jpg",mediaStorageDir);
    }


    /**
     * Takes no input and returns null; all data moves through originalImage, which doInBackground
     * replaces and onPostExecute displays.
     */
    class ProcessImage extends AsyncTask<String, String, String> {
        private ProgressDialog dialog;

        public ProcessImage(Activity activity) {
            // The progress dialog is built on the thread that constructs the task, before
            // execute().
            dialog = new ProgressDialog(activity);
        }
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e(TAG, "Start Processing!");
            dialog.setTitle("Please Wait");
            dialog.setMessage("Processing Image...");
            dialog.show();

            dialog.show();
        }

        @Override
        protected String doInBackground(String... aurl) {

            //process Image now
            if (!OpenCVLoader.initDebug()) {
                Log.e(TAG, "OpenCV initialization error!");
            }
            // Detection works on the already halved image, so its corner coordinates and warped
            // size are in the reduced scale.
            originalImage = ResizeImage(originalImage);
            originalImage = DetectEdges(originalImage);

            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            Log.e(TAG, "Finished Processing!");
            // Any exception from dismiss is swallowed so the result is still displayed.
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    //nothing
                }
            }
            // The attacher is added only once the view holds the processed drawable; it supplies
            // pinch zoom and the tap callbacks.
            mainImage.setImageDrawable(new BitmapDrawable(getResources(), originalImage));
            mAttacher = new PhotoViewAttacher(mainImage);
            mAttacher.setOnPhotoTapListener(new PhotoTapListener());
        }
    }

    /**
     * Taps on the photo and outside it both open the options dialog, so every tap shows a new one.
     */
    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            showImageOptions();
        }

        @Override
        public void onOutsidePhotoTap() {
            showImageOptions();

        }
    }

    /**
     * Halves both sides with integer division only when the width exceeds 1500 pixels and returns
     * narrower images unchanged. Example: 4000 x 3000 becomes 2000 x 1500, while 1500 x 2000 stays
     * as it is because only the width is checked. The resized Mat is copied into a new ARGB_8888
     * bitmap.
     */
    private Bitmap ResizeImage(Bitmap image) {
        //image resize
        if (image.getWidth() > 1500) {
            Mat m = new Mat();//m = matrix
            Utils.bitmapToMat(image, m);
            Imgproc.resize(m, m, new Size(image.getWidth() / 2, image.getHeight() / 2));
            image = Bitmap.createBitmap(m.width(), m.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(m, image);
        }
        return image;
    }

    /**
     * Finds four-sided shapes, takes the largest, perspective-warps the region inside its corners
     * to an upright rectangle, converts it to gray and mirrors it. The input bitmap comes back
     * unchanged when no shape is found or when the warped result has 100000 pixels or fewer.
     */
    private Bitmap DetectEdges(Bitmap image) {
        List<MatOfPoint> squares;
        int winningContour;
        Mat originalMat;
        Mat mat1;

        originalMat = new Mat();
        Utils.bitmapToMat(image, originalMat);
        mat1 = new Mat(originalMat.size(), originalMat.type());
        originalMat.copyTo(mat1);


        Point ptTopLeft, ptTopRight, ptBottomLeft, ptBottomRight;

        Log.i(TAG, "Image Size: " + image.getWidth() + " x " + image.getHeight());

        Point[] origPos;
        // One call checks 3 colour planes with 2 passes each, so the list may hold near-duplicate
        // shapes; FindLargestSquare picks one index among them.
        squares = FindSquares(originalMat, new ArrayList<MatOfPoint>());
        winningContour = FindLargestSquare(squares);
        if (squares.isEmpty()) {
            Log.v(TAG, "No edges found, showing original image!");
            return image;
        } else {
            //TODO: Try to fix this drawcontour so there aren't missing Areas
            Imgproc.drawContours(Mat.zeros(mat1.size(), mat1.type()),squares, winningContour, new Scalar(255, 255, 255), Imgproc.FILLED);

            Log.v(TAG, "All Contours drawn!");

            //get 4 corners of the webcam view. This is so that we can
            //straiten the remapped image. Otherwise it appears to be distorted because
            //the view is at an angle
            origPos = squares.get(winningContour).toArray();
            Log.d(TAG, "topLeft: " + origPos[0].x + "x" + origPos[0].y);
            Log.d(TAG, "topRight: " + origPos[1].x + "x" + origPos[1].y);
            Log.d(TAG, "bottomRight: " + origPos[2].x + "x" + origPos[2].y);
            Log.d(TAG, "bottomLeft: " + origPos[3].x + "x" + origPos[3].y);


            // -- Need to know which corners are which in my bitmap
            ptBottomLeft = origPos[0];
            ptBottomRight = origPos[1];
            ptTopLeft = origPos[2];
            ptTopRight = origPos[3];

            Log.d(TAG, "ptBottomLeft: " + ptBottomLeft);
            Log.d(TAG, "ptBottomRight: " + ptBottomRight);
            Log.d(TAG, "ptTopRight: " + ptTopRight);
            Log.d(TAG, "ptTopLeft: " + ptTopLeft);

            // In array terms widthA is the side p2 to p3 and widthB the side p0 to p1; the smaller
            // one is kept, so the output never exceeds the shorter measured side. Example: widths
            // 800 and 780 give 780.
            double widthA = Math.sqrt(Math.pow((ptTopLeft.x - ptTopRight.x), 2) + Math.pow((ptTopLeft.y - ptTopRight.y), 2));
            double widthB = Math.sqrt(Math.pow((ptBottomRight.x - ptBottomLeft.x), 2) + Math.pow((ptBottomRight.y - ptBottomLeft.y), 2));
            double maxWidth = (widthA < widthB) ? widthA : widthB;  //finding smallest

            // heightA is the side p1 to p2 and heightB the side p3 to p0, so together with the
            // widths the four distances cover the quadrilateral's four consecutive edges.
            double heightA = Math.sqrt(Math.pow((ptBottomRight.x - ptTopLeft.x), 2) + Math.pow((ptBottomRight.y - ptTopLeft.y), 2));
            double heightB = Math.sqrt(Math.pow((ptBottomLeft.x - ptTopRight.x), 2) + Math.pow((ptBottomLeft.y - ptTopRight.y), 2));
            double maxHeight = (heightA < heightB) ? heightA : heightB;

            // Setup source and destination points

            Point[] srcPoints = new Point[4];
            Point[] dstPoints = new Point[4];

            // Source points keep array order p0 to p3 and pair with destinations (0,0), (w-1,0),
            // (w-1,h-1) and (0,h-1). So p0 lands at the output's top-left, and the path p0 to p3
            // runs clockwise round the rectangle in image coordinates, where y grows downward.
            srcPoints[0] = ptBottomLeft;
            srcPoints[1] = ptBottomRight;
            srcPoints[2] = ptTopLeft;
            srcPoints[3] = ptTopRight;

            dstPoints[0] = new Point(0, 0);
            dstPoints[1] = new Point(maxWidth - 1, 0);
            dstPoints[2] = new Point(maxWidth - 1, maxHeight - 1);
            dstPoints[3] = new Point(0, maxHeight - 1);


            MatOfPoint2f src = new MatOfPoint2f(srcPoints);
            MatOfPoint2f dst = new MatOfPoint2f(dstPoints);

            Mat undistorted = new Mat(new Size(maxWidth, maxHeight), CvType.CV_8UC1);
            originalMat = new Mat();
            Utils.bitmapToMat(image, originalMat);
            // H is the 3 x 3 homography that carries each source corner onto its destination
            // corner.
            Mat H = Imgproc.getPerspectiveTransform(src, dst);
            Imgproc.warpPerspective(originalMat, undistorted, H, new Size(maxWidth, maxHeight));
            originalMat.release();

            //Here we have remapped an image that was distorted
            Log.d(TAG, "undistorted: " + undistorted.width() + " x " + undistorted.height());

            // The warped Mat comes from an RGBA bitmap; the conversion gives a single-channel Mat,
            // which matToBitmap below writes into the ARGB_8888 bitmap as gray.
            Imgproc.cvtColor(undistorted, undistorted, Imgproc.COLOR_RGB2GRAY);
            Log.v(TAG, "Convert Mat to Grayscale");
            // Flip code 1 mirrors around the vertical axis, swapping left and right columns.
            Core.flip(undistorted, undistorted, 1);//mirror horizontally
            // Example: a 400 x 300 warp has 120000 pixels and replaces the image; 300 x 300 has
            // 90000, so the resized but unwarped image is returned.
            if (undistorted.width() * undistorted.height() > 100000) {
                image = Bitmap.createBitmap(undistorted.width(), undistorted.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(undistorted, image);
                undistorted.release();//ensure memory is cleared
                Log.v(TAG, "Mat to Bitmap Successful");
            } else {
                undistorted.release();//ensure memory is cleared
                Log.v(TAG, "Box found not big enough, showing original image!");
            }
        }
        return image;
    }

    /**
     * Adds each convex four-point polygon with an area above 1000 and near-right checked corners
     * to squares and returns that same list. The source is median-blurred with a 9 pixel aperture,
     * then channels 0 to 2 of the blurred image are each copied into gray and run through Canny
     * and dilation N times.
     */
    private List<MatOfPoint> FindSquares(Mat src, List<MatOfPoint> squares) {
        // Number of passes per channel; it is also the divisor in the threshold branch.
        int N = 2;
        Mat gray0 = new Mat();
        Mat gray;

        src.copyTo(gray0);
        Log.v(TAG, "Blurred Matrix! : " + gray0.total());
        Imgproc.medianBlur(src, gray0, 9);
        gray = new Mat(gray0.size(), gray0.type());
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_RGB2GRAY); //converting the working matrix to gray
        Mat edges = new Mat();

        Log.v(TAG, "Gray0 Matrix! : " + gray.total());
        Log.v(TAG, "Gray Matrix! : " + edges.total());


        // Operate on a spectrum of colors until we find a match
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        for (int c = 0; c < 3; c++) {
            // Pairs source channel c with destination channel 0 for mixChannels.
            int ch[] = {c, 0};
            // extract the  c-th color plane out of blurred source, put the result in gray
            MatOfInt fromto = new MatOfInt(ch);
            List<Mat> tmpSrc = new ArrayList<Mat>();
            List<Mat> tmpDst = new ArrayList<Mat>();
            tmpSrc.add(0, gray0);
            tmpDst.add(0, gray);
            Core.mixChannels(tmpSrc, tmpDst, fromto);
            gray = tmpDst.get(0);

            Log.v(TAG, "Mix Channels Done! : " + gray.total());

            // try several threshold levels
            for (int l = 0; l < N; l++) {
                // l is never negative, so Canny is used on every pass
                if (l >= 0) // Use Canny
                {

                    // The low thresholds of 20 and 30 keep weaker edges; the 3 x 3 dilation then
                    // joins edge pixels that lie close together.
                    Imgproc.Canny(gray, edges, 20, 30);
                    // Dilate helps to remove potential holes between edge segments
                    Imgproc.dilate(edges, edges, Mat.ones(new Size(3, 3), CvType.CV_8U));
                } else {
                    // apply double threshold to catch squares with gradient shadows
                    int t = (l + 1) * 255 / N;
                    Imgproc.threshold(gray, edges, t, 255, Imgproc.THRESH_TOZERO);
                }

                // find contours and store them all as a list
                Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
                MatOfPoint2f tempapprox = new MatOfPoint2f();
                MatOfPoint2f contour2f = new MatOfPoint2f();
                MatOfPoint tempapproxInt = new MatOfPoint();

                for (MatOfPoint iterate : contours) {
                    iterate.convertTo(contour2f, CvType.CV_32FC2);
                    // Perimeter of the contour treated as closed; it scales the simplification
                    // tolerance below.
                    double ArcLen = Imgproc.arcLength(contour2f, true);

                    // Epsilon is 2% of the perimeter. Example: a 2000 pixel outline may differ by
                    // up to 40 pixels from its simplified polygon.
                    Imgproc.approxPolyDP(contour2f, tempapprox, ArcLen * 0.020, true); //0.02 means how much match
                    // the result is we get the large set of points coordinate
                    // to approx it. approximate a curve or a polygon that was the largest square
                    // square detection needs put approx into MatOfPoin<int>. the function only for int
                    tempapprox.convertTo(tempapproxInt, CvType.CV_32S);
                    // Keeps exactly four vertices, an absolute area above 1000 square pixels, and
                    // convexity, which is tested on the integer copy because isContourConvex takes
                    // a MatOfPoint.
                    if (tempapprox.rows() == 4 && Math.abs(Imgproc.contourArea(tempapprox)) > 1000
                            && Imgproc.isContourConvex(tempapproxInt)) {
                        Log.v(TAG, "Passes Conditions! " + tempapprox.size().toString());
                        Point pt[] = tempapprox.toArray();
                        double maxCosine = 0;
                        // j runs 2, 3, 4, so the vertices tested are pt[1], pt[2] and pt[3], each
                        // against its two neighbours; three of the four corners are checked.
                        // Example: j = 4 measures the angle at pt[3] between pt[0] and pt[2].
                        for (int j = 2; j < 5; j++) {
                            // find the maximum cosine of the angle between joint edges
                            double cosine = Math.abs(angle(pt[j % 4], pt[j - 2], pt[j - 1]));
                            maxCosine = Math.max(maxCosine, cosine);
                        }
                        // if cosines of all angles are small(all angles are ~90 degree) then write quadrangle
                        // vertices to results
                        if (maxCosine < 0.3) {
                            MatOfPoint approxInt = new MatOfPoint();
                            tempapprox.convertTo(approxInt, CvType.CV_32S);
                            squares.add(approxInt);
                        }
                    }
                }
                Log.v(TAG, "Squares Added to List! : " + squares.size());

            }
        }
        return squares;
    }

    /**
     * Returns the index of the first polygon with the greatest absolute area, or 0 for an empty
     * list; DetectEdges checks for an empty list on its own. Example: areas 5000, 9000, 9000 give
     * index 1, because a tie does not replace the earlier winner.
     */
    private int FindLargestSquare(List<MatOfPoint> squares) {
        int max_i = 0;
        double maxArea = 0, maxArea2 = 0;
        double area;

        for (int idx = 0; idx < squares.size(); idx++) {
            area = Math.abs(Imgproc.contourArea(squares.get(idx)));
            if (area > maxArea) {
                max_i = idx;
                maxArea = area;
            }
        }
        for (MatOfPoint iterate : squares) {
            area = Imgproc.contourArea(iterate);
            if (area > max_i && area < maxArea) {
                maxArea2 = area;
            }
        }
        Log.v(TAG, "Max Area calculated! " + maxArea);
        Log.v(TAG, "Biggest Contour Index #" + max_i);
        Log.v(TAG, "Second Biggest Area " + maxArea2);
        return max_i;
    }

    /**
     * Returns the cosine of the angle at pt0 between the rays to pt1 and pt2: their dot product
     * divided by the product of their lengths. The 1e-10 keeps the denominator above zero when a
     * ray has zero length. Example: pt0 (0,0), pt1 (1,0), pt2 (0,1) gives 0, a right angle.
     */
    public double angle(Point pt1, Point pt2, Point pt0) {
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }

    @Override
    public void onBackPressed() {
        // Because super is not called, the back key does nothing until a save succeeds or an
        // upload has started; after that it finishes the activity.
        if (actionComplete) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mAttacher is still null if the activity ends before processing finishes, hence the
        // check.
        if (mAttacher != null) mAttacher.cleanup();
    }

}
