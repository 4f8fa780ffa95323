package com.quadebex.craig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadebex.craig.server.ReplayServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program on the host, as a phone's launcher would: the game's server stand-in on a
 * loopback port with the app pointed at it, then the manifest's launcher activity. Prints the texts
 * on the first screen and the screens it opened, and writes its picture to target/start-screen.png.
 * Not part of the test run: the README's start command runs it.
 */
@RunWith(StartLauncher.Runner.class)
public class StartLauncher {

	/** Picks Robolectric's native graphics, which draw the picture, where they ship for this machine. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(withNativeGraphics(testClass));
		}

		private static Class<?> withNativeGraphics(Class<?> testClass) {
			boolean mac = System.getProperty("os.name").startsWith("Mac");
			String arch = System.getProperty("os.arch").matches("amd64|x86_64") ? "x86_64" : "aarch64";
			String library = "/native/" + (mac ? "mac/" : "linux/") + arch + "/librobolectric-nativeruntime" + (mac ? ".dylib" : ".so");
			if (Runner.class.getResource(library) != null) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
			return testClass;
		}
	}

	@Test
	public void start() throws Exception {
		ReplayServer server = ReplayServer.start(0, System.getProperty("serverMessage", ""));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
			launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
			        .setup().get();

			// The opponents and version threads post their results to the main looper.
			for (int i = 0; i < 30; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}

			View screen = activity.getWindow().getDecorView();
			System.out.println("== " + info.activityInfo.name);
			printTexts(screen);
			for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null;) {
				System.out.println("opened: " + opened.getComponent().getClassName());
			}

			if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
				Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new Canvas(picture));
				try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
					picture.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("picture: target/start-screen.png");
			} else {
				System.out.println("picture: none, Robolectric's native graphics do not ship for this machine");
			}
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
