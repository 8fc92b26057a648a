/*
 * Holds the stored settings of one external controller: its database id, the input device's id and
 * name, whether it is enabled, its player, and 31 button slots that each map to a key code. The
 * getters and setters read and write these fields directly and do no checks.
 */
package com.valranex.storage;

import java.util.Arrays;

/**
 * 外部コントローラ設定 (one row of ext_controller_list)
 */
public class ControllerSetting {
	// Button slots 0..30 as ControllerDao maps them; -1 = no key assigned.
	private static final int BUTTON_COUNT = 31;

	/**
	 * Starts at -1 and stays -1 until setDatabaseId is called.
	 */
	private int databaseId = -1;
	private String controllerId = "";
	private String controllerName = "";
	private boolean enabled;
	/**
	 * Defaults to 0, which getPlayer documents as 1P.
	 */
	private int player;
	private int[] buttons = new int[BUTTON_COUNT];

	public ControllerSetting() {
		// Without this fill, the new int array would hold 0 in each slot, and 0 would read as a
		// key code instead of as no key.
		Arrays.fill(buttons, -1);
	}

	public int getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(int databaseId) {
		this.databaseId = databaseId;
	}

	/**
	 * @return 入力デバイスのdescriptor
	 */
	public String getControllerId() {
		return controllerId;
	}

	public void setControllerId(String controllerId) {
		this.controllerId = controllerId;
	}

	public String getControllerName() {
		return controllerName;
	}

	public void setControllerName(String controllerName) {
		this.controllerName = controllerName;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return プレイヤー (0: 1P, 1: 2P)
	 */
	public int getPlayer() {
		return player;
	}

	public void setPlayer(int player) {
		this.player = player;
	}

	/**
	 * @param index ボタン番号
	 * @return 割り当てキーコード (-1: 未割り当て)
	 */
	public int getButton(int index) {
		// An index outside 0..30 throws ArrayIndexOutOfBoundsException, and setButton does the
		// same.
		return buttons[index];
	}

	public void setButton(int index, int keyCode) {
		buttons[index] = keyCode;
	}
}
