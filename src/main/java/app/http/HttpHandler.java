/*
 * Performs a blocking HTTP GET, reads the whole body as UTF-8 text and, when a shared secret was
 * supplied, checks an MD5 response signature against it. fetchResponse does the network work and
 * wraps the body and the signature flag in an HttpResult. fetchRecord, fetchClientConfig and
 * fetchAvailability each feed that body through a different SAX handler. Each of them returns an
 * invalid-signature response when the result is not secure. parseQuery is a standalone helper for
 * splitting query strings. The only shared state is the secret fixed at construction, so one
 * instance checks every call against the same secret.
 */
package app.http;

import android.util.Log;
import android.util.Xml;

import app.client.ClientStateParser;
import app.request2.MessageDispatcher;
import app.response.Response;
import app.response.ResponseParser;
import app.result.HttpResult;
import app.status.StatusXmlHandler;

import com.garsafen.mobile.android.TerminationResponses;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.xml.sax.helpers.DefaultHandler;

public final class HttpHandler {
	
	/**
	 * Secret appended to the body text before hashing. It is null after the no-argument
	 * constructor, and then the check below is skipped and every result is marked with signature
	 * validity false.
	 */
	private String secret = null;
	
	public final HttpResult fetchResponse(String urlString) {
		
		if (urlString == null) {
			// A null URL yields null, the same signal callers get for any network or read failure.
			return null;
		}
		
        Logger.debug("Http Handler", urlString);

		// Utility method.
		// Use Apache HttpClient to get a response from a URL.
		// Return the result of the response or null if there was an error.

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        // Both timeouts are 10000 ms, so a stalled connect or a silent server fails within about
        // ten seconds per phase. Redirects are disabled below, so a 3xx reply's body is read like
        // any other.
        HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 10000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        HttpConnectionParams.setSocketBufferSize(
                httpParameters, 8192);
        HttpClientParams.setRedirecting(httpParameters, false);

		// A fresh client and context are built on every call, so no cookies or pooled connections
		// carry over between fetches.
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		BasicHttpContext localContext = new BasicHttpContext();
		
         httpClient.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.RFC_2109);

		HttpGet httpGet = new HttpGet(urlString);

		HttpResponse response;

		try {
		    // Blocks the calling thread until headers arrive or a timeout fires; the status code
		    // is never examined afterwards.
		    response = httpClient.execute(httpGet, localContext);
		} catch (ClientProtocolException e) {
		    Log.e("Http Handler", "HTTPHelp : ClientProtocolException : " + e);
			return null;
		} catch (IOException e) {
			Log.e("Http Handler", "HTTPHelp : IOException : " + e);

			httpClient.getConnectionManager().shutdown();

			return null;
		}

		if ((int)response.getEntity().getContentLength() < 0) {
			Log.e("Http Handler", "The HTTP response is too long.");
		}

		InputStream is = null;
		try {
			is  = response.getEntity().getContent();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}

		StringBuilder sb = new StringBuilder();

		try {
		    // Lines are rejoined with '\n', so CR LF endings become LF and every line, the last
		    // included, ends with LF. The signature below is computed over this rebuilt text, not
		    // over the raw bytes.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		      sb.append(line).append("\n");
              Logger.debug("Http Handler", line);
            }
		} catch (UnsupportedEncodingException e) {
		    Log.e("Http Handler","Unsupported Encoding",e);
			return null;
		} catch (IOException e) {
		    Log.e("Http Handler","IO Exception",e);
			return null;
		} finally {
		    try {
		        is.close();
		    } catch (IOException e) {
		        Log.e("Http Handler","Error closing input stream",e);
				return null;
		    }
		}

        Header[] responseSignature = response.getHeaders("X-PAYMO-RESPONSE-SIGNATURE");

        boolean isSignatureValid = false;

        // Only the first signature header is used. Example: body lines "a" and "b" with secret "k"
        // hash the string "a\nb\nk", and the result must equal the header value exactly, since
        // md5Hex produces lowercase hex and equals is case-sensitive.
        if(secret != null && responseSignature.length>0) {
            String signature = responseSignature[0].getValue();
            String validatedSignature = MessageDispatcher.md5Hex( new StringBuilder(sb).append(secret).toString().getBytes());
            isSignatureValid = validatedSignature.equals(signature);
        }

        HttpResult result = new HttpResult();
        // The text is re-encoded with the platform default charset into an in-memory stream, so
        // parsers read it after the network stream is already closed.
        result.setStream(new ByteArrayInputStream(sb.toString().getBytes()));
        result.setSignatureValid(isSignatureValid);

        return result;
	}

    public final Response fetchRecord(String urlString) {
        HttpResult result = fetchResponse(urlString);
        if (result == null) {
            return null;
        }

        InputStream is = result.getStream();

		// Utility method.
		// Use Apache HttpClient to get a record from a URL.
		// Return the record found at the URL or null
		// if there was an error.

		ResponseParser responseParser = new ResponseParser();
		// Parsing runs before the security check, so when the check fails the full parse is still
		// done and its result is discarded.
		parseXml(is, responseParser);
        if(!result.isSecure()) {
            return TerminationResponses.getInvalidSignatureResponse(null);
        }
        return responseParser.getResponse();
	}

	public final Response fetchClientConfig(String urlString) {
        HttpResult result = fetchResponse(urlString);

        if (result == null) {
            return null;
        }
        InputStream is = result.getStream();

		ClientStateParser parser = new ClientStateParser();
		parseXml(is, parser);
        if(!result.isSecure()) {
            return TerminationResponses.getInvalidSignatureResponse(null);
        }
        return parser.getResponse();
	}
	
	public final Response fetchAvailability(String urlString) {
        HttpResult result = fetchResponse(urlString);

		// Utility method.
		// Use Apache HttpClient to get a status response from a URL.
		// Return the parsed response or null if there was an error.
		if (result == null) {
			return null;
		}
		InputStream is = result.getStream();

		StatusXmlHandler statusXmlHandler = new StatusXmlHandler();
		parseXml(is, statusXmlHandler);


        if(!result.isSecure()) {
            return TerminationResponses.getInvalidSignatureResponse(null);
        }

        return statusXmlHandler.getResponse();
	}
	
	/**
	 * Splits on '&', then on the first '=' only, without URL decoding. A name with no '=' maps to
	 * an empty string, and a repeated name keeps its last value. Example: "a=1&b&c=x=y" gives
	 * a→"1", b→"", c→"x=y".
	 */
	public final Map<String, String> parseQuery(String urlString) {
		
		// Utility method.
		// Split a query string into a map of names to values.
		
		String[] queryStrings = urlString.split("&");
		Map<String,String> queryMap = new HashMap<String, String>();
		for(String param : queryStrings)
		{
			String[] pair = param.split("=", 2);
			queryMap.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		return queryMap;
	}
	
	/**
	 * Any parse exception is logged and swallowed, so callers read whatever the handler had
	 * collected before the failure.
	 */
	private static void parseXml(InputStream is, DefaultHandler handler) {
		try {
			Xml.parse(is, Xml.Encoding.UTF_8, handler);
		} catch (Exception e) {
			Log.e("Http Handler", "Internal error parsing XML response", e);
		}
	}

    public HttpHandler(String secret) {
        this.secret = secret;
    }
    public HttpHandler() {}
}
