/*
 * Appends URL-encoded name=value pairs to a base URL, using '?' before the first pair and '&'
 * before every later one.
 */
package app.request2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import logging.Logger;

public final class UrlBuilder {
	
	private StringBuilder url;
	private boolean hasQuery;
	
	public UrlBuilder(String hostAndPath) {
		url = new StringBuilder(hostAndPath);
		hasQuery = hostAndPath.contains("?");
	}
	
	/**
	 * A null value skips the pair entirely. Otherwise both parts are UTF-8 form-encoded, so a
	 * space becomes '+': base "h/p" plus (a, "x y") gives "h/p?a=x+y".
	 */
	public final void addParam(String param, String value) {
		if (value != null) {
			try {
				url.append(hasQuery ? "&" : "?");
				hasQuery = true;
				url.append(URLEncoder.encode(param, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			catch (final UnsupportedEncodingException e) {
				Logger.error("URL BUILDER", "unsupported encoding");
			}
		}
	}
	
	@Override
	public final String toString() {
		return url.toString();
	}
}
