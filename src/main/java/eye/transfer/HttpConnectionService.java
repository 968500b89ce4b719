/*
 * Sends GET and PUT requests over a pooled Apache HttpClient to the base service's address,
 * appends user name, encrypted password and auth flags as query parameters, and returns the
 * response body as a string or a parsed record. Calls go from get, put, getAdmin and getHtml
 * through connectBody and computeAddress into callConnect. callConnect keeps each live request in
 * a set guarded by this object's monitor, so cancel can abort them all. It maps status codes above
 * 200 to user, login, retry or connection exceptions, and retries through tryAgain with
 * exponential backoff. init must run before any request so that a client exists, and doClose
 * releases the clients and the pool.
 */
package eye.transfer;

import eye.EyeConstants;
import eye.service.AuthService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.service.stock.TickerService;
import eye.util.DateUtil;
import eye.util.EncryptUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.TryAgainException;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.yaml.snakeyaml.util.UriEncoder;

/**
 * This object has all the talking points to the server for the entire ui.
 */
public abstract class HttpConnectionService extends ConnectionService {

	/**
	 * Retries for status 510 continue while attempts is at most this value; with 10, calls at
	 * attempts 0 through 10 retry, and a 510 at attempts 11 throws TryAgainException.
	 */
	public static int TRY_AGAIN_ATTEMPT_LIMIT = 10;

	/**
	 * Status codes the server uses to signal outcomes; callConnect maps each one to a different
	 * exception or to a retry.
	 */
	public static final int UNEXPECTED_USER_ERROR = 418;
	public static final int UNEXPECTED_ERROR = 417;
	public static final int EXPECTED_ERROR = 411;
	public static final int LOGIN_ERROR = 410;
	public static final int TIMEOUT_ERROR = 503;
	public static final int TRY_AGAIN_ERROR = 510;
	public static final int BAD_GATEWAY = 502;
	/**
	 * When set, the next callConnect skips the not-UI-thread assertion once and then resets the
	 * flag.
	 */
	public static boolean SUPRESS_EVENT_THREAD_WARNING = false;
	/**
	 * Stops calls from using the proxy client even when a proxy is configured.
	 */
	public static boolean SKIP_PROXY = false;

	public boolean doingBatchProcessing;

	/**
	 * Requests now executing; guarded by this object's monitor so that cancel can abort each one.
	 */
	private final Set<HttpRequestBase> current = new HashSet<>();

	private CloseableHttpClient client;

	private CloseableHttpClient adhdClient;

	public HttpHost proxy;
	/**
	 * True from the start of cancel until the submitted reset task runs; callConnect refuses new
	 * requests while it is set.
	 */
	private boolean canceling;
	private PoolingHttpClientConnectionManager pool;

	public HttpConnectionService() {
		setGlobalService(true);
	}

	/* Builds a parameter map from alternating key/value arguments, skipping
	 * null values and converting the rest to strings.
	 */
	public static Map<String, String> createParams(Object... args) {
		Map<String, String> params = new HashMap<>();
		if (args != null)
			for (int i = 0; i < args.length; i += 2) {
				// Pairs are read at i and i+1, so an odd-length array throws
				// ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException;
				// for example, createParams("ticker", "X", "n", null) yields {ticker=X}.
				String key = (String) args[i];
				Object valueObj = args[i + 1];
				if (valueObj != null) {
					String value;
					if (valueObj instanceof Enum)
						value = ((Enum) valueObj).name();
					else if (valueObj instanceof Date)
						value = DateUtil.serverFormat.format(valueObj);
					else
						value = valueObj.toString();
					// A later duplicate key replaces the earlier value.
					params.put(key, value);
				}
			}
		return params;
	}

	public static HttpConnectionService get() {
		return ServiceUtil.requireService(HttpConnectionService.class);
	}

	public static String getAction(String path) {
		// Takes the last segment before any query string; for "/a/UserControl/update?x=1" the
		// segment is "update", and the name before "Control" makes it "user-update". The result
		// names the saved request and response logs.
		int pathStart = path.lastIndexOf("/", path.indexOf("?") == -1 ? path.length() : path.indexOf("?")) + 1;
		int pathEnd = path.indexOf("?");
		pathEnd = pathEnd == -1 ? path.length() : pathEnd;

		String save = path.substring(pathStart, pathEnd);
		if (save.contains("update")) {
			int controlEnd = path.indexOf("Control");
			if (controlEnd != -1) {
				int controlStart = path.substring(0, controlEnd).lastIndexOf("/");
				String control = path.substring(controlStart + 1, controlEnd).toLowerCase();
				save = control + "-" + save;
			}
		}
		return save;
	}

	/**
	 * The answer to all, simply cancel all in flight requests
	 *
	 */
	@Override
	public void cancel() {
		// Abort and removal run under the same lock as addRequest and removeRequest, so no request
		// can be added while this loop runs.
		synchronized (this) {
			assert !canceling : "Should not be here again";
			canceling = true;
			for (HttpRequestBase base : current) {
				try {
					base.abort();
					HttpRequestRegistry.removeCall();
				} catch (Throwable e) {
					if (!ExceptionUtil.isInterupt(e))
						Log.severe("While canceling in " + getName() + ", we got", e);
				}
			}
			// Emptied so the set holds no aborted requests.
			current.clear();
		}
		// The canceling flag is cleared later on the service thread
		ServiceEnv.submit(() -> canceling = false);
	}

	/**
	 * Builds the pooled client with the given timeouts and makes it the current
	 * client; the builder is returned so that variants can be built from it.
	 */
	public HttpClientBuilder createClient(int timeoutMillis, boolean replacingCurrent) {
		// init passes replacingCurrent as false, so an existing client is closed before a new one
		// replaces it.
		if (client != null && !replacingCurrent) {
			Log.warning("Unexpectedly we have a current client, closing it");
			try {
				client.close();
			} catch (IOException e) {
			}
		}

		// Pooled connections live at most one hour, with up to 10 per route.
		pool = new PoolingHttpClientConnectionManager(1, TimeUnit.HOURS);
		pool.setDefaultMaxPerRoute(10);

		final HttpClientBuilder builder = HttpClientBuilder.create();

		// The same timeout covers leasing a pooled connection, connecting and reading. Cookies are
		// ignored, so no session state carries over between requests.
		final RequestConfig requestConfig = RequestConfig.custom()//
				.setConnectionRequestTimeout(timeoutMillis)//
				.setConnectTimeout(timeoutMillis)//
				.setSocketTimeout(timeoutMillis)//
				.setConnectionRequestTimeout(timeoutMillis)//
				.setCookieSpec(CookieSpecs.IGNORE_COOKIES)//
				.build();

		builder.setConnectionManager(pool);
		builder.setDefaultRequestConfig(requestConfig);

		builder.setMaxConnPerRoute(10);
		// At most 30 connections across all routes.
		builder.setMaxConnTotal(30);
		builder.setConnectionTimeToLive(1, TimeUnit.HOURS);

		// Every request sends this fixed user-agent header.
		builder.setUserAgent("Mozilla/5.0 (Android 4.4; Mobile; rv:41.0) Gecko/41.0 Firefox/41.0");
		client = builder.build();
		// The returned builder still holds the pool and the config, so init can add a proxy and
		// build a second client that shares the same pool.
		return builder;
	}

	@Override
	public EyeRecord get(String path, Map<String, String> args) {
		// connect parses the body into a record.
		return connect(path, null, Type.get, args);
	}

	public EyeRecord get(String path, Object... args) {
		return get(path, createParams(args));
	}

	/**
	 * Returns the raw body; usePort picks the admin path prefix through getAdminPath.
	 */
	public String getAdmin(boolean usePort, String function, Object... args) {
		Map<String, String> params = createParams(args);
		return connectBody(getAdminPath(usePort) + function, null, Type.get, params);
	}

	/**
	 * Returns the raw body rather than a parsed record, with the same credentials added as in
	 * every other call.
	 */
	public String getHtml(String path, Object... args) {
		Map<String, String> params = createParams(args);
		return connectBody(path, null, Type.get, params);
	}

	public final TickerService.Ticker lookupTickerFromPython(String ticker) {
		Log.config("Guessing " + ticker, "data.tickers");
		EyeRecord record = doLookupTickerFromPython(ticker);
		// The server's replacement id is resolved to a Ticker through the ticker service.
		String id = (String) record.require("replacement");

		return TickerService.get().getTickerById(id);
	}

	@Override
	public EyeRecord put(String path, String content, Map<String, String> args) {
		return connect(path, content, Type.put, args);
	}

	protected void addAuthSettings(Map<String, String> args) {
		AuthService auth = getAuthService();

		// Each flag is added only when it is set, so a normal request carries neither parameter.
		if (auth.superAdminMode)
			args.put("superAdminMode", "true");

		if (auth.useDebugData)
			args.put("debug-data", "true");
	}

	protected void addRequest(HttpRequestBase request) {
		synchronized (this) {
			// A request that arrives during cancel is logged and asserted against, but it is still
			// added when assertions are off.
			if (canceling) {
				Log.severe("Should not be canceling right now!");
				assert false : "Should not be canceling, throws an exception in testing";
			}

			current.add(request);
			HttpRequestRegistry.addCall(request);
		}
	}

	protected final String callConnect(final String path, final String content,
			final Type type, final Map<String, String> args, int attempts) {
		assert !isCloseTriggered() : this
				+ " should not be accessed if closed!";

		// A local copy, so this call can switch to the proxy client without changing the field.
		CloseableHttpClient client = this.client;
		// The proxy client is used only for localhost paths without "World", and only if a proxy
		// was set before init.
		if (proxy != null && !SKIP_PROXY && path.contains("localhost") && !path.contains("World")) {
			Log.warning("Using Proxy Client");
			client = proxyClient;
		}
		if (SUPRESS_EVENT_THREAD_WARNING)
			SUPRESS_EVENT_THREAD_WARNING = false;
		else
			assert ServiceEnv.assertNotUIThread();

		// Masks the password query value in log lines and messages built here;
		// "...?password=abc&x=1" becomes "...?password=***&x=1".
		String shown = path.replaceAll("([?&]password=)[^&]*", "$1***"); // the path as logged and shown
		if (Log.isConfig("server"))
			Log.config("Request:" + shown, "server");

		if (canceling) {
			Log.config("If I'm canceling all requests, I should not be adding a new one", "server");
			throw new Interupt();
		}

		// Captured before the call; a different hash afterward means the context changed, and any
		// failure then becomes an Interupt.
		int hash = getContextHash();
		CloseableHttpResponse response = null;
		try {
			String save = getAction(path);
			ready();
			String conf;
			if (content != null)
				conf = content;
			else
				conf = "No Content\n";
			try {
				// A failure to save the request log is not fatal; the content goes to the warning
				// log instead.
				Log.save(save + "_request.yyml.txt", conf, "server");
			} catch (Exception e) {
				Log.warning("Could not save last request", e);
				Log.warning("#######Begin Request ############\n"
						+ conf + "\n"
						+ "############## End Request##########");

			}
			Log.fine(conf, "server");

			if (type == Type.get) {
				HttpGet httpget = new HttpGet(path);
				addRequest(httpget);
				StopWatch watch = new StopWatch("execute", false);
				assert !isCloseTriggered() : this
						+ " should not be accessed if closed!";
				// removeRequest runs whether or not execute throws, which keeps the tracked set
				// accurate. A GET failure goes straight to the outer handler with no socket retry.
				try {
					response = client.execute(httpget);
				} finally {
					watch.report("response");
					removeRequest(httpget);
				}
			} else {
				HttpPut httpPut = new HttpPut(path);
				httpPut.setEntity(new StringEntity(content, Charset.forName("utf-8")));
				addRequest(httpPut);

				try {
					HttpRequestRegistry.addCall(httpPut);

					assert !isCloseTriggered() : this
							+ " should not be accessed if closed!";
					response = client.execute(httpPut);
				} catch (Throwable e) {
					if (e instanceof Interupt)
						throw (Interupt) e;
					// retried stays false unless a second execute succeeds; otherwise the original
					// error is rethrown as an Interupt.
					boolean retried = false;
					if (isProbablyCanceled(hash, httpPut)) {
						Log.config("Is probably canceled, so silently aborting", "server");
					} else {
						boolean isSocket = false;
						Throwable t = e;
						// Walks the cause chain looking for a SocketException, and stops at null
						// or at an Interupt.
						while (true) {
							if (t == null || t instanceof Interupt)
								break;
							if (t instanceof SocketException) {
								isSocket = true;
								break;
							}
							t = t.getCause();
						}
						// Only one retry; if it also fails, the new exception propagates, as an
						// Interupt when cancellation is suspected.
						if (isSocket) {
							Log.warning("Retrying due to socket exception:" + shown);
							try {
								if (response != null)
									response.close();

								assert !isCloseTriggered() : this
										+ " should not be accessed if closed!";
								response = client.execute(httpPut);
								retried = true;
							} catch (Exception newThrow) {
								if (isProbablyCanceled(hash, httpPut))
									throw new Interupt(newThrow);
								throw newThrow;
							}
						} else {
							// Interrupted I/O is logged quietly; other errors are reported through
							// onThrowable before the Interupt is thrown.
							if (e instanceof InterruptedIOException || e instanceof InterruptedException) {
								Log.config(e, "control.flow");
							} else {
								UserException ex = new UserException("While asking for " + shown, e);
								onThrowable(ex);
							}
						}
					}

					if (!retried)
						throw new Interupt(e);
				} finally {
					removeRequest(httpPut);
				}
			}

			// The body is read in full before the status is checked, so an error status can carry
			// the server's message.
			String userMessage = EntityUtils.toString(response.getEntity(), Charset.forName("utf-8")).trim();

			int statusCode = response.getStatusLine().getStatusCode();
			// Any status above 200, including other 2xx codes such as 201, is handled as an error.
			if (statusCode > 200) {
				if (statusCode == UNEXPECTED_ERROR) {
					throw new UserException("Sorry, the server took a nap, please try again in a minute...", false);
				}
				if (statusCode == EXPECTED_ERROR)// These are messages that are user understandable
				{
					throw new UserException(userMessage, true);
				}
				if (statusCode == UNEXPECTED_USER_ERROR) {
					throw new UserException(userMessage, false);
				} else if (statusCode == BAD_GATEWAY) {
					// 502 is retried while attempts is at most 3, which allows four retries. The
					// ConnectException thrown after that leads to the server-down branch of the
					// outer catch.
					if (attempts > 3) {
						Log.warning("Got Bad GateWay");
						throw new ConnectException();
					}

					return tryAgain(path, content, type, args, attempts);
				} else if (statusCode == TRY_AGAIN_ERROR) {
					if (attempts > TRY_AGAIN_ATTEMPT_LIMIT) {
						throw new TryAgainException(userMessage);
					}
					return tryAgain(path, content, type, args, attempts);
				} else if (statusCode == LOGIN_ERROR) {
					// A login failure clears the stored auth state before LoginEx is thrown.
					AuthService auth = AuthService.get();
					auth.clear();
					Log.warning("Got 410 from server");
					throw new LoginEx(userMessage);

				} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
					throw new UserException("<HTML> " + "We're very sorry, our server could not find the page you were looking for:"
							+ "<br>" + " path:" + shown + "<br>"
							+ StringUtil.cutOff(userMessage, 300),
							false);

				} else {
					Log.warning(shown + " caused user exception:"
							+ userMessage, "server");

					if (StringUtil.isEmpty(userMessage))
						userMessage = "status code:" + statusCode;

					// If this header div appears after the start of the body, the HTML from that
					// point on is shown to the user.
					String beginTag = "<div id=\"header\" class=\"block\">";
					int header = userMessage
							.indexOf(beginTag);
					if (header > 0) {
						throw new UserException("<HTML>"
								+ userMessage.substring(header),
								false);
					}

					// Otherwise the HTML is reduced to text for the log, and a parse failure
					// leaves an empty message.
					if (userMessage.contains("<html>"))
						try {
							userMessage = Jsoup.parse(userMessage).text();
						} catch (Throwable t) {
							userMessage = "";
						}
					Log.warning("status code:"
							+ statusCode + "\n" + userMessage);

					// Handled by the connection-failure branch of the outer catch.
					throw new ConnectException();
				}
			}

			// Only successful bodies are saved as the response log.
			String responseFile = save + "_response.yyml.txt";
			Log.save(responseFile, userMessage, "server");
			return userMessage;
		} catch (Throwable t) {
			// After a cancel or a context change, any failure becomes an Interupt, so callers see
			// cancellation rather than an error.
			if (canceling || hash != getContextHash()) {
				throw new Interupt(t);
			}
			// On a connection failure the user sees a server-down page fetched separately; if that
			// fetch also fails, a fixed connectivity message is used.
			if (t instanceof java.net.ConnectException || t instanceof HttpHostConnectException
					|| t instanceof UnknownHostException) {
				final String message;
				try {
					message = FetchService.get().getDoc("http://download.marketsite.example/marketsite-messages/server-down.html")
							.body().html();
				} catch (Throwable e) {
					throw new UserException("Your internet connection cannot reach us. " +
							"If you can browse to www.marketsite.example, then you might be having firewall issues", false);

				}
				Log.severe(getType() + " failed to connect to " + shown + "\n");

				throw new UserException("<HTML>" + message, false);

			} else {
				// UserException, Interupt and OutOfMemoryError pass through unchanged; anything
				// else is wrapped with the masked path.
				if (t instanceof UserException)
					throw (UserException) t;
				else if (t instanceof Interupt)
					throw (Interupt) t;
				else if (t instanceof OutOfMemoryError)
					throw (OutOfMemoryError) t; //Must NOT allowt his to go forward, we'll be out of memeory
				else {
					throw new UserException(
							"Sorry, we are having trouble connecting to our server.\n"
									+ " Path:" + shown, t);
				}
			}
		} finally {
			// The response is closed on every path, including early returns through tryAgain;
			// errors from close are only logged.
			try {
				if (response != null)
					response.close();
			} catch (Throwable e) {
				Log.config(e, "control.flow");
			}
		}
	}

	protected String computeAddress(String path, Map<String, String> args) {
		// Adds credentials and auth flags to the caller's args map, then appends every entry as a
		// query parameter in the map's iteration order.
		args.put("userName", getUserName());
		args.put("password", EncryptUtil.encrypt(getPassword()));

		addAuthSettings(args);

		StringBuilder accum = new StringBuilder();
		accum.append(getAddress()).append(path);
		boolean first = true;
		for (Map.Entry<String, String> arg : args.entrySet()) {
			if (first) {
				accum.append("?");
				first = false;
			} else
				accum.append("&");

			// After URI encoding, any remaining & or = is escaped so that a value cannot split
			// parameters; the value "a&b" becomes "a%26b".
			accum.append(arg.getKey() + "=" + UriEncoder.encode(arg.getValue()).replace("&", "%26").replace("=", "%3D"));
		}

		return accum.toString();
	}

	protected EyeRecord connect(String path, String content, Type type, Map<String, String> args) {
		String userMessage = connectBody(path, content, type, args);
		// The body is handed to the yaml loader to build the record.
		return getYaml().loadRecord(userMessage);
	}

	protected String connectBody(String path, String content, Type type, Map<String, String> args) {
		// A null args map is replaced with an empty one because computeAddress adds to it.
		assert StringUtil.notEmpty(getAddress());
		if (args == null)
			args = new HashMap<>();

		// A missing user name or password fails with LoginEx before any network call.
		if (!StringUtil.isEmpty(getUserName())
				&& !StringUtil.isEmpty(getPassword())) {

			String fullAddress = computeAddress(path, args);

			// attempts starts at 0, and tryAgain increments it on each retry.
			return callConnect(fullAddress, content, type, args, 0);
		} else {
			throw new LoginEx(null);
		}
	}

	@Override
	protected void doClose() {
		// The base close runs first; then each client and the pool are released and nulled so that
		// they are not reused.
		assert !isClosed();

		super.doClose();
		try {
			if (client != null) {
				client.close();
				client = null;
			}
			if (adhdClient != null) {
				adhdClient.close();
				adhdClient = null;
			}
			if (pool != null) {
				pool.shutdown();
				pool = null;
			}
		} catch (Throwable t) {
			Log.config(t, "control.flow");
		}
	}

	protected EyeRecord doLookupTickerFromPython(String ticker) {
		// A relative path; connectBody adds the server address and the credentials.
		return get("PyAdminControl/lookupTicker", "ticker", ticker);
	}

	protected String getAdminPath(boolean useTow) {
		if (useTow)
			return "AdminWorld/";
		else
			return "AdminContentControl/";
	}

	/**
	 * Returns a constant here, so context changes are detected only if a subclass overrides this.
	 */
	protected int getContextHash() {
		return 0;
	}

	@Override
	protected void init() {
		super.init();

		// The timeout is in milliseconds, about 27.8 hours, and applies to connect, socket reads
		// and pool leases.
		int timeout = 100000000;
		HttpClientBuilder builder = createClient(timeout, false);

		if (proxy != null) {
			// Built from the same builder, so it shares the pool and the request config; the proxy
			// must be set before init.
			proxyClient = builder.setProxy(proxy).build();
		}

		// Makes sure the data directory exists; the trailing slash lets file names be appended
		// directly.
		cachingDir = FileUtil.ensureDir(EyeConstants.getEqDir() + "/data").getAbsolutePath() + "/";

	}

	/** Try to figure out if we even care, if we are not interupted then we will proceed */
	protected boolean isProbablyCanceled(final int hash, HttpPut httpPut) {
		// Returns false here, so the socket retry and the error report run unless a subclass
		// overrides this.
		return false;
	}

	/**
	 * Also removes the call from the registry.
	 */
	protected void removeRequest(HttpRequestBase request) {
		synchronized (this) {
			current.remove(request);
			HttpRequestRegistry.removeCall();
		}
	}

	protected String tryAgain(final String path, final String content, final Type type, final Map<String, String> args, int attempts)
			throws InterruptedException {
		boolean canceled = false;
		try {
			// The backoff doubles with each attempt: attempts 0 sleeps 500 ms, attempts 1 sleeps
			// 1000 ms and attempts 3 sleeps 4000 ms.
			int sleep = ((int) Math.pow(2, attempts)) * 500;
			Thread.sleep(sleep);
		} catch (Throwable e) {
			// Any interruption of the sleep becomes an Interupt instead of a retry.
			Log.config("Canceled by someone else", e, "control.flow");
			canceled = true;
		}

		if (canceled)
			throw new Interupt();

		attempts++;
		// Recurses through callConnect; each level holds its own response until it returns.
		return callConnect(path, content, type, args, attempts);
	}

	/**
	 * Set by init to the data directory path, ending in a slash.
	 */
	public String cachingDir;
	/**
	 * Non-null only when a proxy was set before init.
	 */
	private CloseableHttpClient proxyClient;

	/**
	 * Picks GET or PUT in callConnect; a PUT needs non-null content for its string entity.
	 */
	public static enum Type {
		put, get
	}
}
