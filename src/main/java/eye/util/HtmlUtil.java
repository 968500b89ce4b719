package eye.util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

public class HtmlUtil {
	private static final Pattern TAG = Pattern.compile("<[a-zA-Z/][^>]*>");
	private static final int TIMEOUT_MILLIS = 10000;

	/** Appends a table row: the title cell, then one cell per value ("<td..." texts are taken as cells) */
	public static void emitRow(String title, StringBuilder accum, Object... values) {
		emitRow(title, accum, null, values);
	}

	/** As {@link #emitRow(String, StringBuilder, Object...)}, with the row shaded by the toggle (none when null) */
	public static void emitRow(String title, StringBuilder accum, Boolean toggle, Object... values) {
		if (toggle == null) {
			accum.append("<tr>");
		} else if (toggle) {
			accum.append("<tr bgcolor=#CCE0C8>");
		} else {
			accum.append("<tr bgcolor=#C8E0E0>");
		}
		accum.append("<td>").append(title).append("</td>");
		for (Object value : values) {
			if (value instanceof String && ((String) value).startsWith("<td")) {
				accum.append(value);
			} else {
				accum.append("<td>").append(value == null ? "" : ObjectUtil.format(value)).append("</td>");
			}
		}
		accum.append("</tr>");
	}

	/** The visible text of some html */
	public static String convertToText(String html) {
		return JSoupUtil.toText(html);
	}

	/** Whether the address can be reached: a file that exists, or a url answering without an error status */
	public static boolean exists(String address) {
		try {
			URI uri = new URI(address);
			if ("file".equals(uri.getScheme())) {
				return new File(uri).exists();
			}
			URL url = uri.toURL();
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				http.setRequestMethod("HEAD");
				int status = http.getResponseCode();
				http.disconnect();
				return status < 400;
			}
			connection.getInputStream().close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether the text looks like html: starts with &lt;html&gt; or has a tag in it */
	public static boolean isProbablyHTML(String text) {
		if (text == null) {
			return false;
		}
		return text.trim().toLowerCase().startsWith("<html") || TAG.matcher(text).find();
	}
}
