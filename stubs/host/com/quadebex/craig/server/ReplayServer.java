/*
 * Stands in for the game's server, which cannot be reached from the host. It answers the three
 * calls NetworkMgr makes (opponent replays, replay upload, version message) on a loopback port.
 * The app keeps its own addresses and reaches this server through Java's standard proxy settings:
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
package com.quadebex.craig.server;

import com.quadebex.craig.common.ReplayData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReplayServer {

	private final HttpServer server;
	private final String message;
	/**
	 * Race number to player id to that player's latest replay.
	 */
	private final Map<Integer, Map<Long, ReplayData>> races = new HashMap<>();

	private ReplayServer(HttpServer server, String message) {
		this.server = server;
		this.message = message;
	}

	/**
	 * Binds 127.0.0.1 on the given port (0 picks a free one) and starts answering. The message is
	 * what CheckVersion.html answers; null means none.
	 */
	public static ReplayServer start(int port, String message) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		ReplayServer replayServer = new ReplayServer(server, message == null ? "" : message);
		server.createContext("/AndroidComms/ReplaysServlet.html", replayServer::replays);
		server.createContext("/AndroidComms/save.html", replayServer::save);
		server.createContext("/AndroidComms/CheckVersion.html", replayServer::checkVersion);
		server.start();
		return replayServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Stores a replay as an upload would: one per player and race, a later one replacing the
	 * earlier.
	 */
	public synchronized void store(ReplayData replayData) {
		races.computeIfAbsent(replayData.getRaceNum(), r -> new HashMap<>()).put(replayData.getPlayerId(), replayData);
	}

	/**
	 * The stored replay of this player for this race, or null.
	 */
	public synchronized ReplayData get(int raceNum, long playerId) {
		Map<Long, ReplayData> players = races.get(raceNum);
		return players == null ? null : players.get(playerId);
	}

	/**
	 * GET ReplaysServlet.html?Race=N&Points=P: the three players of race N ranked just above P or,
	 * where fewer than three rank above P, the race's top three, best first, each with its rank by
	 * total score set as its position, null for a slot nobody fills, then the number of players of
	 * race N.
	 */
	private void replays(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : (query == null ? "" : query).split("&")) {
			String[] pair = param.split("=", 2);
			params.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		int raceNum;
		long points;
		try {
			raceNum = Integer.parseInt(params.get("Race"));
			points = Long.parseLong(params.get("Points"));
		} catch (NumberFormatException e) {
			send(exchange, 400, new byte[0]);
			return;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		synchronized (this) {
			List<ReplayData> ranked = new ArrayList<>(races.getOrDefault(raceNum, new HashMap<>()).values());
			ranked.sort(Comparator.comparingInt(ReplayData::getTotalScore).reversed().thenComparingLong(ReplayData::getPlayerId));
			int above = 0;
			for (int i = 0; i < ranked.size(); i++) {
				ranked.get(i).setPosition(i + 1);
				if (ranked.get(i).getTotalScore() > points) {
					above = i + 1;
				}
			}
			List<ReplayData> opponents = ranked.subList(Math.max(0, above - 3), Math.min(ranked.size(), Math.max(3, above)));
			for (int i = 0; i < 3; i++) {
				oos.writeObject(i < opponents.size() ? opponents.get(i) : null);
			}
			oos.writeInt(ranked.size());
		}
		oos.close();
		send(exchange, 200, bos.toByteArray());
	}

	/**
	 * POST save.html: one ReplayData in, 'Y' out.
	 */
	private void save(HttpExchange exchange) throws IOException {
		ReplayData replayData;
		try {
			ObjectInputStream ois = new ObjectInputStream(exchange.getRequestBody());
			ois.setObjectInputFilter(info -> info.serialClass() == null || info.serialClass() == ReplayData.class
					? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);
			replayData = (ReplayData) ois.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			send(exchange, 400, new byte[0]);
			return;
		}
		store(replayData);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeChar('Y');
		oos.close();
		send(exchange, 200, bos.toByteArray());
	}

	/**
	 * GET CheckVersion.html?version: the message, one byte per character as getAd reads it.
	 */
	private void checkVersion(HttpExchange exchange) throws IOException {
		send(exchange, 200, message.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Runs the stand-in alone: ReplayServer [port [message]], port 8080 by default.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ReplayServer replayServer = start(port, args.length > 1 ? args[1] : "");
		System.out.println("Game server stand-in on 127.0.0.1:" + replayServer.getPort()
				+ "; point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + replayServer.getPort());
	}
}
