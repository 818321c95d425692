/*
 * Builds a horizontal spinner-plus-caption view whose colours come from a PanelStyle and whose
 * paddings and text size come from a DisplayDensity. A static helper signs a URL with transaction
 * and merchant ids. Only the four-argument constructor builds the layout; getView and setMessage
 * rely on it. The fixed view ids let setMessage find the caption again later.
 */
package app.http;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.panel.PanelStyle;
import app.request2.MessageDispatcher;

import com.garsafen.mobile.android.ui.DisplayDensity;

import java.util.HashMap;
import java.util.Map;

public final class ProgressView {
	
	private static final int PROGRESS_BAR_ID = android.R.id.progress;
	private static final int PROGRESS_BAR_MESSAGE_ID = android.R.id.message;

	private LinearLayout layout;

	public ProgressView() {}
	
	/**
	 * Puts trx-id and merchant-id into a new map and passes it to signRequestUrl, which adds the
	 * client fields, a timestamp and the sig computed with merchantKey.
	 */
	public static String buildSignedUrl(String incomingUrl, String trxId, String merchantId, String merchantKey) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("trx-id", trxId);
        params.put("merchant-id", merchantId);
        return MessageDispatcher.signRequestUrl(incomingUrl, params, merchantKey);
    }
	
	public final View getView() {
		return layout;
	}
	
	/**
	 * Looks the caption up by its fixed id instead of keeping a field, so it works only after the
	 * four-argument constructor has built the layout.
	 */
	public final void setMessage(String message) {
		final TextView text = layout.findViewById(PROGRESS_BAR_MESSAGE_ID);
		text.setText(message);
	}
	
	public ProgressView(Context context, String message, DisplayDensity density, PanelStyle style) {

		// Progress spinner layout.
		layout = new LinearLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setBackgroundColor(style.getBackgroundColor());
		
		// Spinner.
		final ProgressBar spinner = new ProgressBar(context, null, style.getSpinnerStyle());
		spinner.setId(PROGRESS_BAR_ID);
		spinner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		spinner.setPadding(density.getSpinnerPaddingLeft(), density.getSpinnerPaddingTop(),
				density.getSpinnerPaddingRight(), density.getSpinnerPaddingBottom());
		layout.addView(spinner);
		
		// Progress spinner message.
		final TextView text = new TextView(context);
		text.setId(PROGRESS_BAR_MESSAGE_ID);
		text.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		text.setPadding(density.getTextPaddingLeft(), density.getTextPaddingTop(),
				density.getTextPaddingRight(), density.getTextPaddingBottom());
		text.setText(message);
		text.setTextSize(density.getTextSize());
		text.setTextColor(style.getTextColor());
		layout.addView(text);
	}
}
