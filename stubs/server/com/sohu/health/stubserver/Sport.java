/*
 * Replacement server (stubs/): ten-minute step slots and day totals.
 * Written for this project from the app's callers; not the backend's code.
 *
 * Public methods for tests and the start class: slots(userId), setSlot(userId, slot, count).
 * Routes (under /api/v1): POST /users/{user_id}/sports, GET /users/{user_id}/sports.
 */
package com.sohu.health.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public final class Sport {

    private final ReplacementServer server;
    /** user id -> "yyyy-MM-dd HH:mm" -> steps of that slot */
    private final Map<String, TreeMap<String, Integer>> slots = new HashMap<>();

    Sport(ReplacementServer server) {
        this.server = server;
        server.route("POST", ReplacementServer.API + "/users/{user_id}/sports", this::upload);
        server.route("GET", ReplacementServer.API + "/users/{user_id}/sports", this::query);
    }

    /** For tests: the user's stored slots ("yyyy-MM-dd HH:mm" -> count), oldest first. */
    public synchronized Map<String, Integer> slots(String userId) {
        TreeMap<String, Integer> mine = slots.get(userId);
        return mine == null ? new TreeMap<String, Integer>() : new TreeMap<>(mine);
    }

    /** For tests and the start class: stores one slot ("yyyy-MM-dd HH:mm") of the user, as an upload would. */
    public synchronized void setSlot(String userId, String slot, int count) {
        slots.computeIfAbsent(userId, k -> new TreeMap<>()).put(slot, count);
    }

    // POST /users/{user_id}/sports, parts hcinf and data ({"yyyy-MM-dd HH:mm": count, ...}); each slot is overwritten
    private Object upload(Request r) {
        String userId = r.pathParam("user_id");
        if (!userId.equals(server.accounts.userIdOfToken(r.part("hcinf")))) {
            return ReplacementServer.error(Accounts.NOT_LOGIN, "未登录");
        }
        String text = r.part("data");
        if (text == null) {
            return ReplacementServer.error(Accounts.MISSING, "参数丢失");
        }
        Map<String, Integer> received = new TreeMap<>();
        try {
            JsonObject data = JsonParser.parseString(text).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                parse(e.getKey(), "yyyy-MM-dd HH:mm");
                int count = e.getValue().getAsInt();
                if (count < 0) {
                    throw new IllegalArgumentException(e.getKey());
                }
                received.put(e.getKey(), count);
            }
        } catch (RuntimeException | ParseException e) {
            return ReplacementServer.error(Accounts.BAD_PARAM, "参数错误");
        }
        synchronized (this) {
            slots.computeIfAbsent(userId, k -> new TreeMap<>()).putAll(received);
        }
        return ReplacementServer.ok(null);
    }

    // GET /users/{user_id}/sports?hcinf&from_date&to_date&query_type: "0" slots, "1" day totals; bounds inclusive
    private Object query(Request r) {
        String userId = r.pathParam("user_id");
        if (!userId.equals(server.accounts.userIdOfToken(r.query("hcinf")))) {
            return ReplacementServer.error(Accounts.NOT_LOGIN, "未登录");
        }
        String from = r.query("from_date");
        String to = r.query("to_date");
        String type = r.query("query_type");
        if (from == null || to == null || type == null) {
            return ReplacementServer.error(Accounts.MISSING, "参数丢失");
        }
        try {
            parse(from, "yyyy-MM-dd");
            parse(to, "yyyy-MM-dd");
        } catch (ParseException e) {
            return ReplacementServer.error(Accounts.BAD_PARAM, "参数错误");
        }
        if (from.compareTo(to) > 0 || !type.equals("0") && !type.equals("1")) {
            return ReplacementServer.error(Accounts.BAD_PARAM, "参数错误");
        }
        JsonObject data = new JsonObject();
        synchronized (this) {
            TreeMap<String, Integer> mine = slots.get(userId);
            if (mine != null) {
                // Keys sort as text in time order; "~" sorts after every "yyyy-MM-dd HH:mm" of the last day.
                Map<String, Integer> days = new TreeMap<>();
                for (Map.Entry<String, Integer> e : mine.subMap(from, true, to + "~", false).entrySet()) {
                    if (type.equals("0")) {
                        data.addProperty(e.getKey(), e.getValue());
                    } else {
                        days.merge(e.getKey().substring(0, 10), e.getValue(), Integer::sum);
                    }
                }
                for (Map.Entry<String, Integer> e : days.entrySet()) {
                    data.addProperty(e.getKey(), e.getValue());
                }
            }
        }
        return ReplacementServer.ok(data);
    }

    private static void parse(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (text.length() != pattern.length() || !format.format(format.parse(text)).equals(text)) {
            throw new ParseException(text, 0);
        }
    }
}
