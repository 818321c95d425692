/*
 * Pairs an HTTP answer's body stream with the outcome of its signature check. The flag starts
 * false, so isSecure reports false until setSignatureValid(true) runs.
 */
package app.result;

import java.io.InputStream;

/**
 * The body of an HTTP answer and whether its signature was valid.
 */
public final class HttpResult {

	private InputStream stream;
	private boolean signatureValid;

	public final InputStream getStream() {
		return stream;
	}

	public final void setStream(InputStream stream) {
		this.stream = stream;
	}

	public final void setSignatureValid(boolean signatureValid) {
		this.signatureValid = signatureValid;
	}

	/**
	 * @return Whether the response signature was valid.
	 */
	public final boolean isSecure() {
		return signatureValid;
	}
}
