/*
 * Stand-in for com.longdo.mjpegviewer.MjpegView (not served): a View that reads an MJPEG stream
 * (multipart/x-mixed-replace of JPEG images) from its URL on a thread of its own, decodes each frame with
 * BitmapFactory and draws the latest one per its mode.
 */
package com.longdo.mjpegviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Shows an MJPEG stream. Set the mode, URL and callbacks, then {@link #startStream()}. When the stream fails
 * or ends it is reported and opened again after a second, until {@link #stopStream()}.
 */
public class MjpegView extends View {
	/**
	 * Frames at their own size, centred.
	 */
	public static final int MODE_ORIGINAL = 0;
	/**
	 * Frames as wide as the view, centred vertically.
	 */
	public static final int MODE_FIT_WIDTH = 1;
	/**
	 * Frames as large as fits whole into the view, centred.
	 */
	public static final int MODE_BEST_FIT = 3;

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 5000;
	private static final long RETRY_DELAY_MS = 1000;

	/**
	 * Called on the stream's thread, not the main thread.
	 */
	public interface OnLoadCallbacks {
		/**
		 * The stream could not be opened or read, or it ended.
		 */
		void onLoadErrorCallback();

		/**
		 * The first frame of a newly opened stream is shown.
		 */
		void onLoadOkCallback();
	}

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Runnable relayout = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};
	private volatile Bitmap frame;
	private int mode = MODE_ORIGINAL;
	private boolean adjustHeight;
	private String url;
	private volatile OnLoadCallbacks callbacks;
	private StreamThread streamThread;

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param mode one of the MODE_ constants
	 */
	public void setMode(int mode) {
		this.mode = mode;
		invalidate();
	}

	/**
	 * @param adjustHeight true to make the view's height follow its width in the frames' proportions
	 */
	public void setAdjustHeight(boolean adjustHeight) {
		this.adjustHeight = adjustHeight;
		requestLayout();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCallbacks(OnLoadCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Opens the URL on a new thread, stopping the stream that runs.
	 */
	public void startStream() {
		stopStream();
		streamThread = new StreamThread(url);
		streamThread.start();
	}

	/**
	 * Stops reading; the last frame stays shown. Does nothing when no stream runs.
	 */
	public void stopStream() {
		if (streamThread != null) {
			streamThread.cancel();
			streamThread = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Bitmap current = frame;
		if (!adjustHeight || current == null || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = width * current.getHeight() / current.getWidth();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap current = frame;
		if (current == null) {
			return;
		}
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float width = current.getWidth();
		float height = current.getHeight();
		float scale;
		switch (mode) {
			case MODE_FIT_WIDTH:
				scale = viewWidth / width;
				break;
			case MODE_BEST_FIT:
				scale = Math.min(viewWidth / width, viewHeight / height);
				break;
			default:
				scale = 1f;
				break;
		}
		float left = (viewWidth - width * scale) / 2;
		float top = (viewHeight - height * scale) / 2;
		canvas.drawBitmap(current, null, new RectF(left, top, left + width * scale, top + height * scale), paint);
	}

	/**
	 * Reads one stream again and again until cancelled.
	 */
	private final class StreamThread extends Thread {
		private final String streamUrl;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		StreamThread(String streamUrl) {
			super("MjpegView");
			this.streamUrl = streamUrl;
		}

		void cancel() {
			cancelled = true;
			interrupt();
			HttpURLConnection current = connection;
			if (current != null) {
				current.disconnect();
			}
		}

		@Override
		public void run() {
			while (!cancelled) {
				try {
					readStream();
				} catch (IOException | RuntimeException e) {
					// Reported below like a stream that ended.
				}
				OnLoadCallbacks current = callbacks;
				if (cancelled) {
					break;
				}
				if (current != null) {
					current.onLoadErrorCallback();
				}
				try {
					Thread.sleep(RETRY_DELAY_MS);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		/**
		 * Shows each JPEG part of the stream until it ends.
		 */
		private void readStream() throws IOException {
			HttpURLConnection c = (HttpURLConnection) new URL(streamUrl).openConnection();
			connection = c;
			try {
				c.setConnectTimeout(CONNECT_TIMEOUT_MS);
				c.setReadTimeout(READ_TIMEOUT_MS);
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode());
				}
				String boundary = getBoundary(c.getContentType());
				DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
				// Everything up to the first boundary is a preamble.
				String line;
				do {
					line = readLine(in);
					if (line == null) {
						return;
					}
				} while (!isBoundary(line, boundary));
				boolean first = true;
				while (!cancelled && !line.endsWith("--")) {
					int contentLength = -1;
					while ((line = readLine(in)) != null && !line.isEmpty()) {
						int colon = line.indexOf(':');
						if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
							contentLength = Integer.parseInt(line.substring(colon + 1).trim());
						}
					}
					if (line == null) {
						return;
					}
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					if (contentLength >= 0) {
						byte[] bytes = new byte[contentLength];
						in.readFully(bytes);
						body.write(bytes);
					}
					// Without a length, the body runs up to the line break before the next boundary.
					byte[] rawLine;
					while ((rawLine = readRawLine(in)) != null && !isBoundary(line = text(rawLine), boundary)) {
						if (contentLength < 0) {
							body.write(rawLine, 0, rawLine.length);
						}
					}
					byte[] jpeg = body.toByteArray();
					int length = jpeg.length;
					if (contentLength < 0) {
						length = stripLineBreak(jpeg);
					}
					Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, length);
					if (bitmap != null && !cancelled) {
						showFrame(bitmap, first);
						first = false;
					}
					if (rawLine == null) {
						return;
					}
				}
			} finally {
				connection = null;
				c.disconnect();
			}
		}

		private void showFrame(Bitmap bitmap, boolean first) {
			Bitmap previous = frame;
			frame = bitmap;
			if (adjustHeight && (previous == null || previous.getWidth() != bitmap.getWidth()
					|| previous.getHeight() != bitmap.getHeight())) {
				post(relayout);
			}
			postInvalidate();
			OnLoadCallbacks current = callbacks;
			if (first && current != null) {
				current.onLoadOkCallback();
			}
		}
	}

	/**
	 * @return the boundary parameter of a multipart content type, without quotes, or null
	 */
	private static String getBoundary(String contentType) {
		if (contentType == null) {
			return null;
		}
		for (String parameter : contentType.split(";")) {
			String trimmed = parameter.trim();
			if (trimmed.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				return trimmed.substring("boundary=".length()).replace("\"", "");
			}
		}
		return null;
	}

	/**
	 * A boundary line is "--" and the boundary (some servers already start the boundary with "--"); without
	 * a known boundary, any line starting with "--".
	 */
	private static boolean isBoundary(String line, String boundary) {
		if (!line.startsWith("--")) {
			return false;
		}
		return boundary == null || line.startsWith("--" + boundary) || line.startsWith(boundary);
	}

	/**
	 * @return the next line without its line break, or null at the end of the stream
	 */
	private static String readLine(InputStream in) throws IOException {
		byte[] raw = readRawLine(in);
		return raw == null ? null : text(raw);
	}

	/**
	 * @return the bytes up to and including the next '\n', or null at the end of the stream
	 */
	private static byte[] readRawLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			line.write(b);
			if (b == '\n') {
				break;
			}
		}
		return b == -1 && line.size() == 0 ? null : line.toByteArray();
	}

	private static String text(byte[] rawLine) {
		int length = stripLineBreak(rawLine);
		return new String(rawLine, 0, length, StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return the length of the bytes without a final "\r\n" or "\n"
	 */
	private static int stripLineBreak(byte[] bytes) {
		int length = bytes.length;
		if (length > 0 && bytes[length - 1] == '\n') {
			length--;
			if (length > 0 && bytes[length - 1] == '\r') {
				length--;
			}
		}
		return length;
	}
}
