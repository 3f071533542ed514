/*
 * Stand-in for the start-up skin server, which is not part of this project and cannot be had here.
 * A small HTTP server on this machine, at the address that server.http of app.properties names,
 * answering POST <server.http>mobilityappskins as the runtime expects: for each app named in the
 * form field mobilityApps it answers the skin to install. refuse() makes it answer 403 with a
 * refusal code instead, so that the refusal paths can run.
 */
package skinserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SkinServer {

	private static final String SKINS_PATH = "mobilityappskins";

	private final HttpServer server;

	private volatile String refusalCode;

	private volatile String updateUrl;

	private SkinServer(HttpServer server) {
		this.server = server;
	}

	/**
	 * Starts the server on the host and port of serverHttp (a server.http value, ending with "/").
	 */
	public static SkinServer start(String serverHttp) throws IOException {
		URI uri = URI.create(serverHttp);
		HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		final SkinServer skinServer = new SkinServer(server);
		server.createContext(uri.getPath() + SKINS_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				skinServer.answer(exchange);
			}
		});
		server.start();
		return skinServer;
	}

	/**
	 * From now on every request is refused with a 403 carrying this code (and update URL, which
	 * may be null); a null code accepts requests again.
	 */
	public void refuse(String code, String updateUrl) {
		this.refusalCode = code;
		this.updateUrl = updateUrl;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		int status;
		String body;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
				body = "";
			} else if (refusalCode != null) {
				JSONObject refusal = new JSONObject();
				refusal.put("code", refusalCode);
				if (updateUrl != null) {
					refusal.put("updateUrl", updateUrl);
				}
				status = 403;
				body = refusal.toString();
			} else {
				status = 200;
				body = chooseSkins(readForm(exchange.getRequestBody())).toString();
			}
		} catch (JSONException e) {
			status = 400;
			body = "";
		}

		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/**
	 * Every app asked for gets the "default" skin: that is the one skin each built-in app ships.
	 */
	private static JSONObject chooseSkins(Map<String, String> form) throws JSONException {
		JSONObject apps = new JSONObject(StringUtils.defaultString(form.get("mobilityApps")));
		JSONObject skins = new JSONObject();
		Iterator<String> keys = apps.keys();
		while (keys.hasNext()) {
			skins.put(keys.next(), "default");
		}
		return skins;
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : IOUtils.toString(in, "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
