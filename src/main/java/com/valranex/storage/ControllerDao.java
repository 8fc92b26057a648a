package com.valranex.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valranex.utility.PlatformConfig;

import java.util.ArrayList;
import java.util.List;

public class ControllerDao {
	private Context context;

    private class ControllerDbHelper extends SQLiteOpenHelper {

        ControllerDbHelper(Context context) {
            super(context, "database_ext_controller.db", null, 8);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                    "create table ext_controller_list(" +
                    "database_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "controller_id TEXT," +
                    "controller_name TEXT," +
                    "controller_enable INTEGER," +
                    "button_a INTEGER," +
                    "button_b INTEGER," +
                    "button_select INTEGER," +
                    "button_start INTEGER," +
                    "button_up INTEGER," +
                    "button_down INTEGER," +
                    "button_left INTEGER," +
                    "button_right INTEGER," +
                    "button_menu INTEGER," +
                    "button_screen_shot INTEGER," +
                    "button_save INTEGER," +
                    "button_load INTEGER," +
                    "button_play_speedy INTEGER," +
                    "button_play_back INTEGER," +
                    "button_y1 INTEGER," +
                    "button_y2 INTEGER," +
                    "button_y3 INTEGER," +
                    "button_y4 INTEGER," +
                    "button_x INTEGER," +
                    "button_y INTEGER," +
                    "button_l INTEGER," +
                    "button_r INTEGER," +
                    "button_c INTEGER," +
                    "button_z INTEGER," +
                    "button_l2 INTEGER," +
                    "button_r2 INTEGER," +
                    "player INTEGER," +
                    "button_l3 INTEGER," +
                    "button_r3 INTEGER" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion >= newVersion) return;
            // Only the step from version 7 to 8 keeps the stored rows. Any other upgrade path
            // drops the table and loses every saved controller.
            if(oldVersion == 7 && newVersion == 8) {
                db.execSQL("ALTER TABLE ext_controller_list ADD button_l3 INTEGER");
                db.execSQL("ALTER TABLE ext_controller_list ADD button_r3 INTEGER");
            } else {
                db.execSQL("drop table if exists ext_controller_list");
                onCreate(db);
            }
        }
    }

	public ControllerDao(Context context) {
		this.context = context;
	}

	private List<ControllerSetting> queryControllers(String sql) {
		List<ControllerSetting> controllerList = new ArrayList<ControllerSetting>();
        
        ControllerDbHelper dbHelper = new ControllerDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        if (db != null) {
        	Cursor cursor = db.rawQuery(sql, null);
			// Cursor columns are read by position, so they must follow the create-table order. The
			// button slots are not in column order: column 6 (select) goes to slot 3 and column 7
			// (start) to slot 2.
			while (cursor.moveToNext()) {
				ControllerSetting setting = new ControllerSetting();
	    		setting.setDatabaseId(cursor.getInt(0));
	    		setting.setControllerId(cursor.getString(1));
	    		setting.setControllerName(cursor.getString(2));
	    		setting.setEnabled(cursor.getInt(3)>0?true:false);
	    		setting.setButton(0, cursor.getInt(4));
	    		setting.setButton(1, cursor.getInt(5));
	    		setting.setButton(3, cursor.getInt(6));
	    		setting.setButton(2, cursor.getInt(7));
	    		setting.setButton(4, cursor.getInt(8));
	    		setting.setButton(5, cursor.getInt(9));
	    		setting.setButton(6, cursor.getInt(10));
	    		setting.setButton(7, cursor.getInt(11));
	    		setting.setButton(23, cursor.getInt(12));
	    		setting.setButton(22, cursor.getInt(13));
	    		setting.setButton(18, cursor.getInt(14));
	    		setting.setButton(19, cursor.getInt(15));
	    		setting.setButton(21, cursor.getInt(16));
	    		setting.setButton(20, cursor.getInt(17));
    			// for WS Y1,Y2,Y3,Y4
	    		setting.setButton(8, cursor.getInt(18));
	    		setting.setButton(9, cursor.getInt(19));
	    		setting.setButton(10, cursor.getInt(20));
	    		setting.setButton(11, cursor.getInt(21));
	    		setting.setButton(12, cursor.getInt(22));
	    		setting.setButton(13, cursor.getInt(23));
	    		setting.setButton(14, cursor.getInt(24));
	    		setting.setButton(15, cursor.getInt(25));
	    		// for MD C,Z
	    		setting.setButton(24, cursor.getInt(26));
	    		setting.setButton(25, cursor.getInt(27));
	    		setting.setButton(26, cursor.getInt(28));
	    		setting.setButton(27, cursor.getInt(29));
	    		// Column 30 is the player, and the L3/R3 columns added at version 8 follow it. A
	    		// mapping change here needs a matching change in saveController.
	    		setting.setPlayer(cursor.getInt(30));
	    		setting.setButton(29, cursor.getInt(31));
	    		setting.setButton(30, cursor.getInt(32));
	    		controllerList.add(setting);
			}
        	cursor.close();
        	db.close();
		}
        
        return controllerList;
    }

    private boolean hasController(int databaseId) {
    	boolean exists = false;
        ControllerDbHelper dbHelper = new ControllerDbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The id is quoted, so SQLite compares the integer column against a string literal and
        // relies on type affinity to match.
        String sql = "select * from ext_controller_list where database_id=\"" + databaseId + "\";";
        if (db != null) {
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				exists = true;
			}
			cursor.close();
			db.close();
		}
        return exists;
    }
    
    private int countControllers() {
    	int count = 0;
    	String sql = "select * from ext_controller_list;";
	    try {
	    	count = queryControllers(sql).size();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return count;
    }

    /**
     * Returns the updated row count or the new row id, or -1 if there is no database or the insert
     * fails.
     */
    public long saveController(ControllerSetting controller) {
    	long result = -1;
        ControllerDbHelper dbHelper = new ControllerDbHelper(context);
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // A new controller (negative id) is inserted without an id, so SQLite assigns a fresh one.
        int databaseId = controller.getDatabaseId();
        if (databaseId >= 0) values.put("database_id", databaseId);
        values.put("controller_id", controller.getControllerId());
        values.put("controller_name", controller.getControllerName());
        values.put("controller_enable", controller.isEnabled() ? 1 : 0);
        values.put("button_a", controller.getButton(0));
        values.put("button_b", controller.getButton(1));
        values.put("button_start", controller.getButton(2));
        values.put("button_up", controller.getButton(4));
        values.put("button_down", controller.getButton(5));
        values.put("button_left", controller.getButton(6));
        values.put("button_right", controller.getButton(7));
        values.put("button_menu", controller.getButton(23));
        values.put("button_screen_shot", controller.getButton(22));
        values.put("button_save", controller.getButton(18));
        values.put("button_load", controller.getButton(19));
        values.put("button_play_speedy", controller.getButton(21));
        values.put("button_play_back", controller.getButton(20));
        // The literal "PSX" is fixed, so only the else branch runs. Select is stored and Y1 to Y4
        // are written as -1.
        if("PSX".equals("WSC")) {
        	values.put("button_select", -1);
        	// Y1,Y2,Y3,Y4
        	values.put("button_y1", controller.getButton(8));
        	values.put("button_y2", controller.getButton(9));
        	values.put("button_y3", controller.getButton(10));
        	values.put("button_y4", controller.getButton(11));
	        //For No x,y,l,r 
	        values.put("button_x", -1);
	        values.put("button_y", -1);
	        values.put("button_l", -1);
	        values.put("button_r", -1);
	        values.put("player", 0);
		} else {
			values.put("button_select",controller.getButton(3));
			values.put("button_y1", -1);
			values.put("button_y2", -1);
			values.put("button_y3", -1);
			values.put("button_y4", -1);
		}
    
	    // Of the branches testing "PSX", only those naming "PSX" itself can be true. So X/Y, L/R
	    // and L2/R2/L3/R3 are saved and C/Z are -1.
	    if (true == "PSX".equals("SNES")
	    		||"PSX".equals("MD")
	        	||"PSX".equals("PSX")) {
	        // for x,y
	        values.put("button_x", controller.getButton(12));
	        values.put("button_y", controller.getButton(13));
	    } else {
	        //for no x,y
	        values.put("button_x", -1);
	        values.put("button_y", -1);
	    }
	    
	    if(true == "PSX".equals("SNES")
	    	||"PSX".equals("GBA")
	    	||"PSX".equals("PSX")) {
	        // for l,r
	        values.put("button_l", controller.getButton(14));
	        values.put("button_r", controller.getButton(15));
	    } else {
	        // for no l,r
	        values.put("button_l", -1);
	        values.put("button_r", -1);
	    }
	    
        // Player is stored only when player selection is supported, otherwise it is 0.
        if(PlatformConfig.supportsPlayerSelect()) {
            values.put("player", controller.getPlayer());
        } else {
            values.put("player", 0);
        }

    
	    if ("PSX".equals("MD")) {
	    	// for C,Z
	    	values.put("button_c", controller.getButton(24));
	    	values.put("button_z", controller.getButton(25));
	    } else {
	    	// for no C,Z
	    	values.put("button_c", -1);
	        values.put("button_z", -1);
	    }
	    
	    if ("PSX".equals("PSX")) {
	        values.put("button_l2", controller.getButton(26));
	        values.put("button_r2", controller.getButton(27));
            values.put("button_l3", controller.getButton(29));
            values.put("button_r3", controller.getButton(30));
        } else {
            values.put("button_l2", -1);
            values.put("button_r2", -1);
            values.put("button_l3", -1);
            values.put("button_r3", -1);
        }
	    
	    if(db != null) {
	        // hasController opens and closes its own connection while this writable one is still
	        // open.
	        if(hasController(databaseId)) {// update
	        	result = db.update("ext_controller_list", values, "database_id=\"" + databaseId + "\"", null);
	        } else {// insert
	            result = db.insert("ext_controller_list", null, values);
	        }
	        db.close();
	    }
	    
	    return result;
	}

	/**
	 * Returns null, not an empty list, if the query throws.
	 */
	public List<ControllerSetting> getAllControllers() {
    	List<ControllerSetting> controllerList = null;
    	String sql = "select * from ext_controller_list;";
	    try {
	    	controllerList = queryControllers(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
        return controllerList;
    }

    /**
     * Returns the number of deleted rows, or -1 if no database could be opened.
     */
    public long deleteController(ControllerSetting controller) {
        long result = -1;
        ControllerDbHelper dbHelper = new ControllerDbHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int databaseId = controller.getDatabaseId();
        if (db != null) {
        	result = db.delete("ext_controller_list", "database_id=\"" + databaseId + "\"", null);
        	db.close();
		}
        return result;
    }
}
