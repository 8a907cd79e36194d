// Stand-in for the traffic API's parking and pharmacy photos and its camera video: plain solid-colour JPEG images
// made at run time, and MJPEG streams (multipart/x-mixed-replace) whose frames change colour one after another.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Solid-colour JPEG images and the MJPEG stream made of them.
 */
class Frames {

	private static final int WIDTH = 320;

	private static final int HEIGHT = 240;

	private static final String BOUNDARY = "frame";

	/**
	 * A stream ends after this many frames if the client has not gone before.
	 */
	private static final int MAX_FRAMES = 600;

	private static final long FRAME_MILLIS = 200;

	/**
	 * @param seed picks the colour: the same seed gives the same image
	 * @return a JPEG image in one colour
	 */
	static byte[] jpeg(int seed) throws IOException {
		float hue = Math.floorMod(seed, 360) / 360f;
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(hue, 0.6f, 0.8f));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Sends frames of a colour that moves round the colour wheel, five a second, until the client disconnects or
	 * {@link #MAX_FRAMES} have gone.
	 * @param seed the colour of the first frame
	 */
	static void stream(HttpExchange exchange, int seed) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		exchange.getResponseHeaders().set("Cache-Control", "no-cache");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			for (int i = 0; i < MAX_FRAMES; i++) {
				byte[] frame = jpeg(seed + i * 30);
				String header = "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n";
				out.write(header.getBytes(StandardCharsets.US_ASCII));
				out.write(frame);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(FRAME_MILLIS);
			}
			out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		} catch (IOException | InterruptedException e) {
			// The client has gone.
		}
	}
}
