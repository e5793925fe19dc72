/*
 * Loads a book image over HTTP on an AsyncTask and shows it in this ImageView. loadImage stores
 * its arguments and starts a task with the image name. The task builds the URL from the name and
 * decodes the response on a worker thread. Back on the UI thread it sets the bitmap, or the
 * noimages drawable when nothing was decoded.
 */
package com.alnodex.free.booklibrary.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alnodex.free.booklibrary.R;

import java.net.URL;
import java.net.URLConnection;

public class YQImageByWSView extends ImageView {

	private class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
		private String bookCode;
		private String codeSuffix;

		public BitmapLoadTask(String code, String suffix) {
			bookCode = code;
			codeSuffix = suffix;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return fetchBitmap(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

		/**
		 * Returns null, and so the placeholder is shown, for names of eight characters or fewer
		 * and for any exception during download or decoding, which is swallowed.
		 */
		protected Bitmap fetchBitmap(String... params) {
			Bitmap bitmap = null;

			String imageName = params[0];

			if (imageName.length() > 8) {
				// images are stored in a folder named after the first seven characters
				imageName = imageName.substring(0, 7) + "//" + imageName;

				try {
					String BookURL = "http://www.booklibrary-service.example//bks//"
							+ imageName;
					URL url = new URL(BookURL);
					URLConnection conn = url.openConnection();

					bitmap = BitmapFactory
							.decodeStream(conn.getInputStream());
				} catch (Exception ex) {
				}
			}

			return bitmap;
		}

		protected void showBitmap(Bitmap bmp) {
			if (bmp != null) {
				setImageBitmap(bmp);
			} else {
				setImageDrawable(getContext().getResources().getDrawable(
						R.drawable.noimages));
			}
		}
	}

	private static String serviceUrl = "http://www.booklibrary-service.example/PublicWeb.asmx";
	private static String logTag = YQImageByWSView.class.getSimpleName();
	private String imageName;
	private String bookCode;

	private BitmapLoadTask loadTask = null;

	/**
	 * Static, so it is shared by every instance and holds the code from the most recent loadImage
	 * call in any of them.
	 */
	private static String lastCode = "";

	public YQImageByWSView(Context context) {
		super(context);
	}

	public YQImageByWSView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YQImageByWSView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void loadImage(String ean, String img, String code) {
		imageName = img;
		bookCode = ean;
		lastCode = code;

		// Each call starts an independent task, and nothing cancels earlier ones.
		new BitmapLoadTask(bookCode, code).execute(new String[] { img });
	}

}
