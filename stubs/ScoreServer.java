/*
 * Stand-in for the game's score server (www.scores.example), which can't be had here: a small
 * HTTP server on the JDK's com.sun.net.httpserver that keeps the submitted scores in memory and
 * answers the two addresses the game calls. The game's JVM reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the URLs in the code stay as they are.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreServer implements HttpHandler {
	/** Every submission so far, in order: {game, name, score, series, email, country}. */
	final Vector submissions = new Vector();
	HttpServer server;

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("Score server stand-in listening on 127.0.0.1:" + args[0]);
	}

	static ScoreServer start(int port) throws IOException {
		ScoreServer scores = new ScoreServer();
		scores.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		scores.server.createContext("/backend/", scores);
		scores.server.start();
		return scores;
	}

	void stop() {
		this.server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Hashtable query = parseQuery(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		String body = "";
		int status = 200;
		try {
			if (path.equals("/backend/scoresubmission.asp")) {
				Integer.parseInt(value(query, "score"));
				this.submissions.addElement(new String[] { value(query, "game"), value(query, "name"),
						value(query, "score"), value(query, "series"), value(query, "email"), value(query, "country") });
			} else if (path.equals("/backend/globalhighscore.asp")) {
				body = best(value(query, "game"), Integer.parseInt(value(query, "top")));
			} else {
				status = 404;
			}
		} catch (NumberFormatException e) {
			status = 400;
		}
		byte[] bytes = body.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * The best top scores submitted for the game, highest first (ties in the order submitted), as
	 * name~~score rows joined by ~~, with "null" and 0 for each empty rank.
	 */
	String best(String game, int top) {
		Vector ranked = new Vector();
		for (int i = 0; i < this.submissions.size(); i++) {
			String[] entry = (String[]) this.submissions.elementAt(i);
			if (entry[0].equals(game)) {
				int at = ranked.size();
				while (at > 0 && Integer.parseInt(((String[]) ranked.elementAt(at - 1))[2]) < Integer.parseInt(entry[2])) {
					at--;
				}
				ranked.insertElementAt(entry, at);
			}
		}
		StringBuffer out = new StringBuffer();
		for (int rank = 0; rank < top; rank++) {
			if (rank > 0) {
				out.append("~~");
			}
			if (rank < ranked.size()) {
				String[] entry = (String[]) ranked.elementAt(rank);
				out.append(entry[1]).append("~~").append(entry[2]);
			} else {
				out.append("null~~0");
			}
		}
		return out.toString();
	}

	private static String value(Hashtable query, String name) {
		String value = (String) query.get(name);
		return value == null ? "" : value;
	}

	private static Hashtable parseQuery(String raw) throws UnsupportedEncodingException {
		Hashtable query = new Hashtable();
		String[] pairs = raw == null ? new String[0] : raw.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int equals = pairs[i].indexOf('=');
			if (equals > 0) {
				query.put(pairs[i].substring(0, equals), URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
			}
		}
		return query;
	}
}
