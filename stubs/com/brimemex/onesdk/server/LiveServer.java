/*
 * Stand-in for the live-streaming service that LiveSDK talks to (not available here). Served by
 * OneSDKServer's HTTPS server under /live/ and reached as live.sdkhost.example through its proxy.
 * Requests are JSON posts to /live/<op>; answers are {code, msg, data}. A streamer opens a room
 * (a new id, or the id it asks for), chats and receives gifts in it, and closes it; rooms and
 * schedule list the open rooms.
 */
package com.brimemex.onesdk.server;

import com.brimemex.google.gson.JsonArray;
import com.brimemex.google.gson.JsonElement;
import com.brimemex.google.gson.JsonObject;
import com.brimemex.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiveServer implements HttpHandler {

    public static final String HOST = "live.sdkhost.example";

    /** An open room; chat and gifts received in it. */
    public static class Room {
        public String roomId, account, gameId, nick;
        public long startedAt;
        public final List<String> chat = new ArrayList<>();
        public final List<String> gifts = new ArrayList<>();
    }

    private final Map<String, Room> mRooms = new LinkedHashMap<>();
    private int mNextRoom = 1;

    public synchronized List<Room> rooms() {
        return new ArrayList<>(mRooms.values());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String op = exchange.getRequestURI().getPath().substring("/live/".length());
        JsonObject answer;
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            answer = answer(op, body);
        } catch (RuntimeException e) {
            answer = result(400, "bad request", null);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized JsonObject answer(String op, JsonObject body) {
        String account = str(body, "account");
        if (account.isEmpty() && !op.equals("rooms") && !op.equals("schedule")) {
            return result(1, "no account", null);
        }
        Room own = null;
        for (Room r : mRooms.values()) {
            if (r.account.equals(account)) own = r;
        }
        switch (op) {
            case "start": {
                if (own != null) return result(2, "already live in " + own.roomId, null);
                String roomId = str(body, "roomId");
                if (roomId.isEmpty()) roomId = "R" + mNextRoom++;
                else if (mRooms.containsKey(roomId)) return result(3, "room taken: " + roomId, null);
                Room room = new Room();
                room.roomId = roomId;
                room.account = account;
                room.gameId = str(body, "gameId");
                room.nick = str(body, "nick");
                room.startedAt = System.currentTimeMillis();
                mRooms.put(roomId, room);
                return result(0, "ok", room(room));
            }
            case "stop":
                if (own == null) return result(4, "not live", null);
                mRooms.remove(own.roomId);
                return result(0, "ok", room(own));
            case "chat":
                if (own == null) return result(4, "not live", null);
                own.chat.add(str(body, "text"));
                return result(0, "ok", room(own));
            case "gift":
                if (own == null) return result(4, "not live", null);
                own.gifts.add(str(body, "giftId"));
                return result(0, "ok", room(own));
            case "rooms":
            case "schedule": {
                String gameId = op.equals("schedule") ? str(body, "gameId") : "";
                JsonArray list = new JsonArray();
                for (Room r : mRooms.values()) {
                    if (gameId.isEmpty() || gameId.equals(r.gameId)) list.add(room(r));
                }
                return result(0, "ok", list);
            }
            default:
                return result(404, "no such call: " + op, null);
        }
    }

    private static JsonObject room(Room r) {
        JsonObject o = new JsonObject();
        o.addProperty("roomId", r.roomId);
        o.addProperty("nick", r.nick);
        o.addProperty("gameId", r.gameId);
        o.addProperty("startedAt", r.startedAt);
        o.addProperty("chat", r.chat.size());
        o.addProperty("gifts", r.gifts.size());
        return o;
    }

    private static JsonObject result(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) o.add("data", data);
        return o;
    }

    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
