/*
 * Java-side bridge to the native emulator core: a static block loads the native library when the
 * class is first used, and the static native methods call into it. The library variant depends on
 * whether the CPU supports NEON, and every native call needs that load to succeed. getRomTitle is
 * the only method implemented in Java; it derives a display title for a ROM file.
 */
package com.valranex;

import android.graphics.Bitmap;
import android.util.Log;

import com.valranex.utility.CpuFeatures;
import com.valranex.utility.Utility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public class EmuEngine {

	static{  
        // The literal comparison is true, so the choice rests on CpuFeatures.isSupportNeon:
        // emu_core_neon when NEON is reported, emu_core otherwise. A failed load throws during
        // class initialisation and leaves the class unusable.
        if("PSX".equals("PSX")){
            if(CpuFeatures.isSupportNeon()){
                Log.d("EmuEngine", "Support Neon!");
                System.loadLibrary("emu_core_neon");  
            }  
            else{
                Log.d("EmuEngine", "Not support Neon!");
                System.loadLibrary("emu_core");  
            }
        }
        else{
            System.loadLibrary("emu_core");              
        }
    }
	
	public native static void init();
	public native static void powerOnReset();	
	public native static void unInit();
	public native static boolean checkRom(String filePath);
	public native static boolean romSet(String filePath);
	public native static boolean run(ByteBuffer frame, short[] sound);
	public native static int getWidth();
	public native static int getHeight();
	public native static int getMaxWidth();
	public native static int getMaxHeight();
	public native static int getSoundRate();
	public native static int getSoundBufferSize();
	public native static void loadState(String stateFile);
	public native static void saveState(String stateFile);
	public native static void setKeyState(int key, int state);
	public native static void setOption(String name, String data);
	public native static void loadMcds(String card1, String card2);
	public native static void resetAllCheatCode();
	public native static void setCheatCode(String code);
	public native static String checkCheatCode(String code);
	public native static void setRomSaveDataFile(String filePath);
	public native static void setSerialPartnerExist(boolean exist);
	public native static void initEepRom(String filePath, short romSize, byte batteryCells, byte pinState, byte mirrorStart, byte mirrorSize);
	public native static void setSerialSendListener();
	public native static boolean changeDisk(String filePath, int diskNo);
	public native static int getDiskNumImages();
	public native static boolean getBitmapByTexure(Bitmap bitmap, ByteBuffer textureBuffer);
	public native  static boolean startBios();
	public native static void setPlayBackStateSave(boolean enabled, int saveInterval, int maxStoreNum, String saveDir);
	public native static int getPlayBackStateNum();
	public native static void loadPlayBackState(int stateNum);
	public native static void enterPlayBackPreview(boolean isPreview);
	public native static double getFps();
	
	/**
	 * タイトル取得<br>
	 * 
	 * @param file ROMファイルオブジェクト
	 * 
	 * @return ROMタイトル文字列。GBC以外はファイル名からタイトルを生成。
	 */
	public static String getRomTitle(File file){
		String title;
		// With these literals the comparison is false, so the title comes from the file name after
		// Utility.removeExtension and Utility.toUtf8, and the header-reading branch is not taken.
		if("PSX".equals("GBC")){
			byte[] romBuf = new byte[0x150];
	        FileInputStream fis;
			try {
				fis = new FileInputStream(file);
		        BufferedInputStream bis = new BufferedInputStream(fis);
		        bis.read(romBuf);
		        bis.close();
		        fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		    // Counts title bytes from offset 0x134, at most 15 and stopping at the first zero
		    // byte; if the bytes there are 'A', 'B', 0, size is 2 and the title is "AB". If the
		    // read failed, romBuf stays all zeros and the title is empty.
		    int start = 0x134;
		    int size = 0;
		    for(int i=start; i<start+0x0F; i++){
		    	if(romBuf[i] == 0){
		    		break;
		    	}
		    	size++;
		    }
		    byte[] subBuf = new byte[size];
		    for(int i=start; i<start+size; i++){
		    	subBuf[i-start] = romBuf[i];
		    }
		    
		    try {
				title = new String(subBuf, "US-ASCII");
			} catch (IOException e) {
				title = "";
				e.printStackTrace();
			}
		}
		else{
			title = Utility.toUtf8(Utility.removeExtension(file.getName()));
		}
		return title;
	}
	
}
