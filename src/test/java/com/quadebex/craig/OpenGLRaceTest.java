package com.quadebex.craig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The default renderer, OpenGL, drawing a race. The device's part is played here: the surface
 * callbacks are called by hand, and the GL driver is the stand-in in stubs/host.
 */
@RunWith(OpenGLRaceTest.GLRunner.class)
@Config(shadows = OpenGLRaceTest.TextBoundsPaint.class)
public class OpenGLRaceTest {

	/**
	 * Robolectric loads the EGL classes outside its sandbox but always loads their GL interface
	 * inside it, so the renderer's call to EGLContext.getGL() fails with a loader constraint
	 * violation. This runner leaves GL outside too. Its sandbox is kept apart from the other
	 * tests', as its configuration differs.
	 */
	public static class GLRunner extends RobolectricTestRunner {
		private static final String GL = "javax.microedition.khronos.opengles.GL";

		public GLRunner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			InstrumentationConfiguration.Builder b =
					new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquireClass(GL);
			return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods,
					b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire,
					b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
				@Override
				public boolean shouldAcquire(String name) {
					return !name.equals(GL) && super.shouldAcquire(name);
				}
			};
		}
	}

	/**
	 * Robolectric's legacy Paint measures no text bounds and leaves them empty, and the renderer
	 * sizes each digit's bitmap from them. This gives text a box one text size high, as wide as
	 * Robolectric measures the text.
	 */
	@Implements(Paint.class)
	public static class TextBoundsPaint extends ShadowPaint {
		@Implementation
		protected void getTextBounds(String text, int start, int end, Rect bounds) {
			bounds.set(0, -Math.round(getTextSize()), Math.round(measureText(text, start, end)), 0);
		}
	}

	@Test
	public void surfaceRunsDrawThreadAndFinishEndsBothLoops() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		CraigsRaceLandscapeActivity activity =
				Robolectric.buildActivity(CraigsRaceLandscapeActivity.class).setup().get();
		SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		CraigsRaceDrawLoopOpenGL drawLoop = (CraigsRaceDrawLoopOpenGL) holder.getCallbacks().iterator().next();

		drawLoop.surfaceCreated(holder);
		drawLoop.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
		assertTrue(drawLoop.isRunning());
		// Each swap is a frame the game loop published and the draw loop took, after the
		// textures were loaded.
		awaitSceneSwaps(drawLoop, 3);
		assertTrue(drawLoop.textureWidthHalf[CraigsRaceDrawLoopOpenGL.TEXTURE_ASPHALT_WITH_CENTER_LINE] > 0);

		drawLoop.surfaceDestroyed(holder);
		assertFalse(drawLoop.isRunning());

		drawLoop.surfaceCreated(holder);
		awaitSceneSwaps(drawLoop, 1);

		// finish() returns once the game loop, then the draw loop, report that they stopped.
		activity.finish();
		assertTrue(activity.isFinishing());
		assertFalse(drawLoop.isRunning());
	}

	/** Waits, for up to 20 s, until the draw loop has swapped the transfer's scene count times. */
	private static void awaitSceneSwaps(CraigsRaceDrawLoopOpenGL drawLoop, int count) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		SceneDataTransfer transfer = drawLoop.sceneDataTransfer;
		Object scene = transfer.sceneData;
		while (count > 0) {
			assertTrue("draw loop took no frame", System.currentTimeMillis() < deadline);
			assertTrue("draw loop stopped", drawLoop.isRunning());
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
			synchronized (transfer) {
				// The game loop only fills an empty transfer; only the draw loop's swap replaces
				// one scene with another.
				if (transfer.sceneData != scene) {
					if (scene != null) {
						count--;
					}
					scene = transfer.sceneData;
				}
			}
		}
	}
}
