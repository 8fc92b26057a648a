/*
 * Shows emulator frames on screen through OpenGL ES 1.1 and EGL, with the input handler's buttons
 * drawn over them. surfaceChanged stores the holder and size, reloads preferences, recomputes the
 * layout and sets surfaceDirty. The next renderFrame then rebuilds EGL, GL state and the texture
 * on its own thread. drawFrame uploads pixelBuffer into one square RGB565 texture and draws it
 * with glDrawTexiOES at the rectangle computed by computeLayout. renderFrame and both surface
 * callbacks are synchronized, so a rebuild never runs during a draw.
 */
package com.valranex.input;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.valranex.EmuEngine;
import com.valranex.SaveDataManager;
import com.valranex.utility.PlatformConfig;
import com.valranex.video.InputConfig.Orientation;
import com.valranex.video.InputConfig.ScaleMode;
import com.valranex.video.InputConfig.LayoutRect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * GLESRendererクラス
 * テクスチャ画像をOpenGl ESを使用して画面に描画する処理を行います。
 **/
public class GLESRenderer extends SurfaceView implements SurfaceHolder.Callback
{
	/** タグ */
	private static String tag = "GLESRenderer";

	/**
	 * スクリーン倍率
	 */
	public enum ScreenMode {
		/**
		 * setScreenSize only ever selects FULL, NORMAL or WIDE, and computeLayout treats every
		 * mode other than FULL and NORMAL the same way as WIDE.
		 */
		DUMMY, X1, X2, X3, X4, X5, X6, X7, X8, NORMAL, FULL, WIDE
	}

	/** EGL */
	private EGL10 egl;
	/** ディスプレイ */
	private EGLDisplay eglDisplay;
	/** コンフィグ */
	private EGLConfig eglConfig;
	/** コンテキスト */
	private EGLContext eglContext;
	/** エグルサーフェイス */
	private EGLSurface eglSurface;
	/** サーフェイスホルダー */
	private SurfaceHolder surfaceHolder;
	/** 入力ハンドラー */
	private InputHandler inputHandler;
	/** セーブデータマネージャ */
	private SaveDataManager saveDataManager;
	/** サーフェイスが更新されたか否か */
	private boolean surfaceDirty;
	/** コンフィグ情報 */
	private SharedPreferences prefs;
	/** スクリーンモード */
	private ScreenMode screenMode;
	/** サーフェイスレイアウト領域X座標 */
	private int drawX;
	/** サーフェイスレイアウト領域Y座標 */
	private int drawY;
	/** サーフェイスレイアウト幅 */
	private int layoutWidth;
	/** サーフェイスレイアウト高さ */
	private int layoutHeight;
	/** サーフェイス幅 */
	private int surfaceWidth;
	/** サーフェイス高さ */
	private int surfaceHeight;
	/** フィルタ */
	private int filterMode;
	/** エミュレータ画面幅 */
	private int screenWidth;
	/** エミュレータ画面高さ */
	private int screenHeight;
	/** テクスチャＩＤ */
	private int textureId;
	/** テクスチャバッファ */
	private ByteBuffer textureBuffer;
	/** ピクセルバッファ */
	private ByteBuffer pixelBuffer;
	/** テクスチャサイズ */
	private int textureSize;
	/** ユーザー設定の画面X座標 */
	private int userX;
	/** ユーザー設定の画面Y座標 */
	private int userY;

	/**
	 * コンストラクタ(クラス生成時に呼び出される)
	 * <p>
	 * サーフェイス/テクスチャの描画に必要なパラメータの設定を行います。
	 * @param context コンテキスト
	 * @param layout 親レイアウト
	 * @param inputHandler 入力ハンドラー
	 **/
	public GLESRenderer(Context context, FrameLayout layout,
			InputHandler inputHandler) {
		super(context);
		saveDataManager = new SaveDataManager(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.inputHandler = inputHandler;
		surfaceHolder = null;
		surfaceDirty = false;
		screenMode = ScreenMode.NORMAL;
		userX = 0;
		userY = 0;
		drawX = 0;
		drawY = 0;
		layoutHeight = 0;
		layoutWidth = 0;
		surfaceWidth = 0;
		surfaceHeight = 0;
		screenWidth = 0;
		screenHeight = 0;
		textureId = 0;
		// Two bytes per pixel for RGB565, sized for the largest frame the engine reports.
		// EmuEngine.run writes each frame here and drawFrame uploads it.
		pixelBuffer = ByteBuffer.allocateDirect(EmuEngine.getMaxWidth()
				* EmuEngine.getMaxHeight() * 2);
		pixelBuffer.order(ByteOrder.nativeOrder());
		if ("PSX".equals("PSX")) {
			textureSize = 1024;
		} else {
			textureSize = 512;
		}
		// Square texture of 1024*1024*2 = 2,097,152 bytes. Each frame is copied into its top-left
		// corner, so the engine width and height must not exceed textureSize.
		textureBuffer = ByteBuffer
				.allocateDirect(textureSize * textureSize * 2);
		textureBuffer.order(ByteOrder.nativeOrder());

		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
		getHolder().setFormat(PixelFormat.RGB_565);

		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// Index 0 draws the surface first, so the layout's other children appear over the emulator
		// image.
		layout.addView(this, 0);
		// Needs prefs and saveDataManager, which are assigned above.
		loadSettings();
	}

	/**
	 * レイアウトの初期化
	 * サーフェイス/テクスチャのレイアウトを計算します。
	 * @param scrWidth エミュレータ画面横幅
	 * @param scrHeight エミュレータ画面縦幅
	 * @param viewWidth サーフェイス横幅
	 * @param viewHeight サーフェイス縦幅
	 **/
	private void computeLayout(int scrWidth, int scrHeight, int viewWidth,
			int viewHeight) {
		// Returns early while a size is still 0, keeping the previous layout. screenWidth starts
		// at 0, so the first real layout is computed in drawFrame once the engine reports a frame
		// size.
		if ((scrWidth == 0) || (scrHeight == 0) || (viewWidth == 0)
				|| (viewHeight == 0))
			return;

		int drawWidth;
		int drawHeight;

		if (screenMode == ScreenMode.FULL) {
			drawWidth = viewWidth;
			drawHeight = viewHeight;

			drawX = 0;
			drawY = 0;
		} else {
			int aspectWidth;
			int aspectHeight;

			if (screenMode == ScreenMode.NORMAL) {
				aspectWidth = PlatformConfig.getAspectRatioWidth();
				aspectHeight = PlatformConfig.getAspectRatioHeight();
			} else /* WIDE */{
				aspectWidth = 16;
				aspectHeight = 9;
			}

			// Portrait fits the width and landscape fits the height. With a 4:3 ratio, a 1920x1080
			// view gives drawWidth 4*1080/3 = 1440 and drawHeight 1080.
			if (viewWidth < viewHeight) {
				drawHeight = (aspectHeight * viewWidth) / aspectWidth;
				drawWidth = viewWidth;
			} else {
				drawWidth = (aspectWidth * viewHeight) / aspectHeight;
				drawHeight = viewHeight;
			}

			// Clamps keep the rectangle inside the view. A 1000x900 landscape view in WIDE gives
			// 16*900/9 = 1600, which is cut to 1000 while the height stays 900.
			if (drawHeight > viewHeight)
				drawHeight = viewHeight;

			if (drawWidth > viewWidth)
				drawWidth = viewWidth;

			if (viewWidth < viewHeight) {
				drawX = 0;
				drawY = 0;
			} else {
				// Centres in landscape, so the 1440-wide example gets drawX (1920-1440)/2 = 240.
				// Portrait stays at the top-left before the flip below.
				drawX = (viewWidth - drawWidth) / 2;
				drawY = (viewHeight - drawHeight) / 2;
			}
		}

		if (drawY < 0) {
			drawY = 0;
		}

		// -1 from loadSettings means there is no saved position. A saved offset is used only if
		// the rectangle still fits the surface, and only userY applies in portrait, only userX in
		// landscape.
		if (userX != -1 && userY != -1) {
			if ((userX + drawWidth <= surfaceWidth)
					&& (userY + drawHeight <= surfaceHeight)) {
				int orientation = getResources().getConfiguration().orientation;
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					drawX = 0;
					drawY = userY;
				} else {
					drawX = userX;
					drawY = 0;
				}
			}
		}

		// Converts from a top-based y to GL window coordinates, which start at the bottom. A
		// 1080x1920 portrait view in WIDE has drawHeight 9*1080/16 = 607, so drawY = 1920-607-0 =
		// 1313 and the image sits at the top.
		drawY = surfaceHeight - drawHeight - drawY;

		layoutWidth = drawWidth;
		layoutHeight = drawHeight;

		Log.d(tag, "texture layout: x = " + drawX + ", y = " + drawY
				+ ", width = " + layoutWidth + ", height = " + layoutHeight);
	}

	/**
	 * eglの初期化
	 * @param surfaceHolder サーフェイスホルダー
	 * @return true：初期化成功 false：初期化失敗
	 **/
	private boolean initEgl(SurfaceHolder surfaceHolder) {
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
			Log.e(tag, "ディスプレイコネクション作成失敗");
			return false;
		}

		int[] vers = new int[2];
		if (!egl.eglInitialize(eglDisplay, vers)) {
			Log.e(tag, "ディスプレイコネクション初期化失敗");
			return false;
		}

		// The attribute list has no constraints, and the first config returned is used.
		int[] attributes = new int[] { EGL10.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfig = new int[1];
		if (!egl.eglChooseConfig(eglDisplay, attributes, configs, 1, numConfig)) {
			Log.e(tag, "コンフィグ設定失敗");
			return false;
		}
		eglConfig = configs[0];

		eglContext = egl.eglCreateContext(eglDisplay, eglConfig,
				EGL10.EGL_NO_CONTEXT, null);
		if (eglContext == EGL10.EGL_NO_CONTEXT) {
			Log.e(tag, "レンダリングコンテキスト作成失敗");
			return false;
		}

		// Also makes the context current on the calling thread, so later GL calls must come from
		// that same thread.
		if (!createEglSurface(surfaceHolder)) {
			Log.e(tag, "サーフェイス作成失敗");
			return false;
		}

		return true;
	}

	/**
	 * eglの破棄
	 **/
	private void destroyEgl() {
		// surfaceDestroyed leaves all three fields null, so after it this method returns without
		// touching the null egl.
		if (eglSurface != null) {
			// Unbinds the surface from the thread before destroying it.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = null;
		}
		if (eglContext != null) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
		}
		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}

	/**
	 * エグルサーフェイスの作成
	 * @param surfaceHolder サーフェイスホルダー
	 * @return true：作成成功 false：作成失敗
	 **/
	private boolean createEglSurface(SurfaceHolder surfaceHolder) {
		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig,
				surfaceHolder, null);
		if (eglSurface == EGL10.EGL_NO_SURFACE) {
			Log.e(tag, "サーフェイス作成失敗");
			return false;
		}
		if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
			Log.e(tag, "レンダリングコンテキストとの結びつけ失敗");
			return false;
		}
		return true;
	}

	/**
	 * テクスチャの初期化
	 **/
	private void initTexture() {
		GLES11.glEnable(GLES11.GL_TEXTURE_2D);

		textureId = genTexture();
		// テクスチャのバインド
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureId);

		int w = EmuEngine.getWidth();
		int h = EmuEngine.getHeight();

		// Allocates the whole square texture once. drawFrame later replaces only the frame-sized
		// region with glTexSubImage2D.
		GLES11.glTexImage2D(GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB,
				textureSize, textureSize, 0, GLES11.GL_RGB,
				GLES11.GL_UNSIGNED_SHORT_5_6_5, textureBuffer);

		// 描画原点設定
		int cropWorkspace[] = { 0, h, w, -h };
		// A crop that starts at row h with height -h flips the image vertically, so row 0 of
		// pixelBuffer appears at the top. For h = 240, sampling runs from v = 240 down over 240
		// rows.
		GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D,
				GLES11Ext.GL_TEXTURE_CROP_RECT_OES, cropWorkspace, 0);

		// Paired with releaseButtons in releaseTexture, which settingGLES calls just before this.
		inputHandler.resetButtons();
	}

	/**
	 * テクスチャの生成
	 * @return テクスチャＩＤ
	 **/
	private int genTexture() {
		int[] textures = new int[1];
		// テクスチャ作成
		GLES11.glGenTextures(1, textures, 0);
		// テクスチャユニットの選択
		GLES11.glActiveTexture(GLES11.GL_TEXTURE0);
		// テクスチャのバインド
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textures[0]);

		// フィルタ設定
		if (filterMode == 0) {
			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D,
					GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_NEAREST);
			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D,
					GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_NEAREST);
		} else {
			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D,
					GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
			GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D,
					GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
		}
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S,
				GLES11.GL_CLAMP_TO_EDGE);
		GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T,
				GLES11.GL_CLAMP_TO_EDGE);

		// REPLACE takes texel colours unchanged, whatever the current vertex colour is.
		GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE,
				GLES11.GL_REPLACE);

		return textures[0];
	}

	/**
	 * テクスチャリソースの解放
	 **/
	private void releaseTexture() {
		// The input handler is notified even when no texture exists yet.
		inputHandler.releaseButtons();

		if (textureId != 0) {
			GLES11.glDisable(GLES11.GL_TEXTURE_2D);
			GLES11.glDeleteTextures(1, new int[] { textureId }, 0);
			textureId = 0;
		}
	}

	/**
	 * フレームの描画
	 **/
	private void drawFrame() {
		// egl is null before the first rebuild and after surfaceDestroyed, so no GL call runs
		// without a context.
		if (egl == null) {
			return;
		}

		if (textureId < 0) {
			return;
		}

		// テクスチャの描写
		GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT);
		GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, textureId);

		int w = EmuEngine.getWidth();
		int h = EmuEngine.getHeight();

		// Starts out true because screenWidth is 0. After that it is true whenever the engine
		// changes resolution, and then the crop and layout are redone.
		if (screenWidth != w || screenHeight != h) {
			screenWidth = w;
			screenHeight = h;

			// 描画原点設定
			int cropWorkspace[] = { 0, screenHeight, screenWidth, -screenHeight };
			GLES11.glTexParameteriv(GLES11.GL_TEXTURE_2D,
					GLES11Ext.GL_TEXTURE_CROP_RECT_OES, cropWorkspace, 0);

			// レイアウト再計算
			computeLayout(screenWidth, screenHeight, surfaceWidth,
					surfaceHeight);
		}

		// Reads screenWidth*screenHeight RGB565 pixels packed row after row from the start of
		// pixelBuffer.
		GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, screenWidth,
				screenHeight, GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5,
				pixelBuffer);

		// レイアウト設定に基づいてテクスチャを描画
		GLES11Ext.glDrawTexiOES(drawX, drawY, 0, layoutWidth, layoutHeight);

		// Blending is on only for the overlay. It uses the ONE, ONE_MINUS_SRC_ALPHA function set
		// in settingGLES.
		GLES11.glEnable(GLES11.GL_BLEND);

		// 重ねて描画する要素の描画
		inputHandler.drawButtons();

		GLES11.glDisable(GLES11.GL_BLEND);

		// バッファの入れ替え
		egl.eglSwapBuffers(eglDisplay, eglSurface);
	}

	/**
	 * GLESの設定
	 * @param surfaceHolder サーフェイスホルダー
	 **/
	private void settingGLES(SurfaceHolder surfaceHolder) {
		// Taken from the holder rather than from the values stored by surfaceChanged.
		surfaceWidth = surfaceHolder.getSurfaceFrame().width();
		surfaceHeight = surfaceHolder.getSurfaceFrame().height();

		// ビューポートの設定
		GLES11.glViewport(0, 0, surfaceWidth, surfaceHeight);

		// ブレンド関数の設定
		GLES11.glBlendFunc(GLES11.GL_ONE, GLES11.GL_ONE_MINUS_SRC_ALPHA);

		// ヒントの設定
		GLES11.glHint(GLES11.GL_PERSPECTIVE_CORRECTION_HINT, GLES11.GL_NICEST);
		GLES11.glHint(GLES11.GL_POINT_SMOOTH_HINT, GLES11.GL_NICEST);
		GLES11.glHint(GLES11.GL_LINE_SMOOTH_HINT, GLES11.GL_NICEST);
		GLES11.glHint(GLES11.GL_FOG_HINT, GLES11.GL_NICEST);

		// 一般
		GLES11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES11.glDisable(GLES11.GL_DEPTH_TEST);
		GLES11.glDisable(GLES11.GL_BLEND);
		GLES11.glDisable(GLES11.GL_DITHER);
		GLES11.glShadeModel(GLES11.GL_FLAT);
		GLES11.glEnable(GLES11.GL_CULL_FACE);
		GLES11.glFrontFace(GLES11.GL_CCW);

		// Rebuilds the texture for the new context and applies any filterMode change read in
		// surfaceChanged.
		releaseTexture();
		initTexture();
	}

	/**
	 * 毎フレーム描写を呼び出す
	 **/
	public synchronized void renderFrame() {

		// Set by surfaceChanged. The rebuild happens here so that the EGL context is made current
		// on the thread that draws.
		if (surfaceDirty) {
			destroyEgl();
			// A failed step leaves the flag set, so the next frame tries again.
			if (initEgl(surfaceHolder)) {
				// GLES設定
				settingGLES(surfaceHolder);
				// 更新済み
				surfaceDirty = false;
			}
		}

		// Runs even when the rebuild failed. In that case egl is set, but the state may be
		// incomplete until a later frame succeeds.
		drawFrame();
	}

	/**
	 * ビットマップ取得
	 * @return ビットマップ
	 **/
	public Bitmap getBitmap() {
		// Always the maximum size. EmuRunner.captureScreen then copies out only the current width
		// and height.
		Bitmap bm = Bitmap.createBitmap(EmuEngine.getMaxWidth(),
				EmuEngine.getMaxHeight(), Bitmap.Config.RGB_565);
		EmuEngine.getBitmapByTexure(bm, pixelBuffer);
		return bm;
	}

	/**
	 * テクスチャバッファ取得
	 * @return テクスチャバッファ
	 **/
	public ByteBuffer getPixelBuffer() {
		// The same buffer is returned every time. EmuRunner fills it with EmuEngine.run and then
		// calls renderFrame on the same thread.
		return pixelBuffer;
	}

	/**
	 * サーフェイスホルダー生成時に呼び出される
	 **/
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	/**
	 * サーフェイスホルダー破棄時に呼び出される
	 **/
	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		// Nothing is drawn until surfaceChanged has the EGL rebuilt.
		destroyEgl();
		// Makes drawFrame return early until the next surfaceChanged sets surfaceDirty and
		// renderFrame rebuilds EGL.
		egl = null;
	}

	/**
	 * サーフェイスホルダー変更時に呼び出される
	 * @param holder サーフェイスホルダー
	 * @param format 画像フォーマット
	 * @param width サーフェス横幅
	 * @param height サーフェス縦幅
	 **/
	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceHolder = holder;
		surfaceWidth = width;
		surfaceHeight = height;

		Log.d(tag, "surfaceChanged width = " + surfaceWidth + ", height = "
				+ surfaceHeight);

		loadSettings();

		// Returns early while no frame size is known yet. In that case drawFrame does the layout
		// later.
		computeLayout(screenWidth, screenHeight, surfaceWidth, surfaceHeight);

		inputHandler.onSurfaceChanged(surfaceWidth, surfaceHeight);

		// The EGL rebuild is left to the next renderFrame call.
		surfaceDirty = true;
	}

	/**
	 * 設定情報ロード
	 **/
	private void loadSettings() {
		// Integer.parseInt throws NumberFormatException if the stored value is not numeric.
		filterMode = Integer.parseInt(prefs.getString(
				"list_video_filter_mode_key", "0"));
		setScreenSize(prefs.getString(
				"list_settings_layout_screen_ratio_key", "normal"));

		LayoutRect videoConfig = saveDataManager.getVideoConfig(ScaleMode.MAIN_SCREEN,
				getOrientation());

		// A negative value on any side means there is no saved position, stored as -1 for
		// computeLayout.
		if (videoConfig.left >= 0 && videoConfig.top >= 0 && videoConfig.right >= 0
				&& videoConfig.bottom >= 0) {
			userX = videoConfig.left;
			userY = videoConfig.top;
		} else {
			userX = -1;
			userY = -1;
		}
		Log.d(tag, "User screen layout setting x = " + userX + ", y = " + userY);
	}

	private Orientation getOrientation() {
		int orientation = getResources().getConfiguration().orientation;
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			return Orientation.PORTRAIT;
		case Configuration.ORIENTATION_LANDSCAPE:
			return Orientation.LANDSCAPE;
		default:
			// Orientations other than portrait and landscape are treated as portrait.
			return Orientation.PORTRAIT;
		}
	}

	/**
	 * 画面サイズセット
	 * @param size 画面サイズ
	 **/
	private void setScreenSize(String size) {
		if (size.equals("full")) {
			screenMode = ScreenMode.FULL;
		} else if (size.equals("normal")) {
			screenMode = ScreenMode.NORMAL;
		} else if (size.equals("wide")) {
			screenMode = ScreenMode.WIDE;
		} else {
			// Unknown preference values fall back to NORMAL.
			screenMode = ScreenMode.NORMAL;
		}
	}
}
