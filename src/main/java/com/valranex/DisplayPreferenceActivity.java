/*
 * Shows the display settings layout under a toolbar with an up arrow; leaving by the back key or
 * the home arrow sets RESULT_OK with an intent naming MainActivity and closes the screen.
 */
package com.valranex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.matsuemulator.psxlite.R;

public class DisplayPreferenceActivity extends AppCompatActivity {
	
	/**
	 * ツールバーを設定
	 */
	private void setupToolbar(){
		Toolbar toolbar = this.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setTitle(R.string.settings_display);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_preference);
		setupToolbar();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the result and returns false instead of passing the key on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent intent = new Intent(this, MainActivity.class);
        	setResult(Activity.RESULT_OK, intent);
        	finish();
        	return false;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch(item.getItemId()) {
		// The home arrow repeats the back-key path, so the caller receives the same result either
		// way.
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
	        setResult(Activity.RESULT_OK, intent);
	        finish();
	        ret = true;
	        break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

}
