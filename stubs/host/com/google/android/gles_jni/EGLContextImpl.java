/*
 * Stands in for the device's EGL context class of the same name in android-all, whose
 * constructor makes the GL driver object and so calls native code. This context holds no driver;
 * getGL() hands out a GL10 whose every call does nothing and returns 0, false or null.
 * EGL10's own static set-up makes one of these (EGL_NO_CONTEXT), so the constructor must stay
 * plain.
 */
package com.google.android.gles_jni;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class EGLContextImpl extends EGLContext {

	private static final InvocationHandler DO_NOTHING = new InvocationHandler() {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			if (method.getDeclaringClass() == Object.class) {
				// equals, hashCode and toString act as on a plain object.
				if (method.getName().equals("equals")) {
					return proxy == args[0];
				}
				if (method.getName().equals("hashCode")) {
					return System.identityHashCode(proxy);
				}
				return "GL10 stand-in";
			}
			Class<?> type = method.getReturnType();
			if (type == void.class || !type.isPrimitive()) {
				return null;
			}
			// The default of any primitive type: 0, false or '\0'.
			return Array.get(Array.newInstance(type, 1), 0);
		}
	};

	private final GL gl = (GL) Proxy.newProxyInstance(
			GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, DO_NOTHING);

	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	@Override
	public GL getGL() {
		return gl;
	}
}
