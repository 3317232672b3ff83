/*
 * Lets an activity pass its lifecycle callbacks and activity results on to a listener.
 */
package com.zenbevio.exactivity;

import android.content.Intent;

public interface ExActivityListener {
	
	void onCreate(String msg1,String msg2);
	void onStart();
	void onResume();
	void onPause();
	void onStop();
	void onRestart();
	void onActivityResult(int requestCode, int resultCode, Intent data);

}
