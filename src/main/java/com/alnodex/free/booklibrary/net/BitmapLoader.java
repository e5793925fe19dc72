/*
 * Downloads an image from a URL on a background thread and shows it in the ImageView given to the
 * constructor. doInBackground delegates to downloadBitmap, which reads only the first URL, and
 * onPostExecute passes the result to showBitmap on the UI thread.
 */
package com.alnodex.free.booklibrary.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class BitmapLoader extends AsyncTask<String, Void, Bitmap> {

    ImageView imageView;

    public BitmapLoader(ImageView view) {
        this.imageView = view;
    }

    protected Bitmap downloadBitmap(String... urls) {

        String urlStr = urls[0];
        Bitmap bm = null;
        try {
            URL imgUrl = new URL(urlStr);
            InputStream stream = imgUrl.openStream();
            bm = BitmapFactory.decodeStream(stream);

        } catch (Exception e) {
            // Any failure, such as a malformed URL or a network error, leaves bm null, so the view
            // is given a null bitmap.
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        return bm;
    }

    protected void showBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return downloadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        showBitmap(bitmap);
    }
}
