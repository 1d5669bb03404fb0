/*
 * Uploads one image per intent on the IntentService worker thread. It reads the file from the
 * FILE_URI path and posts it, with the pro number and document type, as a multipart form through
 * Messages.sendMessageWithImage. The XML reply is then read: a success element's text is shown and
 * the file deleted. An error element's text, or the raw reply when there is neither or it does not
 * parse, is shown and the file is kept. The toast is posted to the main looper, since this worker
 * thread has none.
 */
package com.calvivan.sylectusmobile.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calvivan.sylectusmobile.network.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.w3c.dom.Document;

/**
 * Uploads a document image (extras FILE_URI, PRO_NUMBER, DOCUMENT_TYPE) off the main thread, tells
 * the user the server's answer, and deletes the file once it is uploaded.
 */
@SuppressWarnings("deprecation")
public class FileUpload extends IntentService {

    public FileUpload() {
        super("FileUpload");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // FILE_URI must be a file Uri such as Uri.fromFile gives; a missing extra throws
        // NullPointerException here.
        File file = new File(((Uri) intent.getParcelableExtra("FILE_URI")).getPath());
        String proNumber = intent.getStringExtra("PRO_NUMBER");

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .addFormDataPart("pronum", proNumber == null ? "" : proNumber)
                .addFormDataPart("doctype", intent.getStringExtra("DOCUMENT_TYPE"));
        String response = Messages.sendMessageWithImage(this, builder);

        // The raw reply is shown unless a success or error element replaces it.
        String message = response;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                    new ByteArrayInputStream(response.replace("<BR />", "\n").getBytes("utf-8")));
            if (doc.getElementsByTagName("success").getLength() > 0) {
                message = doc.getElementsByTagName("success").item(0).getTextContent();
                // The file is deleted only once the server reports success.
                file.delete();
            } else if (doc.getElementsByTagName("error").getLength() > 0) {
                message = doc.getElementsByTagName("error").item(0).getTextContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final String shown = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), shown, Toast.LENGTH_LONG).show();
            }
        });
    }
}
