/*
 * Receives typed instant messages from the AVIM client library and turns them into rows in the
 * local conversation and question-list databases, Android notifications, and EventBus posts that
 * refresh the screens. onMessage sets the contentType field from the message type and then passes
 * text, image and audio messages to chatMessageProcess, which reads that field, so the field must
 * be set before each call. Text messages without a sequence attribute go to questionMessageProcess
 * instead. chatMessageProcess picks its handling from the sequence: 1 opens a conversation, 0 or 2
 * and above is chat, -4 to -1 ends it, and lower values warn of a timeout.
 */
package com.sohu.health.qanda;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sohu.health.R;
import com.sohu.health.message.MessageNewMessage;
import com.sohu.health.message.MessageNewQuestion;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.sqlite.ConversationDBAdapter;
import com.sohu.health.sqlite.QuestionListDBAdapter;
import com.sohu.health.util.AudioHelper;
import com.sohu.health.util.BitmapHelper;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.FileUtil;
import com.sohu.health.util.HashAlgorithms;
import com.sohu.health.util.StatusHelper;
import com.sohu.health.util.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.Map;

public class CustomMessageHandler extends AVIMTypedMessageHandler<AVIMTypedMessage> {
    /**
     * Author types stored with every row: messages written by the signed-in user, messages from
     * the other party, and notices that this handler writes itself.
     */
    public static final int AUTHOR_TYPE_ME = 99;
    public static final int AUTHOR_TYPE_OTHER = 100;
    public static final int AUTHOR_TYPE_SYS = 101;
    /**
     * Static so that the static downloadAndRenameAvatar can reach it; each new handler overwrites
     * it, so the avatar code uses whatever context the last constructed handler stored.
     */
    private static Context context;
    /**
     * Content type of the message being handled. onMessage writes it just before
     * chatMessageProcess reads it, and it keeps the last value between messages.
     */
    private int contentType = ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT;
    /**
     * Sequence written on every notice row this handler inserts, whatever the incoming sequence
     * was.
     */
    public static final int SYS_MSG_SEQUENCE = 2;

    public CustomMessageHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onMessage(final AVIMTypedMessage message, final AVIMConversation conversation, AVIMClient client) {
        DebugLog.i("onMessage type: " + message.getMessageType());
        final String conversationId = conversation.getConversationId();

        // The message type decides the cast: -1 is text, -2 is image and -3 is audio; any other
        // type is recorded as an unsupported-message notice.
        switch (message.getMessageType()) {
            case -1:// 文本消息
                AVIMTextMessage textMsg = (AVIMTextMessage) message;
                Map<String, Object> map = textMsg.getAttrs();
                int sequence;
                contentType = ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT;
                // Text with a sequence attribute is chat; text without one is a question-list
                // event identified by its type_code attribute.
                if (map.containsKey("sequence")) {
                    sequence = (int) map.get("sequence");
                    DebugLog.i("seq: " + sequence);
                    chatMessageProcess(message, conversationId, map);
                } else {
                    // 处理收到新问题的通知
                    DebugLog.i("new question arrived");
                    questionMessageProcess(map);
                }
                break;
            // Image and audio attributes must carry a sequence, because chatMessageProcess unboxes
            // it to int without checking for it.
            case -2: // 图片消息
                AVIMImageMessage imageMsg = (AVIMImageMessage) message;
                Map<String, Object> imageMap = imageMsg.getAttrs();
                contentType = ConversationRecyclerViewAdapter.MESSAGE_TYPE_IMAGE;
                chatMessageProcess(message, conversationId, imageMap);
                break;
            case -3: //语音消息
                AVIMAudioMessage audioMessage = (AVIMAudioMessage) message;
                Map<String, Object> audioMap = audioMessage.getAttrs();
                contentType = ConversationRecyclerViewAdapter.MESSAGE_TYPE_AUDIO;
                chatMessageProcess(message, conversationId, audioMap);
                break;
            default:
                // An unsupported type becomes a system text row asking the user to update the app.
                // It counts as one unread message and refreshes both the question list and the
                // open conversation.
                ConversationDBAdapter conversationDB = new ConversationDBAdapter(context);
                conversationDB.insert(conversationId, AUTHOR_TYPE_SYS, message.getTimestamp(),
                        ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT,
                        "对方向您发送了一条新消息，但当前版本尚未支持，请更新应用版本", "", SYS_MSG_SEQUENCE, ConversationDBAdapter.STATUS_SYNCED);
                QuestionListDBAdapter questionListDBAdapter = new QuestionListDBAdapter(context);
                questionListDBAdapter.incUnreadNumByOne(conversationId, new Date().getTime());
                EventBus.getDefault().post(new MessageNewQuestion(true));
                EventBus.getDefault().post(new MessageNewMessage(MessageNewMessage.TYPE_NORMAL, conversationId));
                break;
        }
    }

    /**
     * Applies a question-list event chosen by the type_code attribute, then posts
     * MessageNewQuestion so the list reloads, for unknown codes too. type_code must be present,
     * since it is unboxed straight to int.
     */
    private void questionMessageProcess(Map map) {
        int typeCode = (int) map.get("type_code");
        QuestionListDBAdapter questionListDBAdapter = new QuestionListDBAdapter(context);
        switch (typeCode) {
            case 100://接到别人的提问
                // For anonymous users, the five newest questions are checked before the new one is
                // added. Every row from another user is deleted unless it is the stored
                // health-plus question. The loop runs only when at least two rows come back, so a
                // lone row is kept. Example: three rows, two from others and neither the stored
                // id, leaves one row.
                if (StatusHelper.isAnonymous(context)) {
                    Cursor cursor = questionListDBAdapter.selectNewest(5);
                    if (cursor.getCount() > 1) {
                        cursor.moveToFirst();
                        do {
                            String qid = cursor.getString(cursor.getColumnIndexOrThrow("question_id"));
                            int authorType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                            if (!qid.equals(StatusSP.getInstance(context).getHealthPlusQuestionId())
                                    && authorType == AUTHOR_TYPE_OTHER) {
                                questionListDBAdapter.delQuestion(qid);
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                questionListDBAdapter.insert((String) map.get("question_body"),
                        (String) map.get("question_id"),
                        AUTHOR_TYPE_OTHER,
                        (String) map.get("ask_user_mobile"),
                        (String) map.get("ask_user_name"),
                        (String) map.get("ask_user_id"),
                        "NULL",
                        new Date().getTime(),
                        1, 0);

                // The asker's avatar is fetched in the background and saved under the asker's id.
                downloadAndRenameAvatar((String) map.get("ask_user_head_portrait_url")
                        , (String) map.get("ask_user_id"));

                // A notification is shown only when StatusHelper.isInternal holds. It passes
                // "NULL" as the conversation id, so notification adds the question body to the
                // intent. Because the author type is AUTHOR_TYPE_OTHER, its id is the hash of
                // "NULL", so each new-question notification replaces the previous one.
                if (StatusHelper.isInternal(context)) {
                    notification(AUTHOR_TYPE_OTHER,
                            "您收到一个新的问题",
                            (String) map.get("question_body"),
                            "NULL",
                            (String) map.get("question_id"),
                            (String) map.get("ask_user_mobile"));
                }
                break;
            case 101://对方关闭了这条对话
                // The asker closed the conversation, so the question row is removed entirely.
                questionListDBAdapter.delQuestion((String) map.get("question_id"));
                break;
            case 102://回答已经被别人抢走了
                // Another answerer took the question, so the row is kept but closed.
                questionListDBAdapter.closeQuestion((String) map.get("question_id"));
                break;
            case 104://我的问题，更新抢答人数
                // The answerer count arrives as an int and is stored as its decimal string.
                questionListDBAdapter.updateReceiveNum((String) map.get("question_id"),
                        Integer.toString((int) map.get("numbers")));
                break;
            default:
        }
        EventBus.getDefault().post(new MessageNewQuestion(true));

    }

    /**
     * Returns the attribute as a string, with "" for a missing key. This lets the
     * StringUtils.isEmpty fallbacks below treat missing and empty names alike.
     */
    private String getFromMap(Map map, String key) {
        String res = (String) map.get(key);
        return res == null ? "" : res;
    }

    /**
     * Stores a chat or system message for a conversation and tells the UI, choosing the branch
     * from the sequence attribute. chat_data and url are read in every branch, and url becomes ""
     * when it is missing.
     */
    private void chatMessageProcess(AVIMMessage message, String conversationId, Map map) {
        int sequence;
        int authorType;
        String data, url;

        sequence = (int) map.get("sequence");
        data = (String) map.get("chat_data");
        url = (String) map.get("url");
        url = url == null ? "" : url;
        DebugLog.i(conversationId + " 收到一条新消息：" + data + " From: " + message.getFrom());
        DebugLog.i("url:" + url);

        // The sender decides the author type for ordinary chat; the opening-message branch
        // replaces it with a value based on the asker id.
        if (StatusHelper.isIdMine(context, message.getFrom())) {
            authorType = AUTHOR_TYPE_ME;
        } else {
            authorType = AUTHOR_TYPE_OTHER;
        }

        final ConversationDBAdapter conversationDB = new ConversationDBAdapter(context);
        //########################################################################################################################
        //############################################ 第一条消息，即接下来估计要聊天了##################################################
        //########################################################################################################################
        if (sequence == 1) {
            // An opening message without accept_mobile_num is ignored entirely.
            if (map.containsKey("accept_mobile_num")) {
                final String questionId = (String) map.get("question_id");
                String acceptNum = (String) map.get("accept_mobile_num");
                String askNum = (String)map.get("ask_mobile_num");
                String acceptId = (String) map.get("accepted_user_id");
                String acceptName = getFromMap(map, "accept_user_name");
                // Display names fall back to phone numbers. For example, a missing
                // accept_user_name gives "" from getFromMap, so acceptNum is used.
                acceptName = StringUtils.isEmpty(acceptName) ? acceptNum : acceptName;
                String askName = getFromMap(map, "ask_user_name");
                askName = StringUtils.isEmpty(askName) ? askNum : askName;
                String askId = (String) map.get("ask_user_id");
                boolean isMine;
                // The user is the asker when ask_user_id is theirs. The opening row is then stored
                // as their own and the system notice names the acceptor; otherwise the notice
                // names the asker.
                if (StatusHelper.isIdMine(context, askId)) {
                    isMine = true;
                    authorType = AUTHOR_TYPE_ME;
                } else {
                    isMine = false;
                    authorType = AUTHOR_TYPE_OTHER;
                }
                DebugLog.i("isMine: " + isMine);
                conversationDB.insert(conversationId, authorType, message.getTimestamp(),
                        contentType, data, url, sequence, ConversationDBAdapter.STATUS_SYNCED);
                String sys_msg;
                if (isMine) {
                    sys_msg = "您的问题已经被用户" + acceptNum + "接受，现在可以开始对话了";
                } else {
                    sys_msg = "您已经成功接受用户" + askNum + "的问题，现在可以开始对话了";
                }
                // The timestamp is one millisecond later, so the system notice sorts right after
                // the opening message that shares its time. The notice is text, whatever the
                // opening message is.
                conversationDB.insert(conversationId, AUTHOR_TYPE_SYS, message.getTimestamp() + 1,
                        ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT,
                        sys_msg, "", SYS_MSG_SEQUENCE, ConversationDBAdapter.STATUS_SYNCED);
                DebugLog.i("first message and save to db");
                // When the stored top-conversation value differs from this question id, the reply
                // is recorded with 1 where the other branch passes 0. The list is then refreshed
                // and a notification is shown, keyed by the question id because its author type is
                // AUTHOR_TYPE_ME.
                if (!questionId.equals(StatusSP.getInstance(context).getTopConversation())) {
                    QuestionListDBAdapter questionListDBAdapter = new QuestionListDBAdapter(context);
                    questionListDBAdapter.addQuestionReplay(
                            questionId, conversationId, isMine,
                            acceptId, askId, acceptNum, askNum,
                            1, data, authorType, acceptName);
                    EventBus.getDefault().post(new MessageNewQuestion(true));

                    String title = "用户" + acceptNum
                            + "回答了您的问题";
                    notification(AUTHOR_TYPE_ME, title, data, conversationId,
                            questionId, acceptName);
                } else {
                    // When the value matches, the conversation id becomes the new top
                    // conversation. The open screen gets a TYPE_ACCEPT event carrying the other
                    // party's name: the acceptor's for the asker, the asker's for the acceptor.
                    QuestionListDBAdapter questionListDBAdapter = new QuestionListDBAdapter(context);
                    questionListDBAdapter.addQuestionReplay(
                            questionId, conversationId, isMine,
                            acceptId, askId, acceptNum, askNum,
                            0, data, authorType, acceptName);
                    StatusSP.getInstance(context).putTopConversation(conversationId);
                    if (isMine) {
                        EventBus.getDefault().post(new MessageNewMessage(
                                MessageNewMessage.TYPE_ACCEPT,
                                conversationId, acceptName));
                    } else {
                        EventBus.getDefault().post(new MessageNewMessage(
                                MessageNewMessage.TYPE_ACCEPT,
                                conversationId, askName));
                    }

                }
                // The other party's avatar is saved under their id: the acceptor's when the user
                // asked, the asker's otherwise.
                String avatarUrl;
                if (isMine) {
                    avatarUrl = (String) map.get("accept_user_head_portrait_url");
                } else {
                    avatarUrl = (String) map.get("ask_user_head_portrait_url");
                }
                downloadAndRenameAvatar(avatarUrl, isMine ? acceptId : askId);
            }
        }
        //########################################################################################################################
        //############################################ 非系统消息， 针对一问一答后的聊天消息进行处理###################################
        //########################################################################################################################
        else if (sequence > -1) {
            // Messages from others are inserted as new rows, matched later by conversation id and
            // sequence.
            if (!StatusHelper.isIdMine(context, message.getFrom())) {
                // Audio rows start unsynced. They turn synced, found by conversation id and
                // sequence, only after the file has downloaded to the path built from the id in
                // the url, and the conversation is refreshed at that point.
                if (contentType == ConversationRecyclerViewAdapter.MESSAGE_TYPE_AUDIO) {
                    conversationDB.insert(conversationId, authorType, message.getTimestamp(),
                            contentType, data, url, sequence, ConversationDBAdapter.STATUS_NOT_SYNCED);
                    final String id = FileUtil.getIdFormPathOrUrl(url);
                    final String path = AudioHelper.getAudioPath(context, id);
                    FileUtil.downloadFileFromUrl(url, path, new FileUtil.OnDownloadCompletionListener() {

                        @Override
                        public void onComplete() {
                            conversationDB.updateStatus(conversationId, sequence, ConversationDBAdapter.STATUS_SYNCED);
                            EventBus.getDefault().post(new MessageNewMessage(
                                    MessageNewMessage.TYPE_NORMAL, conversationId
                            ));
                        }
                    });

                } else {
                    conversationDB.insert(conversationId, authorType, message.getTimestamp(),
                            contentType, data, url, sequence, ConversationDBAdapter.STATUS_SYNCED);
                }
                DebugLog.i("Time: " + message.getTimestamp() + " S:" + sequence);
                // When this conversation is not the top conversation, the user gets a notification
                // keyed by the conversation id and one more unread count. The list refresh is
                // posted both before and after the count changes, and the second post carries the
                // new count. Otherwise only the open conversation is refreshed.
                if (!conversationId.equals(StatusSP.getInstance(context).getTopConversation())) {
                    EventBus.getDefault().post(new MessageNewQuestion(true));//用这个来刷新question list adapter
                    String fromMobileNum = (String) map.get("from_mobile_num");
                    String fromUserName = (String) map.get("from_user_name");
                    String qId = (String) map.get("question_id");
                    // Only the notification text changes here; the stored row already keeps the
                    // real chat_data.
                    if (contentType == ConversationRecyclerViewAdapter.MESSAGE_TYPE_IMAGE) {
                        data = "[图片]";
                    } else if(contentType == ConversationRecyclerViewAdapter.MESSAGE_TYPE_AUDIO){
                        data = "[语音]";
                    }
                    notification(authorType, fromUserName + "发来消息", data,
                            conversationId, qId, fromMobileNum);
                    QuestionListDBAdapter questionListDBAdapter = new QuestionListDBAdapter(context);
                    questionListDBAdapter.incUnreadNumByOne(conversationId, new Date().getTime());
                    EventBus.getDefault().post(new MessageNewQuestion(true));//用这个来刷新question list adapter
                } else {
                    EventBus.getDefault().post(new MessageNewMessage(
                            MessageNewMessage.TYPE_NORMAL, conversationId
                    ));
                }
            } else { //自己发的消息，只需要将自己的状态更新为已发送
                DebugLog.i("update sequence: " + sequence);
                // The row is matched by conversation id and sequence, so a sent message is found
                // only if it was stored with the sequence it carries.
                conversationDB.updateStatus(conversationId, sequence, ConversationDBAdapter.STATUS_SYNCED);
                EventBus.getDefault().post(new MessageNewMessage(
                        MessageNewMessage.TYPE_NORMAL, conversationId
                ));
            }
        }
        //########################################################################################################################
        //############################################ 系统消息， 按照特定处理流程####################################################
        //########################################################################################################################
        else if (sequence > -5) {
            // Sequences -4 to -1 end the conversation. If the user sent it, the default notice
            // says the user ended it. From the other party, each sequence picks its own notice;
            // for example, -4 reports the time limit and -2 a helpful answer. The conversation is
            // then closed in the list and the screen gets TYPE_OVER.
            DebugLog.i("Sequence: " + sequence);
            String sysMsg = "您已结束本对话";
            if (!StatusHelper.isIdMine(context, message.getFrom())) {
                switch (sequence) {
                    case -4:
                        sysMsg = "对话时间已经超过系统默认时间并被结束";
                        break;
                    case -3:
                        sysMsg = "对方已结束本对话，并向您表示了感谢";
                        break;
                    case -2:
                        sysMsg = "对方已结束本对话，并认为您的回答很有帮助";
                        break;
                    case -1:
                        sysMsg = "对方已经选择结束本对话";
                        break;
                }
            }
            conversationDB.insert(conversationId, AUTHOR_TYPE_SYS,
                    message.getTimestamp(), ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT, sysMsg,
                    "", SYS_MSG_SEQUENCE, ConversationDBAdapter.STATUS_SYNCED);

            QuestionListDBAdapter questionListDBAdapter = new QuestionListDBAdapter(context);
            questionListDBAdapter.closeConversation(conversationId);
            EventBus.getDefault().post(new MessageNewMessage(
                    MessageNewMessage.TYPE_OVER,conversationId
            ));
        } else {
            // 对话即将超时的提醒
            conversationDB.insert(conversationId, AUTHOR_TYPE_SYS,
                    message.getTimestamp(), ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT,
                    "对话时间将在超过系统默认时间后自动关闭，请尽快结束对话",
                    "", SYS_MSG_SEQUENCE, ConversationDBAdapter.STATUS_SYNCED);
            // Sequences -5 and below only add the timeout warning and an unread count; the
            // conversation stays open.
            QuestionListDBAdapter questionListDBAdapter = new QuestionListDBAdapter(context);
            questionListDBAdapter.incUnreadNumByOne(conversationId, new Date().getTime());
            EventBus.getDefault().post(new MessageNewMessage(
                    MessageNewMessage.TYPE_NORMAL, conversationId
            ));
        }
    }

    /**
     * Builds a notification with the default notification sound that opens ConversationActivity.
     * The intent carries the conversation id, question id, author type and the another value, and
     * adds question_body only when the conversation id is the string "NULL".
     */
    private void notification(int authorType, String title, String content, String cId, String qId, String another) {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSound(alarmSound);


        Intent resIntent = new Intent(context, ConversationActivity.class);
        resIntent.putExtra("conversation_id", cId);
        resIntent.putExtra("another", another);
        resIntent.putExtra("author_type", authorType);
        resIntent.putExtra("question_id", qId);
        if (cId.equals("NULL")) {
            resIntent.putExtra("question_body", content);
        }
        // CLEAR_TOP with SINGLE_TOP reuses a ConversationActivity already at the top instead of
        // stacking another one.
        resIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id, also the request code of its intent, is a hash of the conversation
        // id for messages from others and of the question id otherwise. A later notification with
        // the same key replaces the earlier one.
        int notificationId = HashAlgorithms.additiveHash(authorType == AUTHOR_TYPE_OTHER ? cId : qId);
        // FLAG_UPDATE_CURRENT makes a pending intent with the same request code take the new
        // extras, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent resPendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                resIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
        );
        mBuilder.setContentIntent(resPendingIntent);
        // Tapping the notification also dismisses it.
        mBuilder.setAutoCancel(true);


        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Loads the image through ImageLoader and saves the bitmap under the user id once loading
     * completes. An empty url is skipped, and the other callbacks do nothing, so a failed download
     * leaves no saved avatar. It uses the static context from the last constructed handler.
     */
    public static void downloadAndRenameAvatar(final String url, final String userId) {
        if (!StringUtils.isEmpty(url)) {
            DebugLog.i("get url: " + url);
            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.loadImage(url, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    BitmapHelper.getInstance(context).saveAvatar(bitmap, userId);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

}
