/*
 * Robolectric tests drive the image flow from the Images screen through UploadImage to an upload
 * or a save. A picture is picked from the library, taken with the camera or shared in, and
 * UploadImage processes and shows it; a tap on it offers Upload, which starts the FileUpload
 * service, or Save, which inserts into the media store. Helpers build a synthetic JPEG, walk the
 * menu to the capture options, run UploadImage until its ImageView holds a drawable, and tap that
 * view. DecodingMediaStore is active for every test, while FullMediaStore is installed only where
 * a save must fail. setUp starts ApiStub and grants the camera and storage permissions before each
 * test.
 */
package com.calvivan.sylectusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.calvivan.sylectusmobile.screens.UploadImage;
import com.calvivan.sylectusmobile.services.FileUpload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The Config line registers DecodingMediaStore for every test here, so each UploadImage run in
 * this class reads the real pixels behind its URI.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImagesTest.DecodingMediaStore.class)
public class ImagesTest {
    /** The host's MediaStore decodes the picture it is given (Robolectric's gives a blank one). */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaStore {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The stream comes from the resolver that was passed in, so file URIs from photo() are
            // read directly. A file that does not exist makes openInputStream throw
            // FileNotFoundException out of getBitmap. Try-with-resources closes the stream even
            // when decoding throws.
            try (InputStream in = resolver.openInputStream(uri)) {
                // BitmapFactory.decodeStream returns null for bytes it cannot decode, and that
                // null is handed back as the bitmap.
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** A media store with no room left: it opens no new picture for writing. */
    public static class FullMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Answering with a URI that ends in id 1 makes the insert itself look successful, so
            // the failure only shows once the caller opens that URI to write the picture.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every open, in any mode, throws, so a save that writes through the inserted URI ends
            // in FileNotFoundException.
            throw new FileNotFoundException("No space left on device");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No rows are ever returned; callers that query this provider get null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports one row removed without removing anything, so cleanup of the inserted row
            // after a failed write appears to succeed.
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * This single Application is shared by the helpers and the tests: its shadow holds the granted
     * permissions and records the services that were started.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // ApiStub is started before any test step because every phone set-up and every upload
        // talks to it.
        ApiStub.start();
        // Granting both permissions up front makes the app's permission checks pass, so no request
        // prompt sits between the tap and the camera or save.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A light document turned by 12 degrees on a dark background, as a JPEG file. */
    private Uri photo(boolean withDocument) throws Exception {
        // Each pixel is turned back by 12 degrees around the centre into (u, v) and counts as
        // paper inside a 600 by 440 rectangle. For example, the centre (450, 350) gives u = v = 0
        // and is paper. The corner (0, 0) gives u = -450·cos12 - 350·sin12 ≈ -513, which is
        // background.
        int width = 900;
        int height = 700;
        int[] pixels = new int[width * height];
        double angle = Math.toRadians(12);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = x - width / 2.0;
                double dy = y - height / 2.0;
                double u = dx * Math.cos(angle) + dy * Math.sin(angle);
                double v = -dx * Math.sin(angle) + dy * Math.cos(angle);
                // With withDocument false, every pixel is the dark green background, so no
                // document edge exists for the processing to find.
                boolean paper = withDocument && Math.abs(u) < 300 && Math.abs(v) < 220;
                pixels[y * width + x] = paper ? Color.rgb(235, 230, 220) : Color.rgb(30, 60, 40);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // The boolean is part of the name ("pickedtrue.jpg" or "pickedfalse.jpg"), so the two
        // kinds of picture never overwrite each other in the cache.
        File file = new File(context.getCacheDir(), "picked" + withDocument + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 is lossy, so colours come back only close to 235/230/220 and
            // 30/60/40, which is why the tests compare against thresholds rather than exact
            // values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /** Images → Capture Image → the option with this label, on the app's own screen. */
    private Activity choose(String option) throws Exception {
        // The phone is set up before launch; a launch without it finishes MainActivity and goes to
        // Setup instead of showing the menu.
        ApiStub.setUpPhone(context, 7001, 500, false);
        Activity activity = MainActivityTest.launch(context);
        MainActivityTest.choose(activity, "Images");
        activity.findViewById(R.id.capture_image).performClick();
        // The capture button's option list is an androidx AlertDialog, unlike the android.app
        // dialog that tap() returns, so the cast differs.
        androidx.appcompat.app.AlertDialog options = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // "Take a Photo" maps to item 0 and any other label to item 1.
        int position = option.equals("Take a Photo") ? 0 : 1;
        options.getListView().performItemClick(options.getListView().getChildAt(position), position, position);
        return activity;
    }

    /** Runs UploadImage with this intent until it shows the processed picture. */
    private UploadImage process(Intent intent) throws Exception {
        // setup() runs the activity through create, start and resume, so UploadImage begins
        // processing the intent's picture here.
        UploadImage upload = Robolectric.buildActivity(UploadImage.class, intent).setup().get();
        ImageView image = upload.findViewById(R.id.imageView);
        // Polls at most 600 × 50 ms = 30 s. Each round idles the main looper so results posted
        // from background work are applied. It stops early once the ImageView has a drawable or
        // the activity is finishing.
        for (int i = 0; i < 600 && image.getDrawable() == null && !upload.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns whether or not a picture appeared; each test checks the outcome itself, for
        // example with isFinishing.
        return upload;
    }

    private static Bitmap shown(UploadImage upload) {
        // Assumes the drawable is a BitmapDrawable; with no picture shown, getDrawable is null and
        // the chained call throws.
        return ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    /** A tap in the middle of the picture, which offers Upload and Save. */
    private static AlertDialog tap(UploadImage upload) {
        ImageView image = upload.findViewById(R.id.imageView);
        // DOWN and UP carry the same time, so the view receives a quick tap and not a long press.
        long now = SystemClock.uptimeMillis();
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // The latest dialog is the Upload/Save list, where item 0 is Upload and item 1 is Save.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aPickedDocumentIsStraightenedAndUploaded() throws Exception {
        Activity activity = choose("Choose from Library");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The library pick is wrapped in a chooser, so the test checks the outer intent's action.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // Delivers photo(true) as if the user had picked it, which makes the activity start
        // UploadImage.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo(true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Defaulting to true means the assertion passes only if UploadImage was explicitly told no
        // camera was used.
        assertFalse(started.getBooleanExtra("usedCamera", true));

        UploadImage upload = process(started);
        Bitmap result = shown(upload);
        // A width other than 900 shows the picture was cut down to the document. The area check
        // rules out a sliver; the paper alone is 600 × 440 = 264000 pixels.
        assertNotEquals(900, result.getWidth());
        assertTrue(result.getWidth() * result.getHeight() > 100000);
        // Samples a 3 × 3 grid at 10%, 50% and 90% of each side. The source paper has red 235 and
        // blue 220, so equal red and blue shows the output was made grey. Red above 180 shows each
        // sample lies on paper, not on the background whose red is 30.
        for (float fx : new float[]{0.1f, 0.5f, 0.9f}) {
            for (float fy : new float[]{0.1f, 0.5f, 0.9f}) {
                int pixel = result.getPixel((int) (fx * result.getWidth()), (int) (fy * result.getHeight()));
                assertEquals("grey", Color.red(pixel), Color.blue(pixel));
                assertTrue("document fills the picture at " + fx + "," + fy, Color.red(pixel) > 180);
            }
        }

        // Item 0 is Upload, which opens the prompt for the pro number and document type.
        shadowOf(tap(upload)).clickOnItem(0);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.pronum_input)).setText("5001");
        ((Spinner) prompt.findViewById(R.id.doctype_input)).setSelection(2);
        // Confirming the prompt starts FileUpload, which the shadow records instead of running.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent uploadIntent = shadowOf(context).getNextStartedService();
        assertEquals(FileUpload.class.getName(), uploadIntent.getComponent().getClassName());
        File jpeg = new File(((Uri) uploadIntent.getParcelableExtra("FILE_URI")).getPath());
        // The size is read now because the file is expected to be gone after the service runs.
        long size = jpeg.length();
        // Only lines ApiStub records after this count are checked, so earlier traffic from launch
        // or set-up is ignored.
        int before = ApiStub.lineCount();

        // handleIntent runs the IntentService's work on the test thread, so the upload is complete
        // when the call returns.
        Robolectric.buildIntentService(FileUpload.class, uploadIntent).create().handleIntent();
        // The toast is posted to the main looper and appears only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        // Spinner position 2 is reported as type BP, and the byte count must equal the file size
        // taken before the upload.
        assertEquals("message phone=7001 Document received: type BP, pro number 5001, " + size + " bytes",
                ApiStub.linesAfter(before).get(0));
        assertEquals("Document received: type BP, pro number 5001, " + size + " bytes", ShadowToast.getTextOfLatestToast());
        assertFalse("uploaded file deleted", jpeg.exists());
    }

    @Test
    public void aPictureWithoutADocumentIsShownUnchangedAndCanBeSaved() throws Exception {
        // Starts UploadImage directly with an imageUri extra, without MainActivity, but the phone
        // must still be set up.
        ApiStub.setUpPhone(context, 7001, 500, false);
        UploadImage upload = process(new Intent(context, UploadImage.class).putExtra("imageUri", photo(false)));
        Bitmap result = shown(upload);
        // With no document found, the picture keeps its 900 × 700 size.
        assertEquals(900, result.getWidth());
        assertEquals(700, result.getHeight());
        // The centre pixel stays green-dominant (source green 60 against red 30), so no grey
        // conversion was applied either.
        assertTrue(Color.green(result.getPixel(450, 350)) > Color.red(result.getPixel(450, 350)) + 10);

        // Item 1 is Save.
        shadowOf(tap(upload)).clickOnItem(1);

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        // Only the last recorded insert is checked; it must target the shared external images
        // collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), inserts.get(inserts.size() - 1).getUri().toString());
        assertEquals("Image Saved!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void aFailedSaveOrUploadIsTold() throws Exception {
        ApiStub.setUpPhone(context, 7001, 500, false);
        UploadImage upload = process(new Intent(context, UploadImage.class).putExtra("imageUri", photo(false)));
        // The provider is registered only after processing, so just the save goes to the full
        // store.
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);

        shadowOf(tap(upload)).clickOnItem(1);
        assertEquals("Image Not Saved!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Calvivan Mobile");
        // A plain file takes the pictures folder's path, so that folder cannot be made a
        // directory. createNewFile returns false if something already exists there, which the
        // assertion would catch.
        assertTrue("a file where the pictures' folder goes", folder.createNewFile());
        // Upload is chosen again and its prompt confirmed without entering anything.
        shadowOf(tap(upload)).clickOnItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Upload Failed!", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // No FileUpload service may start when the upload could not be prepared.
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void aSharedImageThatCannotBeUsedClosesTheScreen() throws Exception {
        // An ACTION_SEND share of a JPEG, limited to this package so it resolves to the app's own
        // activity.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo(false));
        share.setPackage(context.getPackageName());
        // Resolving through the package manager checks that the manifest routes image shares to
        // UploadImage.
        ResolveInfo target = context.getPackageManager().resolveActivity(share, 0);
        assertEquals(UploadImage.class.getName(), target.activityInfo.name);

        // No phone set-up has happened yet, so UploadImage must finish with the not-set-up toast.
        UploadImage upload = process(share);

        assertTrue(upload.isFinishing());
        assertEquals("Calvivan Mobile is not Setup!", ShadowToast.getTextOfLatestToast());

        ApiStub.setUpPhone(context, 7001, 500, false);
        // This file is never created, so opening it fails.
        File gone = new File(context.getCacheDir(), "deleted before it was opened.jpg");
        // putExtra replaces EXTRA_STREAM on the same intent, now with the phone set up, so only
        // the unopenable image can stop the screen.
        upload = process(share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gone)));

        assertTrue(upload.isFinishing());
        assertEquals("Unable to open the image!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCameraGetsAFileProviderUriAndUploadImageIsToldItWasUsed() throws Exception {
        // A fake camera activity is registered for ACTION_IMAGE_CAPTURE so the capture intent
        // resolves and gets started.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        Activity activity = choose("Take a Photo");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is handed a URI from the app's own FileProvider authority to write into.
        assertEquals("com.calvivan.sylectusmobile.fileprovider", output.getAuthority());
        // The result data is null, as a camera that writes to EXTRA_OUTPUT may return; UploadImage
        // must get the picture from the saved output URI.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UploadImage.class.getName(), started.getComponent().getClassName());
        // UploadImage receives the same URI that was given to the camera.
        assertEquals(output, started.getParcelableExtra("imageUri"));
        assertTrue(started.getBooleanExtra("usedCamera", false));
    }
}
