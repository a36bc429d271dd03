/*
 * Stand-in for Facebook's servers, which can't be reached here. Installed once per JVM as the
 * https handler, it answers https://graph.facebook.com/... in-process from the users,
 * friendships and app requests that a run sets, and plays Facebook's requests dialog page in the
 * WebView of the dialog last shown.
 */
package stubs;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class FacebookServer extends URLStreamHandler {
	private static boolean installed = false;
	/** Users' names by id, access tokens' users, and each user's friends. */
	static final Map<String, String> names = new LinkedHashMap<String, String>();
	static final Map<String, String> tokens = new HashMap<String, String>();
	static final Map<String, Set<String>> friends = new HashMap<String, Set<String>>();
	/** App requests, each with id, message, from{id,name} and the recipient's id in "to". */
	public static final List<JSONObject> requests = new ArrayList<JSONObject>();
	private static int lastRequest = 0;

	public static synchronized void start() {
		if (!installed)
			URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new FacebookServer()
					: null);
		installed = true;
		names.clear();
		tokens.clear();
		friends.clear();
		requests.clear();
	}

	public static synchronized void addUser(String id, String name, String token) {
		names.put(id, name);
		tokens.put(token, id);
		friends.put(id, new HashSet<String>());
	}

	public static synchronized void befriend(String one, String two) {
		friends.get(one).add(two);
		friends.get(two).add(one);
	}

	/**
	 * Adds one request per recipient, all under one request id, as the dialog sends them.
	 */
	public static synchronized String addRequest(String from, String message, String... to)
			throws JSONException {
		String id = "" + (++lastRequest);
		for (String user : to)
			requests.add(new JSONObject().put("id", id + "_" + user).put("message", message)
					.put("to", user)
					.put("from", new JSONObject().put("id", from).put("name", names.get(from))));
		return id;
	}

	/**
	 * Answers the requests dialog last shown as Facebook's page does: outcome "success" sends
	 * the request to everyone in its "to", "cancel" cancels, anything else is an error message.
	 */
	public static void answerDialog(String outcome) throws Exception {
		WebView view = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		Uri page = Uri.parse(Shadows.shadowOf(view).getLastLoadedUrl());
		String redirect;
		if (outcome.equals("success")) {
			List<String> to = new ArrayList<String>();
			for (String user : page.getQueryParameter("to").split(","))
				if (user.length() > 0)
					to.add(user);
			String from = tokens.get(page.getQueryParameter("access_token"));
			redirect = "fbconnect://success?request="
					+ addRequest(from, page.getQueryParameter("message"), to.toArray(new String[0]));
			for (int i = 0; i < to.size(); i++)
				redirect += "&to%5B" + i + "%5D=" + to.get(i);
		} else if (outcome.equals("cancel")) {
			redirect = "fbconnect://cancel";
		} else {
			redirect = "fbconnect://success?error_code=1&error_message="
					+ URLEncoder.encode(outcome, "UTF-8");
		}
		Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect);
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		// Any https host other than the Graph's fails with an IOException, so no other request
		// reaches the network.
		if (!url.getHost().equals("graph.facebook.com"))
			throw new IOException("no network here: " + url);
		return new HttpURLConnection(url) {
			private final ByteArrayOutputStream body = new ByteArrayOutputStream();
			private byte[] answer = null;

			@Override
			public void connect() {
			}

			@Override
			public void disconnect() {
			}

			@Override
			public boolean usingProxy() {
				return false;
			}

			@Override
			public OutputStream getOutputStream() {
				return body;
			}

			@Override
			public int getResponseCode() throws IOException {
				if (answer == null) {
					try {
						answer = answer(getRequestMethod(), url);
					} catch (JSONException e) {
						throw new IOException(e);
					}
				}
				return responseCode;
			}

			@Override
			public InputStream getInputStream() throws IOException {
				if (getResponseCode() >= 400)
					throw new IOException("HTTP " + responseCode + " for " + url);
				return new ByteArrayInputStream(answer);
			}

			@Override
			public InputStream getErrorStream() {
				return responseCode >= 400 ? new ByteArrayInputStream(answer) : null;
			}

			private byte[] answer(String method, URL url) throws IOException, JSONException {
				Uri uri = Uri.parse(url.toString());
				String path = url.getPath().replaceAll("/+", "/").replaceFirst("^/(v\\d+\\.\\d+/)?", "");
				responseCode = 200;
				// Any /picture path gets a PNG at once, with no token check; Facebook answers with
				// a redirect to the image.
				if (path.endsWith("/picture"))
					return picture(path.substring(0, path.indexOf('/')));
				synchronized (FacebookServer.class) {
					String user = tokens.get(uri.getQueryParameter("access_token"));
					JSONObject json;
					if (user == null) {
						responseCode = 400;
						json = error("Invalid OAuth access token.", "OAuthException", 190);
					} else if (method.equals("GET") && path.equals("me")) {
						json = new JSONObject().put("id", user).put("name", names.get(user));
					} else if (method.equals("GET") && path.equals("me/friends")) {
						// All friends come in one answer with no paging key; Facebook pages this
						// list.
						JSONArray data = new JSONArray();
						for (String friend : names.keySet())
							if (friends.get(user).contains(friend))
								data.put(new JSONObject().put("id", friend).put("name",
										names.get(friend)));
						json = new JSONObject().put("data", data);
					} else if (method.equals("GET") && path.equals("me/apprequests")) {
						JSONArray data = new JSONArray();
						for (JSONObject request : requests)
							if (request.getString("to").equals(user))
								data.put(request);
						json = new JSONObject().put("data", data);
					} else if (method.equals("DELETE") && removeRequest(path, user)) {
						json = new JSONObject().put("success", true);
					} else {
						// Every other path or method gets a 404 here, though Facebook serves many
						// more.
						responseCode = 404;
						json = error("Unsupported " + method + " request", "GraphMethodException", 100);
					}
					return json.toString().getBytes("UTF-8");
				}
			}
		};
	}

	private static boolean removeRequest(String id, String user) throws JSONException {
		for (JSONObject request : requests)
			if (request.getString("id").equals(id) && request.getString("to").equals(user))
				return requests.remove(request);
		return false;
	}

	private static JSONObject error(String message, String type, int code) throws JSONException {
		return new JSONObject().put("error",
				new JSONObject().put("message", message).put("type", type).put("code", code));
	}

	/** A small solid-colour PNG, one colour per user. */
	private static byte[] picture(String user) throws IOException {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(user.hashCode() & 0xffffff);
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				image.setRGB(x, y, color.getRGB());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
