/*
 * Signs outgoing request URLs with an MD5 digest of their sorted parameters plus a merchant key.
 * It also turns client messaging updates into messages posted on an Android Handler. The static
 * md5Hex and signRequestUrl need no instance. The messaging methods need the three-argument
 * constructor, which stores the handler, the panel view and the sanitizer they use. Which message
 * code gets posted depends on the update's keys and on whether the panel can be dismissed.
 */
package app.request2;

import android.net.UrlQuerySanitizer;
import android.os.Handler;

import app.config.EnvConfig;
import app.panel.ClientMessage;

import com.garsafen.mobile.android.ui.MessagingType;
import com.garsafen.mobile.android.ui.NativeDialogContent;
import com.garsafen.mobile.android.ui.PanelViewContract;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import logging.Logger;

import org.json.JSONObject;

public final class MessageDispatcher {

	private Handler handler;
	private PanelViewContract panelView;
	private UrlQuerySanitizer.IllegalCharacterValueSanitizer sanitizer;

	public MessageDispatcher() {}

	/**
	 * Returns null for null input and an empty string if MD5 is unavailable. Otherwise it returns
	 * 32 lowercase hex digits, each byte zero-padded, so 0x0a becomes "0a" rather than "a".
	 */
	public static String md5Hex(byte[] input) {

		if (input == null) return null;

		StringBuffer hexString = new StringBuffer();

		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input);
			final byte[] hash = md.digest();
			for (int i=0; i<hash.length; i++) {
				String byteString = Integer.toHexString(0xFF & hash[i]);
				while(byteString.length() < 2) byteString = "0" + byteString;
				hexString.append(byteString);
			}
		} catch(NoSuchAlgorithmException e) {

			e.printStackTrace();
		}

		return hexString.toString();
	}

	/**
	 * The caller's map is modified in place: the client fields and the timestamp are added to it.
	 * URL parameter order follows HashMap iteration and is unspecified, but the signature does not
	 * depend on it because it is built from a TreeMap.
	 */
	public static String signRequestUrl(String url,  Map<String, String> unescapedParams, String merchantKey) {

		UrlBuilder urlBuilder = new UrlBuilder(url);

		if (unescapedParams == null) unescapedParams = new HashMap<String, String>();

		unescapedParams.put("client-type", "android");
		unescapedParams.put("client-version", EnvConfig.getInstance().getSdkVersion());

		long unixTime = (System.currentTimeMillis()/1000L);
		unescapedParams.put("timestamp", unixTime+"");

		Map<String, String> sigValues = new TreeMap<String, String>();
		for (Map.Entry<String, String> entry : unescapedParams.entrySet()) {

			String key = entry.getKey();
			String value = entry.getValue();

			// An incoming sig entry is dropped, so only the freshly computed one is appended.
			if (key.equals("sig")) continue;

			if (value == null) value = "";

			// Blank values still go into the URL, with null sent as an empty value, but they are
			// left out of the signed string.
			if (!value.trim().equals("")) sigValues.put(key, value); //Skip empty values in the signature

			urlBuilder.addParam(key, value);
		}

		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, String> entry : sigValues.entrySet()) {

			String key = entry.getKey();
			String value = entry.getValue();

			sb.append(key).append(value);
		}
		// Example: merchant-id m, trx-id t, timestamp T and version V sign
		// "client-typeandroidclient-versionVmerchant-idmtimestampTtrx-idt" followed by the key,
		// with keys in sorted order.
		sb.append(merchantKey);

		String sig = md5Hex(sb.toString().getBytes());
		urlBuilder.addParam("sig", sig);

		return urlBuilder.toString();
	}

	public MessageDispatcher(PanelViewContract panelView, Handler handler, UrlQuerySanitizer.IllegalCharacterValueSanitizer sanitizer) {
		this.panelView = panelView;
		this.handler = handler;
		this.sanitizer = sanitizer;
	}
	
	public final void onPrepareMessaging(Map<String, ClientMessage> updates) {
		final String jsonStr = toJson(updates.values(), MessagingType.PanelInitialization);
		Logger.debug("Boku Client Messaging", "Handling prepare messaging: " + jsonStr);
		handler.obtainMessage(5, jsonStr).sendToTarget();

		ClientMessage clientMessage = updates.get("SENDING_ORDER");
		String sendingOrderMessage = clientMessage != null ? clientMessage.getMessage() : "";
		handler.obtainMessage(42, sendingOrderMessage).sendToTarget();
	}
	
	public final void onMessagingUpdate(Map<String, ClientMessage> updates) {
		// INPROGRESS takes precedence over DIALOG_BUTTON2; any other update is treated as a
		// one-button dialog.
		final MessagingType type
            = updates.containsKey("INPROGRESS") ? MessagingType.Progress
            : updates.containsKey("DIALOG_BUTTON2") ? MessagingType.TwoButtonDialog
            : MessagingType.OneButtonDialog;
        Logger.debug("Boku Client Messaging", "Handling messaging update of type: " + type);
		
		if (type == MessagingType.Progress) {
			// A progress update only replaces the caption text, posted with the same code as the
			// sending-order text.
			String sendingOrderMessage = updates.get("INPROGRESS").getMessage();
			handler.obtainMessage(42, sendingOrderMessage).sendToTarget();
			return;
		}

		// A dismissible panel gets native dialog content; otherwise the update is sent as JSON
		// with its type.
		if(panelView.canDismiss()) {
			NativeDialogContent nativeDialogContent = new NativeDialogContent(updates);
			handler.obtainMessage(43, nativeDialogContent).sendToTarget();
		}
		else
		{
			final String jsonStr = toJson(updates.values(), type);
			handler.obtainMessage(41, jsonStr).sendToTarget();
		}
	}
	
	/**
	 * Each message is sanitized before insertion, and a later message with the same key overwrites
	 * an earlier one. Any failure yields "{}" instead of throwing.
	 */
	private String toJson(Collection<ClientMessage> messages, MessagingType type) {
		try {
			final JSONObject json = new JSONObject();
			json.put("type", type.toString());
			final JSONObject updates = new JSONObject();
			for (ClientMessage message : messages) {
				updates.put(message.getKey(), sanitizer.sanitize(message.getMessage()));
			}
			json.put("updates", updates);
			return json.toString();
		} catch(final Exception e) {
			Logger.debug("Boku Client Messaging", "Exception converting client messaging to JSON: " + e);
			return "{}";
		}
	}
}
