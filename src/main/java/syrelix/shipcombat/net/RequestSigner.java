package syrelix.shipcombat.net;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request once its entity is set, before it is executed: an HMAC over the path and the
 * body travels with it in the X-Signature header.
 */
public class RequestSigner {

	public static final String HEADER = "X-Signature";
	private static final String SIGNING_KEY = "YOUR_SIGNING_KEY";

	public static void sign(DefaultHttpClient client, HttpPost request) throws IOException {
		Mac mac;
		try {
			mac = Mac.getInstance("HmacSHA256");
			// A failure here comes from the fixed key setup, not from the request, so it is
			// unchecked.
			mac.init(new SecretKeySpec(SIGNING_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		// Only the path is signed; the host and query string are not. The body bytes follow it
		// with no separator.
		mac.update(request.getURI().getPath().getBytes(StandardCharsets.UTF_8));
		if (request.getEntity() != null) {
			// This reads the body, so the entity must be repeatable (as UrlEncodedFormEntity is)
			// to still be sent afterwards.
			mac.update(EntityUtils.toByteArray(request.getEntity()));
		}
		StringBuilder hex = new StringBuilder();
		// Lowercase hex, two characters per byte: 64 characters for the 32-byte HMAC-SHA256.
		for (byte b : mac.doFinal()) hex.append(String.format("%02x", b));
		request.setHeader(HEADER, hex.toString());
	}
}
