/*
 * Downloads an image from a caller-supplied URL on an AsyncTask and shows it in this ImageView.
 * setImageFromURL starts the task, which opens the URL and decodes the stream on a worker thread.
 * Back on the UI thread, the bitmap is applied if decoding produced one.
 */
package com.alnodex.free.booklibrary.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class YQImageView extends ImageView {
	private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(String... urls) {
			return downloadBitmap(urls);
		}
		
		/**
		 * Only the first URL is used; an IOException is logged and yields null.
		 */
		protected Bitmap downloadBitmap(String... urls) {
			Bitmap bmp = null;
	    	
        	try {
        		URL url = new URL(urls[0]);
        		
                URLConnection conn = url.openConnection();

                InputStream is = conn.getInputStream();
                
                bmp = BitmapFactory.decodeStream(is);
                
                is.close();
                            		        	
        	} catch (IOException ex) {
        		ex.printStackTrace();
        		bmp = null;
        	}
	    	
	    	return bmp;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}
				
		protected void showBitmap(Bitmap bmp) {
			// On a null bitmap the view keeps whatever image it already had.
			if (bmp != null) {
				YQImageView.this.setImageBitmap(bmp);
			}
		}
	}
	
	public YQImageView(Context context) {
		super(context);
	}

	public YQImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YQImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setImageFromURL(String urlString) {
		new ImageDownloadTask().execute(new String[] { urlString });
	}
}
