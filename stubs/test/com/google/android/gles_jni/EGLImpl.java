/*
 * Stand-in for the GPU (a device that can't be had here): the EGL that EGLContext.getEGL() hands
 * out. It comes before the host's own class on the test class path, whose natives the host can't
 * link. It hands back valid displays, configs, contexts and surfaces and keeps which are current,
 * but draws nothing: eglSwapBuffers shows no picture. The GLES calls themselves are no-ops under
 * the host.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
	private static final EGLConfig CONFIG = new EGLConfigImpl(1);
	private long handles = 1;
	private EGLDisplay currentDisplay = EGL_NO_DISPLAY;
	private EGLSurface currentSurface = EGL_NO_SURFACE;
	private EGLContext currentContext = EGL_NO_CONTEXT;

	public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) { return DISPLAY; }

	/** EGL 1.4. */
	public boolean eglInitialize(EGLDisplay display, int[] version) {
		if (version != null) { version[0] = 1; version[1] = 4; }
		return display == DISPLAY;
	}

	/** The one config, whatever is asked. */
	public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] num) {
		// The attribs are ignored, so a request this stub cannot meet still succeeds, unlike EGL,
		// which gives only the configs that match.
		return eglGetConfigs(display, configs, size, num);
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] num) {
		if (configs != null && size > 0) { configs[0] = CONFIG; }
		if (num != null) { num[0] = 1; }
		return display == DISPLAY;
	}

	public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
		return display == DISPLAY && config == CONFIG ? new EGLContextImpl(++handles) : EGL_NO_CONTEXT;
	}

	public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
		return display == DISPLAY && config == CONFIG && window != null ? new EGLSurfaceImpl(++handles) : EGL_NO_SURFACE;
	}

	/**
	 * A pbuffer or pixmap surface is never created here, while EGL creates one when asked.
	 */
	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) { return EGL_NO_SURFACE; }
	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) { return EGL_NO_SURFACE; }

	/**
	 * The read surface is ignored, and the context and surfaces are not checked, unlike EGL, which
	 * fails with an error for a bad one.
	 */
	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
		currentDisplay = display; currentSurface = draw; currentContext = context;
		return display == DISPLAY;
	}

	/** Shows nothing; true while the surface is current. */
	public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		return display == DISPLAY && surface == currentSurface && surface != EGL_NO_SURFACE;
	}

	public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		if (surface == currentSurface) { currentSurface = EGL_NO_SURFACE; }
		return display == DISPLAY;
	}

	public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		if (context == currentContext) { currentContext = EGL_NO_CONTEXT; }
		return display == DISPLAY;
	}

	public boolean eglTerminate(EGLDisplay display) { return eglMakeCurrent(display, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT); }
	public boolean eglReleaseThread() { return true; }
	public synchronized EGLContext eglGetCurrentContext() { return currentContext; }
	public synchronized EGLDisplay eglGetCurrentDisplay() { return currentDisplay; }
	/**
	 * The draw surface is returned even when readDraw asks for the read surface.
	 */
	public synchronized EGLSurface eglGetCurrentSurface(int readDraw) { return currentSurface; }
	/**
	 * Every call reports EGL_SUCCESS, whereas EGL gives the error of the last failed call.
	 */
	public int eglGetError() { return EGL_SUCCESS; }
	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }
	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
	/**
	 * EGL gives the vendor, version or extensions string here, but this stub gives an empty
	 * string.
	 */
	public String eglQueryString(EGLDisplay display, int name) { return ""; }
	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return false; }
	public boolean eglWaitGL() { return true; }
	public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
