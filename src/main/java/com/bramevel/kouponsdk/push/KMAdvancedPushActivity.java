/*
 * Hosts KMAdvancedPushDialog for a push notification that carries an "sl" extra and passes that
 * extra to the dialog as the URL to load. Any existing "pushDialog" fragment is removed first so
 * that only one is shown, and the dialog calls onDialogClose on dismiss to finish this activity.
 */
package com.bramevel.kouponsdk.push;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity to be launched to show the advanced push overlay
 */
public class KMAdvancedPushActivity extends Activity{

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		FragmentManager fragManager = getFragmentManager();
		FragmentTransaction ft = fragManager.beginTransaction();
		
		Fragment prev = fragManager.findFragmentByTag("pushDialog");
		if(prev != null){
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		KMAdvancedPushDialog apDialog = KMAdvancedPushDialog.newInstance(
				intent.getStringExtra("sl"));
		apDialog.show(ft, "pushDialog");
		
	}
	
	/**
	 * on dialog close
	 */
	public void onDialogClose(){
		finish();
	}
	
}
