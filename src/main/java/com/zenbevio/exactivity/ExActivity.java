/*
 * Forwards the activity's lifecycle calls and activity results to one static listener, each after
 * the superclass has handled it. The listener must be set before the activity is created to hear
 * onCreate, which receives the launch intent's action and data URI string. With no listener set,
 * each callback does only the superclass work.
 */
package com.zenbevio.exactivity;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class ExActivity extends UnityPlayerActivity {
	/**
	 * Static, so every instance shares it and it stays set when the activity is recreated.
	 */
	static ExActivityListener mListener;

	public static void setListener(ExActivityListener listener) {
		mListener = listener;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mListener != null) mListener.onCreate(getIntent().getAction(), getIntent().getDataString());
	}

	protected void onStart() {
		super.onStart();
		if (mListener != null) mListener.onStart();
	}

	protected void onResume() {
		super.onResume();
		if (mListener != null) mListener.onResume();
	}

	protected void onPause() {
		super.onPause();
		if (mListener != null) mListener.onPause();
	}

	protected void onStop() {
		super.onStop();
		if (mListener != null) mListener.onStop();
	}

	protected void onRestart() {
		super.onRestart();
		if (mListener != null) mListener.onRestart();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mListener != null) mListener.onActivityResult(requestCode, resultCode, data);
	}
}
