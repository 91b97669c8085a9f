/*
 * A GLSurfaceView that makes an OpenGL ES 2 context and draws nothing. It uses the surface only to
 * log the GL renderer, vendor and version strings and to pass renderer and vendor to an optional
 * listener.
 */
package air.mobi.xy3d.comics.view.custom;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CustomGLSurfaceView extends GLSurfaceView {

	private MyGlListener mListener;

	public CustomGLSurfaceView(Context context) {
		super(context);
		initial();
	}

	public CustomGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initial();
	}

	private void initial() {
		setEGLContextClientVersion(2);
		setRenderer(new MyRender());
	}

	/**
	 * The renderer reads this on the GL thread when the surface is created. Set it before then, or
	 * the callback is missed.
	 */
	public void setListener(MyGlListener mListener) {
		this.mListener = mListener;
	}

	public class MyRender implements Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			Log.e("Player","GL_RENDERER = " + gl.glGetString(GL10.GL_RENDERER));
			Log.e("Player","GL_VENDOR = " + gl.glGetString(GL10.GL_VENDOR));
			Log.e("Player","GL_VERSION = " + gl.glGetString(GL10.GL_VERSION));
			if (mListener != null)
				mListener.onCreate(gl.glGetString(GL10.GL_RENDERER), gl.glGetString(GL10.GL_VENDOR));
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		/**
		 * Nothing is drawn, so the surface shows no content.
		 */
		@Override
		public void onDrawFrame(GL10 gl) {
		}
	}

}
