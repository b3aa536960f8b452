package com.jt.ticker.newsfeeder.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.jt.ticker.newsfeeder.settings.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask {

    Context context;
    public ImageDownloadTask(Context context) {
        this.context = context;
    }

    protected Void downloadImage(String... urls) {
        try {
            URL url = new URL(urls[0]);

            FileOutputStream output;
            File file = new File(Environment.getExternalStorageDirectory(), "Download/" + urls[0].replaceAll(".*/", ""));

            output = new FileOutputStream(file);

            if (urls[0].substring(urls[0].length() - 3, urls[0].length()).equals("gif")) {
                // Re-encode the animated GIF frame by frame
                InputStream stream = url.openStream();
                GifEncoder encoder = new GifEncoder();
                encoder.start(output);
                GifDecoder decoder = new GifDecoder();
                decoder.read(stream, stream.available());
                int nFrames = decoder.getFrameCount();


                for (int i = 0; i < nFrames; i++) {
                    encoder.addFrame(decoder.getNextFrame());
                    encoder.setDelay(decoder.getNextDelay());
                    decoder.advance();
                }
                encoder.finish();
                stream.close();
                output.close();

            } else {
                Bitmap bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());

                // Compress the bitmap to JPEG bytes

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                } catch (Exception e) {
                }
                file.createNewFile();
                output.write(byteArrayOutputStream.toByteArray());
                output.close();
            }
            output.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadImage((String) params[0]);
    }

    @Override
    protected void onPreExecute() {
        Settings.showToast(context, "Downloading..");
    }


}
