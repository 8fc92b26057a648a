package com.valranex.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.valranex.EmuEngine;
import com.valranex.utility.Utility;

import java.io.File;

/**
 * EmuRunnerクラス
 * EmuEngineと連携してエミュレータを実行します。
 **/
public class EmuRunner implements Runnable {
	/** ログタグ */
	private final String logTag = EmuRunner.class.getSimpleName();
	/** 巻き戻し保存間隔 */
	private final int saveInterval = 15;

	/** コンテキスト */
	private Context context;
	/** 入力ハンドラー */
	private InputHandler inputHandler;
	/** サーフェイス描画クラス */
	private GLESRenderer renderer;
	/** 音声再生クラス */
	private AudioOutput audioOutput;
	/** エミュレータ速度/フレーム補正クラス */
	private FrameLimiter frameSkipper;
	/** スレッド */
	private Thread thread;
	/** ステート保存ファイルパス */
	private String saveStatePath;
	/** ステート保存フラグ */
	private volatile boolean saveRequested;
	/** ステート読み込みフラグ */
	private volatile boolean loadRequested;
	/** エミュレータ強制リセットフラグ */
	private boolean resetRequested;
	/** CDディスク変更フラグ */
	private volatile boolean diskChangeRequested;
	/** ディスクパス */
	private String diskPath;
	/** ディスク番号 */
	private int diskIndex;
	/** エミュレータ自動スキップフラグ */
	private boolean autoSkipEnabled;
	/** FPS表示フラグ */
	private boolean showFpsEnabled;
	/** ポーズ */
	private boolean paused;
	/** ハンドラ */
	private Handler handler;
	/** 親レイアウト */
	private FrameLayout layout;
	/** 巻き戻し保存ステート番号 */
	private volatile int playbackState;
	/** BIOSでの起動かゲームでの起動か */
	private String bootMode;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param handler ハンドラー
	 * @param layout 親レイアウト
	 **/
	public EmuRunner(Context context, Handler handler, FrameLayout layout) {
		this.context = context;
		this.layout = layout;
		this.handler = handler;
		showFpsEnabled = false;
		autoSkipEnabled = true;
		thread = null;
		saveRequested = false;
		loadRequested = false;
		resetRequested = false;
		diskChangeRequested = false;
		playbackState = -1;
		bootMode = "NORMAL";
	}

	public static String checkCheatCode(String cheatCode) {
		return EmuEngine.checkCheatCode(cheatCode);
	}

	public static String getRomTitle(String path) {
		return EmuEngine.getRomTitle(new File(path));
	}

	/**
	 * エミュレータ実行
	 **/
	@Override
	public void run() {
		// Any boot mode other than "BIOS" runs the game loop.
		if (bootMode.equals("BIOS")) {
			runBiosLoop();
		} else {
			runGameLoop();
		}
	}

	/**
	 * ステートのロード
	 **/
	private void loadPendingState() {
		// A missing state file is ignored without notice.
		File stFile = new File(saveStatePath);
		if (stFile.exists()) {
			EmuEngine.loadState(saveStatePath);
		}
	}

	/**
	 * ループ処理
	 **/
	private void runGameLoop() {
		short[] audioBuffer = null;
		while (true) {
			// beginFrame is called before the exit checks, so it runs once per pass, including
			// passes spent paused or rewinding.
			frameSkipper.beginFrame();

			// スレッド生存チェック
			if (thread == null || thread.isInterrupted()) {
				break;
			}

			// 巻き戻し処理
			int state = playbackState;
			if (state >= 0) {
				playbackState = -1;
				EmuEngine.loadPlayBackState(state);
				EmuEngine.run(renderer.getPixelBuffer(), audioBuffer);
				renderer.renderFrame();
				continue;
			}

			// pause制御
			if (paused) {
				if (!audioOutput.isPaused()) {
					audioOutput.pause();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}

			// リセット指示確認
			if (resetRequested) {
				resetRequested = false;
				EmuEngine.powerOnReset();
			}

			// ディスク交換指示確認
			if (diskChangeRequested) {
				EmuEngine.changeDisk(diskPath, diskIndex);
				diskChangeRequested = false;
			}

			// セーブ指示確認
			if (saveRequested) {
				EmuEngine.saveState(saveStatePath);
				saveRequested = false;
			}

			// ロード指示確認
			if (loadRequested) {
				loadPendingState();
				loadRequested = false;
			}

			// オーディオトラック再開
			if (audioOutput.isPaused()) {
				audioOutput.resume();
			}

			// ボタン情報をセット
			for (int port = 0; port < 2; port++) {
				inputHandler.applyKeyState(port);
			}

			// 音声バッファの生成
			if (audioBuffer == null) {
				audioBuffer = new short[EmuEngine.getSoundBufferSize() * 5];
			}

			// エミュレータ実行
			EmuEngine.run(renderer.getPixelBuffer(), audioBuffer);

			// フレーム同期
			if (frameSkipper.shouldDrawFrame()) {
				renderer.renderFrame();
			}
			// 音声の出力
			if (frameSkipper.isSyncFrame()) {
				int samples = EmuEngine.getSoundBufferSize();
				audioOutput.write(audioBuffer, samples);
			}

			// A false return ends emulation.
			if (!frameSkipper.waitForNextFrame()) {
				break;
			}
		}
	}

	/**
	 * BIOS処理メイン
	 **/
	private void runBiosLoop() {
		short[] audioBuffer = null;
		// The BIOS loop handles no rewind, reset, disk, save or load requests.
		EmuEngine.startBios();
		while (true) {
			frameSkipper.beginFrame();

			// スレッド生存チェック
			if (thread == null || thread.isInterrupted()) {
				break;
			}

			// pause制御
			if (paused) {
				if (!audioOutput.isPaused()) {
					audioOutput.pause();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}

			// オーディオトラック再開
			if (audioOutput.isPaused()) {
				audioOutput.resume();
			}

			// 音声バッファの生成
			if (audioBuffer == null) {
				audioBuffer = new short[EmuEngine.getSoundBufferSize() * 5];
			}

			// エミュレータ実行
			EmuEngine.run(renderer.getPixelBuffer(), audioBuffer);

			// フレーム同期
			if (frameSkipper.shouldDrawFrame()) {
				renderer.renderFrame();
			}
			// 音声の出力
			if (frameSkipper.isSyncFrame()) {
				int samples = EmuEngine.getSoundBufferSize();
				audioOutput.write(audioBuffer, samples);
			}

			if (!frameSkipper.waitForNextFrame()) {
				break;
			}
		}
	}

	/**
	 * ViewとRunnerの初期化
	 **/
	public void createComponents() {
		// The renderer and input handler must exist before startThread, because both loops use
		// them.
		inputHandler = new InputHandler(context);
		renderer = new GLESRenderer(context, layout, inputHandler);
	}

	/**
	 * 音声再生開始
	 * @param manager オーディオマネージャー
	 * @param quality 音質
	 * @param volume 音量
	 * @param mute 消音
	 **/
	public void startAudio(AudioManager manager, int quality, int volume,
			boolean mute) {
		AudioOutput.AudioQuality audioQuality;
		// 0 selects low quality, 2 selects high, and any other value selects normal.
		switch (quality) {
		case 0:
			audioQuality = AudioOutput.AudioQuality.LOW;
			break;
		case 2:
			audioQuality = AudioOutput.AudioQuality.HIGH;
			break;
		default:
			audioQuality = AudioOutput.AudioQuality.NORMAL;
			break;
		}

		audioOutput = new AudioOutput(manager, audioQuality, volume);
		audioOutput.init();
		audioOutput.play();

		if (mute) {
			audioOutput.mute();
		}
	}

	/**
	 * FPS表示指定
	 * @param enabled true : enable, false : disable
	 **/
	public void setShowFps(Boolean enabled) {
		showFpsEnabled = enabled;
	}

	/**
	 * フレームスキップモード
	 * @param mode フレームスキップモード
	 **/
	public void setFrameSkip(String mode) {
		FrameLimiter.FrameSkipMode frameSkipMode;
		switch (mode) {
		case "off":
			frameSkipMode = FrameLimiter.FrameSkipMode.OFF;
			break;
		case "1":
			frameSkipMode = FrameLimiter.FrameSkipMode.SKIP1;
			break;
		case "2":
			frameSkipMode = FrameLimiter.FrameSkipMode.SKIP2;
			break;
		case "3":
			frameSkipMode = FrameLimiter.FrameSkipMode.SKIP3;
			break;
		case "auto":
		default:
			frameSkipMode = FrameLimiter.FrameSkipMode.AUTO;
			break;
		}
		// frameSkipper is created in loadRom, so this must come after loadRom. The current
		// show-fps and auto-skip values are passed only at this call.
		frameSkipper.start(frameSkipMode, audioOutput, showFpsEnabled,
				autoSkipEnabled);
	}

	/**
	 * ディスク交換要求
	 * @param path イメージパス
	 * @param index ディスク番号
	 **/
	public void requestDiskChange(String path, int index) {
		// The disk change is applied on the next game-loop frame.
		diskPath = path;
		diskIndex = index;
		diskChangeRequested = true;
	}

	/**
	 * オプション設定
	 * @param key キー
	 * @param value バリュー
	 **/
	public void setOption(String key, String value) {
		EmuEngine.setOption(key, value);
	}

	/**
	 * EEPROM初期化
	 * @param filePath ファイルパス
	 * @param type タイプ
	 * @param compTime 圧縮時間
	 * @param region リージョン
	 * @param language ロケール
	 * @param defaultDate 初期日付
	 **/
	public void initEepRom(String filePath, int type, int compTime, int region,
			int language, int defaultDate) {
		// The narrowing casts keep only the low bits. For example, compTime 300 becomes (byte) 44.
		EmuEngine.initEepRom(filePath, (short) type, (byte) compTime,
				(byte) region, (byte) language, (byte) defaultDate);
	}

	/**
	 * ポーズON/OFF
	 * @param enabled true:ON/false:OFF
	 **/
	public void setPaused(boolean enabled) {
		paused = enabled;
	}

	/**
	 * 巻き戻し保存指定
	 * @param enabled 巻き戻し保存指定
	 * @param stateCount ステートの数
	 * @param saveDir 保存先
	 **/
	public void setPlaybackStateSave(boolean enabled, int stateCount,
			String saveDir) {
		// The fixed saveInterval of 15 is passed along with the state count.
		EmuEngine.setPlayBackStateSave(enabled, saveInterval, stateCount,
				saveDir);
	}

	/**
	 * onTouchEvent呼び出し
	 * @param event イベント
	 * @return true:上記メソッドで処理/false:それ以外
	 **/
	public boolean onTouchEvent(MotionEvent event) {
		return inputHandler.onTouchEvent(event);
	}

	/**
	 * 巻き戻し状態ステートセット
	 * @param state 巻き戻し状態ステート
	 **/
	public void setPlaybackState(int state) {
		playbackState = state;
	}

	/**
	 * ボタン押下
	 * @param port 入力ポート
	 * @param key キーコード
	 **/
	public void pressInput(int port, int key) {
		inputHandler.addKeys(port, key);
	}

	/**
	 * 連射速度設定
	 * @param button ボタン
	 * @param rate 連射速度
	 **/
	public void setAutoRepeatRate(int button, int rate) {
		inputHandler.setAutoRepeatRate(button, rate);
	}

	/**
	 * スピード表記をdoubleで受け取る
	 * @param speed スピード
	 **/
	public void setSpeed(double speed) {
		// The audio output is reinitialised before the speed change.
		audioOutput.stop();
		audioOutput.init();
		frameSkipper.reset(speed);
	}

	/**
	 * 音量変更
	 * @param index 音量
	 **/
	public void adjustVolume(int index) {
		AudioOutput.VolumeAdjust adj;
		// Any negative index lowers the volume; zero or positive raises it.
		if (index < 0) {
			adj = AudioOutput.VolumeAdjust.AUDIO_VOLUME_LEVEL_DOWN;
		} else {
			adj = AudioOutput.VolumeAdjust.AUDIO_VOLUME_LEVEL_UP;
		}
		audioOutput.adjustVolume(adj);
	}

	/**
	 * 仮想ボタン設定
	 * @param button ボタン
	 * @param enabled 連射On/Off
	 **/
	public void setAutoRepeatOn(int button, boolean enabled) {
		inputHandler.setAutoRepeatOn(button, enabled);
	}

	/**
	 * 自動スキップ設定セット
	 * @param enabled true : enable, false : disable
	 **/
	public void setAutoSkip(Boolean enabled) {
		autoSkipEnabled = enabled;
	}

	/**
	 * ステートロード
	 * @param filePath ファイルパス
	 **/
	public void loadStateFile(String filePath) {
		// While the thread runs unpaused, the game loop performs the load and this waits for it.
		// Otherwise it happens here on the caller's thread.
		saveStatePath = filePath;
		if (thread != null) {
			if (thread.isAlive() && !paused) {
				loadRequested = true;
				// The BIOS loop takes no requests, so only the game loop is waited for.
				while (loadRequested && !bootMode.equals("BIOS"))
					;
			} else {
				loadPendingState();
			}
		} else {
			loadPendingState();
		}
	}

	/**
	 * メモリーカードロード
	 * @param card1 メモリーカード1パス
	 * @param card2 メモリーカード2パス
	 **/
	public void loadMemoryCard(String card1, String card2) {
		EmuEngine.loadMcds(card1, card2);
	}

	/**
	 * プレビュー
	 * @param preview true:enable false:disable
	 **/
	public void setPlaybackPreview(boolean preview) {
		EmuEngine.enterPlayBackPreview(preview);
	}

	/**
	 * ポーズ状態取得
	 * @return ポーズ状態
	 **/
	public boolean getPaused() {
		return paused;
	}

	/**
	 * スクリーンショットテイク
	 * @return スクリーンショット
	 **/
	public Bitmap captureScreen() {
		// Copies the top-left engine-sized region out of the max-size bitmap.
		Bitmap background = renderer.getBitmap();
		Rect r = new Rect(0, 0, EmuEngine.getWidth(), EmuEngine.getHeight());

		Bitmap screenShot = Bitmap.createBitmap(EmuEngine.getWidth(),
				EmuEngine.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(screenShot);
		canvas.drawBitmap(background, r, r, null);
		return screenShot;
	}

	/**
	 * インプットポート設定
	 * @param port ポート番号
	 **/
	public void setInputPort(int port) {
		inputHandler.setPlayerIndex(port);
	}

	/**
	 * ボタンリリース
	 * @param port インプットポート
	 * @param key キーコード
	 **/
	public void releaseInput(int port, int key) {
		inputHandler.releaseKeys(port, key);
	}

	/**
	 * ステートセーブ
	 * @param filePath ファイルパス
	 **/
	public void saveStateFile(String filePath) {
		saveStatePath = filePath;
		if (thread != null) {
			if (thread.isAlive() && !paused) {
				saveRequested = true;
				// The BIOS loop takes no requests, so only the game loop is waited for.
				while (saveRequested && !bootMode.equals("BIOS"))
					;
			} else {
				EmuEngine.saveState(saveStatePath);
			}
		}
	}

	/**
	 * ロム指定
	 * @param path ROMパス
	 **/
	public void loadRom(String path) {
		File tmp;
		File romFile = new File(path);
		boolean deleteTmp = false;

		// Only a ".zip" or ".ZIP" suffix triggers extraction. The extracted file is deleted after
		// romSet.
		if (romFile.getName().endsWith(".zip")
				|| romFile.getName().endsWith(".ZIP")) {
			path = Utility.extractFirstEntry(romFile);
			deleteTmp = true;
		}

		EmuEngine.romSet(path);

		if (deleteTmp) {
			tmp = new File(path);
			Utility.deleteRecursively(tmp);
		}

		// A new FrameLimiter is created for each ROM loaded.
		frameSkipper = new FrameLimiter(layout, handler);
	}

	/**
	 * EmuRunner状態確認
	 * @return true:実行中/false:停止
	 **/
	public boolean isRunning() {
		if (thread == null)
			return false;
		return thread.isAlive();
	}

	/**
	 * 連射状態取得
	 * @param button ボタン
	 * @return 連射状態
	 **/
	public boolean isAutoRepeatOn(int button) {
		return inputHandler.isAutoRepeatOn(button);
	}

	/**
	 * 巻き戻し保存ステート数取得
	 * @return ステート数
	 **/
	public int getPlaybackStateCount() {
		return EmuEngine.getPlayBackStateNum();
	}

	/**
	 * セーブデータファイルパス指定
	 * @param path SRAM/Pram保存先
	 **/
	public void setSaveDataFile(String path) {
		EmuEngine.setRomSaveDataFile(path);
	}

	/**
	 * EmuEngineの初期化
	 **/
	public void initEngine() {
		EmuEngine.init();
		EmuEngine.setSerialPartnerExist(false);
		EmuEngine.setSerialSendListener();
	}

	/**
	 * EmuEngineの解放
	 **/
	public void releaseEngine() {
		// audioOutput exists only after startAudio has been called.
		EmuEngine.unInit();
		audioOutput.release();
	}

	/**
	 * CHEAT code設定
	 **/
	public void addCheatCode(String cheatCode) {
		EmuEngine.setCheatCode(cheatCode);
	}

	/**
	 * 全CHEAT codeリセット
	 **/
	public void clearCheatCodes() {
		EmuEngine.resetAllCheatCode();
	}

	/**
	 * ブートモード設定
	 **/
	public void setBootMode(String mode) {
		bootMode = mode;
	}

	/**
	 * スレッド処理開始
	 **/
	public void startThread() {
		// Each call creates and starts a new thread running run().
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * エミュレータのリセット要求
	 **/
	public void requestReset() {
		resetRequested = true;
	}

	/**
	 * スレッド処理停止
	 **/
	public void stopThread() {
		if (thread != null) {
			// Interrupts the thread, clears the show-fps flag, then spins until the thread has
			// ended.
			thread.interrupt();
			setShowFps(false);
			while (true) {
				if (thread.isAlive()) {
				} else {
					break;
				}
			}
		}
		// Audio is stopped even when no thread was started.
		audioOutput.stop();
	}

	/**
	 * 入力ポートを取得
	 * @return 入力ポート
	 **/
	public int getInputPort() {
		return inputHandler.getPlayerIndex();
	}

	/**
	 * ディスク数を取得
	 * @return ディスク数
	 **/
	public int getDiskCount() {
		return EmuEngine.getDiskNumImages();
	}
}
