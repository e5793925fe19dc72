/*
 * Shows an animated GIF decoded into an android.graphics.Movie, shrunk uniformly to fit the space
 * the parent offers and centred in the view. onMeasure computes the scale and scaled size,
 * onLayout turns them into centring offsets, and onDraw draws the frame at movieTime. While not
 * paused, each onDraw derives movieTime from the uptime clock and requests another frame, which
 * drives the animation. The visibility callbacks stop that loop while the view or screen is
 * hidden.
 */
package com.alnodex.free.booklibrary.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.alnodex.free.booklibrary.R;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {

	/**
	 * Resource id read from the gif attribute; -1 means none was given.
	 */
	private int movieResourceId;

	/**
	 * Uptime reference for the start of playback; 0 means not started yet, and the first
	 * updateMovieTime call sets it.
	 */
	private long startTime;
	private Movie movie;
	/**
	 * Position in milliseconds within one loop, handed to Movie.setTime before each draw.
	 */
	private int movieTime = 0;

	/**
	 * Uniform factor of at most 1, set in onMeasure, so the movie is only ever shrunk.
	 */
	private float scale;
	private float movieX;
	private float movieY;
	private int scaledWidth;
	private int scaledHeight;

	private volatile boolean paused = false;
	private boolean visible = true;

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public GifView(Context context) {
		this(context, null);
	}

	/**
	 * Schedules the next frame only while visible; on API 16+ it waits for the next animation
	 * frame, and older versions fall back to invalidate.
	 */
	@SuppressLint("NewApi")
	private void invalidateIfVisible() {
		if (visible) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				postInvalidateOnAnimation();
				return;
			}
			invalidate();
		}
	}

	@SuppressLint("NewApi")
	private void init(final Context context, final AttributeSet attrs,
			final int defStyle) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Renders this view into a software layer, so its drawing bypasses hardware
			// acceleration.
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.GifView, defStyle,
				R.style.Widget_GifMoviewView);

		movieResourceId = typedArray.getResourceId(R.styleable.GifView_gif, -1);
		paused = typedArray.getBoolean(R.styleable.GifView_paused, false);
		typedArray.recycle();

		// Without a resource, movie stays null, onMeasure uses the suggested minimum size and
		// onDraw draws nothing.
		if (movieResourceId != -1) {
			InputStream stream = getResources().openRawResource(movieResourceId);
			movie = Movie.decodeStream(stream);
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void drawMovie(final Canvas canvas) {
		movie.setTime(movieTime);

		canvas.save(Canvas.MATRIX_SAVE_FLAG);

		// The canvas is scaled, so the offsets are divided by scale to land at movieX/movieY in
		// view pixels; with scale 0.5 and movieX 20, drawing at 40 ends up 20 px in.
		canvas.scale(scale, scale);
		movie.draw(canvas, movieX / scale, movieY / scale);

		canvas.restore();
	}

	private void updateMovieTime() {
		final long now = SystemClock.uptimeMillis();
		if (startTime == 0) {
			startTime = now;
		}

		final int dur = movie.duration();
		// A zero duration is replaced by 1000 so the modulo below never divides by zero.
		final int duration = dur == 0 ? 1000 : dur;

		// For example, started 2500 ms ago with a 1000 ms movie gives movieTime 500.
		movieTime = (int) ((now - startTime) % duration);
	}

	public Movie getMovie() {
		return movie;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (movie != null) {
			// Unpaused, the frame is advanced and a redraw requested, forming the loop; paused,
			// the frame at movieTime is redrawn once.
			if (!paused) {
				updateMovieTime();
				drawMovie(canvas);
				invalidateIfVisible();
			} else {
				drawMovie(canvas);
			}
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left,
			final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Centres the scaled movie; a 300 px wide view with scaledWidth 200 gives movieX 50.
		movieX = (getWidth() - scaledWidth) / 2.0f;
		movieY = (getHeight() - scaledHeight) / 2.0f;
		visible = getVisibility() == View.VISIBLE;
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		if (movie != null) {
			final int movieWidth = movie.width();
			final int movieHeight = movie.height();

			float scaleH = 1f;
			float scaleW = 1f;

			// UNSPECIFIED sets no limit, so that axis keeps factor 1.
			if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
				final int maximumWidth = View.MeasureSpec
						.getSize(widthMeasureSpec);

				if (movieWidth > maximumWidth) {
					// A 400 px movie in 200 px gives scaleW 2; the larger factor wins, so scale is
					// 0.5 and scaledWidth 200.
					scaleW = (float) movieWidth / (float) maximumWidth;
				}
			}

			if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
				final int maximumHeight = View.MeasureSpec
						.getSize(heightMeasureSpec);

				if (movieHeight > maximumHeight) {
					scaleH = (float) movieHeight / (float) maximumHeight;
				}
			}

			// Scale uniformly according to the greater of the two scale
			// factors.
			scale = 1.0f / Math.max(scaleH, scaleW);
			scaledWidth = (int) (movieWidth * scale);
			scaledHeight = (int) (movieHeight * scale);

			// The measured size is the scaled movie size, whatever the spec mode.
			setMeasuredDimension(scaledWidth, scaledHeight);
		} else {
			setMeasuredDimension(getSuggestedMinimumWidth(),
					getSuggestedMinimumHeight());
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onScreenStateChanged(final int screenState) {
		super.onScreenStateChanged(screenState);
		visible = screenState == SCREEN_STATE_ON;
		invalidateIfVisible();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onVisibilityChanged(final View changedView,
			final int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		visible = visibility == View.VISIBLE;
		invalidateIfVisible();
	}

	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);
		visible = visibility == View.VISIBLE;
		invalidateIfVisible();
	}

	public void setMovie(final Movie movie) {
		// requestLayout makes onMeasure recompute the scale and onLayout recentre for the new
		// movie.
		this.movie = movie;
		requestLayout();
	}

	public void setMovieResource(final int movieResourceId) {
		this.movieResourceId = movieResourceId;
		movie = Movie.decodeStream(getResources().openRawResource(
				this.movieResourceId));
		requestLayout();
	}

	public void setMovieTime(final int time) {
		// While unpaused, the next onDraw overwrites this from the clock, so the value only holds
		// while paused.
		movieTime = time;
		invalidate();
	}

	public void setPaused(final boolean paused) {
		this.paused = paused;

		if (!paused) {
			// Rebases the clock so playback resumes at movieTime; paused at 300 ms, startTime
			// becomes now minus 300 and the next update yields 300.
			startTime = SystemClock.uptimeMillis() - movieTime;
		}

		invalidate();
	}
}
