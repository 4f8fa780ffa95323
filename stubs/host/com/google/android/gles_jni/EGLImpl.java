/*
 * Stands in for the device's EGL driver class of the same name in android-all, whose static
 * set-up and calls are native code. EGLContext.getEGL() makes one of these. Every call succeeds:
 * the display, config, surface and context it hands out are plain objects (the display, config
 * and surface classes are android-all's own, which are plain Java), and swapping or waiting does
 * nothing.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {

	private final EGLDisplay display = new EGLDisplayImpl(1);
	private volatile EGLDisplay currentDisplay = EGL_NO_DISPLAY;
	private volatile EGLSurface currentSurface = EGL_NO_SURFACE;
	private volatile EGLContext currentContext = EGL_NO_CONTEXT;

	@Override
	public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs,
			int config_size, int[] num_config) {
		// attrib_list is ignored and the single config comes back for any request, whereas real
		// eglChooseConfig returns only configs matching the attributes.
		return eglGetConfigs(display, configs, config_size, num_config);
	}

	@Override
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
		return true;
	}

	@Override
	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context,
			int[] attrib_list) {
		return new EGLContextImpl(1);
	}

	@Override
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
		return new EGLSurfaceImpl(1);
	}

	@Override
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap,
			int[] attrib_list) {
		return new EGLSurfaceImpl(1);
	}

	@Override
	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window,
			int[] attrib_list) {
		return new EGLSurfaceImpl(1);
	}

	@Override
	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	@Override
	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	@Override
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
		// Every attribute reads 0 here; the real call writes the config's value for that
		// attribute.
		value[0] = 0;
		return true;
	}

	@Override
	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
		// One config, which matches every request.
		if (configs != null && config_size > 0) {
			configs[0] = new EGLConfigImpl(1);
		}
		if (num_config != null) {
			num_config[0] = 1;
		}
		return true;
	}

	@Override
	public EGLContext eglGetCurrentContext() {
		return currentContext;
	}

	@Override
	public EGLDisplay eglGetCurrentDisplay() {
		return currentDisplay;
	}

	@Override
	public EGLSurface eglGetCurrentSurface(int readdraw) {
		return currentSurface;
	}

	@Override
	public EGLDisplay eglGetDisplay(Object native_display) {
		return display;
	}

	@Override
	public int eglGetError() {
		return EGL_SUCCESS;
	}

	@Override
	public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
		if (major_minor != null) {
			major_minor[0] = 1;
			major_minor[1] = 0;
		}
		return true;
	}

	@Override
	public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		currentDisplay = display;
		currentSurface = draw;
		currentContext = context;
		return true;
	}

	@Override
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	@Override
	public String eglQueryString(EGLDisplay display, int name) {
		// Gives an empty string for every name; real EGL returns the vendor, version or extension
		// text asked for.
		return "";
	}

	@Override
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
		value[0] = 0;
		return true;
	}

	@Override
	public boolean eglReleaseThread() {
		return true;
	}

	@Override
	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	@Override
	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	@Override
	public boolean eglWaitGL() {
		return true;
	}

	@Override
	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}
