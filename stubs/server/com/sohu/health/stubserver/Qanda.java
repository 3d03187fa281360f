/*
 * Replacement server (stubs/): questions, answers, conversations and chats.
 * Written for this project from the app's callers; not the backend's code.
 *
 * REST (under /api/v1; hcinf is the token of the user in the path, otherwise 80011):
 *   GET    /tag-category/question-tags                   data.question_tags: the tag names
 *   POST   /users/{user_id}/questions                    parts question_body, question_tags (JSON array), hcinf
 *          -> data.question_id. 80005 no body, 90013 body over MAX_BODY chars, 90011 MAX_OPEN or more open
 *          conversations. IM: type_code 100 to every other user (the receivers), then 104 with their number to
 *          the asker.
 *   GET    /users/{user_id}/questions?limit              data.question_data[]: my questions, newest first, each
 *          with conversations[] (status 0 running, 1 ended, 2 adopted, 3 thanked, 4 timed out)
 *   PUT    /users/{user_id}/receive-questions/{question_id}   part is_accept 1/0
 *          1: data.conversation_id; 90012 solved (an answer was adopted), 90001 closed, 90002 MAX_ANSWERERS
 *          already; IM: the opening message (sequence 1) to asker and answerer, and type_code 102 to the
 *          receivers still pending once the question is full. Accepting again answers the same conversation.
 *          0: refuse (the user is no longer a pending receiver).
 *   GET    /users/{user_id}/conversations?limit[&status=[0,..]][&type=0|1|2]    data.conversation_data[], newest
 *          first; status filters by 0 running, 1 ended without adoption, 2 adopted; type 0 (default) those I
 *          answered, the team's welcome conversation left out, 1 those I asked, 2 all mine.
 *   GET    /users/{user_id}/conversations/{conversation_id}/chats?limit   data.chat_data[]: the last limit (100)
 *          chat messages in time order (close and time-out notices are not chats and are not listed)
 *   POST   /users/{user_id}/conversations/{conversation_id}/chats   parts chat_data, url, type (-1 text, -2 image,
 *          -3 audio), sequence, hcinf. Stored and relayed by IM to both members, the sender included. The same
 *          message posted again (same user, sequence, type, chat_data, url) is not stored twice; only its echo
 *          goes to the sender again. 90001 when the conversation is closed.
 *   PUT    /users/{user_id}/conversations/{conversation_id}   part status: 0 adopt (-2), 1 thanks (-3); asker only
 *   DELETE /users/{user_id}/conversations/{conversation_id}   end (-1); either member
 *          Both close the conversation and send the close message (that sequence) to both members.
 *   POST   /users/{user_id}/health-plus-team                 the team's welcome conversation of the user (made
 *          once): data as welcome(user_id)
 *   GET    /user-behavior?user_id&hcinf                      data.mobile_num, user_name (or null),
 *          positive_degree = % of the questions the user received that the user accepted,
 *          adopted_degree = % of the user's answers that were adopted
 *
 * IM (see Im): question notices are text messages from SYSTEM_ID in conversation NOTICE_CONVERSATION whose attrs
 * carry type_code (100 new question, 101 the asker withdrew it, 102 taken by others, 104 receivers) and no
 * sequence. Chat, opening and close messages are sent in their conversation with attrs sequence, chat_data, url,
 * question_id, from_mobile_num, from_user_name (+ the opening's accept_/ask_ fields). Mobile numbers are masked
 * to 11 characters ("138****1234"); the team is TEAM_USER_ID, "100****8888", "医加团队". Every IM message is
 * queued IM_DELAY_MS after the request that causes it, in order, so the REST answer reaches the app first.
 *
 * For tests ("the other side"; each returns what the REST answer would carry, or throws IllegalStateException
 * "<code> <msg>" where the REST answer would be an error):
 *   ask(userId, body, tags...) -> question id        accept(answererId, questionId) -> conversation id
 *   refuse(userId, questionId)                       chat(userId, conversationId, text) -> sequence
 *   sendImage(userId, conversationId, bytes) / sendAudio(userId, conversationId, bytes, seconds) -> sequence
 *   adopt(askerId, cid) / thank(askerId, cid) / end(userId, cid)   close with -2 / -3 / -1
 *   warnTimeout(cid) (-5, stays open)  timeOut(cid) (-4, closes)  from SYSTEM_ID
 *   closeQuestion(questionId): the asker withdraws it (101 to pending receivers; later accepts get 90001)
 *   expireQuestion(questionId): later accepts get 90001, no message
 *   lastQuestionOf(userId), tagsOf(questionId), conversationOf(questionId, answererId), teamConversationOf(userId),
 *   conversationState(cid), chats(cid), awaitDelivered() (waits until the IM messages caused so far are queued)
 */
package com.sohu.health.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Qanda {

    public static final String TEAM_USER_ID = "healthplus";
    public static final String TEAM_MOBILE = "100****8888";
    public static final String TEAM_NAME = "医加团队";
    /** Author of question notices and time-out messages. */
    public static final String SYSTEM_ID = "system";
    public static final String NOTICE_CONVERSATION = "notice";
    public static final int MAX_ANSWERERS = 3;
    public static final int MAX_BODY = 500;
    public static final int MAX_OPEN = 10;
    public static final long IM_DELAY_MS = 200;

    /** Conversation states; the numbers are the question history's status index. */
    public static final int OPEN = 0;
    public static final int ENDED = 1;
    public static final int ADOPTED = 2;
    public static final int THANKED = 3;
    public static final int TIMED_OUT = 4;

    private static final String[] TAGS = {"感冒", "发烧", "咳嗽", "头痛", "失眠", "过敏", "减肥", "营养", "皮肤",
            "口腔", "眼科", "肠胃", "心血管", "骨科", "儿科", "妇科", "心理", "运动"};
    private static final String WELCOME_BODY = "您好，欢迎使用医加问答！我们是医加团队，使用中有任何问题或建议，"
            + "都可以在这里告诉我们。";
    private static final String WELCOME_SIGNUP = "注册登录后即可向更多用户提问。#signup#";

    private static final class Chat {
        final String userId;
        final int sequence;
        final int type;
        final String data;
        final String url;
        final long time;

        Chat(String userId, int sequence, int type, String data, String url, long time) {
            this.userId = userId;
            this.sequence = sequence;
            this.type = type;
            this.data = data;
            this.url = url;
            this.time = time;
        }
    }

    private static final class Question {
        String id;
        String askerId;
        String body;
        List<String> tags = new ArrayList<>();
        long createTime;
        boolean team;
        boolean closed;
        boolean solved;
        Set<String> receivers = new LinkedHashSet<>();
        Set<String> refused = new HashSet<>();
        List<Conversation> conversations = new ArrayList<>();

        Conversation conversationOf(String answererId) {
            for (Conversation c : conversations) {
                if (c.acceptorId.equals(answererId)) {
                    return c;
                }
            }
            return null;
        }

        boolean pending(String userId) {
            return receivers.contains(userId) && !refused.contains(userId) && conversationOf(userId) == null;
        }
    }

    private static final class Conversation {
        String id;
        Question question;
        String acceptorId;
        long createTime;
        int state = OPEN;
        List<Chat> chats = new ArrayList<>();

        boolean member(String userId) {
            return question.askerId.equals(userId) || acceptorId.equals(userId);
        }
    }

    private final ReplacementServer server;
    private final Map<String, Question> questions = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, Conversation> teamConversations = new LinkedHashMap<>();
    private final ScheduledExecutorService imQueue = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stubserver-qanda-im");
        t.setDaemon(true);
        return t;
    });
    private int nextQuestion = 1;
    private int nextConversation = 1;
    private String teamAvatarUrl;

    Qanda(ReplacementServer server) {
        this.server = server;
        String v = ReplacementServer.API;
        server.route("GET", v + "/tag-category/question-tags", r -> tags());
        server.route("POST", v + "/users/{user_id}/questions", this::postQuestion);
        server.route("GET", v + "/users/{user_id}/questions", this::getQuestions);
        server.route("PUT", v + "/users/{user_id}/receive-questions/{question_id}", this::receiveQuestion);
        server.route("GET", v + "/users/{user_id}/conversations", this::getConversations);
        server.route("GET", v + "/users/{user_id}/conversations/{conversation_id}/chats", this::getChats);
        server.route("POST", v + "/users/{user_id}/conversations/{conversation_id}/chats", this::postChat);
        server.route("PUT", v + "/users/{user_id}/conversations/{conversation_id}", this::putConversation);
        server.route("DELETE", v + "/users/{user_id}/conversations/{conversation_id}", this::deleteConversation);
        server.route("POST", v + "/users/{user_id}/health-plus-team", this::healthPlusTeam);
        server.route("GET", v + "/user-behavior", this::userBehavior);
    }

    // ------------------------------------------------------------------------------------------------ welcome

    /**
     * The team's welcome question and conversation of the user, made on the first call: ask_user_id, question_id,
     * ask_user_mobile, conversation_id, create_time (ms), question_body, ask_user_head_portrait_url. For an
     * anonymous user (no mobile number) the body ends in "#signup#", which the app turns into a signup link.
     */
    public synchronized JsonObject welcome(String userId) {
        Conversation c = teamConversations.get(userId);
        if (c == null) {
            String mobile = server.accounts.mobileOf(userId);
            Question q = new Question();
            q.id = "q" + nextQuestion++;
            q.askerId = TEAM_USER_ID;
            q.body = WELCOME_BODY + (mobile == null || mobile.isEmpty() ? WELCOME_SIGNUP : "");
            q.createTime = System.currentTimeMillis();
            q.team = true;
            q.closed = true;
            questions.put(q.id, q);
            c = newConversation(q, userId);
            teamConversations.put(userId, c);
        }
        JsonObject o = new JsonObject();
        o.addProperty("ask_user_id", TEAM_USER_ID);
        o.addProperty("question_id", c.question.id);
        o.addProperty("ask_user_mobile", TEAM_MOBILE);
        o.addProperty("conversation_id", c.id);
        o.addProperty("create_time", c.createTime);
        o.addProperty("question_body", c.question.body);
        o.addProperty("ask_user_head_portrait_url", avatarOf(TEAM_USER_ID));
        return o;
    }

    private Object healthPlusTeam(Request r) {
        String uid = auth(r);
        if (uid == null) {
            return notLoggedIn();
        }
        return ReplacementServer.ok(welcome(uid));
    }

    // ------------------------------------------------------------------------------------------------ questions

    private JsonObject tags() {
        JsonArray tags = new JsonArray();
        for (String t : TAGS) {
            tags.add(t);
        }
        JsonObject data = new JsonObject();
        data.add("question_tags", tags);
        return ReplacementServer.ok(data);
    }

    private Object postQuestion(Request r) {
        String uid = auth(r);
        if (uid == null) {
            return notLoggedIn();
        }
        List<String> tags = new ArrayList<>();
        String rawTags = r.part("question_tags");
        if (rawTags != null && !rawTags.trim().isEmpty()) {
            try {
                for (JsonElement e : JsonParser.parseString(rawTags).getAsJsonArray()) {
                    tags.add(e.getAsString());
                }
            } catch (Exception e) {
                return ReplacementServer.error(80006, "参数错误");
            }
        }
        return askQuestion(uid, r.part("question_body"), tags);
    }

    private synchronized JsonObject askQuestion(String uid, String body, List<String> tags) {
        if (body == null || body.trim().isEmpty()) {
            return ReplacementServer.error(80005, "参数丢失");
        }
        if (body.length() > MAX_BODY) {
            return ReplacementServer.error(90013, "问题字数过多，请删减后再发送");
        }
        int open = 0;
        for (Conversation c : conversations.values()) {
            if (c.state == OPEN && !c.question.team && c.member(uid)) {
                open++;
            }
        }
        if (open >= MAX_OPEN) {
            return ReplacementServer.error(90011, "未关闭对话太多，请关闭一些对话后再提问");
        }
        Question q = new Question();
        q.id = "q" + nextQuestion++;
        q.askerId = uid;
        q.body = body;
        q.tags.addAll(tags);
        q.createTime = System.currentTimeMillis();
        questions.put(q.id, q);
        server.accounts.count(uid, "question_num");
        for (String other : server.accounts.userIds()) {
            if (!other.equals(uid) && !other.equals(TEAM_USER_ID)) {
                q.receivers.add(other);
            }
        }
        JsonObject notice = notice(100, q);
        notice.addProperty("question_body", q.body);
        notice.addProperty("ask_user_mobile", mobileOf(uid));
        notice.addProperty("ask_user_name", nameOrEmpty(uid));
        notice.addProperty("ask_user_id", uid);
        notice.addProperty("ask_user_head_portrait_url", avatarOf(uid));
        for (String receiver : q.receivers) {
            sendNotice(receiver, q.body, notice);
        }
        JsonObject count = notice(104, q);
        count.addProperty("numbers", q.receivers.size());
        sendNotice(uid, "numbers", count);
        JsonObject data = new JsonObject();
        data.addProperty("question_id", q.id);
        return ReplacementServer.ok(data);
    }

    private Object getQuestions(Request r) {
        String uid = auth(r);
        if (uid == null) {
            return notLoggedIn();
        }
        int limit = intParam(r.param("limit"), 50);
        JsonArray list = new JsonArray();
        synchronized (this) {
            List<Question> mine = new ArrayList<>();
            for (Question q : questions.values()) {
                if (q.askerId.equals(uid)) {
                    mine.add(q);
                }
            }
            Collections.reverse(mine);
            for (Question q : mine) {
                if (list.size() >= limit) {
                    break;
                }
                JsonObject o = questionJson(q);
                o.addProperty("receiver_count", q.receivers.size());
                JsonArray cs = new JsonArray();
                for (Conversation c : q.conversations) {
                    JsonObject co = new JsonObject();
                    co.addProperty("conversation_id", c.id);
                    co.addProperty("accepted_user_id", c.acceptorId);
                    co.addProperty("accepted_user_mobile_num", mobileOf(c.acceptorId));
                    co.addProperty("accepted_user_name", nameOrEmpty(c.acceptorId));
                    co.addProperty("status", c.state);
                    co.addProperty("create_time", c.createTime);
                    cs.add(co);
                }
                o.add("conversations", cs);
                list.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.add("question_data", list);
        return ReplacementServer.ok(data);
    }

    private Object receiveQuestion(Request r) {
        String uid = auth(r);
        if (uid == null) {
            return notLoggedIn();
        }
        Integer accept = intOrNull(r.part("is_accept"));
        if (accept == null) {
            return ReplacementServer.error(80005, "参数丢失");
        }
        if (accept == 1) {
            return acceptQuestion(uid, r.pathParam("question_id"));
        } else if (accept == 0) {
            return refuseQuestion(uid, r.pathParam("question_id"));
        }
        return ReplacementServer.error(80006, "参数错误");
    }

    private synchronized JsonObject acceptQuestion(String uid, String questionId) {
        Question q = questions.get(questionId);
        if (q == null || q.askerId.equals(uid)) {
            return ReplacementServer.error(80006, "参数错误");
        }
        Conversation c = q.conversationOf(uid);
        if (c == null) {
            if (q.solved) {
                return ReplacementServer.error(90012, "该问题已被解决，请回答其他问题！");
            }
            if (q.closed) {
                return ReplacementServer.error(90001, "问题已经关闭！");
            }
            if (q.conversations.size() >= MAX_ANSWERERS) {
                return ReplacementServer.error(90002, "该问题接受人数已满！");
            }
            c = newConversation(q, uid);
            if (q.conversations.size() >= MAX_ANSWERERS) {
                JsonObject taken = notice(102, q);
                for (String receiver : q.receivers) {
                    if (q.pending(receiver)) {
                        sendNotice(receiver, "taken", taken);
                    }
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("conversation_id", c.id);
        return ReplacementServer.ok(data);
    }

    private synchronized JsonObject refuseQuestion(String uid, String questionId) {
        Question q = questions.get(questionId);
        if (q == null || q.askerId.equals(uid)) {
            return ReplacementServer.error(80006, "参数错误");
        }
        q.refused.add(uid);
        return ReplacementServer.ok(null);
    }

    /** Makes the conversation, stores the question as its first chat and sends the opening message. */
    private Conversation newConversation(Question q, String acceptorId) {
        Conversation c = new Conversation();
        c.id = "c" + nextConversation++;
        c.question = q;
        c.acceptorId = acceptorId;
        c.createTime = System.currentTimeMillis();
        c.chats.add(new Chat(q.askerId, 1, -1, q.body, "", c.createTime));
        q.conversations.add(c);
        conversations.put(c.id, c);
        if (!q.team) {
            server.accounts.count(acceptorId, "answer_num");
            JsonObject attrs = chatAttrs(c, q.askerId, 1, q.body, "");
            attrs.addProperty("accept_mobile_num", mobileOf(acceptorId));
            attrs.addProperty("accepted_user_id", acceptorId);
            attrs.addProperty("accept_user_name", nameOrEmpty(acceptorId));
            attrs.addProperty("accept_user_head_portrait_url", avatarOf(acceptorId));
            attrs.addProperty("ask_mobile_num", mobileOf(q.askerId));
            attrs.addProperty("ask_user_id", q.askerId);
            attrs.addProperty("ask_user_name", nameOrEmpty(q.askerId));
            attrs.addProperty("ask_user_head_portrait_url", avatarOf(q.askerId));
            JsonObject m = server.im.message(c.id, q.askerId, -1, q.body, null, attrs);
            send(q.askerId, m);
            send(acceptorId, m);
        }
        return c;
    }

    // ------------------------------------------------------------------------------------------------ conversations

    private Object getConversations(Request r) {
        String uid = auth(r);
        if (uid == null) {
            return notLoggedIn();
        }
        int limit = intParam(r.param("limit"), 50);
        int type = intParam(r.param("type"), 0);
        Set<Integer> statuses = null;
        String rawStatus = r.param("status");
        if (rawStatus != null && !rawStatus.trim().isEmpty()) {
            statuses = new HashSet<>();
            try {
                JsonElement parsed = JsonParser.parseString(rawStatus);
                if (parsed.isJsonArray()) {
                    for (JsonElement e : parsed.getAsJsonArray()) {
                        statuses.add(e.getAsInt());
                    }
                } else {
                    statuses.add(parsed.getAsInt());
                }
            } catch (Exception e) {
                return ReplacementServer.error(80006, "参数错误");
            }
        }
        JsonArray list = new JsonArray();
        synchronized (this) {
            List<Conversation> all = new ArrayList<>(conversations.values());
            Collections.reverse(all);
            for (Conversation c : all) {
                if (list.size() >= limit) {
                    break;
                }
                boolean asked = c.question.askerId.equals(uid);
                boolean answered = c.acceptorId.equals(uid);
                boolean wanted = type == 1 ? asked : type == 2 ? asked || answered : answered && !c.question.team;
                if (!wanted || (statuses != null && !statuses.contains(answerStatus(c)))) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.addProperty("conversation_id", c.id);
                o.addProperty("question_id", c.question.id);
                o.add("question", questionJson(c.question));
                o.addProperty("create_time", c.createTime);
                o.addProperty("status", answerStatus(c));
                o.addProperty("ask_user_id", c.question.askerId);
                o.addProperty("ask_user_mobile_num", mobileOf(c.question.askerId));
                o.addProperty("ask_user_name", nameOrEmpty(c.question.askerId));
                o.addProperty("accepted_user_id", c.acceptorId);
                o.addProperty("accepted_user_mobile_num", mobileOf(c.acceptorId));
                o.addProperty("accepted_user_name", nameOrEmpty(c.acceptorId));
                o.addProperty("user_name", nameOrEmpty(asked ? c.acceptorId : c.question.askerId));
                list.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.add("conversation_data", list);
        return ReplacementServer.ok(data);
    }

    private Object getChats(Request r) {
        String uid = auth(r);
        if (uid == null) {
            return notLoggedIn();
        }
        int limit = intParam(r.param("limit"), 100);
        synchronized (this) {
            Conversation c = conversations.get(r.pathParam("conversation_id"));
            if (c == null || !c.member(uid)) {
                return ReplacementServer.error(80006, "参数错误");
            }
            JsonObject data = new JsonObject();
            data.add("chat_data", chatsJson(c, limit));
            return ReplacementServer.ok(data);
        }
    }

    private Object postChat(Request r) {
        String uid = auth(r);
        if (uid == null) {
            return notLoggedIn();
        }
        Integer type = intOrNull(r.part("type"));
        Integer sequence = intOrNull(r.part("sequence"));
        String data = r.part("chat_data");
        String url = r.part("url");
        if (type == null || sequence == null || data == null) {
            return ReplacementServer.error(80005, "参数丢失");
        }
        return chatMessage(uid, r.pathParam("conversation_id"), type, sequence, data, url == null ? "" : url);
    }

    private synchronized JsonObject chatMessage(String uid, String conversationId, int type, int sequence, String data,
            String url) {
        Conversation c = conversations.get(conversationId);
        if (c == null || !c.member(uid) || type < -3 || type > -1 || sequence < 0) {
            return ReplacementServer.error(80006, "参数错误");
        }
        if (c.state != OPEN) {
            return ReplacementServer.error(90001, "对话已经结束");
        }
        JsonObject m = server.im.message(c.id, uid, type, type == -1 ? data : "",
                type == -2 ? data : type == -3 ? url : null, chatAttrs(c, uid, sequence, data, url));
        for (Chat old : c.chats) {
            if (old.userId.equals(uid) && old.sequence == sequence && old.type == type && old.data.equals(data)
                    && old.url.equals(url)) {
                send(uid, m);
                return ReplacementServer.ok(null);
            }
        }
        c.chats.add(new Chat(uid, sequence, type, data, url, System.currentTimeMillis()));
        send(c.question.askerId, m);
        send(c.acceptorId, m);
        return ReplacementServer.ok(null);
    }

    private Object putConversation(Request r) {
        String uid = auth(r);
        if (uid == null) {
            return notLoggedIn();
        }
        Integer status = intOrNull(r.part("status"));
        if (status == null) {
            return ReplacementServer.error(80005, "参数丢失");
        }
        if (status != 0 && status != 1) {
            return ReplacementServer.error(80006, "参数错误");
        }
        return close(uid, r.pathParam("conversation_id"), status == 0 ? -2 : -3, true);
    }

    private Object deleteConversation(Request r) {
        String uid = auth(r);
        if (uid == null) {
            return notLoggedIn();
        }
        return close(uid, r.pathParam("conversation_id"), -1, false);
    }

    /** Closes with -1 (any member), -2 or -3 (asker only, askerOnly) or -4 (SYSTEM_ID). */
    private synchronized JsonObject close(String uid, String conversationId, int sequence, boolean askerOnly) {
        Conversation c = conversations.get(conversationId);
        if (c == null || (!SYSTEM_ID.equals(uid) && !c.member(uid))
                || (askerOnly && !c.question.askerId.equals(uid))) {
            return ReplacementServer.error(80006, "参数错误");
        }
        if (c.state != OPEN) {
            return ReplacementServer.error(90001, "对话已经结束");
        }
        String text;
        switch (sequence) {
            case -2:
                c.state = ADOPTED;
                c.question.solved = true;
                server.accounts.count(c.acceptorId, "accept_num");
                text = "提问者采纳了回答，对话已结束";
                break;
            case -3:
                c.state = THANKED;
                server.accounts.count(c.acceptorId, "thx_num");
                text = "提问者表示了感谢，对话已结束";
                break;
            case -4:
                c.state = TIMED_OUT;
                text = "对话时间已经超过系统默认时间并被结束";
                break;
            default:
                c.state = ENDED;
                text = "对话已结束";
                break;
        }
        JsonObject m = server.im.message(c.id, uid, -1, text, null, chatAttrs(c, uid, sequence, text, ""));
        send(c.question.askerId, m);
        send(c.acceptorId, m);
        return ReplacementServer.ok(null);
    }

    // ------------------------------------------------------------------------------------------------ behaviour

    private Object userBehavior(Request r) {
        if (server.accounts.userIdOfToken(r.param("hcinf") == null ? "" : r.param("hcinf")) == null) {
            return notLoggedIn();
        }
        String userId = r.param("user_id");
        if (userId == null) {
            return ReplacementServer.error(80005, "参数丢失");
        }
        if (!userId.equals(TEAM_USER_ID) && !server.accounts.userIds().contains(userId)) {
            return ReplacementServer.error(80006, "参数错误");
        }
        int received = 0;
        int answered = 0;
        int adopted = 0;
        synchronized (this) {
            for (Question q : questions.values()) {
                if (q.receivers.contains(userId)) {
                    received++;
                }
                Conversation c = q.team ? null : q.conversationOf(userId);
                if (c != null) {
                    answered++;
                    if (c.state == ADOPTED) {
                        adopted++;
                    }
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("mobile_num", mobileOf(userId));
        String name = userId.equals(TEAM_USER_ID) ? TEAM_NAME : server.accounts.nameOf(userId);
        if (name == null || name.isEmpty()) {
            data.add("user_name", JsonNull.INSTANCE);
        } else {
            data.addProperty("user_name", name);
        }
        data.addProperty("positive_degree", received == 0 ? 0 : Math.min(100, Math.round(100f * answered / received)));
        data.addProperty("adopted_degree", answered == 0 ? 0 : Math.round(100f * adopted / answered));
        return ReplacementServer.ok(data);
    }

    // ------------------------------------------------------------------------------------------------ for tests

    /** Another user asks; returns the question id. */
    public String ask(String userId, String body, String... tags) {
        JsonObject answer = askQuestion(userId, body, java.util.Arrays.asList(tags));
        return check(answer).get("data").getAsJsonObject().get("question_id").getAsString();
    }

    /** Another user accepts the question; returns the conversation id. */
    public String accept(String answererId, String questionId) {
        JsonObject answer = check(acceptQuestion(answererId, questionId));
        return answer.get("data").getAsJsonObject().get("conversation_id").getAsString();
    }

    /** Another user refuses the question. */
    public void refuse(String userId, String questionId) {
        check(refuseQuestion(userId, questionId));
    }

    /** A member (or TEAM_USER_ID in a welcome conversation) sends a text; returns its sequence. */
    public int chat(String userId, String conversationId, String text) {
        int sequence = nextSequence(conversationId);
        check(chatMessage(userId, conversationId, -1, sequence, text, ""));
        return sequence;
    }

    /** A member sends an image (stored as a .png file); the thumbnail URL is the file's ?thumb=300x300 form. */
    public int sendImage(String userId, String conversationId, byte[] image) {
        String url = server.files.store(image, "png");
        int sequence = nextSequence(conversationId);
        check(chatMessage(userId, conversationId, -2, sequence, url, url + "?thumb=300x300"));
        return sequence;
    }

    /** A member sends a voice clip (stored as an .aac file) of the given length. */
    public int sendAudio(String userId, String conversationId, byte[] audio, int seconds) {
        String url = server.files.store(audio, "aac");
        int sequence = nextSequence(conversationId);
        check(chatMessage(userId, conversationId, -3, sequence, seconds + "''", url));
        return sequence;
    }

    /** The asker adopts the answer (-2). */
    public void adopt(String askerId, String conversationId) {
        check(close(askerId, conversationId, -2, true));
    }

    /** The asker thanks and closes (-3). */
    public void thank(String askerId, String conversationId) {
        check(close(askerId, conversationId, -3, true));
    }

    /** A member ends the conversation (-1). */
    public void end(String userId, String conversationId) {
        check(close(userId, conversationId, -1, false));
    }

    /** The system closes the conversation for its time (-4). */
    public void timeOut(String conversationId) {
        check(close(SYSTEM_ID, conversationId, -4, false));
    }

    /** The system warns both members that the conversation will time out (-5); it stays open. */
    public synchronized void warnTimeout(String conversationId) {
        Conversation c = conversations.get(conversationId);
        if (c == null || c.state != OPEN) {
            throw new IllegalStateException("90001 对话已经结束");
        }
        String text = "对话时间将在超过系统默认时间后自动关闭，请尽快结束对话";
        JsonObject m = server.im.message(c.id, SYSTEM_ID, -1, text, null, chatAttrs(c, SYSTEM_ID, -5, text, ""));
        send(c.question.askerId, m);
        send(c.acceptorId, m);
    }

    /** The asker withdraws the question: receivers still pending get 101; later accepts get 90001. */
    public synchronized void closeQuestion(String questionId) {
        Question q = question(questionId);
        q.closed = true;
        JsonObject withdrawn = notice(101, q);
        for (String receiver : q.receivers) {
            if (q.pending(receiver)) {
                sendNotice(receiver, "closed", withdrawn);
            }
        }
    }

    /** The question expires without notice: later accepts get 90001. */
    public synchronized void expireQuestion(String questionId) {
        question(questionId).closed = true;
    }

    /** The user's newest question id, or null. */
    public synchronized String lastQuestionOf(String userId) {
        String last = null;
        for (Question q : questions.values()) {
            if (q.askerId.equals(userId)) {
                last = q.id;
            }
        }
        return last;
    }

    /** The tags the question was asked with. */
    public synchronized List<String> tagsOf(String questionId) {
        return new ArrayList<>(question(questionId).tags);
    }

    /** The conversation of the answerer on the question, or null. */
    public synchronized String conversationOf(String questionId, String answererId) {
        Conversation c = question(questionId).conversationOf(answererId);
        return c == null ? null : c.id;
    }

    /** The user's welcome conversation with the team, or null. */
    public synchronized String teamConversationOf(String userId) {
        Conversation c = teamConversations.get(userId);
        return c == null ? null : c.id;
    }

    /** OPEN, ENDED, ADOPTED, THANKED or TIMED_OUT. */
    public synchronized int conversationState(String conversationId) {
        Conversation c = conversations.get(conversationId);
        if (c == null) {
            throw new IllegalArgumentException("no conversation " + conversationId);
        }
        return c.state;
    }

    /** Every chat of the conversation as the chats history lists them. */
    public synchronized JsonArray chats(String conversationId) {
        Conversation c = conversations.get(conversationId);
        if (c == null) {
            throw new IllegalArgumentException("no conversation " + conversationId);
        }
        return chatsJson(c, Integer.MAX_VALUE);
    }

    /** Waits until every IM message caused so far has been queued in Im. */
    public void awaitDelivered() {
        try {
            imQueue.schedule(() -> { }, IM_DELAY_MS, TimeUnit.MILLISECONDS).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------------------------ helpers

    private Question question(String questionId) {
        Question q = questions.get(questionId);
        if (q == null) {
            throw new IllegalArgumentException("no question " + questionId);
        }
        return q;
    }

    private synchronized int nextSequence(String conversationId) {
        Conversation c = conversations.get(conversationId);
        int max = 1;
        if (c != null) {
            for (Chat chat : c.chats) {
                max = Math.max(max, chat.sequence);
            }
        }
        return max + 1;
    }

    private static JsonObject check(JsonObject answer) {
        int code = answer.get("code").getAsInt();
        if (code != 0) {
            throw new IllegalStateException(code + " " + answer.get("msg").getAsString());
        }
        return answer;
    }

    private JsonArray chatsJson(Conversation c, int limit) {
        List<Chat> chats = new ArrayList<>(c.chats);
        chats.sort((a, b) -> Long.compare(a.time, b.time));
        JsonArray list = new JsonArray();
        for (Chat chat : chats.subList(Math.max(0, chats.size() - limit), chats.size())) {
            JsonObject o = new JsonObject();
            o.addProperty("conversation_id", c.id);
            o.addProperty("user_id", chat.userId);
            o.addProperty("chat_time", chat.time);
            o.addProperty("chat_data", chat.data);
            o.addProperty("sequence", chat.sequence);
            o.addProperty("url", chat.url);
            o.addProperty("type", chat.type);
            list.add(o);
        }
        return list;
    }

    private JsonObject questionJson(Question q) {
        JsonObject o = new JsonObject();
        o.addProperty("question_id", q.id);
        o.addProperty("question_body", q.body);
        JsonArray tags = new JsonArray();
        for (String t : q.tags) {
            tags.add(t);
        }
        o.add("question_tags", tags);
        o.addProperty("create_time", q.createTime);
        return o;
    }

    /** The answer history's status: 0 running, 1 closed without adoption, 2 adopted. */
    private static int answerStatus(Conversation c) {
        return c.state == OPEN ? 0 : c.state == ADOPTED ? 2 : 1;
    }

    private JsonObject chatAttrs(Conversation c, String from, int sequence, String data, String url) {
        JsonObject attrs = new JsonObject();
        attrs.addProperty("sequence", sequence);
        attrs.addProperty("chat_data", data);
        attrs.addProperty("url", url);
        attrs.addProperty("question_id", c.question.id);
        attrs.addProperty("from_mobile_num", mobileOf(from));
        String name = nameOrEmpty(from);
        attrs.addProperty("from_user_name", !name.isEmpty() ? name : !mobileOf(from).isEmpty() ? mobileOf(from)
                : "匿名用户");
        return attrs;
    }

    private static JsonObject notice(int typeCode, Question q) {
        JsonObject attrs = new JsonObject();
        attrs.addProperty("type_code", typeCode);
        attrs.addProperty("question_id", q.id);
        return attrs;
    }

    private void sendNotice(String userId, String text, JsonObject attrs) {
        send(userId, server.im.message(NOTICE_CONVERSATION, SYSTEM_ID, -1, text, null, attrs));
    }

    /** Queues the message for the user IM_DELAY_MS from now (after the REST answer); none for the team. */
    private void send(final String userId, final JsonObject message) {
        if (userId.equals(TEAM_USER_ID) || userId.equals(SYSTEM_ID)) {
            return;
        }
        imQueue.schedule(() -> server.im.deliver(userId, message), IM_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private String auth(Request r) {
        String token = r.param("hcinf");
        String uid = token == null ? null : server.accounts.userIdOfToken(token);
        return uid != null && uid.equals(r.pathParam("user_id")) ? uid : null;
    }

    private static JsonObject notLoggedIn() {
        return ReplacementServer.error(80011, "未登录");
    }

    /** The user's mobile number masked to 11 characters ("138****1234"), the team's, or "". */
    private String mobileOf(String userId) {
        if (userId.equals(TEAM_USER_ID)) {
            return TEAM_MOBILE;
        }
        if (userId.equals(SYSTEM_ID)) {
            return "";
        }
        String mobile = server.accounts.mobileOf(userId);
        if (mobile == null) {
            return "";
        }
        return mobile.length() == 11 && mobile.matches("\\d+")
                ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
    }

    private String nameOrEmpty(String userId) {
        if (userId.equals(TEAM_USER_ID)) {
            return TEAM_NAME;
        }
        if (userId.equals(SYSTEM_ID)) {
            return "系统消息";
        }
        String name = server.accounts.nameOf(userId);
        return name == null ? "" : name;
    }

    /** The team has a served avatar; a user's is the one stored with the account, "" where none is set. */
    private String avatarOf(String userId) {
        if (!userId.equals(TEAM_USER_ID)) {
            String url = server.accounts.avatarOf(userId);
            return url == null ? "" : url;
        }
        if (teamAvatarUrl == null) {
            teamAvatarUrl = server.files.store(Files.circlePng(96, 0x2E9E6B), "png");
        }
        return teamAvatarUrl;
    }

    private static int intParam(String value, int fallback) {
        Integer i = intOrNull(value);
        return i == null || i < 0 ? fallback : i;
    }

    /** A part sent as a JSON int ("1", "-2") or as text. */
    private static Integer intOrNull(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
