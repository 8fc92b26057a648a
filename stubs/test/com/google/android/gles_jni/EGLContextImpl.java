/*
 * Stand-in for the GPU (see EGLImpl): an EGL context. The host's own class makes a GL whose
 * natives the host can't link; this one has no GL, since nothing draws through it.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	final long handle;

	public EGLContextImpl(long handle) {
		this.handle = handle;
	}

	@Override
	public GL getGL() {
		return null;
	}
}
