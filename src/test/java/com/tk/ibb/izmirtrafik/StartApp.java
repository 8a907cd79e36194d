package com.tk.ibb.izmirtrafik;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.tk.ibb.izmirtrafik.activity.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a device does (the launcher activity of the manifest) against the server that the settings
 * izmir.api.url, crws.server.url and google.api.url point at, or against its own replacement server when they are not
 * given, then saves what the screen shows as a PNG and prints where it is. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		TestServer.ensureStarted();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, launcher).setup().get();
		final GridView tiles = dashboard.findViewById(R.id.gv_tiles);
		TestServer.idleUntil(() -> tiles.getChildCount() > 0 || dashboard.findViewById(R.id.tv_data).getVisibility() == View.VISIBLE);
		// Lets the refresh spinner go and the tiles settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		View screen = dashboard.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("java.io.tmpdir"), "izmirtrafik-dashboard.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The dashboard's screen: " + png.getAbsolutePath());
	}
}
