/*
 * Robolectric tests of the question-and-answer feature. They log in or launch the app through
 * TestSupport and act as other users through the replacement server's qanda, im and accounts
 * parts: asking, accepting, chatting, ending and delivering messages. Each test then waits with
 * TestSupport.idleUntil until the screens, the notifications or the stores behind
 * QuestionListDBAdapter and ConversationDBAdapter show the result. Rows and dialogs are found by
 * the visible text that collect gathers from a view tree, with each TextView's text followed by
 * '|'. Holding the lock of server.im or server.qanda keeps those parts from answering while a
 * screen's state in between is checked. The Microphone shadow makes a recording leave a file.
 */
package com.sohu.health.qanda;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.TestSupport;
import com.sohu.health.me.AccountActivity;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.sqlite.ConversationDBAdapter;
import com.sohu.health.sqlite.QuestionListDBAdapter;
import com.sohu.health.stubserver.Files;
import com.sohu.health.stubserver.Qanda;
import com.sohu.health.stubserver.ReplacementServer;
import com.sohu.health.util.AudioHelper;
import com.sohu.health.util.BitmapHelper;
import com.sohu.health.util.FileUtil;
import com.sohu.health.util.HashAlgorithms;
import com.sohu.health.util.ImagePickerActivity;
import com.sohu.health.util.StatusHelper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Q&A jobs Q1-Q12 (JOBS.md), run from the app's screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class QandaTest {

    /**
     * Bytes used as a voice clip, both for the server's sendAudio and for the file Microphone
     * writes. The tests only check that files exist.
     */
    private static final byte[] VOICE = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Counter for new mobile numbers. It starts at 13000000000 plus nanoTime modulo 900000000, and
     * mobile() takes the next value on each call, so no two users of one run share a number.
     */
    private static long nextMobile = 13000000000L + System.nanoTime() % 900000000L;

    /**
     * The fake backend for this test, from TestSupport.freshApp.
     */
    private ReplacementServer server;
    /**
     * The application context, used for stores, notifications and starting screens.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A question pushed by another user shows in the list with an unread count and opens a
     * conversation in which the question can be accepted or refused.
     */
    @Test
    public void q1PushedQuestionShowsInTheListWithItsBadgeAndOpens() throws Exception {
        login();
        String other = user();
        MainActivity main = qandaTab();
        server.qanda.ask(other, "头疼怎么办\n第二行");
        // The '|' that collect adds after each text shows the row's text ends after the first line
        // of the question.
        TestSupport.idleUntil(() -> shown(main).contains("头疼怎么办|"), 5000);
        View row = row(main, R.id.list_question, "头疼怎么办");
        // One unread message, and a line ending in 询问 that names who asked.
        assertEquals("1", text(row, R.id.tv_question_num_unread));
        assertTrue(text(row, R.id.tv_question_another).endsWith("询问"));
        row.performClick();
        ConversationActivity conv = (ConversationActivity) TestSupport.followNext(5000);
        // An unaccepted question opens with the title 新问题 and with the accept and refuse bar
        // shown.
        assertEquals("新问题", conv.getTitle().toString());
        assertEquals(View.VISIBLE, conv.findViewById(R.id.ly_choose).getVisibility());
    }

    /**
     * Asking keeps an unsent text as a draft when left by back, allows at most three tags, and
     * sends the question on to other users.
     */
    @Test
    public void q2AskWithAtMostThreeTagsAndADraftReachesTheOtherUsers() throws Exception {
        String me = login();
        String other = user();
        MainActivity main = qandaTab();
        AskActivity ask = ask(main);
        ((EditText) ask.findViewById(R.id.edit_new_question)).setText("草稿");
        // Back with text in the box asks whether to keep it. The confirm keeps the draft and
        // closes the screen, and the next ask screen shows it again.
        ask.onBackPressed();
        confirm();
        assertTrue(ask.isFinishing());
        ask = ask(main);
        assertEquals("草稿", text(ask.getWindow().getDecorView(), R.id.edit_new_question));
        ((EditText) ask.findViewById(R.id.edit_new_question)).setText("感冒发烧吃什么药");
        ask.findViewById(R.id.btn_ask_add_label).performClick();
        for (String tag : new String[]{"感冒", "发烧", "咳嗽", "头痛"}) {
            row(ask, R.id.gv_ask_label, tag).performClick();
        }
        // Four tags chosen: accepting only toasts the limit and leaves the tag panel open.
        ask.findViewById(R.id.btn_ask_label_accept).performClick();
        assertEquals("标签不能超过三个！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, ask.findViewById(R.id.ly_ask_add_label).getVisibility());
        row(ask, R.id.gv_ask_label, "咳嗽").performClick();
        row(ask, R.id.gv_ask_label, "头痛").performClick();
        ask.findViewById(R.id.btn_ask_label_accept).performClick();
        assertEquals(View.GONE, ask.findViewById(R.id.ly_ask_add_label).getVisibility());
        // With 咳嗽 and 头痛 dropped, the second tag shown is 发烧 and the third tag view is hidden.
        assertEquals("发烧", text(ask.getWindow().getDecorView(), R.id.tv_question_tag_2));
        assertEquals(View.GONE, ask.findViewById(R.id.tv_question_tag_3).getVisibility());
        // Tags chosen but not accepted go again when the panel is left by back or by quit.
        ask.findViewById(R.id.btn_ask_add_label).performClick();
        // Tags chosen and then left by back or by quit are not added, so the third tag stays
        // hidden.
        row(ask, R.id.gv_ask_label, "咳嗽").performClick();
        row(ask, R.id.gv_ask_label, "头痛").performClick();
        ask.onBackPressed();
        ask.findViewById(R.id.btn_ask_add_label).performClick();
        row(ask, R.id.gv_ask_label, "失眠").performClick();
        ask.findViewById(R.id.btn_ask_label_quit).performClick();
        assertEquals(View.GONE, ask.findViewById(R.id.tv_question_tag_3).getVisibility());
        // The menu button sends the question. The screen finishes after the success toast.
        ask.findViewById(R.id.btn_menu).performClick();
        TestSupport.idleUntil(ask::isFinishing, 5000);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // The main screen is handed the ask screen's OK result, as when it comes back from it, and
        // shows its own success dialog.
        shadowOf(main).receiveResult(new Intent(main, AskActivity.class), Activity.RESULT_OK, null);
        assertTrue(dialogShows("发送成功！"));

        String q = server.qanda.lastQuestionOf(me);
        // The server stored exactly the two accepted tags, in the order chosen.
        assertEquals(java.util.Arrays.asList("感冒", "发烧"), server.qanda.tagsOf(q));
        TestSupport.idleUntil(() -> shown(main).contains("名用户已收到"), 5000);
        // The other user's IM queue holds a message that carries the question's id.
        assertTrue(server.im.peek(other).toString().contains(q));
    }

    /**
     * Accepting a pushed question opens the chat with a greeting. Refusing one toasts, closes the
     * screen and removes the question from the local list.
     */
    @Test
    public void q3AcceptOpensTheChatAndRefuseRemovesTheQuestion() throws Exception {
        String me = login();
        String other = user();
        MainActivity main = qandaTab();
        String q = server.qanda.ask(other, "失眠怎么办");
        String q2 = server.qanda.ask(other, "牙疼怎么办");
        TestSupport.idleUntil(() -> shown(main).contains("牙疼怎么办"), 5000);
        ConversationActivity conv = open(main, "失眠怎么办");
        conv.findViewById(R.id.btn_qanda_accept).performClick();
        confirm();
        // After the confirm the editor shows and the accept bar hides. The server then holds a
        // conversation of this question with this user.
        TestSupport.idleUntil(() -> conv.findViewById(R.id.ly_editor).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, conv.findViewById(R.id.ly_choose).getVisibility());
        assertNotNull(server.qanda.conversationOf(q, me));
        assertTrue(shown(conv).contains("您已经成功接受用户"));

        ConversationActivity refused = open(main, "牙疼怎么办");
        refused.findViewById(R.id.btn_qanda_reject).performClick();
        confirm();
        assertEquals("已拒绝", ShadowToast.getTextOfLatestToast());
        TestSupport.idleUntil(refused::isFinishing, 5000);
        // No stored row is left for the refused question.
        assertEquals(0, new QuestionListDBAdapter(app).selectByQuestionID(q2).getCount());
    }

    /**
     * A sent text shows at once with its resend icon. The icon goes when the server's echo
     * arrives, and the partner's answer then appears in the same chat.
     */
    @Test
    public void q4TextChatEchoClearsTheSendingStateAndThePartnerAnswers() throws Exception {
        String me = login();
        String[] c = answering(me);
        String[] other = answering(me, "眼睛干涩");
        ConversationActivity conv = open(qandaTab(), "胃疼怎么办");
        // A downloaded voice of another conversation leaves this chat and its partner as they are.
        server.qanda.sendAudio(other[0], other[2], VOICE, 7);
        // A partner's voice is stored with author type 100 and transfer status 1 once received.
        // Idling the main looper runs any screen update it could cause.
        TestSupport.idleUntil(() -> last(other[2]).getAuthor_type() == 100 && last(other[2]).getTransferStatus() == 1,
                5000);
        ShadowLooper.idleMainLooper();
        // The voice of the other conversation, shown as 7'', must not appear in this chat.
        assertFalse(shown(conv).contains("7''"));
        ((EditText) conv.findViewById(R.id.et_qanda_send_content)).setText("多喝热水");
        // The server holds the echo back until the sending state has been seen.
        synchronized (server.im) {
            // While server.im is locked the echo cannot come, so the row shows the resend icon of
            // an unsent message.
            conv.findViewById(R.id.btn_qanda_send).performClick();
            TestSupport.idleUntil(() -> shown(conv).contains("多喝热水"), 2000);
            View mine = row(conv, R.id.list_conversation, "多喝热水");
            assertEquals(View.VISIBLE, mine.findViewById(R.id.iv_conv_resend).getVisibility());
        }
        // Once the lock is released the echo arrives and the resend icon of that row is hidden.
        TestSupport.idleUntil(() -> row(conv, R.id.list_conversation, "多喝热水")
                .findViewById(R.id.iv_conv_resend).getVisibility() == View.GONE, 5000);
        assertTrue(server.qanda.chats(c[2]).toString().contains("多喝热水"));
        server.qanda.chat(c[0], c[2], "好的谢谢");
        TestSupport.idleUntil(() -> shown(conv).contains("好的谢谢"), 5000);
    }

    /**
     * A picked image is scaled, uploaded and sent. A received image is stored as a thumbnail, and
     * the viewer downloads it in full size.
     */
    @Test
    public void q5ImagesAreUploadedSentReceivedAndViewedLarge() throws Exception {
        String me = login();
        String[] c = answering(me);
        ConversationActivity conv = open(qandaTab(), "胃疼怎么办");
        // The recorder hides the edit box, which gives up the focus: with no view focused the buttons still act.
        conv.findViewById(R.id.btn_qanda_send_audio).performClick();
        // The recorder hid the edit box, and focus is cleared as a device would clear it. The
        // second tap must still close the recorder.
        shadowOf(conv).setCurrentFocus(null);
        conv.findViewById(R.id.btn_qanda_send_audio).performClick();
        assertEquals(View.GONE, conv.findViewById(R.id.ly_recorder).getVisibility());
        conv.findViewById(R.id.btn_qanda_send_image).performClick();
        // The image button starts ImagePickerActivity. The result below hands back one picked
        // file.
        Intent pick = shadowOf((android.app.Application) app).getNextStartedActivity();
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        File picked = new File(app.getCacheDir(), "picked.png");
        // An 800-pixel PNG from the server's Files helper, written to the cache dir as the picked
        // picture.
        java.nio.file.Files.write(picked.toPath(), Files.circlePng(800, 0xCC3333));
        Intent result = new Intent().putExtra("paths", new java.util.ArrayList<>(java.util.Collections.singletonList(
                picked.getPath()))).putExtra("send_original_image", false);
        shadowOf(conv).receiveResult(pick, Activity.RESULT_OK, result);
        // The server's chat now holds a message whose JSON type is -2, the image sent.
        TestSupport.idleUntil(() -> server.qanda.chats(c[2]).toString().contains("\"type\":-2"), 10000);
        TestSupport.idleUntil(() -> last(c[2]).getTransferStatus() == 1, 5000);
        // The stored content of a sent image is its url on the server. Its large copy must exist
        // on the device under the id taken from that url.
        String sent = last(c[2]).getContent();
        assertTrue(sent, server.qanda.chats(c[2]).toString().contains(sent));
        assertTrue(new File(largeImage(sent)).exists());
        TestSupport.idleUntil(() -> lastRow(conv).findViewById(R.id.iv_conv_resend).getVisibility() == View.GONE,
                2000);

        // A 1000-pixel image from the partner, stored with author type 100.
        server.qanda.sendImage(c[0], c[2], Files.circlePng(1000, 0x3333CC));
        TestSupport.idleUntil(() -> last(c[2]).getAuthor_type() == 100, 5000);
        String url = last(c[2]).getContent();
        // The thumbnail path is the large image path with "large" replaced by "thumbnail". It
        // exists once the download is done.
        TestSupport.idleUntil(() -> new File(largeImage(url).replace("large", "thumbnail")).exists(), 10000);
        lastRow(conv).findViewById(R.id.iv_conv_image).performClick();
        Activity viewer = TestSupport.followNext(5000);
        // The viewer's download button fetches the large image and toasts 下载完成 when finished.
        viewer.findViewById(R.id.btn_download_large_image).performClick();
        TestSupport.idleUntil(() -> "下载完成".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(new File(largeImage(url)).exists());
    }

    /**
     * With the IM channel closed no echo comes back. Text, image and voice still reach the server
     * and are stored as sent, and reopening the chat leaves nothing to resend.
     */
    @Test
    @Config(shadows = Microphone.class)
    public void resentTextImageAndVoiceAreStoredAsSentWithoutTheirEcho() throws Exception {
        String me = login();
        String[] c = answering(me);
        MainActivity main = qandaTab();
        ConversationActivity conv = open(main, "胃疼怎么办");
        // The IM channel is down while the server is reachable: no echo comes to mark a message as sent.
        com.avos.avoscloud.im.v2.AVIMClient.getInstance(me).close(null);
        TestSupport.idleUntil(() -> !server.im.isOpen(me), 2000);
        ((EditText) conv.findViewById(R.id.et_qanda_send_content)).setText("多喝热水");
        conv.findViewById(R.id.btn_qanda_send).performClick();
        TestSupport.idleUntil(() -> server.qanda.chats(c[2]).toString().contains("多喝热水"), 5000);

        conv.findViewById(R.id.btn_qanda_send_image).performClick();
        Intent pick = shadowOf((android.app.Application) app).getNextStartedActivity();
        File picked = new File(app.getCacheDir(), "picked.png");
        java.nio.file.Files.write(picked.toPath(), Files.circlePng(400, 0xCC3333));
        shadowOf(conv).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("paths",
                new java.util.ArrayList<>(java.util.Collections.singletonList(picked.getPath()))));
        // An image counts as uploaded once its stored content is an http url.
        TestSupport.idleUntil(() -> last(c[2]).getContent().startsWith("http"), 10000);

        conv.findViewById(R.id.btn_qanda_send_audio).performClick();
        View record = conv.findViewById(R.id.btn_record);
        // Pressing the record button starts the recorder, which Microphone makes write a clip.
        // Releasing it after at least one second keeps the clip.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TestSupport.idleUntil(() -> conv.getAudioSec() >= 1f, 10000);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        conv.findViewById(R.id.btn_qanda_send).performClick();
        // The voice is sent once its stored url is an http url.
        TestSupport.idleUntil(() -> last(c[2]).getUrl().startsWith("http"), 10000);

        // Opened again, the chat resends what is still unsent; afterwards nothing is left to resend.
        open(main, "胃疼怎么办");
        // Every stored message of the conversation must end up with transfer status 1.
        TestSupport.idleUntil(() -> unsent(c[2]) == 0, 5000);
    }

    /** The microphone: a recorder that, once started, has written a clip where it was told to. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Records by first doing what ShadowMediaRecorder does, then writing VOICE to the output
         * path, so a started recording always leaves a file.
         */
        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                java.nio.file.Files.write(new File(getOutputPath()).toPath(), VOICE);
            } catch (java.io.IOException e) {
                // A write failure is rethrown unchecked, because start cannot declare IOException.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Voice: recorded while the button is held, previewed, sent with its length as text, then
     * received and played with an animated icon, also after the screen has been stopped and
     * restarted.
     */
    @Test
    @Config(shadows = Microphone.class)
    public void q6VoiceIsRecordedPreviewedSentReceivedAndPlayed() throws Exception {
        // Every source the MediaPlayer shadow opens plays for 300 ms with no prepare delay, so
        // playback ends within the waits below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        String me = login();
        String[] c = answering(me);
        ConversationActivity conv = open(qandaTab(), "胃疼怎么办");
        conv.findViewById(R.id.btn_qanda_send_audio).performClick();
        View record = conv.findViewById(R.id.btn_record);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        TestSupport.idleUntil(() -> conv.getAudioSec() >= 1f, 10000);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // A recording of one second shows its length as 1'' on the guide.
        assertEquals("说话结束 1''", text(conv.getWindow().getDecorView(), R.id.tv_press_guide));
        conv.findViewById(R.id.btn_play).performClick();
        TestSupport.idleUntil(() -> AudioPlayer.getInstance(app).isPlaying(), 2000);
        // The preview plays and ends within the 300 ms clip length.
        TestSupport.idleUntil(() -> !AudioPlayer.getInstance(app).isPlaying(), 2000);
        conv.findViewById(R.id.btn_qanda_send).performClick();
        TestSupport.idleUntil(() -> last(c[2]).getTransferStatus() == 1 && last(c[2]).getUrl().startsWith("http"), 10000);
        assertEquals("1''", last(c[2]).getContent());
        // The voice file is stored locally under the id taken from its server url.
        assertTrue(new File(AudioHelper.getAudioPath(app, FileUtil.getIdFormPathOrUrl(last(c[2]).getUrl()))).exists());

        // A received 3-byte clip of 3 seconds. A tap on its icon plays it, and the icon animates
        // only while it plays.
        server.qanda.sendAudio(c[0], c[2], new byte[]{9, 8, 7}, 3);
        TestSupport.idleUntil(() -> last(c[2]).getAuthor_type() == 100 && last(c[2]).getTransferStatus() == 1, 5000);
        ImageView icon = (ImageView) lastRow(conv).findViewById(R.id.iv_conv_image);
        icon.performClick();
        TestSupport.idleUntil(() -> AudioPlayer.getInstance(app).isPlaying(), 2000);
        assertTrue(icon.getDrawable() instanceof AnimationDrawable);
        TestSupport.idleUntil(() -> !(icon.getDrawable() instanceof AnimationDrawable), 2000);

        // Leaving the app and coming back (onStop releases the player): played again, it ends on screen.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop, restart, start and resume, as when leaving and returning to the app. onStop
        // releases the player, so the next tap must build a new one.
        instrumentation.callActivityOnPause(conv);
        instrumentation.callActivityOnStop(conv);
        instrumentation.callActivityOnRestart(conv);
        instrumentation.callActivityOnStart(conv);
        instrumentation.callActivityOnResume(conv);
        ImageView again = (ImageView) lastRow(conv).findViewById(R.id.iv_conv_image);
        again.performClick();
        TestSupport.idleUntil(() -> again.getDrawable() instanceof AnimationDrawable, 2000);
        TestSupport.idleUntil(() -> !(again.getDrawable() instanceof AnimationDrawable), 2000);
    }

    /**
     * The asker adopts through menu item 1 and the answerer ends through item 2. The server
     * records each state and the partner gets the close message through IM.
     */
    @Test
    public void q7AskerAdoptsAndAnswererEndsBothClosedThroughIm() throws Exception {
        String me = login();
        String other = user();
        String q = server.qanda.ask(me, "腰疼怎么办");
        String c = server.qanda.accept(other, q);
        String[] c2 = answering(me);
        TestSupport.idleUntil(() -> !new QuestionListDBAdapter(app).getUserIdByConversation(c, q).isEmpty(), 5000);
        MainActivity main = qandaTab();
        ConversationActivity conv = open(main, "腰疼怎么办");
        conv.findViewById(R.id.btn_menu).performClick();
        conv.findViewById(R.id.btn_conv_menu_1).performClick();
        confirm();
        TestSupport.idleUntil(() -> conv.findViewById(R.id.tv_close_prompt).getVisibility() == View.VISIBLE, 5000);
        assertEquals(Qanda.ADOPTED, server.qanda.conversationState(c));
        // The partner's IM queue gets a close message with sequence -2.
        assertTrue(server.im.peek(other).toString().contains("\"sequence\":-2"));
        assertEquals("已成功结束", ShadowToast.getTextOfLatestToast());

        ConversationActivity answer = open(main, "胃疼怎么办");
        answer.findViewById(R.id.btn_menu).performClick();
        // For the answerer only the second item is shown, and it reads 结束对话.
        assertEquals(View.GONE, answer.findViewById(R.id.btn_conv_menu_1).getVisibility());
        assertEquals("结束对话", text(answer.getWindow().getDecorView(), R.id.btn_conv_menu_2));
        answer.findViewById(R.id.btn_conv_menu_2).performClick();
        confirm();
        TestSupport.idleUntil(() -> answer.findViewById(R.id.tv_close_prompt).getVisibility() == View.VISIBLE, 5000);
        assertEquals(Qanda.ENDED, server.qanda.conversationState(c2[2]));
    }

    /**
     * Each conversation's messages raise a notification whose id is HashAlgorithms.additiveHash of
     * the conversation id. Tapping one opens that conversation, and the notifications are then
     * cleared.
     */
    @Test
    public void q8MessageNotificationsOpenTheirOwnConversationsAndAreCleared() throws Exception {
        String me = login();
        String[] c = answering(me);
        String other = user();
        String q = server.qanda.ask(me, "腰疼怎么办");
        String mine = server.qanda.accept(other, q);
        TestSupport.idleUntil(() -> !new QuestionListDBAdapter(app).getUserIdByConversation(mine, q).isEmpty(), 5000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        server.qanda.chat(other, mine, "多久了");
        // The first notification, for my question's chat.
        TestSupport.idleUntil(() -> shadowOf(nm).getNotification(HashAlgorithms.additiveHash(mine)) != null, 5000);
        server.qanda.chat(c[0], c[2], "在吗");
        int id = HashAlgorithms.additiveHash(c[2]);
        TestSupport.idleUntil(() -> shadowOf(nm).getNotification(id) != null, 5000);
        Notification n = shadowOf(nm).getNotification(id);
        assertTrue(shadowOf(n).getContentTitle().toString().endsWith("发来消息"));

        // The older notice opens my question's chat, where I may adopt the answer.
        shadowOf(nm).getNotification(HashAlgorithms.additiveHash(mine)).contentIntent.send();
        // focused() gives the opened screen a focused view, as on a device.
        ConversationActivity asked = focused((ConversationActivity) TestSupport.followNext(5000));
        TestSupport.idleUntil(() -> shown(asked).contains("多久了"), 2000);
        asked.findViewById(R.id.btn_menu).performClick();
        // My own question's chat offers the adopt item.
        assertEquals(View.VISIBLE, asked.findViewById(R.id.btn_conv_menu_1).getVisibility());
        n.contentIntent.send();
        ConversationActivity conv = (ConversationActivity) TestSupport.followNext(5000);
        TestSupport.idleUntil(() -> shown(conv).contains("在吗"), 2000);
        // After both notifications are opened none is left, and the list row shows no unread
        // count.
        assertEquals(0, shadowOf(nm).size());
        View row = row(qandaTab(), R.id.list_question, "胃疼怎么办");
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_question_num_unread).getVisibility());
    }

    /**
     * The history screens list my questions and answers from the server. A conversation opened
     * from there is fetched from the server, since nothing of it is stored on this phone.
     */
    @Test
    public void q9HistoryListsQuestionsAndAnswersAndOpensAConversationFromTheServer() throws Exception {
        String mobile = mobile();
        String me = server.accounts.addUser(mobile, "123456");
        String other = user();
        String c = server.qanda.accept(me, server.qanda.ask(other, "膝盖疼怎么办"));
        server.qanda.chat(other, c, "跑步后更疼");
        server.qanda.sendAudio(me, c, VOICE, 3);
        // The partner ends the conversation before this phone logs in, so it must open closed.
        server.qanda.end(other, c);
        server.qanda.ask(me, "鼻炎怎么办");
        // Waits until the server has delivered what it sent, so that take removes all of it from
        // this user's queue.
        server.qanda.awaitDelivered();
        server.im.take(me); // taken on another phone: nothing of it is stored on this one
        login(mobile);
        MainActivity main = (MainActivity) TestSupport.launch(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btn_tab_me).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.tv_me_tab_questions).performClick();
        Activity questions = TestSupport.followNext(5000);
        // A question nobody took shows 暂无人应答. An answer that was not adopted shows 答案未被采纳.
        TestSupport.idleUntil(() -> shown(questions).contains("鼻炎怎么办|暂无人应答"), 5000);
        main.findViewById(R.id.tv_me_tab_answers).performClick();
        Activity answers = TestSupport.followNext(5000);
        TestSupport.idleUntil(() -> shown(answers).contains("膝盖疼怎么办|答案未被采纳"), 5000);
        ConversationActivity conv;
        synchronized (server.qanda) { // the server answers once the screen has been laid out, as on a phone
            row(answers, R.id.rv_history, "膝盖疼怎么办").findViewById(R.id.tv_item_user_1).performClick();
            conv = (ConversationActivity) TestSupport.followNext(5000);
            // While server.qanda is locked the screen is left 500 ms of main looper time to lay
            // itself out before any answer comes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        TestSupport.idleUntil(() -> shown(conv).contains("跑步后更疼"), 5000);
        // The voice row shows as 3'' with its icon, and the close prompt is visible because the
        // chat ended.
        assertNotNull(row(conv, R.id.list_conversation, "3''").findViewById(R.id.iv_conv_image));
        assertEquals(View.VISIBLE, conv.findViewById(R.id.tv_close_prompt).getVisibility());
    }

    /**
     * A long press deletes only conversations that have finished, and a question others took is
     * deleted by its question id without touching rows of other questions.
     */
    @Test
    public void q10OnlyFinishedConversationsAreDeleted() throws Exception {
        String me = login();
        answering(me);
        String[] done = answering(me, "眼睛干涩");
        server.qanda.end(done[0], done[2]);
        server.qanda.awaitDelivered();
        TestSupport.idleUntil(() -> new QuestionListDBAdapter(app).isClosed(done[2]), 5000);
        MainActivity main = qandaTab();
        row(main, R.id.list_question, "胃疼怎么办").performLongClick();
        confirm();
        // The open conversation is refused with a toast.
        assertEquals("对话未结束，不能删除", ShadowToast.getTextOfLatestToast());
        // The long press is consumed, so its release does not open the conversation.
        assertTrue(row(main, R.id.list_question, "眼睛干涩").performLongClick()); // its release opens nothing
        confirm();
        TestSupport.idleUntil(() -> !shown(main).contains("眼睛干涩"), 2000);
        assertTrue(shown(main).contains("胃疼怎么办"));

        // A question others took has no conversation: only its row goes, not the other rows without one.
        String taken = server.qanda.ask(user(), "脚踝扭伤");
        // Qanda.MAX_ANSWERERS other users accept the question, which fills it, so it is closed on
        // this phone with no conversation.
        for (int i = 0; i < Qanda.MAX_ANSWERERS; i++) {
            server.qanda.accept(user(), taken);
        }
        String pending = server.qanda.ask(user(), "耳鸣怎么办");
        server.qanda.awaitDelivered();
        // The empty conversation id makes isClosed look the question up by its id.
        TestSupport.idleUntil(() -> new QuestionListDBAdapter(app).isClosed("", taken) // by question id
                && new QuestionListDBAdapter(app).selectByQuestionID(pending).getCount() == 1, 5000);
        row(main, R.id.list_question, "脚踝扭伤").performLongClick();
        confirm();
        TestSupport.idleUntil(() -> !shown(main).contains("脚踝扭伤"), 2000);
        // The pending question, which also has no conversation, keeps its single row.
        assertEquals(1, new QuestionListDBAdapter(app).selectByQuestionID(pending).getCount());
    }

    /**
     * A conversation left open on the server is stored again at login with its messages and opens
     * with the editor shown.
     */
    @Test
    public void q11UnfinishedConversationsAreRestoredAtLogin() throws Exception {
        String mobile = mobile();
        String me = server.accounts.addUser(mobile, "123456");
        String other = user();
        String c = server.qanda.accept(other, server.qanda.ask(me, "头晕怎么办"));
        server.qanda.chat(other, c, "多久了");
        server.qanda.awaitDelivered();
        // take empties this user's IM queue, so the message can reach the phone only through the
        // restore at login.
        server.im.take(me);
        login(mobile);
        TestSupport.idleUntil(() -> stored(c, "多久了"), 5000);
        ConversationActivity conv = open(qandaTab(), "头晕怎么办");
        assertTrue(shown(conv).contains("多久了"));
        assertEquals(View.VISIBLE, conv.findViewById(R.id.ly_editor).getVisibility());
    }

    /**
     * An anonymous first start gets a team conversation with a link to sign up. A logged-in user
     * whose stored version code is lower than the app's gets a welcome conversation at the next
     * start.
     */
    @Test
    public void q12TeamWelcomeAtFirstStartAndAfterAnUpgradeOfALoggedInUser() throws Exception {
        TestSupport.launchApp();
        TestSupport.followNext(5000);
        // The first start stores the id of the team question once it is set up.
        TestSupport.idleUntil(() -> StatusSP.getInstance(app).getHealthPlusQuestionId().length() > 0, 5000);
        String anonymous = AccountSP.getInstance(app).getAccount().mUserId;
        ConversationActivity conv = open(qandaTab(), "医加团队");
        assertEquals("医加团队", conv.getTitle().toString());
        // The team chat has no menu button.
        assertEquals(View.GONE, conv.findViewById(R.id.btn_menu).getVisibility());
        assertTrue(shown(conv).contains(" 前去注册"));
        server.qanda.chat(Qanda.TEAM_USER_ID, server.qanda.teamConversationOf(anonymous), "有问题随时问我们");
        TestSupport.idleUntil(() -> shown(conv).contains("有问题随时问我们"), 5000);

        String me = login();
        // Storing a version code one below the current one makes the next start look like an
        // upgrade.
        StatusSP.getInstance(app).putOldVersionCode(StatusHelper.getVersionCode(app) - 1);
        TestSupport.launchApp();
        TestSupport.followNext(5000);
        // Exactly one stored row for this user's team conversation.
        TestSupport.idleUntil(() -> new QuestionListDBAdapter(app).selectByConversationID(
                String.valueOf(server.qanda.teamConversationOf(me))).getCount() == 1, 5000);
        assertTrue(shown(open(qandaTab(), "医加团队")).contains("欢迎使用医加问答"));
    }

    /**
     * The server's timeout warning is stored without closing the chat. Each close code stores its
     * own closing text and marks its conversation closed, and only the code of the open chat
     * closes its screen.
     */
    @Test
    public void closeCodesAndTheTimeoutWarningReachTheConversation() throws Exception {
        String me = login();
        String[] ended = answering(me);
        String[] adopted = answering(me);
        String[] thanked = answering(me);
        String[] timedOut = answering(me, "手麻怎么办");
        server.qanda.warnTimeout(ended[2]);
        // The warning is stored as the newest message, and the conversation stays open.
        TestSupport.idleUntil(() -> last(ended[2]).getContent().startsWith("对话时间将在超过系统默认时间后自动关闭"), 5000);
        assertFalse(new QuestionListDBAdapter(app).isClosed(ended[2]));
        ConversationActivity conv = open(qandaTab(), "手麻怎么办");
        server.qanda.end(ended[0], ended[2]);
        server.qanda.adopt(adopted[0], adopted[2]);
        server.qanda.thank(thanked[0], thanked[2]);
        server.qanda.awaitDelivered();
        // Waits for the last of the three closes to be stored. The closes were sent in order and
        // awaited, which lets the first two be checked after the timeout below.
        TestSupport.idleUntil(() -> new QuestionListDBAdapter(app).isClosed(thanked[2]), 5000);
        // Other chats' ends leave the open one as it is; its own end closes it.
        assertEquals(View.VISIBLE, conv.findViewById(R.id.ly_editor).getVisibility());
        // None of the closing texts, which start with 对方, reached the open chat.
        assertFalse(shown(conv).contains("对方"));
        server.qanda.timeOut(timedOut[2]);
        TestSupport.idleUntil(() -> new QuestionListDBAdapter(app).isClosed(timedOut[2]), 5000);
        TestSupport.idleUntil(() -> conv.findViewById(R.id.tv_close_prompt).getVisibility() == View.VISIBLE, 2000);
        assertEquals("对方已经选择结束本对话", last(ended[2]).getContent());
        assertEquals("对方已结束本对话，并认为您的回答很有帮助", last(adopted[2]).getContent());
        assertEquals("对方已结束本对话，并向您表示了感谢", last(thanked[2]).getContent());
        assertEquals("对话时间已经超过系统默认时间并被结束", last(timedOut[2]).getContent());
        // Each of the three others is also closed in the list store.
        for (String[] c : new String[][]{ended, adopted, thanked}) {
            assertTrue(new QuestionListDBAdapter(app).isClosed(c[2]));
        }
    }

    /**
     * The asker's conversation shows a waiting screen without an editor until someone accepts. The
     * accept message, with sequence 1, turns that screen into the chat.
     */
    @Test
    public void sequenceOneTurnsTheAskersWaitingScreenIntoTheChat() throws Exception {
        String me = login();
        MainActivity main = qandaTab();
        AskActivity ask = ask(main);
        ((EditText) ask.findViewById(R.id.edit_new_question)).setText("咽喉痛怎么办");
        ask.findViewById(R.id.btn_menu).performClick();
        TestSupport.idleUntil(ask::isFinishing, 5000);
        ConversationActivity conv = open(main, "咽喉痛怎么办");
        assertEquals("暂无回答", conv.getTitle().toString());
        assertEquals(View.GONE, conv.findViewById(R.id.ly_editor).getVisibility());
        server.qanda.accept(user(), server.qanda.lastQuestionOf(me));
        TestSupport.idleUntil(() -> conv.findViewById(R.id.ly_editor).getVisibility() == View.VISIBLE, 5000);
        // The title becomes the answerer's masked number.
        assertTrue(conv.getTitle().toString().contains("****"));
        assertTrue(shown(conv).contains("您的问题已经被用户"));
    }

    /**
     * An anonymous user can ask but is sent to sign up to see answers, to ask again and to read
     * new replies.
     */
    @Test
    public void anonymousUserIsAskedToSignUp() throws Exception {
        TestSupport.launchApp();
        TestSupport.followNext(5000);
        TestSupport.idleUntil(() -> AccountSP.getInstance(app).getAccount() != null, 5000);
        String me = AccountSP.getInstance(app).getAccount().mUserId;
        // The anonymous account must have an open IM channel before asking.
        TestSupport.idleUntil(() -> server.im.isOpen(me), 5000);
        MainActivity main = qandaTab();
        AskActivity ask = ask(main);
        ((EditText) ask.findViewById(R.id.edit_new_question)).setText("孩子咳嗽怎么办");
        ask.findViewById(R.id.btn_menu).performClick();
        TestSupport.idleUntil(ask::isFinishing, 5000);
        shadowOf(main).receiveResult(new Intent(main, AskActivity.class), Activity.RESULT_OK, null);
        assertTrue(dialogShows("注册登陆后才可以查看"));
        TestSupport.idleUntil(() -> shown(main).contains("孩子咳嗽怎么办"), 5000);
        main.findViewById(R.id.add_new_question).performClick();
        assertTrue(dialogShows("注册登录后才能接着问哦"));
        confirm();
        // Confirming the dialog starts the account screen with the action "signup".
        assertEquals("signup", shadowOf(main).getNextStartedActivity().getStringExtra("action"));

        String[] c = answering(me, "发烧39度");
        server.qanda.chat(c[0], c[2], "怎么样了");
        TestSupport.idleUntil(() -> "怎么样了".equals(last(c[2]).getContent()), 5000);
        open(main, "发烧39度");
        // Opening a conversation with a reply shows a dialog saying a new reply has come.
        assertTrue(dialogShows("有新回复！"));
    }

    /**
     * A voice whose download breaks off partway must leave no file, so a later tap downloads it
     * again.
     */
    @Test
    public void voiceCutOffPartwayIsNotKeptAsDownloaded() throws Exception {
        String me = login();
        String[] c = answering(me);
        // The voice's host sends the start of the clip, then the connection drops.
        ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The thread reads the request and answers with a chunked response that announces a chunk
        // of 0x400 bytes but sends only 10. The try block then closes the socket.
        new Thread(() -> {
            try (Socket s = host.accept()) {
                s.getInputStream().read(new byte[8192]);
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n0123456789"
                        .getBytes(StandardCharsets.US_ASCII));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        // The clip's url points at that socket, with the file name cut.aac.
        String url = "http://127.0.0.1:" + host.getLocalPort() + "/files/cut.aac";
        JsonObject attrs = new JsonObject();
        attrs.addProperty("sequence", 2);
        attrs.addProperty("chat_data", "3''");
        attrs.addProperty("url", url);
        attrs.addProperty("question_id", c[1]);
        attrs.addProperty("from_mobile_num", "");
        attrs.addProperty("from_user_name", "匿名用户");
        // A voice message of type -3 delivered straight through IM, with the attributes a
        // partner's voice carries. The app then tries to download the clip.
        server.im.deliver(me, server.im.message(c[2], c[0], -3, "", url, attrs));
        // The message itself is stored as received with its text 3'', even though its download
        // failed.
        TestSupport.idleUntil(() -> last(c[2]) != null && "3''".equals(last(c[2]).getContent())
                && last(c[2]).getTransferStatus() == 1, 5000);
        host.close();
        assertFalse(new File(AudioHelper.getAudioPath(app, "cut")).exists()); // a tap downloads it again
    }

    // ------------------------------------------------------------------------------------------------ helpers

    private String[] answering(String me) throws Exception {
        // The default question for tests that answer once.
        return answering(me, "胃疼怎么办");
    }

    /** Another user asks and I accept through the server; {other, question id, conversation id} once the
     *  opening message has reached my list. */
    private String[] answering(String me, String body) throws Exception {
        String other = user();
        String q = server.qanda.ask(other, body);
        String c = server.qanda.accept(me, q);
        TestSupport.idleUntil(() -> !new QuestionListDBAdapter(app).getUserIdByConversation(c, q).isEmpty(), 5000);
        return new String[]{other, q, c};
    }

    /** The newest stored message of the conversation, or null. */
    private ConversationItem last(String conversationId) {
        // selectBeforeTime before Long.MAX_VALUE with a limit of 1 reads the single newest
        // message. An empty cursor gives null.
        ConversationDBAdapter db = new ConversationDBAdapter(app);
        Cursor cursor = db.selectBeforeTime(conversationId, Long.MAX_VALUE, 1);
        ConversationItem item = cursor.moveToFirst() ? db.getItem(cursor) : null;
        cursor.close();
        return item;
    }

    /** How many stored messages of the conversation are not yet marked as sent. */
    private int unsent(String conversationId) {
        // Counts messages with transfer status 0 among the newest 100.
        ConversationDBAdapter db = new ConversationDBAdapter(app);
        Cursor cursor = db.selectBeforeTime(conversationId, Long.MAX_VALUE, 100);
        int count = 0;
        while (cursor.moveToNext()) {
            count += db.getItem(cursor).getTransferStatus() == 0 ? 1 : 0;
        }
        cursor.close();
        return count;
    }

    /**
     * True once any of the newest 100 messages has exactly this content. The loop stops at the
     * first match.
     */
    private boolean stored(String conversationId, String content) {
        ConversationDBAdapter db = new ConversationDBAdapter(app);
        Cursor cursor = db.selectBeforeTime(conversationId, Long.MAX_VALUE, 100);
        boolean found = false;
        while (!found && cursor.moveToNext()) {
            found = db.getItem(cursor).getContent().equals(content);
        }
        cursor.close();
        return found;
    }

    /**
     * The local path of a conversation's large image, named by the id FileUtil takes from the url.
     */
    private String largeImage(String url) {
        return BitmapHelper.getInstance(app).getImagePath(BitmapHelper.IMAGE_TYPE_CONVERSATION_LARGE,
                FileUtil.getIdFormPathOrUrl(url));
    }

    /** The conversation screen's last row, after a layout pass. */
    private static View lastRow(ConversationActivity conv) {
        // Idling first runs pending layout, so the last child is the row of the newest message.
        ShadowLooper.idleMainLooper();
        ViewGroup list = (ViewGroup) conv.findViewById(R.id.list_conversation);
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** Taps the question list's row showing the text and follows to the conversation it opens. */
    private ConversationActivity open(MainActivity main, String text) throws Exception {
        // Waits for the text to be shown, then taps the first row that holds it.
        TestSupport.idleUntil(() -> shown(main).contains(text), 5000);
        row(main, R.id.list_question, text).performClick();
        return focused((ConversationActivity) TestSupport.followNext(5000));
    }

    /** On a device the window's first layout gives its first focusable view the focus (targetSdk 22);
     *  Robolectric's getCurrentFocus() stays null unless told. */
    private static <T extends Activity> T focused(T a) {
        // restoreDefaultFocus gives the first focusable view the focus. The shadow is then told
        // which view that is.
        a.getWindow().getDecorView().restoreDefaultFocus();
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
        return a;
    }

    /** The row of the list that shows the text, after a layout pass. */
    private static View row(Activity a, int listId, String text) {
        // A row matches when the texts of its visible views, joined by collect, contain the given
        // text. If none matches, the error lists all the text on the screen.
        ShadowLooper.idleMainLooper();
        ViewGroup list = (ViewGroup) a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            collect(list.getChildAt(i), sb);
            if (sb.toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + shown(a));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only dialogs still showing count, and their text is searched like a screen's.
     */
    private static boolean dialogShows(String text) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && shown(d.getWindow().getDecorView()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Presses the sure button of the confirm dialog shown last. */
    private static void confirm() {
        // Acts on the dialog shown last, so the dialog to confirm must be the newest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_sure).performClick();
    }

    /**
     * Takes the next number of the shared counter.
     */
    private static String mobile() {
        return String.valueOf(nextMobile++);
    }

    /**
     * A new server user with the password "123456". Only its id is returned.
     */
    private String user() {
        return server.accounts.addUser(mobile(), "123456");
    }

    /**
     * Creates a new user with a fresh number and logs it in on the device.
     */
    private String login() throws Exception {
        String mobile = mobile();
        server.accounts.addUser(mobile, "123456");
        return login(mobile);
    }

    /** The app started (anonymous account), then the user logged in through the login screen; its user id. */
    private String login(String mobile) throws Exception {
        // The app is started first, and the anonymous account must exist before the login screen
        // is opened.
        TestSupport.launchApp();
        TestSupport.idleUntil(() -> AccountSP.getInstance(app).getAccount() != null, 5000);
        Activity a = TestSupport.launch(new Intent(app, AccountActivity.class).putExtra("action", "login"));
        ((EditText) a.findViewById(R.id.et_login_account)).setText(mobile);
        ((EditText) a.findViewById(R.id.et_login_password)).setText("123456");
        a.findViewById(R.id.btn_login).performClick();
        // The login counts as done when StatusHelper sees a login and the server sees this user's
        // IM channel open.
        TestSupport.idleUntil(() -> StatusHelper.isLogin(app), 5000);
        String id = AccountSP.getInstance(app).getAccount().mUserId;
        TestSupport.idleUntil(() -> server.im.isOpen(id), 5000);
        // The started activities queued so far are dropped, so that the tests' next followNext
        // sees only the screens they open.
        shadowOf((android.app.Application) app).clearNextStartedActivities();
        return id;
    }

    /**
     * Opens the ask screen from the main screen's button and gives it a focused view.
     */
    private AskActivity ask(MainActivity main) throws Exception {
        main.findViewById(R.id.add_new_question).performClick();
        return focused((AskActivity) TestSupport.followNext(5000));
    }

    /**
     * A new main screen on the Q&A tab, returned once its question list exists.
     */
    private MainActivity qandaTab() throws Exception {
        MainActivity main = (MainActivity) TestSupport.launch(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btn_tab_qanda).performClick();
        TestSupport.idleUntil(() -> main.findViewById(R.id.list_question) != null, 2000);
        return main;
    }

    /**
     * All text visible in the activity's window.
     */
    private static String shown(Activity a) {
        return shown(a.getWindow().getDecorView());
    }

    private static String shown(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    /**
     * Depth first through the tree. A view that is not VISIBLE is skipped with all its children,
     * and each TextView's text is followed by '|' so matches can tell where one text ends.
     */
    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
