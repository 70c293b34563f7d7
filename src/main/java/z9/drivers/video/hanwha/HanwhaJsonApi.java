/*
 * Client for a video server's HTTP JSON API, built on JsonApiBase, which maps JSON responses to
 * response classes with Gson against a base URL made from host, port and scheme. It supports two
 * ways to authenticate. In the first, crossAuthenticate(method) fetches a nonce, computes an auth
 * value and stores it per method, and getTime and getCamerasEx append it as a query parameter. In
 * the second, loginSession stores a bearer token as a default header, getTicket uses that token,
 * and logoutSession deletes it. An HttpClient must be bound before any request, usually one from
 * createHttpClient.
 */
package z9.drivers.video.hanwha;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.drivers.video.VideoCrossAuthenticationException;
import z9.drivers.video.hanwha.json.Camera;
import z9.drivers.video.hanwha.json.GetNonceResponse;
import z9.drivers.video.hanwha.json.GetTimeResponse;
import z9.drivers.video.hanwha.json.LoginSessionResponse;
import z9.drivers.video.hanwha.json.LoginTicketResponse;
import z9.jsonapi.JsonApiBase;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.util.Bytes;
import z9.util.KeystoreUtil;
import z9.util.NullSafe;

@NoObfuscate(reason=NoObfuscateReason.EXTERNAL)
public class HanwhaJsonApi extends JsonApiBase {

	public static Gson buildGson() {
		return new GsonBuilder().disableHtmlEscaping().create();
	}

	/**
	 * All fields are public and mutable. equals and hashCode cover all six fields, including
	 * password, so two parameter sets that differ only in password are unequal.
	 */
	public static class ConnectionParams {
		public String host;
		public int port;
		public boolean useHttps;

		public String username;
		public String password;
		public boolean crossAuthenticate;

		public ConnectionParams() {
		}
		public ConnectionParams(
			String host, int port, boolean useHttps, 
			String username, String password, boolean crossAuthenticate
		) {
			this.host = host;
			this.port = port;
			this.useHttps = useHttps;

			this.username = username;
			this.password = password;
			this.crossAuthenticate = crossAuthenticate;
		}
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ConnectionParams [");
			if (host != null) {
				builder.append("host=");
				builder.append(host);
				builder.append(", ");
			}
			builder.append("port=");
			builder.append(port);
			builder.append(", useHttps=");
			builder.append(useHttps);
			builder.append(", ");
			if (username != null) {
				builder.append("username=");
				builder.append(username);
				builder.append(", ");
			}
			// The password is masked so it never appears in logs; a null password is left out
			// entirely.
			if (password != null) {
				builder.append("password=");
				builder.append("********");
				builder.append(", ");
			}
			builder.append("crossAuthenticate=");
			builder.append(crossAuthenticate);
			builder.append("]");
			return builder.toString();
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Booleans map to 1231 or 1237, the same values Boolean.hashCode uses, and are folded
			// in with the usual 31 multiplier.
			result = prime * result + (crossAuthenticate ? 1231 : 1237);
			result = prime * result + ((host == null) ? 0 : host.hashCode());
			result = prime * result + ((password == null) ? 0 : password.hashCode());
			result = prime * result + port;
			result = prime * result + (useHttps ? 1231 : 1237);
			result = prime * result + ((username == null) ? 0 : username.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ConnectionParams other = (ConnectionParams) obj;
			if (crossAuthenticate != other.crossAuthenticate)
				return false;
			if (host == null) {
				if (other.host != null)
					return false;
			} else if (!host.equals(other.host))
				return false;
			if (password == null) {
				if (other.password != null)
					return false;
			} else if (!password.equals(other.password))
				return false;
			if (port != other.port)
				return false;
			if (useHttps != other.useHttps)
				return false;
			if (username == null) {
				if (other.username != null)
					return false;
			} else if (!username.equals(other.username))
				return false;
			return true;
		}
	}

	final String urlBase;

	final ConnectionParams connectionParams;

	private final static Logger logger = LogManager.getLogger(HanwhaJsonApi.class);

	public static final int DEFAULT_PORT = 7001;

	public static final boolean DEFAULT_HTTPS = false;

	public static final boolean DEFAULT_VALIDATE_CERT = true;

	public static final boolean USE_V3_SESSION_AUTH = true;

	static final String JSON_CONTENT_TYPE = "application/json";

	final Gson gson = buildGson();

	/**
	 * Both values are in milliseconds: 20 s to connect and 10 s of socket inactivity. They are
	 * applied in bind.
	 */
	static final int CONNECTION_TIMEOUT_MILLIS = 20000;
	static final int SOCKET_TIMEOUT_MILLIS = 10000;
	
	/**
	 * The timeouts are written into the client's own params before the base class takes it, so
	 * every client bound here, including one from createHttpClient, gets them.
	 */
	@Override
	public void bind(HttpClient httpclient) {
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MILLIS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MILLIS);
		super.bind(httpclient);
	}

	/**
	 * Keyed by the method string passed to crossAuthenticate; only "GET" is read in this class. A
	 * later call for the same method overwrites the entry.
	 */
	private Map<String, String> authDigestByMethod = new HashMap<>();
	/**
	 * Null while logged out. loginSession sets it, logoutSession clears it, and getTicket refuses
	 * to run without it.
	 */
	private String sessionToken; // v3 session auth (POST /rest/v3/login/sessions)

	public HanwhaJsonApi(ConnectionParams connectionParams) {
		this(
			connectionParams.host, connectionParams.port, connectionParams.useHttps,
			connectionParams.username, connectionParams.password, connectionParams.crossAuthenticate
		);
	}

	@SuppressFBWarnings(
		value="UCF_USELESS_CONTROL_FLOW_NEXT_LINE", 
		justification = "USE_V3_SESSION_AUTH is a feature flag that may be toggled"
	)
	public HanwhaJsonApi(
		@NonNull String host, int port, boolean useHttps, 
		@CheckForNull String username, @CheckForNull String password,
		boolean crossAuthenticate
	) {
		// Username and password may be null here; they are checked only when loginSession or
		// crossAuthenticate runs.
		super(logger, host, port, useHttps, null, null);
		this.urlBase = HanwhaJsonApi.createUrlBase(host, port, useHttps);
		this.connectionParams = new ConnectionParams(host, port, useHttps, username, password, crossAuthenticate);

		if (logger.isTraceEnabled()) logger.trace("urlBase: " + this.urlBase);
	}

	@NonNull
	public final static String createUrlBase(@NonNull String host, int port, boolean useHttps) {
		return (useHttps ? "https" : "http") + "://" + host + ":" + port;
	}

	public ConnectionParams getConnectionParams() {
		return connectionParams;
	}

	public String getUsername() {
		return this.connectionParams.username;
	}
	public String getPassword() {
		return this.connectionParams.password;
	}
	public boolean getCrossAuthenticate() {
		return this.connectionParams.crossAuthenticate;
	}

	@NonNull
	final JsonElement invoke_ReturnJsonElement(@NonNull String url) throws Exception {
		// The stream is closed in finally even when parsing throws. InputStreamReader has no
		// charset argument here, so it uses the JVM default.
		InputStream is = invoke_ReturnStream(url);
		try {
			JsonReader jsonReader = new JsonReader(new InputStreamReader(is));
			return JsonParser.parseReader(jsonReader);
		}
		finally {
			is.close();
		}
	}

	// POST with a JSON body, used by v3 auth
	@NonNull
	final JsonElement post_ReturnJsonElement(@NonNull String url, @CheckForNull String content, String contentType) throws Exception {
		InputStream is = post_ReturnStream(url, content, contentType);
		try {
			JsonReader jsonReader = new JsonReader(new InputStreamReader(is));
			return JsonParser.parseReader(jsonReader);
		}
		finally {
			is.close();
		}
	}

	/**
	 * Throws IllegalStateException unless crossAuthenticate was run for this method on this
	 * instance.
	 */
	private String getAuthDigest(String method) {
		String authDigest = authDigestByMethod.get(method);
		if (authDigest == null) throw new IllegalStateException("No authDigest for method: " + method);
		return authDigest;
	}

	public GetTimeResponse getTime() throws Exception {
		// When cross-authentication is off, getAuthDigest is never called and the URL has no
		// query. When it is on, the value is URL-encoded because base64 can contain '+', '/' and
		// '='.
		String authDigest = getCrossAuthenticate() ? getAuthDigest("GET") : null;
		if (logger.isTraceEnabled()) logger.trace(
			"getCamerasEx: getCrossAuthenticate(): " + getCrossAuthenticate() + " authDigest=" + (authDigest != null ? "********" : null)
		);
		JsonElement e = invoke_ReturnJsonElement(
			urlBase + "/api/getTime" + (getCrossAuthenticate() ? "?auth=" + URLEncoder.encode(authDigest, StandardCharsets.UTF_8) : "")
		);
		return this.gson.fromJson(e, GetTimeResponse.class);
	}

	public List<Camera> getCamerasEx() throws Exception {
		String authDigest = getCrossAuthenticate() ? getAuthDigest("GET") : null;
		if (logger.isTraceEnabled()) logger.trace(
			"getCamerasEx: getCrossAuthenticate(): " + getCrossAuthenticate() + " authDigest=" + (authDigest != null ? "********" : null)
		);
		JsonElement e = invoke_ReturnJsonElement(
			urlBase + "/ec2/getCamerasEx" + (getCrossAuthenticate() ? "?auth=" + URLEncoder.encode(authDigest, StandardCharsets.UTF_8) : "")
		);
		// The anonymous TypeToken subclass captures ArrayList<Camera>, so Gson builds Camera
		// objects instead of generic maps.
		return this.gson.fromJson(e, new TypeToken<ArrayList<Camera>>() { }.getType());
	}

	public GetNonceResponse getNonce() throws Exception {
		// The nonce request carries no auth parameter, because its result is what
		// crossAuthenticate uses to build one.
		JsonElement e = invoke_ReturnJsonElement(urlBase + "/api/getNonce");
		return this.gson.fromJson(e, GetNonceResponse.class);
	}

	/**
	 * Get the current v3 session token (if logged in)
	 * @return session token or null
	 */
	public String getSessionToken() {
		return this.sessionToken;
	}

	/**
	 * Log in using v3 session auth (POST /rest/v3/login/sessions).
	 * Sets the session token as Authorization: Bearer on all subsequent requests.
	 */
	public void loginSession() throws Exception {
		String username = getUsername();
		String password = getPassword();

		if (NullSafe.isNullOrBlank(username)) throw new Exception("No username for v3 session login");
		if (NullSafe.isNullOrBlank(password)) throw new Exception("No password for v3 session login");

		// Building the body as a map lets Gson escape quotes and backslashes in the credentials.
		// The result looks like {"username":"...","password":"..."}.
		Map<String, String> loginBody = new HashMap<>();
		loginBody.put("username", username);
		loginBody.put("password", password);
		String json = gson.toJson(loginBody);

		if (logger.isTraceEnabled()) logger.trace("loginSession: POST /rest/v3/login/sessions");
		JsonElement e = post_ReturnJsonElement(urlBase + "/rest/v3/login/sessions", json, JSON_CONTENT_TYPE);
		LoginSessionResponse response = gson.fromJson(e, LoginSessionResponse.class);
		if (response != null && response.token != null) {
			sessionToken = response.token;
			// additionalHeaderProperties belongs to the base class, so this header goes on every
			// later request from this instance, such as getDevices. If the response has no token,
			// both sessionToken and the header stay unchanged.
			additionalHeaderProperties.put("Authorization", "Bearer " + sessionToken);
			if (logger.isTraceEnabled()) logger.trace("loginSession: token received");
		} else {
			throw new Exception("No token in v3 login response: " + response);
		}
	}

	/**
	 * Get a v3 ticket (POST /rest/v3/login/tickets).
	 * Must be called after loginSession().
	 * @return ticket token
	 */
	public String getTicket() throws Exception {
		// Only checks that a local token exists; it does not check whether the server still
		// accepts that token.
		if (sessionToken == null) throw new Exception("No session token -- call loginSession() first");

		if (logger.isTraceEnabled()) logger.trace("getTicket: POST /rest/v3/login/tickets");
		// The body is an empty JSON object; the ticket is tied to the session through the bearer
		// header.
		JsonElement e = post_ReturnJsonElement(
			urlBase + "/rest/v3/login/tickets", "{}", JSON_CONTENT_TYPE
		);
		LoginTicketResponse response = gson.fromJson(e, LoginTicketResponse.class);
		if (response != null && response.token != null) {
			if (logger.isTraceEnabled()) logger.trace("getTicket: ticket received");
			return response.token;
		} else {
			throw new Exception("No token in v3 ticket response: " + response);
		}
	}

	/**
	 * Log out and clean up the v3 session (DELETE /rest/v3/login/sessions/{token}).
	 */
	public void logoutSession() {
		// Does nothing when never logged in. The finally block clears the token and header even
		// when the DELETE fails, and the failure is only logged, so callers need no try block.
		if (sessionToken == null) return;
		try {
			if (logger.isTraceEnabled()) logger.trace("logoutSession: DELETE /rest/v3/login/sessions/{token}");
			super.delete(urlBase + "/rest/v3/login/sessions/" + sessionToken);
		} catch (Exception e) {
			logger.warn("logoutSession failed: " + e);
		} finally {
			sessionToken = null;
			additionalHeaderProperties.remove("Authorization");
		}
	}

	/**
	 * Get all devices via v3 API (GET /rest/v3/devices).
	 * Uses Authorization: Bearer header (set by loginSession).
	 * Returns the same Camera object as the v1 getCamerasEx.
	 */
	public List<Camera> getDevices() throws Exception {
		if (logger.isTraceEnabled()) logger.trace("getDevices: GET /rest/v3/devices");
		// Relies on the Authorization header; without loginSession the request carries no
		// credentials.
		JsonElement e = invoke_ReturnJsonElement(urlBase + "/rest/v3/devices");
		return this.gson.fromJson(e, new TypeToken<ArrayList<Camera>>() { }.getType());
	}

	@NonNull
	public final static String mjpegUrl_Live(@NonNull String urlBase, String cameraId) {
		// %7B and %7D are URL-encoded braces around the camera id, e.g. id "abc" gives urlBase +
		// "/media/%7Babc%7D.mpjpeg".
		return urlBase + "/media/%7B" + cameraId + "%7D.mpjpeg";
	}

	@NonNull
	public final static String jpegUrl_Live(@NonNull String urlBase, String cameraId) {
		return urlBase + "/ec2/cameraThumbnail?cameraId=%7B" + cameraId + "%7D";
	}
	public byte[] mediaJpeg_Live(String cameraId) throws Exception {
		return invoke_ReturnBytes(HanwhaJsonApi.jpegUrl_Live(urlBase, cameraId));
	}

	public String crossAuthenticate(String method) throws VideoCrossAuthenticationException, Exception {
		if (logger.isTraceEnabled()) logger.trace("crossAuthenticate: method=" + method);
		if (NullSafe.isNullOrBlank(this.getUsername())) throw new VideoCrossAuthenticationException("No username");
		if (NullSafe.isNullOrBlank(this.getPassword())) throw new VideoCrossAuthenticationException("No password");
		// The nonce reply must report error "0" and carry both realm and nonce; otherwise the
		// reply is logged and VideoCrossAuthenticationException is thrown.
		GetNonceResponse nonceResponse = getNonce();
		if (!NullSafe.equals(nonceResponse.error, "0")) {
			logger.warn("getNonce returned: " + nonceResponse);
			throw new VideoCrossAuthenticationException();
		}
		if (logger.isTraceEnabled()) logger.trace("nonce: " + nonceResponse);
		if (nonceResponse.reply == null || nonceResponse.reply.realm == null || nonceResponse.reply.nonce == null) {
			logger.warn("getNonce returned: " + nonceResponse);
			throw new VideoCrossAuthenticationException();
		}

		// The lowercased username is used in both the first hash and the final string, while the
		// password is used as given.
		String usernameLowercase = this.getUsername().toLowerCase();
		String password = this.getPassword();
		String realm = nonceResponse.reply.realm;
		String nonce = nonceResponse.reply.nonce;

		// Digest-style chain: HA1 = md5(user:realm:password), then HA2 = md5(method + ":") with an
		// empty URI (e.g. md5("GET:")), then response = md5(HA1:nonce:HA2). The result is base64
		// of user:nonce:response.
		String digest = md5_hex(usernameLowercase + ":" + realm + ":" + password);
		String partial_ha2 = md5_hex(method + ":");
		String simplified_ha2 = md5_hex(digest + ":" + nonce + ":" + partial_ha2);
		String auth_digest = base64(usernameLowercase + ":" + nonce + ":" + simplified_ha2);

		// Stored so getTime and getCamerasEx can reuse it. The same nonce-based value is sent on
		// every later call until crossAuthenticate runs again for that method.
		authDigestByMethod.put(method, auth_digest);

		return auth_digest;
	}

	static String md5_hex(String s) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// getBytes() encodes with the JVM default charset, so non-ASCII input hashes according
			// to that default.
			byte[] digest = messageDigest.digest(s.getBytes());
			return Bytes.toHexString(digest);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not expected to run; it
			// rethrows as unchecked to keep callers free of the checked exception.
			throw new RuntimeException(e);
		}
	}

	static String base64(String s) {
		return new Base64().encodeToString(s.getBytes());
	}

	/**
	 * For HTTPS, the given port is registered under the "https" scheme with the factory below, on
	 * a basic connection manager. Checked setup errors are rethrown as RuntimeException. Plain
	 * HTTP uses a default client.
	 */
	public static HttpClient createHttpClient(boolean https, boolean validateCert, int port) {
		DefaultHttpClient client;
		if (https) {
			BasicClientConnectionManager clientConnectionManager = new BasicClientConnectionManager();
			try {
				clientConnectionManager.getSchemeRegistry().register(
					new Scheme("https", port, createSSLSocketFactory(validateCert))
				);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
			client = new DefaultHttpClient(clientConnectionManager);
		}
		else client = new DefaultHttpClient();
		return client;
	}

	/**
	 * With validation on, the keystore loaded through KeystoreUtil is passed as the trust store
	 * (fourth argument) and host names must match strictly. With validation off, a trust manager
	 * that accepts any certificate is used with an allow-all host name verifier.
	 */
	private static SSLSocketFactory createSSLSocketFactory(boolean validateCert) throws Exception {
		SSLSocketFactory sf;
		if (validateCert) {
			final KeyStore keyStore = KeystoreUtil.loadKeyStore("keys/z9.https.self-signed.jks", "password", "JKS");
			sf = new SSLSocketFactory("TLS" , null, null, keyStore, null, null, SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		}
		else {
			// trust all certs
			X509TrustManager[] trustAllCerts = new X509TrustManager[]{
				new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() { return null; }
					public void checkClientTrusted(X509Certificate[] certs, String authType) { }
					public void checkServerTrusted(X509Certificate[] certs, String authType)  { }
				}
			};
			SSLContext sslcontext  = SSLContext.getInstance("TLS");
			sslcontext.init(null, trustAllCerts, null);
			sf = new SSLSocketFactory(sslcontext, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		}
		return sf;
	}

}
