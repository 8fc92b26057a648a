/*
 * Stand-in for the display's surface (part of the GPU stand-in, see
 * com.google.android.gles_jni.EGLImpl): a Robolectric shadow of SurfaceView, registered in
 * src/test/resources/robolectric.properties, whose holder knows its surface's frame: the size of
 * the last surfaceChanged it sent, else the view's size, as a SurfaceView's surface without a fixed
 * size has. The host's own holder has none.
 */
package device;

import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {
	@RealObject private SurfaceView view;
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	private class Holder extends FakeSurfaceHolder {
		private Rect frame;

		@Override
		public void emitSurfaceChanged(int format, int width, int height) {
			frame = new Rect(0, 0, width, height);
			super.emitSurfaceChanged(format, width, height);
		}

		@Override
		public Rect getSurfaceFrame() {
			return frame != null ? new Rect(frame) : new Rect(0, 0, view.getWidth(), view.getHeight());
		}
	}
}
