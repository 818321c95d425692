/*
 * Checks request signing. signRequestUrl appends each parameter plus client type, client version,
 * a timestamp and a sig, and md5Hex must give fixed-width hex.
 */
package app.request2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import app.config.EnvConfig;

public class MessageDispatcherTest {

    @Test
    public void signatureCoversSortedNonEmptyParamsThenTheKey() {
        Map<String, String> params = new HashMap<>();
        params.put("zeta", "last");
        params.put("alpha", "first one");
        params.put("empty", " ");
        params.put("missing", null);

        String url = MessageDispatcher.signRequestUrl("http://127.0.0.1/path?fixed=1", params, "secret");

        assertTrue(url, url.startsWith("http://127.0.0.1/path?fixed=1&"));
        assertTrue(url, url.contains("&alpha=first+one"));
        assertTrue(url, url.contains("empty=+") && url.contains("missing="));
        // The timestamp is made at call time, so it is read back from the URL.
        String timestamp = url.replaceAll(".*[?&]timestamp=(\\d+).*", "$1");
        // The signed text joins keys and values with no separators, in key order, with the key
        // last. Blank and null values are left out, and the space stays raw even though the URL
        // encodes it as +.
        String expected = MessageDispatcher.md5Hex(("alphafirst oneclient-typeandroidclient-version"
                + EnvConfig.getInstance().getSdkVersion() + "timestamp" + timestamp + "zetalastsecret").getBytes());
        assertTrue(url, url.endsWith("&sig=" + expected));
    }

    @Test
    public void md5HexKeepsLeadingZeros() {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MessageDispatcher.md5Hex("a".getBytes()));
    }
}
