/*
 * Replacement server (stubs/): news lists, search, articles, comments, upvotes, favourites and tags.
 * Written for this project from the app's callers; not the backend's code.
 *
 * The articles come from stubs/server/news-seed.json (read relative to the working directory, the project dir for
 * both mvn test and the start class); ids are 101, 102, ... in seed order and post_time is the seed's age in hours
 * before the server started. List items are {news_id, title, tags, img_url, post_time}, newest first; to_time gives
 * the items older than it. With timeline=1 (channel and subscription lists) a date row is put before each new day:
 * news_id 0, title "yyyy-MM-dd", tags [weekday], img_url "sohuhc" (the 6-character mark the app's own date rows use,
 * FavoriteFragment), post_time of the article after it. limit counts articles only, so a page never ends in a date row.
 * The tag tree (GET /users/{uid}/fav-tags) is data.tag_list = [{category_name, display_tags: [{tag_name, user_fav}]}],
 * its categories in seed order; the 12 default channels are the first category.
 *
 * For tests:
 *   articleCount()              number of articles
 *   firstArticleId(channel)     newest article id of a channel, or 0
 *   titleOf(id)                 an article's title, or null
 *   upvotesOf(id), commentCount(id)
 *   favouriteIds(userId)        the user's favourite article ids, newest favourite first
 *   favTagsOf(userId)           the user's subscribed tags
 */
package com.sohu.health.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Answers the news routes from the seed's articles, kept newest first, plus per-user favourites
 * (article id to favourite time), per-user subscribed tags and counts of searches that found
 * articles. The constructor reads the seed and stores three circle PNGs through server.files
 * before registering routes, so server.files must already be set; a missing or bad seed fails
 * construction. List routes share page(), which walks the sorted articles, skips those at or after
 * to_time or failing the route's filter, stops after limit articles and, with timeline, adds a
 * date row per new day. Every route and test method locks the instance.
 */
public final class News {

    private static final String SEED = "stubs/server/news-seed.json";
    private static final String DATE_ROW_MARK = "sohuhc";
    private static final int SEARCH_PAGE = 10;
    private static final int HOT_SEARCHES = 8;
    private static final int HOT_TAGS = 9;
    private static final int[] COLOURS = {0x26A69A, 0xFFA726, 0x42A5F5};
    private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private static final class Comment {
        final String userName;
        final long postTime;
        final String text;

        Comment(String userName, long postTime, String text) {
            this.userName = userName;
            this.postTime = postTime;
            this.text = text;
        }
    }

    private static final class Article {
        long id;
        String channel;
        String title;
        List<String> tags = new ArrayList<>();
        long postTime;
        String imgUrl;
        List<String> text = new ArrayList<>();
        int upvotes;
        final List<Comment> comments = new ArrayList<>(); // newest first

        boolean hasTag(String tag) {
            return channel.equals(tag) || tags.contains(tag);
        }
    }

    private final ReplacementServer server;
    private final List<Article> articles = new ArrayList<>(); // newest first
    private final Map<String, List<String>> tagTree = new LinkedHashMap<>();
    private final Map<String, LinkedHashMap<Long, Long>> favNews = new HashMap<>();
    private final Map<String, Set<String>> favTags = new HashMap<>();
    private final Map<String, Integer> searches = new LinkedHashMap<>();

    News(ReplacementServer server) throws IOException {
        this.server = server;
        seed();
        String api = ReplacementServer.API;
        server.route("GET", api + "/news/recommended-daily", this::recommended);
        server.route("GET", api + "/subscription-news", this::subscription);
        server.route("GET", api + "/news/channels/{channel}", this::channel);
        server.route("GET", api + "/search/news", this::search);
        server.route("GET", api + "/search/hot", this::hotSearches);
        server.route("GET", api + "/news/{news_id}", this::detail);
        server.route("GET", api + "/news/{news_id}/comments", this::comments);
        server.route("POST", api + "/news/{news_id}/comments", this::addComment);
        server.route("PUT", api + "/news/{news_id}/upvote", this::upvote);
        server.route("POST", api + "/users/{user_id}/fav-news", this::addFavourite);
        server.route("GET", api + "/users/{user_id}/fav-news", this::favourites);
        server.route("DELETE", api + "/users/{user_id}/fav-news/{news_id}", this::deleteFavourite);
        server.route("GET", api + "/users/{user_id}/fav-tags", this::tags);
        server.route("POST", api + "/users/{user_id}/fav-tags", this::setTags);
    }

    // ---- test-facing ----

    public synchronized int articleCount() {
        return articles.size();
    }

    public synchronized long firstArticleId(String channel) {
        for (Article a : articles) {
            if (a.channel.equals(channel)) {
                return a.id;
            }
        }
        return 0;
    }

    public synchronized String titleOf(long id) {
        Article a = article(String.valueOf(id));
        return a == null ? null : a.title;
    }

    public synchronized int upvotesOf(long id) {
        Article a = article(String.valueOf(id));
        return a == null ? 0 : a.upvotes;
    }

    public synchronized int commentCount(long id) {
        Article a = article(String.valueOf(id));
        return a == null ? 0 : a.comments.size();
    }

    public synchronized List<Long> favouriteIds(String userId) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Long> e : favouritesOf(userId)) {
            ids.add(e.getKey());
        }
        return ids;
    }

    public synchronized Set<String> favTagsOf(String userId) {
        Set<String> tags = favTags.get(userId);
        return tags == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(tags);
    }

    // ---- lists ----

    private synchronized Object recommended(Request request) {
        // Recommended rows always show a picture, so the daily picks are the articles that have one.
        return ok("news_data", page(a -> !a.imgUrl.isEmpty(), request, false));
    }

    private synchronized Object subscription(Request request) {
        String hcinf = request.query("hcinf");
        JsonObject data = new JsonObject();
        if (hcinf == null) {
            data.add("hot_tags", hotTags());
            return ReplacementServer.ok(data);
        }
        String userId = server.accounts.userIdOfToken(hcinf);
        if (userId == null) {
            return notLoggedIn();
        }
        final Set<String> tags = favTags.get(userId);
        if (tags != null && !tags.isEmpty()) {
            data.add("news_data", page(a -> {
                for (String tag : tags) {
                    if (a.hasTag(tag)) {
                        return true;
                    }
                }
                return false;
            }, request, "1".equals(request.query("timeline"))));
        }
        return ReplacementServer.ok(data);
    }

    private synchronized Object channel(Request request) {
        final String channel = request.pathParam("channel");
        return ok("news_data", page(a -> a.channel.equals(channel), request, "1".equals(request.query("timeline"))));
    }

    /** Articles passing the filter, newest first, older than to_time, at most limit articles (date rows extra). */
    private JsonArray page(Predicate<Article> filter, Request request, boolean timeline) {
        long toTime = longParam(request, "to_time", Long.MAX_VALUE);
        int limit = (int) longParam(request, "limit", 20);
        String lastDay = toTime == Long.MAX_VALUE ? null : format("yyyy-MM-dd", toTime);
        JsonArray items = new JsonArray();
        int count = 0;
        for (Article a : articles) {
            if (count == limit) {
                break;
            }
            if (a.postTime >= toTime || !filter.test(a)) {
                continue;
            }
            String day = format("yyyy-MM-dd", a.postTime);
            if (timeline && !day.equals(lastDay)) {
                items.add(dateRow(a.postTime));
                lastDay = day;
            }
            items.add(item(a));
            count++;
        }
        return items;
    }

    private static JsonObject item(Article a) {
        JsonObject o = new JsonObject();
        o.addProperty("news_id", a.id);
        o.addProperty("title", a.title);
        o.add("tags", strings(a.tags));
        o.addProperty("img_url", a.imgUrl);
        o.addProperty("post_time", a.postTime);
        return o;
    }

    private static JsonObject dateRow(long time) {
        JsonObject o = new JsonObject();
        o.addProperty("news_id", 0);
        o.addProperty("title", format("yyyy-MM-dd", time));
        JsonArray weekday = new JsonArray();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(time);
        weekday.add(WEEKDAYS[c.get(java.util.Calendar.DAY_OF_WEEK) - 1]);
        o.add("tags", weekday);
        o.addProperty("img_url", DATE_ROW_MARK);
        o.addProperty("post_time", time);
        return o;
    }

    /** Tags of the tree, most used by articles first, then in tree order (the same for every user and test). */
    private JsonArray hotTags() {
        final Map<String, Integer> uses = new HashMap<>();
        List<String> all = new ArrayList<>();
        for (List<String> tags : tagTree.values()) {
            for (String tag : tags) {
                if (!all.contains(tag)) {
                    all.add(tag);
                }
            }
        }
        for (String tag : all) {
            int u = 0;
            for (Article a : articles) {
                u += a.hasTag(tag) ? 1 : 0;
            }
            uses.put(tag, u);
        }
        List<String> sorted = new ArrayList<>(all);
        sorted.sort((x, y) -> uses.get(y) - uses.get(x));
        return strings(sorted.subList(0, Math.min(HOT_TAGS, sorted.size())));
    }

    // ---- search ----

    private synchronized Object search(Request request) {
        String keyword = request.query("keyword") == null ? "" : request.query("keyword").trim();
        int from = (int) longParam(request, "from", 0);
        List<Article> found = new ArrayList<>();
        if (!keyword.isEmpty()) {
            String k = keyword.toLowerCase(Locale.ROOT);
            for (Article a : articles) {
                String text = (a.title + " " + a.channel + " " + String.join(" ", a.tags) + " "
                        + String.join(" ", a.text)).toLowerCase(Locale.ROOT);
                if (text.contains(k)) {
                    found.add(a);
                }
            }
            if (from == 0 && !found.isEmpty()) {
                searches.put(keyword, searches.getOrDefault(keyword, 0) + 1);
            }
        }
        JsonArray list = new JsonArray();
        for (int i = Math.max(from, 0); i < found.size() && list.size() < SEARCH_PAGE; i++) {
            list.add(item(found.get(i)));
        }
        JsonObject data = new JsonObject();
        data.addProperty("size", list.size());
        data.addProperty("to", from + list.size());
        data.addProperty("total", found.size());
        data.add("news_list", list);
        return ReplacementServer.ok(data);
    }

    /** The most searched keywords that found articles; while fewer were searched, the tags most used by articles fill up. */
    private synchronized Object hotSearches(Request request) {
        List<String> hot = new ArrayList<>(searches.keySet());
        hot.sort((x, y) -> searches.get(y) - searches.get(x));
        if (hot.size() > HOT_SEARCHES) {
            hot = hot.subList(0, HOT_SEARCHES);
        }
        final Map<String, Integer> uses = new LinkedHashMap<>();
        for (Article a : articles) {
            for (String tag : a.tags) {
                uses.put(tag, uses.getOrDefault(tag, 0) + 1);
            }
        }
        List<String> tags = new ArrayList<>(uses.keySet());
        tags.sort((x, y) -> uses.get(y) - uses.get(x));
        for (int i = 0; i < tags.size() && hot.size() < HOT_SEARCHES; i++) {
            if (!hot.contains(tags.get(i))) {
                hot.add(tags.get(i));
            }
        }
        return ReplacementServer.ok(strings(hot));
    }

    // ---- article, comments, upvotes ----

    private synchronized Object detail(Request request) {
        Article a = article(request.pathParam("news_id"));
        if (a == null) {
            return noArticle();
        }
        JsonObject data = new JsonObject();
        data.addProperty("news_id", a.id);
        data.addProperty("title", a.title);
        data.add("tags", strings(a.tags));
        data.addProperty("img_url", a.imgUrl);
        data.addProperty("content", html(a, "1".equals(request.query("upvoted"))));
        return ReplacementServer.ok(data);
    }

    /** The page shown with WebView.loadData; the app's JS bridge is "control". */
    private String html(Article a, boolean upvoted) {
        StringBuilder b = new StringBuilder();
        b.append("<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">")
                .append("<style>body{font-family:sans-serif;padding:0 12px;color:rgb(51,51,51);line-height:1.6}")
                .append(".meta{color:gray;font-size:small}.tag{color:rgb(38,166,154);margin-right:8px}")
                .append("img{width:160px;height:auto}button{margin:4px 8px 4px 0}</style></head><body>");
        b.append("<h2>").append(escape(a.title)).append("</h2>");
        b.append("<p class=\"meta\">").append(escape(a.channel)).append("  ")
                .append(format("yyyy-MM-dd HH:mm", a.postTime)).append("</p><p>");
        for (String tag : a.tags) {
            b.append("<span class=\"tag\" onclick=\"control.labelClicked()\">").append(escape(tag)).append("</span>");
        }
        b.append("</p>");
        if (!a.imgUrl.isEmpty()) {
            b.append("<p><img src=\"").append(escape(a.imgUrl)).append("\"></p>");
        }
        for (String paragraph : a.text) {
            b.append("<p>").append(escape(paragraph)).append("</p>");
        }
        Article related = related(a);
        if (related != null) {
            b.append("<p>相关阅读：<a href=\"").append(server.root()).append("/page/news/").append(related.id)
                    .append("\">").append(escape(related.title)).append("</a></p>");
        }
        if (upvoted) {
            b.append("<p><button disabled>已赞 ").append(a.upvotes).append("</button>");
        } else {
            b.append("<p><button onclick=\"control.thumbsUp();this.disabled=true;this.innerHTML='已赞 ")
                    .append(a.upvotes + 1).append("'\">赞 ").append(a.upvotes).append("</button>");
        }
        b.append("<button onclick=\"control.allComments()\">评论 ").append(a.comments.size()).append("</button>")
                .append("<button onclick=\"control.writeComment()\">写评论</button></p></body></html>");
        return b.toString();
    }

    /** The next older article of the same channel, or its newest one when a is the oldest. */
    private Article related(Article a) {
        Article first = null;
        boolean passed = false;
        for (Article other : articles) {
            if (!other.channel.equals(a.channel)) {
                continue;
            }
            if (passed) {
                return other;
            }
            if (first == null) {
                first = other;
            }
            passed = other == a;
        }
        return first == a ? null : first;
    }

    private synchronized Object comments(Request request) {
        Article a = article(request.pathParam("news_id"));
        if (a == null) {
            return noArticle();
        }
        long toTime = longParam(request, "to_time", Long.MAX_VALUE);
        int limit = (int) longParam(request, "limit", 5);
        JsonArray list = new JsonArray();
        for (Comment c : a.comments) {
            if (list.size() == limit) {
                break;
            }
            if (c.postTime < toTime) {
                JsonObject o = new JsonObject();
                o.addProperty("user_name", c.userName);
                o.addProperty("post_time", c.postTime);
                o.addProperty("comment", c.text);
                list.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("news_title", a.title);
        data.addProperty("comments_num", a.comments.size());
        data.add("comments_data", list);
        return ReplacementServer.ok(data);
    }

    private synchronized Object addComment(Request request) {
        Article a = article(request.pathParam("news_id"));
        if (a == null) {
            return noArticle();
        }
        String userId = server.accounts.userIdOfToken(request.param("hcinf"));
        if (userId == null) {
            return notLoggedIn();
        }
        String text = request.param("comment");
        if (text == null || text.trim().isEmpty()) {
            return ReplacementServer.error(80005, "参数丢失");
        }
        long now = System.currentTimeMillis();
        if (!a.comments.isEmpty() && a.comments.get(0).postTime >= now) {
            now = a.comments.get(0).postTime + 1; // keeps post_time a strict cursor
        }
        a.comments.add(0, new Comment(userName(userId), now, text));
        return ReplacementServer.ok(null);
    }

    private String userName(String userId) {
        String name = server.accounts.nameOf(userId);
        if (name != null && !name.isEmpty()) {
            return name;
        }
        String mobile = server.accounts.mobileOf(userId);
        if (mobile != null && mobile.length() == 11) {
            return mobile.substring(0, 3) + "****" + mobile.substring(7);
        }
        return "用户" + userId;
    }

    private synchronized Object upvote(Request request) {
        Article a = article(request.pathParam("news_id"));
        if (a == null) {
            return noArticle();
        }
        a.upvotes++;
        return ReplacementServer.ok(null);
    }

    // ---- favourites ----

    private synchronized Object addFavourite(Request request) {
        String userId = request.pathParam("user_id");
        if (!userId.equals(server.accounts.userIdOfToken(request.param("hcinf")))) {
            return notLoggedIn();
        }
        Article a = article(request.param("news_id"));
        if (a == null) {
            return noArticle();
        }
        long time;
        try {
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(request.param("fav_time")).getTime();
        } catch (ParseException | NullPointerException e) {
            time = System.currentTimeMillis();
        }
        LinkedHashMap<Long, Long> favs = favNews.get(userId);
        if (favs == null) {
            favs = new LinkedHashMap<>();
            favNews.put(userId, favs);
        }
        favs.put(a.id, time);
        return ReplacementServer.ok(null);
    }

    private synchronized Object favourites(Request request) {
        String userId = request.pathParam("user_id");
        JsonArray list = new JsonArray();
        JsonObject data = new JsonObject();
        data.add("news_data", list); // read without a code check, so it is there in every answer
        if (!userId.equals(server.accounts.userIdOfToken(request.query("hcinf")))) {
            JsonObject answer = notLoggedIn();
            answer.add("data", data);
            return answer;
        }
        int limit = (int) longParam(request, "limit", 100);
        for (Map.Entry<Long, Long> e : favouritesOf(userId)) {
            if (list.size() == limit) {
                break;
            }
            Article a = article(String.valueOf(e.getKey()));
            JsonObject o = new JsonObject();
            o.addProperty("news_id", a.id);
            o.addProperty("title", a.title);
            o.add("tags", strings(a.tags));
            o.addProperty("img_url", a.imgUrl);
            o.addProperty("fav_time", e.getValue());
            list.add(o);
        }
        return ReplacementServer.ok(data);
    }

    private synchronized Object deleteFavourite(Request request) {
        // The app sends no token with this request.
        LinkedHashMap<Long, Long> favs = favNews.get(request.pathParam("user_id"));
        Article a = article(request.pathParam("news_id"));
        if (favs != null && a != null) {
            favs.remove(a.id);
        }
        return ReplacementServer.ok(null);
    }

    /** The user's favourites, newest favourite time first. */
    private List<Map.Entry<Long, Long>> favouritesOf(String userId) {
        List<Map.Entry<Long, Long>> list = new ArrayList<>();
        if (favNews.containsKey(userId)) {
            list.addAll(favNews.get(userId).entrySet());
        }
        list.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
        return list;
    }

    // ---- tags ----

    private synchronized Object tags(Request request) {
        String userId = request.pathParam("user_id");
        if (!userId.equals(server.accounts.userIdOfToken(request.query("hcinf")))) {
            return notLoggedIn();
        }
        Set<String> mine = favTagsOf(userId);
        JsonArray tagList = new JsonArray();
        for (Map.Entry<String, List<String>> category : tagTree.entrySet()) {
            JsonArray display = new JsonArray();
            for (String tag : category.getValue()) {
                JsonObject t = new JsonObject();
                t.addProperty("tag_name", tag);
                t.addProperty("user_fav", mine.contains(tag) ? 1 : 0);
                display.add(t);
            }
            JsonObject c = new JsonObject();
            c.addProperty("category_name", category.getKey());
            c.add("display_tags", display);
            tagList.add(c);
        }
        JsonObject data = new JsonObject();
        data.add("tag_list", tagList);
        return ReplacementServer.ok(data);
    }

    private synchronized Object setTags(Request request) {
        String userId = request.pathParam("user_id");
        if (!userId.equals(server.accounts.userIdOfToken(request.param("hcinf")))) {
            return notLoggedIn();
        }
        String json = request.param("fav_tags");
        if (json == null) {
            return ReplacementServer.error(80005, "参数丢失");
        }
        Set<String> tags = new LinkedHashSet<>();
        try {
            for (JsonElement tag : JsonParser.parseString(json).getAsJsonArray()) {
                tags.add(tag.getAsString());
            }
        } catch (RuntimeException e) {
            return ReplacementServer.error(80006, "参数错误");
        }
        favTags.put(userId, tags);
        return ReplacementServer.ok(null);
    }

    // ---- helpers ----

    private Article article(String id) {
        for (Article a : articles) {
            if (String.valueOf(a.id).equals(id)) {
                return a;
            }
        }
        return null;
    }

    private static JsonObject ok(String key, JsonArray items) {
        JsonObject data = new JsonObject();
        data.add(key, items);
        return ReplacementServer.ok(data);
    }

    private static JsonObject noArticle() {
        return ReplacementServer.error(1, "文章不存在");
    }

    private static JsonObject notLoggedIn() {
        return ReplacementServer.error(80011, "未登录");
    }

    private static long longParam(Request request, String name, long fallback) {
        try {
            return Long.parseLong(request.param(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(time));
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- seed ----

    private void seed() throws IOException {
        File file = new File(SEED);
        JsonObject seed;
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("tag_tree")) {
            List<String> tags = new ArrayList<>();
            for (JsonElement tag : e.getAsJsonObject().getAsJsonArray("tags")) {
                tags.add(tag.getAsString());
            }
            tagTree.put(e.getAsJsonObject().get("category").getAsString(), tags);
        }
        String[] images = new String[COLOURS.length];
        for (int i = 0; i < COLOURS.length; i++) {
            images[i] = server.files.store(Files.circlePng(160, COLOURS[i]), "png");
        }
        long now = System.currentTimeMillis();
        long id = 101;
        for (JsonElement e : seed.getAsJsonArray("articles")) {
            JsonObject o = e.getAsJsonObject();
            Article a = new Article();
            a.id = id++;
            a.channel = o.get("channel").getAsString();
            a.title = o.get("title").getAsString();
            for (JsonElement tag : o.getAsJsonArray("tags")) {
                a.tags.add(tag.getAsString());
            }
            a.postTime = now - o.get("hours").getAsLong() * 3600000L;
            int img = o.get("img").getAsInt();
            a.imgUrl = img == 0 ? "" : images[img - 1];
            for (JsonElement p : o.getAsJsonArray("text")) {
                a.text.add(p.getAsString());
            }
            if (o.has("comments")) {
                for (JsonElement c : o.getAsJsonArray("comments")) {
                    JsonObject co = c.getAsJsonObject();
                    a.comments.add(new Comment(co.get("user").getAsString(),
                            now - co.get("minutes").getAsLong() * 60000L, co.get("text").getAsString()));
                }
            }
            articles.add(a);
        }
        articles.sort((x, y) -> Long.compare(y.postTime, x.postTime));
        for (Article a : articles) {
            a.comments.sort((x, y) -> Long.compare(y.postTime, x.postTime));
        }
    }
}
