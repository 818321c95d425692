/*
 * Receives text from a web view's JavaScript and forwards it, trimmed, to the view animator
 * handler as message 23.
 */
package com.garsafen.mobile.android.ui;

import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * Forwards panel input to the view animator handler.
 */

public class PanelInputHandler {

	private Handler viewAnimatorHandler;
	
	private static final String DEFAULT_INPUT_VALUE = "";
	
	public PanelInputHandler(Handler viewAnimatorHandler) {
		this.viewAnimatorHandler = viewAnimatorHandler;
	}
	
	@JavascriptInterface
	public void handleInput(String input)
	{
		// Null becomes "" so that trim cannot fail; e.g. null sends "" and " ab " sends "ab".
		input = input != null ? input : DEFAULT_INPUT_VALUE;
		viewAnimatorHandler.obtainMessage(23, input.trim()).sendToTarget();
	}
}
