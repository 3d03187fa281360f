/*
 * Shows one question-and-answer conversation and lets the user send text, images and recorded
 * audio into it. processIntent reads the launch extras, picks one of four screen states (no
 * answer, choose, closed, chat) and fills ConversationRecyclerViewAdapter from the local
 * ConversationDBAdapter table or from QuestionNetwork. Outgoing messages are first written to the
 * local table as not synced, each with the adapter's newest sequence plus one. The list is then
 * reloaded, and a direct network call (text) or the database adapter's resend calls (images,
 * audio) pass them on. Between onStart and onStop the activity is registered on EventBus, and
 * onEvent reloads the list when a conversation is accepted, gets a message or ends.
 */
package com.sohu.health.qanda;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.base.ToolbarActivity;
import com.sohu.health.me.AccountActivity;
import com.sohu.health.message.MessageNewMessage;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.QuestionNetwork;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.sqlite.ConversationDBAdapter;
import com.sohu.health.sqlite.QuestionListDBAdapter;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.AudioHelper;
import com.sohu.health.util.BitmapHelper;
import com.sohu.health.util.DateFormat;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.FileUtil;
import com.sohu.health.util.HashAlgorithms;
import com.sohu.health.util.ImagePickerActivity;
import com.sohu.health.util.ResizeRelativeLayout;
import com.sohu.health.util.StatusHelper;
import com.sohu.health.util.ToastUtil;
import com.sohu.health.util.UIHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is its own touch listener for the record button, and its onClick handles every
 * button wired in initView.
 */
public class ConversationActivity extends ToolbarActivity implements android.view.View.OnTouchListener {
    /**
     * Handler message code for a root layout resize; arg1 carries BIGGER or SMALLER and arg2 the
     * size of the change in pixels.
     */
    private static final int MSG_RESIZE = 3;
    private static final int BIGGER = 1;
    private static final int SMALLER = 2;
    /**
     * Number of rows asked of the local table per page, both for the first load and for each older
     * page fetched on scrolling up.
     */
    private static final int SIZE = 50;
    /**
     * Screen states for switchState: the asker waits for an answer, an answerer chooses to accept
     * or reject, the conversation is closed, or both sides chat.
     */
    private static final int STATE_NO_ANSWER = 1;
    private static final int STATE_CHOOSE = 2;
    private static final int STATE_CLOSE = 3;
    private static final int STATE_CHAT = 4;
    private RecyclerView recyclerView;
    private String conversationId;
    /**
     * Replaced by the "question_id" extra in processIntent; onStart and processIntent call equals
     * on it, so the extra must be present.
     */
    private String questionId = "INIT";
    private InputHandler handler = new InputHandler();
    private AccountModel account;
    /**
     * Name of the other party, used as the screen title in the chat and closed states.
     */
    private String another = "";
    /**
     * Set by updateDataLocal when any loaded row is still STATUS_NOT_SYNCED; onCreate then asks
     * the database adapter to resend text, image and audio rows.
     */
    private boolean hasUnSend = false;
    private EditText msgEditText;
    /**
     * Always puts "last_replay" into the extras, which processIntent reads as a normal launch
     * rather than a notification launch.
     */
    public static void start(Context context, String another, String question_body, int authorType, String question_id, long last_replay, String conversation_id) {
        Intent intent = new Intent(context, ConversationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("question_body", question_body);
        bundle.putString("another", another);
        bundle.putInt("author_type", authorType);
        bundle.putString("question_id", question_id);
        bundle.putLong("last_replay", last_replay);
        bundle.putString("conversation_id", conversation_id);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private ConversationRecyclerViewAdapter adapter;
    /**
     * Replaced from the intent, or from the stored question row on a notification launch; isAsker
     * and the close dialog text depend on it.
     */
    private int authorType = CustomMessageHandler.AUTHOR_TYPE_OTHER;
    private boolean isAsker = false;
    private RelativeLayout lyEditor;
    private LinearLayout lyChoose;
    private RelativeLayout lyMenu;
    /**
     * True when the launch intent had no "last_replay" extra; exit() then opens MainActivity
     * before finishing.
     */
    private boolean isNotification = false;
    /**
     * False while the last local page came back full, so scrolling to the top may fetch older
     * rows; see updateDataLocal.
     */
    private boolean isLoadComplete = true;
    /**
     * Cleared when no user id is stored for this conversation; the list then comes from the server
     * and paging by scroll is off.
     */
    private boolean isDataLocal = true;
    private RelativeLayout lyRecorder;
    private ImageView btnRecord;
    private ImageView btnTrash;
    private ImageView btnPlus;
    private ImageView btnAudio;
    private ImageView btnHideRecorder;
    private TextView tvPressGuide;
    private ProgressBar pbRecord;
    /**
     * Count of image send tasks started by onActivityResult whose finishing step has not yet run;
     * the last one to finish triggers an image resend.
     */
    private int numOfImageSendTaskCreating = 0;
    private AudioRecorder audioRecorder;
    /**
     * True when this question id equals the stored health-plus question id; such chats get a fixed
     * title, no menu and no anonymous-signup prompt.
     */
    private boolean isCustomerService = false;
    public ImageView btnPlay;


    /**
     * The adapter must exist before processIntent, which sets its user id and data, and the
     * recycler view must be found before processIntent attaches the adapter to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        initView();
        adapter = new ConversationRecyclerViewAdapter(this, null);
        recyclerView = (RecyclerView) findViewById(R.id.list_conversation);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Paging runs only when the first row is fully visible, the last local page was
                // full and the data is local.
                LinearLayoutManager lym = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lym.findFirstCompletelyVisibleItemPosition() == 0) {
                    if (!isLoadComplete && isDataLocal) {
                        int oldPos = adapter.oldSize();
                        int screenNum = lym.findLastCompletelyVisibleItemPosition();
                        // Older rows are fetched before oldestTime and appended with isFresh
                        // false, so the rows on screen are kept.
                        updateDataLocal(conversationId, oldestTime, SIZE,false);
                        // Keeps the view near the rows that were showing: if the count is 90 after
                        // loading, oldSize gives 50 and the last fully visible row was 7, the list
                        // jumps to row 47.
                        recyclerView.scrollToPosition(adapter.getItemCount() - oldPos + screenNum);
                    }
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // processIntent runs updateDataLocal, which is where hasUnSend gets set, so the check
        // below must come after it.
        processIntent(getIntent());
        if(hasUnSend){
            new ConversationDBAdapter(this).reSendTextMessages();
            new ConversationDBAdapter(this).reSendImageMessages();
            new ConversationDBAdapter(this).reSendAudioMessages();
        }
        DebugLog.i("authorType:" + authorType + " : " + questionId);
    }

    /**
     * Swaps the text box for the recorder panel and back; opening it also resets the recorder to
     * its ready state and scrolls to the newest row.
     */
    private void showRecorder(boolean isShow) {
        if (isShow) {
            msgEditText.setVisibility(View.INVISIBLE);
            btnAudio.setImageResource(R.drawable.ic_keyboard);
            lyRecorder.setVisibility(View.VISIBLE);
            switchRecorderStatus(true, 0);
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        } else {
            msgEditText.setVisibility(View.VISIBLE);
            btnAudio.setImageResource(R.drawable.ic_microphone);
            lyRecorder.setVisibility(View.GONE);
        }
    }

    /**
     * With true, any running recording is stopped and only recording and the editor buttons are
     * usable; with false, a finished clip is under review, so only play, trash and send stay
     * usable until the clip is sent or discarded.
     */
    private void switchRecorderStatus(boolean isAllowRecord, int audioSec) {
        if (isAllowRecord) {
            if (audioRecorder != null) {
                audioRecorder.stopAndRelease();
            }
            if (pbRecord != null) {
                pbRecord.setProgress(1);
            }
            btnRecord.setImageResource(R.drawable.microphone);
            btnRecord.setEnabled(true);
            btnPlay.setImageResource(R.drawable.ic_play_grey);
            btnPlay.setEnabled(false);
            btnTrash.setImageResource(R.drawable.ic_trash_grey);
            btnTrash.setEnabled(false);
            tvPressGuide.setText("按住说话");
            tvPressGuide.setTextColor(getResources().getColor(R.color.dark_little));
            btnAudio.setImageResource(R.drawable.ic_keyboard);
            btnAudio.setEnabled(true);
            btnPlus.setImageResource(R.drawable.ic_plus);
            btnPlus.setEnabled(true);
            btnHideRecorder.setImageResource(R.drawable.arrow_down_grey);
            btnHideRecorder.setEnabled(true);
        } else {
            // The guide text ends with the clip length from getAudioSecString, e.g. 75 seconds
            // shows 1'15''.
            tvPressGuide.setText("说话结束 " + getAudioSecString(audioSec));
            tvPressGuide.setTextColor(getResources().getColor(R.color.grey_more));
            btnRecord.setImageResource(R.drawable.microphone_disabled);
            btnRecord.setEnabled(false);
            btnPlay.setImageResource(R.drawable.ic_play_blue);
            btnPlay.setEnabled(true);
            btnTrash.setImageResource(R.drawable.ic_trash_blue);
            btnTrash.setEnabled(true);
            btnAudio.setImageResource(R.drawable.ic_keyboard_light);
            btnAudio.setEnabled(false);
            btnPlus.setImageResource(R.drawable.ic_plus_light);
            btnPlus.setEnabled(false);
            btnHideRecorder.setImageResource(R.drawable.arrow_down_light_grey);
            btnHideRecorder.setEnabled(false);
        }
    }

    /**
     * A new launch into the running activity reloads all state from the new intent, just as
     * onCreate does.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    private long oldestTime;

    /**
     * Reads the extras, sets isAsker, isCustomerService and isDataLocal, builds or loads the rows
     * and switches the screen state; conversationId and questionId must be non-null, as both are
     * compared with equals.
     */
    private void processIntent(Intent fromIntent) {
        String question_body = "";
        long last_replay = 0;
        if (fromIntent != null) {
            another = fromIntent.getStringExtra("another");
            conversationId = fromIntent.getStringExtra("conversation_id");
            // A missing author type reads as 0; a notification launch may replace it from the
            // stored question row below.
            authorType = fromIntent.getIntExtra("author_type", 0);
            questionId = fromIntent.getStringExtra("question_id");
            question_body = fromIntent.getStringExtra("question_body");
            // The presence of last_replay tells a normal launch from a notification launch. On a
            // notification launch the time and the author type come from the stored question row,
            // and exit() later opens MainActivity.
            if (fromIntent.hasExtra("last_replay")) {
                DebugLog.i("normal");
                isNotification = false;
                try {
                    last_replay = fromIntent.getLongExtra("last_replay", 0);
                } catch (java.lang.Exception e) {
                    e.printStackTrace();
                }
            } else {
                DebugLog.i("notification");
                isNotification = true;
                Cursor cursor = new QuestionListDBAdapter(this)
                        .selectByQuestionID(questionId);
                // If no stored row matches, last_replay stays 0 and the intent's author type is
                // kept.
                if (cursor.moveToFirst()) {
                    last_replay = cursor
                            .getLong(cursor
                                    .getColumnIndexOrThrow("time_last_replay"));
                    authorType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                }
                cursor.close();
            }
            DebugLog.i("Intent conversationId: " + conversationId + " " + another + " questionId:" + questionId);
        }

        // Worked out after the possible override from the question row, so a notification launch
        // uses the stored author type.
        isAsker = (authorType == CustomMessageHandler.AUTHOR_TYPE_ME);
        isCustomerService = questionId.equals(StatusSP.getInstance(this).getHealthPlusQuestionId());
        adapter.setIsCustomService(isCustomerService);
        DebugLog.i("cs id: "+StatusSP.getInstance(this).getHealthPlusQuestionId());
        ArrayList<ConversationItem> list = new ArrayList<>();
        account = AccountSP.getInstance(this).getAccount();
        String userId=new QuestionListDBAdapter(this).getUserIdByConversation(conversationId,questionId);
        DebugLog.i("userId: "+userId);
        // An empty stored user id means no local rows can be relied on, so getData goes to the
        // server and onScrolled will not page.
        if(userId.isEmpty()){
            isDataLocal=false;

        }
        adapter.setUserId(userId);
        adapter.setOtherAvatar(userId);

        // "NULL" marks a question that has no conversation yet; the rows are built in memory from
        // the question body instead of being loaded.
        if (conversationId.equals("NULL")) {
            if (authorType == CustomMessageHandler.AUTHOR_TYPE_ME) {
                // The asker sees three rows: a system row with the time of the last reply, the
                // question as their own message, and a system notice that the question was sent.
                list.add(new ConversationItem("1",
                        CustomMessageHandler.AUTHOR_TYPE_SYS, ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT, new Date()
                        .getTime(), DateFormat
                        .longToTimeString(last_replay), "", CustomMessageHandler.SYS_MSG_SEQUENCE, ConversationDBAdapter.STATUS_SYNCED));
                list.add(new ConversationItem("1", authorType, ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT, new Date()
                        .getTime(), question_body, "", 0, ConversationDBAdapter.STATUS_SYNCED));
                list.add(new ConversationItem("1",
                        CustomMessageHandler.AUTHOR_TYPE_SYS, ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT, new Date()
                        .getTime(), "问题已经发送出去，请耐心等待", "", CustomMessageHandler.SYS_MSG_SEQUENCE, ConversationDBAdapter.STATUS_SYNCED));
                adapter.updateDataSet(list);
                switchState(STATE_NO_ANSWER, null);
            } else {
                // An answerer sees the time row and the question as the other side's message, and
                // gets the accept and reject bar.
                list.add(new ConversationItem("1",
                        CustomMessageHandler.AUTHOR_TYPE_SYS, ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT, new Date()
                        .getTime(), DateFormat
                        .longToTimeString(last_replay), "", CustomMessageHandler.SYS_MSG_SEQUENCE, ConversationDBAdapter.STATUS_SYNCED));
                list.add(new ConversationItem("1", CustomMessageHandler.AUTHOR_TYPE_OTHER, ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT, new Date()
                        .getTime(), question_body, "", 0, ConversationDBAdapter.STATUS_SYNCED));
                adapter.updateDataSet(list);
                switchState(STATE_CHOOSE, "新问题");
            }
        } else {
            // Loads a fresh page from the local table, or 100 rows from the server when
            // isDataLocal is false.
            getData(isDataLocal,conversationId, new Date().getTime(), SIZE, true);
            // The closed flag comes from the stored question list, not from the loaded messages.
            if (!(new QuestionListDBAdapter(this).isClosed(conversationId))) {
                if (!isCustomerService)
                    switchState(STATE_CHAT, another);
                else {
                    // The customer-service chat shows the editor but hides the menu, so it has no
                    // adopt or end actions.
                    setTitle("医加团队");
                    lyChoose.setVisibility(View.GONE);
                    lyEditor.setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_menu).setVisibility(View.GONE);
                }
            } else {
                switchState(STATE_CLOSE, another);
                if (isCustomerService)
                    setTitle("医加团队");
            }
        }

        DebugLog.i("adapter size: " + adapter.getItemCount());
        // The adapter is attached only after its data is in place, and the view starts at the
        // newest row.
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void initView() {
        lyChoose = (LinearLayout) findViewById(R.id.ly_choose);
        lyEditor = (RelativeLayout) findViewById(R.id.ly_editor);

        lyRecorder = (RelativeLayout) findViewById(R.id.ly_recorder);
        btnRecord = (ImageView) findViewById(R.id.btn_record);
        btnRecord.setOnTouchListener(this);
        btnPlay = (ImageView) findViewById(R.id.btn_play);
        btnPlay.setOnClickListener(this);
        btnTrash = (ImageView) findViewById(R.id.btn_trash);
        btnTrash.setOnClickListener(this);
        btnHideRecorder = (ImageView) findViewById(R.id.btn_hide_recorder);
        btnHideRecorder.setOnClickListener(this);
        tvPressGuide = (TextView) findViewById(R.id.tv_press_guide);

        findViewById(R.id.btn_qanda_accept).setOnClickListener(this);
        findViewById(R.id.btn_qanda_reject).setOnClickListener(this);
        findViewById(R.id.btn_qanda_send).setOnClickListener(this);
        findViewById(R.id.btn_menu).setOnClickListener(this);

        btnPlus = (ImageView) findViewById(R.id.btn_qanda_send_image);
        btnPlus.setOnClickListener(this);
        btnAudio = (ImageView) findViewById(R.id.btn_qanda_send_audio);
        btnAudio.setOnClickListener(this);

        lyMenu = (RelativeLayout) findViewById(R.id.ly_menu);
        lyMenu.setOnClickListener(this);
        findViewById(R.id.btn_conv_menu_1).setOnClickListener(this);
        findViewById(R.id.btn_conv_menu_2).setOnClickListener(this);
        msgEditText = ((EditText) findViewById(R.id.et_qanda_send_content));
        ((ResizeRelativeLayout) findViewById(R.id.conversation_root_layout)).setOnResizeListenser(new ResizeRelativeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                int change = BIGGER;
                Message msg = new Message();
                msg.arg2 = h - oldh;
                if (h < oldh) {
                    change = SMALLER;
                    msg.arg2 = oldh - h;
                }
                msg.what = MSG_RESIZE;
                msg.arg1 = change;
                handler.sendMessage(msg);
            }
        });

        // Starts with the text editor shown and the recorder panel hidden.
        showRecorder(false);
        audioRecorder = AudioRecorder.getInstance(this);
        audioPlayer=AudioPlayer.getInstance(this);
    }

    /**
     * Sets which bottom bar and menu button are visible for the given state; only STATE_CHAT can
     * also show a first-use guide.
     */
    private void switchState(int state, String title) {
        DebugLog.i("state:" + state);
        switch (state) {
            case STATE_NO_ANSWER:
                lyChoose.setVisibility(View.GONE);
                lyEditor.setVisibility(View.GONE);
                findViewById(R.id.btn_menu).setVisibility(View.GONE);
                setTitle("暂无回答");
                break;
            case STATE_CHOOSE:
                lyChoose.setVisibility(View.VISIBLE);
                lyEditor.setVisibility(View.GONE);
                findViewById(R.id.btn_menu).setVisibility(View.GONE);
                setTitle(title);
                break;
            case STATE_CLOSE:
                findViewById(R.id.tv_close_prompt).setVisibility(View.VISIBLE);
                lyChoose.setVisibility(View.GONE);
                lyEditor.setVisibility(View.GONE);
                findViewById(R.id.btn_menu).setVisibility(View.GONE);
                setTitle(title);
                break;
            case STATE_CHAT:
                lyChoose.setVisibility(View.GONE);
                // In the chat state the editor and menu are only made visible, never hidden, so
                // repeated calls leave them as they are.
                if (lyEditor.getVisibility() == View.GONE) {
                    lyEditor.setVisibility(View.VISIBLE);
                }
                if (findViewById(R.id.btn_menu).getVisibility() == View.GONE) {
                    findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
                }
                setTitle(title);
                // Answerers get the end-conversation guide and askers the adopt-answer guide, each
                // only while its first-use flag in StatusSP is unset.
                if (!StatusSP.getInstance(this).getIsNotFirstUse("guide_end_conversation") && !isAsker) {
                    UIHelper.showGuide(this, UIHelper.GUIDE_TYPE_END_CONVERSATION);
                }

                if (!StatusSP.getInstance(this).getIsNotFirstUse("guide_adopt_answer") && isAsker) {
                    UIHelper.showGuide(this, UIHelper.GUIDE_TYPE_ADOPT_ANSWER);
                }
                break;
        }
    }

    /**
     * Local loads always start from the current time with SIZE rows and replace the list; server
     * loads ask for 100 rows and replace it.
     */
    private void getData(boolean isLocal, String conversationId, long time, int limit, boolean isFresh) {
        if (isLocal) {
            updateDataLocal(conversationId, new Date().getTime(), SIZE, true);
        } else {
            updateDataFromServer(100, true);
        }
    }

    /**
     * Reads up to limit rows older than time, puts a time header before each gap of more than five
     * minutes, then replaces or extends the adapter data and updates isLoadComplete and hasUnSend.
     */
    private void updateDataLocal(String conversationId, long time, int limit, boolean isFresh) {
        DebugLog.i("updateDataLocal");
        ArrayList<ConversationItem> list = new ArrayList<>();
        ConversationDBAdapter conversationDBAdapter = new ConversationDBAdapter(this);
        try {
            // Any exception in reading is logged and swallowed; whatever was collected before it
            // is still handed to the adapter.
            Cursor cursor = conversationDBAdapter.selectBeforeTime(conversationId, time, limit);
            if (cursor.getCount() > 0) {
                long last_time = 0;
                // Walks the cursor from its last row back to its first, so the list order is the
                // reverse of the cursor order.
                if (cursor.moveToLast()) {
                    do {
                        ConversationItem conversationItem = conversationDBAdapter
                                .getItem(cursor);

                        long cur_time = conversationItem.getCreate_time();
                        // The gap is 300,000 ms; because last_time starts at 0, the first row
                        // always gets a header. Rows at 10:00, 10:03 and 10:09 get headers before
                        // the first and the third.
                        if (cur_time - last_time > 5 * 60 * 1000) {
                            list.add(new ConversationItem("1",
                                    CustomMessageHandler.AUTHOR_TYPE_SYS, ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT, cur_time,
                                    DateFormat.longToTimeString(cur_time),
                                    "", CustomMessageHandler.SYS_MSG_SEQUENCE, ConversationDBAdapter.STATUS_SYNCED));
                        }
                        last_time = cur_time;

                        list.add(conversationItem);
                        if (conversationItem.getTransferStatus() == ConversationDBAdapter.STATUS_NOT_SYNCED)
                            hasUnSend = true;
                    } while (cursor.moveToPrevious());
                    // The first list entry is always the header added for the first row read, so
                    // this is that row's create time and the bound for the next older page.
                    oldestTime = list.get(0).getCreate_time();
                    DebugLog.i("T: " + oldestTime + " S: "
                            + adapter.getNewestSequence());
                }

            }
            cursor.close();
        } catch (java.lang.Exception e1) {
            DebugLog.i(e1.toString());
        }
        DebugLog.i("get data size: " + list.size());
        if (isFresh) {
            adapter.updateDataSet(list);
        } else {
            adapter.addDataSet(list);
        }

        // The count includes header rows: 30 messages with 4 headers give 34, which is below 50,
        // so no further page is fetched.
        isLoadComplete = (list.size() < limit);
        // An anonymous user who is not in the customer-service chat is asked to sign up when more
        // than three rows are loaded and the last row is not their own.
        if (StatusHelper.isAnonymous(this) && !isCustomerService) {
            if (list.size() > 3 && list.get(list.size() - 1).getAuthor_type() != CustomMessageHandler.AUTHOR_TYPE_ME)
                UIHelper.showDialog(this, "有新回复！\n注册登录后才能继续跟他对话哦！", "前去注册", "放弃对话",
                        new UIHelper.OnPositiveClicked() {
                            @Override
                            public void onClick() {
                                // Both choices close this screen; the positive one then opens
                                // AccountActivity on its sign-up page.
                                finish();
                                AccountActivity.start(ConversationActivity.this, "signup");
                            }
                        },
                        new UIHelper.OnNegativeClicked() {
                            @Override
                            public void onClick() {
                                finish();
                            }
                        });
        }
    }


    /**
     * Asks the server for up to limit rows; the rows are built inside the callback into the same
     * list that is handed to the adapter below, and the adapter is told of them when the response
     * arrives.
     */
    private void updateDataFromServer(int limit, boolean isFresh) {
        DebugLog.i("updateDataFromServer");
        final ArrayList<ConversationItem> list = new ArrayList<>();
        final AccountModel accountModel = AccountSP.getInstance(this).getAccount();

        QuestionNetwork.getInstance().getConversationContent(
                accountModel.mUserId,
                conversationId,
                account.mToken,
                limit,
                new retrofit.Callback<JsonObject>() {
                    @Override
                    public void success(JsonObject jsonObject, Response response) {
                        // Responses with any other code leave the list empty.
                        if(jsonObject.get("code").getAsInt()==ErrorCode.CODE_SUCCESS) {
                            JsonArray chatList = jsonObject.get("data")
                                    .getAsJsonObject().get("chat_data")
                                    .getAsJsonArray();
                            long last_time = 0;
                            for (JsonElement item : chatList) {
                                DebugLog.i(item.toString());
                                JsonObject itemJsonObject = item.getAsJsonObject();
                                int contentType = ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT;
                                // A server type of -2 maps to content type 2 and -3 to 3; every
                                // other or missing type maps to 1.
                                if(itemJsonObject.has("type"))
                                        if(itemJsonObject.get("type").getAsInt() == -2)
                                            contentType=ConversationRecyclerViewAdapter.MESSAGE_TYPE_IMAGE;
                                        else if(itemJsonObject.get("type").getAsInt() == -3)
                                            contentType=ConversationRecyclerViewAdapter.MESSAGE_TYPE_AUDIO;
                                String url="";
                                if(itemJsonObject.has("url"))
                                    url=itemJsonObject.get("url").getAsString();
                                ConversationItem conversationItem = new ConversationItem(
                                        itemJsonObject.get("conversation_id").getAsString(),
                                        (itemJsonObject.get("user_id").getAsString().equals(accountModel.mUserId)) ? CustomMessageHandler.AUTHOR_TYPE_ME : CustomMessageHandler.AUTHOR_TYPE_OTHER,
                                        contentType   ,
                                        itemJsonObject.get("chat_time").getAsLong(),
                                        itemJsonObject.get("chat_data").getAsString(),
                                        url,
                                        itemJsonObject.get("sequence").getAsInt(),
                                        ConversationDBAdapter.STATUS_SYNCED
                                );
                                long cur_time = conversationItem.getCreate_time();
                                // A row with sequence -1 ends the reading: it and every later row
                                // are left out, and no header is added for it.
                                if(conversationItem.getSequence()==-1)
                                    break;
                                if (cur_time - last_time > 5 * 60 * 1000) {
                                    list.add(new ConversationItem("1",
                                            CustomMessageHandler.AUTHOR_TYPE_SYS, ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT, cur_time,
                                            DateFormat.longToTimeString(cur_time),
                                            "", CustomMessageHandler.SYS_MSG_SEQUENCE, ConversationDBAdapter.STATUS_SYNCED));
                                }
                                last_time = cur_time;
                                list.add(conversationItem);
                            }
                            // The adapter already holds this list; it is told of the new rows.
                            adapter.notifyDataSetChanged();
                            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                    }
                }
        );

        // Runs right after the request is queued, before the callback has filled the list.
        if (isFresh) {
            adapter.updateDataSet(list);
        } else {
            adapter.addDataSet(list);
        }
    }


    public void onEvent(MessageNewMessage messageNewMessage) {
        // Only event 51 brings this screen a conversation of its own; the other events of another
        // conversation leave this screen as it is.
        if (messageNewMessage.newMessage_type != MessageNewMessage.TYPE_ACCEPT && !messageNewMessage.conversation_id.equals(conversationId))
            return;
        // The bound is 50,000 ms past now, so rows stamped up to 50 seconds ahead of this clock
        // are still loaded.
        long time = new Date().getTime() + 50000;
        // Loads the event's conversation, which for an accept event may differ from conversationId
        // until it is replaced below.
        updateDataLocal(messageNewMessage.conversation_id, time, SIZE, true);
        DebugLog.i("OnEvent Time:" + time);
        switch (messageNewMessage.newMessage_type) {
            case MessageNewMessage.TYPE_ACCEPT:
                switchState(STATE_CHAT, messageNewMessage.another);
                // Later sends, pages and lifecycle calls use the accepted conversation's id from
                // here on.
                conversationId = messageNewMessage.conversation_id;
                break;
            case MessageNewMessage.TYPE_NORMAL:
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                // Fills the adapter's user id from the question list when it was still empty, as
                // happens when no user id was stored at launch.
                if (adapter.getUserId().isEmpty())
                    adapter.setUserId(new QuestionListDBAdapter(this)
                            .getUserIdByConversation(conversationId, questionId));
                break;
            case MessageNewMessage.TYPE_OVER:
                switchState(STATE_CLOSE, another);
                ToastUtil.showMessage(this, "已成功结束");
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // The back button is not handled by super here; its case below calls exit().
        super.onClick(v);
        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        switch (v.getId()) {
            case R.id.btn_play:
                // Clips of 0.5 seconds or less are ignored; tapping play on the clip already
                // playing stops it, otherwise any other playback stops and this clip starts.
                if (newestAudio != null && newestAudio.audioFileSec > 0.5f) {
                    if (audioPlayer.isPlayingThisFile(newestAudio.filePath)) {
                        btnPlay.setImageResource(R.drawable.ic_play_blue);
                        audioPlayer.stop();
                    } else {
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.stop();
                        }
                        // Resets the play icons in the list, since the player is shared with the
                        // list's audio rows.
                        adapter.resetPlayViewStatus();
                        btnPlay.setImageResource(R.drawable.ic_stop_blue);
                        audioPlayer.play(newestAudio.filePath);
                    }
                }
                break;
            case R.id.btn_trash:
                // Discards the reviewed clip and returns the recorder to its ready state.
                audioPlayer.stop();
                newestAudio = null;
                switchRecorderStatus(true, 0);
                break;
            case R.id.btn_qanda_send_audio:
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (lyRecorder.getVisibility() == View.VISIBLE) {
                    showRecorder(false);
                } else {
                    showRecorder(true);
                }
                break;
            case R.id.btn_qanda_send_image:
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                ImagePickerActivity.startForResult(this, 3, true);
                break;
            case R.id.btn_hide_recorder:
                showRecorder(false);
                break;
            case R.id.btn_qanda_send:
                // While the recorder panel is visible the send button sends the reviewed clip and
                // never the text box.
                if (lyRecorder.getVisibility() == View.VISIBLE) {
                    // send the recorded audio
                    if (newestAudio != null && newestAudio.audioFileSec > 0.5f) {
                        audioPlayer.stopIfPlayingThisAudio(newestAudio.filePath);
                        FileSendTaskInfo info = newestAudio;
                        // The clip's sequence is fixed only now, from the newest sequence in the
                        // adapter, not at recording time.
                        info.sequence = (adapter.getNewestSequence() + 1);
                        new FileSendAsyncTask().execute(info);
                        switchRecorderStatus(true, 0);
                        // Clearing the clip after queuing it keeps a second tap from sending it
                        // again.
                        newestAudio = null;
                    }
                    break;
                }
                String msg = msgEditText.getText().toString();
                if (msg.length() > 0) {
                    int curSequence = adapter.getNewestSequence() + 1;
                    // The message is stored as not synced before the network call, so it shows at
                    // once and stays in the local table whatever the request does.
                    new ConversationDBAdapter(this).insert(conversationId, CustomMessageHandler.AUTHOR_TYPE_ME, new Date().getTime(), ConversationRecyclerViewAdapter.MESSAGE_TYPE_TEXT, msg, "", curSequence, ConversationDBAdapter.STATUS_NOT_SYNCED);
                    new QuestionListDBAdapter(this).updateLastReplayTime(conversationId, new Date().getTime());
                    // Reloading from the local table with the current time puts the new row into
                    // the list.
                    updateDataLocal(conversationId, new Date().getTime(), SIZE, true);
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    msgEditText.setText("");
                    DebugLog.i("send Sequence: " + curSequence);
                    // The callback only logs the result; it does not change the stored row or the
                    // list.
                    QuestionNetwork.getInstance().sendMessage(
                            account.mUserId,
                            conversationId,
                            msg,
                            "",
                            -1,
                            curSequence,
                            account.mToken,
                            new retrofit.Callback<JsonObject>() {
                                @Override
                                public void success(JsonObject jsonObject, Response response) {
                                    DebugLog.i("Code: " + jsonObject.get("code").getAsString() + " curSequence: " + (adapter.getNewestSequence()));
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    DebugLog.e(error.toString());
                                }
                            });
                } else
                    ToastUtil.showMessage(this, "内容不能为空");
                break;
            case R.id.btn_qanda_accept:
                // The request is made only if the dialog's positive button is pressed.
                UIHelper.showDialog(this, "确认回答后可以与该用户进行对话", null, new UIHelper.OnPositiveClicked() {
                    @Override
                    public void onClick() {
                        QuestionNetwork
                                .getInstance()
                                .operateQuestion(
                                        account.mUserId, questionId, 1, account.mToken,
                                        new retrofit.Callback<JsonObject>() {
                                            @Override
                                            public void success(JsonObject jsonObject, Response response) {
                                                int code = jsonObject.get("code").getAsInt();
                                                DebugLog.i("Code: " + code);
                                                switch (code) {
                                                    case ErrorCode.CODE_SUCCESS:
                                                        try {
                                                            // On success the new conversation id comes from the
                                                            // response; if it cannot be read the old id is kept,
                                                            // and the choose bar is hidden either way.
                                                            conversationId = jsonObject.get("data")
                                                                    .getAsJsonObject().get("conversation_id").getAsString();
                                                            DebugLog.i("conversationId: "+conversationId);
                                                        } catch (java.lang.Exception e) {
                                                            DebugLog.i(e.toString());
                                                        }
                                                        lyChoose.setVisibility(View.GONE);
                                                        break;
                                                    // Known refusal codes only show a toast; the screen
                                                    // stays in the choose state.
                                                    case 90001:
                                                        ToastUtil.showMessage(ConversationActivity.this,
                                                                "问题已经关闭！");
                                                        break;
                                                    case 90002:
                                                        ToastUtil.showMessage(ConversationActivity.this,
                                                                "该问题接受人数已满！");
                                                        break;
                                                    case 90012:
                                                        ToastUtil.showMessage(ConversationActivity.this,
                                                                "该问题已被解决，请回答其他问题！");
                                                        break;
                                                    default:
                                                        break;
                                                }

                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                DebugLog.i(error.toString());
                                            }
                                        }
                                );
                        // This toast shows as soon as the request is queued, before any answer.
                        ToastUtil.showMessage(ConversationActivity.this,
                                "正在创建对话中…");
                    }
                });
                AnalyticsHelper.addCustomEvent(this, 36);
                break;
            case R.id.btn_qanda_reject:
                UIHelper.showDialog(this, "确定不回答该问题，该问题也将会从您的问题列表中消失", null, new UIHelper.OnPositiveClicked() {
                    @Override
                    public void onClick() {
                        QuestionNetwork
                                .getInstance()
                                .operateQuestion(
                                        account.mUserId, questionId, 0, account.mToken,
                                        new retrofit.Callback<JsonObject>() {
                                            @Override
                                            public void success(JsonObject jsonObject, Response response) {
                                                DebugLog.i("reject accept!");
                                                // Any successful response, whatever its code,
                                                // removes the question from the local list and
                                                // leaves the screen.
                                                new QuestionListDBAdapter(
                                                        ConversationActivity.this).delQuestion(questionId);
                                                exit();
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                DebugLog.i(error.toString());
                                            }
                                        }
                                );
                        ToastUtil.showMessage(ConversationActivity.this,
                                "已拒绝");
                    }
                });
                AnalyticsHelper.addCustomEvent(this, 37);
                break;
            // Tapping the menu overlay outside its buttons closes it.
            case R.id.ly_menu:
                lyMenu.setVisibility(View.GONE);
                break;
            case R.id.btn_conv_menu_1:
                showCloseDialog(1);
                lyMenu.setVisibility(View.GONE);
                break;
            case R.id.btn_conv_menu_2:
                showCloseDialog(2);
                lyMenu.setVisibility(View.GONE);
                break;
            case R.id.btn_back:
                exit();
                break;
            case R.id.btn_menu:
                lyMenu.setVisibility(View.VISIBLE);
                // For answerers the adopt item is hidden and the second item is relabelled as
                // ending the conversation.
                if (!isAsker) {
                    findViewById(R.id.btn_conv_menu_1).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.btn_conv_menu_2)).setText("结束对话");
                }
                AnalyticsHelper.addCustomEvent(this, 32);
                break;
            default:
                break;
        }
    }

    /**
     * Type 1 is adopting the answer and ends with closeConversation(-2); type 2 is ending without
     * adopting and ends with closeConversation(-1).
     */
    private void showCloseDialog(final int type) {
        switch (type) {
            case 1:
                UIHelper.showDialog(this, "采纳答案后将通知对方并结束对话，确定采纳？",
                        null, new UIHelper.OnPositiveClicked() {
                            @Override
                            public void onClick() {
                                closeConversation(-2);
                                ToastUtil.showMessage(ConversationActivity.this, "已采纳");
                            }
                        });
                AnalyticsHelper.addCustomEvent(this, 33);
                break;
            case 2:
                String msg;
                // The warning text and the analytics event chosen depend on whether the user is
                // the asker.
                if (authorType == CustomMessageHandler.AUTHOR_TYPE_ME) {
                    msg = "您将不采纳他的答案，结束后将不能再向该用户发送消息或接收他的消息";
                    AnalyticsHelper.addCustomEvent(this, 35);
                } else {
                    msg = "结束后将不能再向该用户发送消息或接收他的消息";
                    AnalyticsHelper.addCustomEvent(this, 34);
                }
                UIHelper.showDialog(this, msg, "立即结束", new UIHelper.OnPositiveClicked() {
                    @Override
                    public void onClick() {
                        closeConversation(-1);
                    }
                });
                break;
        }
    }

    /**
     * -1 calls closeDirect, -2 calls closeWithSolved with 0 and -3 calls closeWithSolved with 1;
     * every callback only logs.
     */
    private void closeConversation(int type) {
        switch (type) {
            case -1:
                QuestionNetwork.getInstance()
                        .closeDirect(account.mUserId, conversationId
                                , account.mToken,
                                new retrofit.Callback<JsonObject>() {
                                    @Override
                                    public void success(JsonObject jsonObject, Response response) {
                                        DebugLog.i("close conversation request success");
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        error.printStackTrace();
                                    }
                                });
                break;
            case -2:
                QuestionNetwork.getInstance()
                        .closeWithSolved(account.mUserId, conversationId
                                , account.mToken, 0,
                                new retrofit.Callback<JsonObject>() {
                                    @Override
                                    public void success(JsonObject jsonObject, Response response) {
                                        DebugLog.i("close conversation request success");
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        error.printStackTrace();
                                    }
                                });
                break;
            case -3:
                QuestionNetwork.getInstance()
                        .closeWithSolved(account.mUserId, conversationId
                                , account.mToken, 1,
                                new retrofit.Callback<JsonObject>() {
                                    @Override
                                    public void success(JsonObject jsonObject, Response response) {
                                        DebugLog.i("close conversation request success");
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        error.printStackTrace();
                                    }
                                });
                break;
        }
    }

    /**
     * Registration here pairs with unregistration in onStop, so onEvent runs only while the screen
     * is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // The top conversation and the cleared unread count use the conversation id when one
        // exists, and the question id while it is still "NULL".
        if (!conversationId.equals("NULL")) {
            StatusSP.getInstance(this).putTopConversation(conversationId);
            DebugLog.i("TopConversation: " + conversationId);
            new QuestionListDBAdapter(this).clearUnreadNumByConv(conversationId);
            DebugLog.i("clear: " + conversationId);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(HashAlgorithms.additiveHash(conversationId));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(HashAlgorithms.additiveHash(questionId));
        } else {
            StatusSP.getInstance(this).putTopConversation(questionId);
            DebugLog.i("TopConversation(question):  " + questionId);
            new QuestionListDBAdapter(this).clearUnreadNumByQuestion(questionId);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(HashAlgorithms.additiveHash(questionId));
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        DebugLog.i("on stop");
        // Resets the stored top conversation to "NULL" once the screen is no longer started.
        StatusSP.getInstance(this).putTopConversation("NULL");
        // Stops any recording and playback, since both helpers are obtained with getInstance and
        // outlive this screen.
        if (audioRecorder != null) {
            audioRecorder.stopAndRelease();
        }
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The process-wide player lets go of the listener that holds this screen's adapter, and
        // the player that setting it recreated is freed again, as onStop left it.
        if (audioPlayer != null) {
            audioPlayer.setOnCompletionListener(null);
            audioPlayer.release();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        //获取当前焦点，根据情况清除焦点
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {//只处理EditText的情况
                Rect outRect = new Rect();
                lyEditor.getGlobalVisibleRect(outRect);//用outRect保存该view的绝对坐标。

                //判断点击的点是否落在该区域内，如果不是，就清除焦点
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager)
                            getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);//隐藏键盘
                }
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first runs exit(), which finishes the screen, and is then passed on to super.
            exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A notification launch opens MainActivity before finishing.
     */
    private void exit() {
        if (isNotification) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Runs on the main thread and gives the list a minimum height from the resize amount.
     */
    class InputHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESIZE:
                    if (msg.arg1 == BIGGER) {
                        DebugLog.i("Keyboard DIS");
                        // When the layout grew by 600 pixels the minimum height becomes 600; when
                        // it shrank by 600 it becomes 300 and the list scrolls to its newest row.
                        recyclerView.setMinimumHeight(msg.arg2);
                    } else {
                        DebugLog.i("Keyboard SHOW");
                        recyclerView.setMinimumHeight(msg.arg2 / 2);
                        recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                    }
                    break;
                default:
                    break;

            }
            super.handleMessage(msg);
        }
    }


    /**
     * Carries one image or audio file through the send tasks; for audio, sequence is 0 until the
     * send button fills it in.
     */
    class FileSendTaskInfo {
        public static final int TYPE_IMAGE = 2;
        public static final int TYPE_AUDIO = 3;
        public FileSendTaskInfo(int fileType, String filePath, boolean isSendOriginalFile, String conversationId, int sequence, String cacheId, int audioFileSec) {
            this.fileType = fileType;
            this.filePath = filePath;
            this.isSendOriginalFile = isSendOriginalFile;
            this.conversationId = conversationId;
            this.sequence = sequence;
            this.cacheId = cacheId;
            this.audioFileSec = audioFileSec;
        }

        int fileType;
        String filePath;
        boolean isSendOriginalFile;
        String conversationId;
        int sequence;
        String cacheId;
        int audioFileSec;
    }

    /**
     * Runs after an image row is stored: for a non-original send it writes a version resampled to
     * 720 into the large cache, over the full copy that createImageSendTask made.
     */
    class ImageSendFinishAsyncTask extends AsyncTask<FileSendTaskInfo, Void, Void> {
        @Override
        protected Void doInBackground(FileSendTaskInfo... infos) {
            FileSendTaskInfo info = infos[0];
            if (!info.isSendOriginalFile) {
                Bitmap largeBitmap = BitmapHelper.decodeResampleImageFromFile(info.filePath, 720);
                BitmapHelper.getInstance(ConversationActivity.this).saveConversationImageLarge(largeBitmap, info.cacheId);
            }
            // The counter is shared by every image of a pick, so the resend call only comes when
            // the last started image has reached this step.
            numOfImageSendTaskCreating--;
            if (numOfImageSendTaskCreating == 0) {
                new ConversationDBAdapter(ConversationActivity.this).reSendImageMessages();
            }
            return null;
        }
    }

    /**
     * Stores the file's row in the background, then on the main thread reloads the list and starts
     * the type's follow-up step.
     */
    class FileSendAsyncTask extends AsyncTask<FileSendTaskInfo, Void, FileSendTaskInfo> {
        @Override
        protected FileSendTaskInfo doInBackground(FileSendTaskInfo... infos) {
            FileSendTaskInfo info = infos[0];
            switch (info.fileType) {
                case FileSendTaskInfo.TYPE_IMAGE:
                    createImageSendTask(info);
                    break;
                case FileSendTaskInfo.TYPE_AUDIO:
                    createAudioSendTask(info);
                    break;
            }
            return info;
        }

        @Override
        protected void onPostExecute(FileSendTaskInfo info) {

            // Reloads the local page so the new row, stored as not synced, appears before
            // delivery.
            updateDataLocal(conversationId, new Date().getTime(), SIZE, true);
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            switch (info.fileType) {
                case FileSendTaskInfo.TYPE_IMAGE:
                    new ImageSendFinishAsyncTask().execute(info);
                    break;
                case FileSendTaskInfo.TYPE_AUDIO:
                    // Audio rows are passed straight to the database adapter's resend step.
                    new ConversationDBAdapter(ConversationActivity.this).reSendAudioMessages();

                    break;
            }
        }
    }


    /**
     * Copies the picked image into the large cache, saves a thumbnail resampled to 300 and stores
     * a not-synced row whose content is the large path and whose url column is the thumbnail path.
     */
    private void createImageSendTask(FileSendTaskInfo info) {
        String imagePath = info.filePath;
        String conversationId = info.conversationId;
        int curSequence = info.sequence;
        String cacheId = info.cacheId;
        String cachePathLarge = BitmapHelper.getInstance(this).getImagePath(BitmapHelper.IMAGE_TYPE_CONVERSATION_LARGE, cacheId);
        FileUtil.copyFile(imagePath, cachePathLarge);
        Bitmap thumbnailBitmap = BitmapHelper.decodeResampleImageFromFile(imagePath, 300);
        BitmapHelper.getInstance(this).saveConversationImageThumbnail(thumbnailBitmap, cacheId);
        String cachePathThumbnail = BitmapHelper.getInstance(this).getImagePath(BitmapHelper.IMAGE_TYPE_CONVERSATION_THUMBNAIL, cacheId);
        new ConversationDBAdapter(this).insert(
                conversationId,
                CustomMessageHandler.AUTHOR_TYPE_ME,
                new Date().getTime(),
                ConversationRecyclerViewAdapter.MESSAGE_TYPE_IMAGE,
                cachePathLarge,
                cachePathThumbnail,
                curSequence,
                ConversationDBAdapter.STATUS_NOT_SYNCED);
        // The question's last reply time is moved to now, as for text and audio sends.
        new QuestionListDBAdapter(this).updateLastReplayTime(conversationId, new Date().getTime());
        DebugLog.i("createImageSendTask Sequence: " + curSequence);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the record button is handled; the return below is true for every touch, so the
        // button gets no click events.
        if (v.getId() == R.id.btn_record && audioRecorder != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A recording still running from an earlier press is stopped before a new one
                    // starts.
                    if (audioRecorder.isRecording()) {
                        audioRecorder.stopAndRelease();
                    }
                    btnRecord.setImageResource(R.drawable.microphone_pushed);
                    if (pbRecord != null)
                        pbRecord.setProgress(1);
                    // The counter is reset here and advanced only by RecorderProgressRunnable, so
                    // it measures this press alone.
                    curRecordMillisecond = 0;
                    // If the recorder fails to start no runnable is posted, the counter stays 0,
                    // and release discards the press without a toast.
                    if (audioRecorder.start())
                        handler.postDelayed(new RecorderProgressRunnable(), recordStep);
                    DebugLog.i("record down");
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    audioRecorder.stopAndRelease();
                    float audioSec = getAudioSec();
                    // Clips under 0.5 seconds are dropped; the toast shows only above 0.2 seconds,
                    // so a quick tap is silent.
                    if (audioSec < 0.5f) {
                        switchRecorderStatus(true, 0);
                        if (audioSec > 0.2f)
                            ToastUtil.showMessage(this, "录音时间过短");
                        break;
                    }
                    // Math.round gives 2.5 seconds as 3 and 2.4 as 2; this whole number is shown
                    // and sent as the duration.
                    int audioSecInt = Math.round(audioSec);
                    switchRecorderStatus(false, audioSecInt);
                    String filepath = audioRecorder.getOutputFilePath();
                    String cacheId = FileUtil.getIdFormPathOrUrl(filepath);
                    DebugLog.i("record up");
                    // The clip is held for review with the original file and the id taken from its
                    // path; it is stored only when sent.
                    newestAudio = new FileSendTaskInfo(FileSendTaskInfo.TYPE_AUDIO, filepath, true, conversationId, 0, cacheId, audioSecInt);
                    break;
            }
        }
        return true;

    }

    private AudioPlayer audioPlayer;
    /**
     * Milliseconds between progress ticks; it is also the unit the recording time advances by.
     */
    private final int recordStep = 100;
    /**
     * 6,000,000 ms, so a recording stops after 6,000 seconds of ticks.
     */
    private final int MAX_RECORD_MILLISECOND = 6 * 1000 * 1000;
    private int curRecordMillisecond = 0;

    /**
     * Formats whole seconds as minutes and seconds: 75 gives 1'15'' and 42 gives 42''.
     */
    private String getAudioSecString(int audioSec) {
        int sec = audioSec % 60;
        int min = audioSec / 60;
        String secString;
        if (min > 0)
            secString = String.format("%d'%d''", min, sec);
        else
            secString = String.format("%d''", sec);
        return secString;
    }

    /**
     * Ticks every recordStep ms while recording, advancing the time, the progress bar and the
     * guide text.
     */
    class RecorderProgressRunnable implements Runnable {
        private final String[] strings = {"正在录音.  ", "正在录音.. ", "正在录音..."};

        @Override
        public void run() {
            curRecordMillisecond += recordStep;
            // Stops the recording once the time passes the limit or the recorder has stopped;
            // after either, no further tick is posted.
            if (curRecordMillisecond <= MAX_RECORD_MILLISECOND && audioRecorder != null && audioRecorder.isRecording()) {
                if (pbRecord != null)
                    pbRecord.setProgress(curRecordMillisecond);
                // The dots change every 500 ms: 100 to 400 ms shows one dot, 500 to 999 two, 1000
                // to 1499 three, then it starts over.
                tvPressGuide.setText(strings[curRecordMillisecond / 500 % strings.length]);
                handler.postDelayed(this, recordStep);
            } else {
                audioRecorder.stopAndRelease();
            }
        }
    }


    /**
     * Caps the counted time at the limit and turns it into seconds: 2300 ms gives 2.3.
     */
    public float getAudioSec() {
        return ((curRecordMillisecond <= MAX_RECORD_MILLISECOND) ? curRecordMillisecond : MAX_RECORD_MILLISECOND) / (float) 1000;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ImagePickerActivity.REQUEST_IMAGE_PICKER)
            if (resultCode == RESULT_OK) {
                ArrayList<String> imagePaths = data.getStringArrayListExtra("paths");
                boolean isSendOriginalImage = data.getBooleanExtra("send_original_image", false);
                int sequence = adapter.getNewestSequence();
                long time = (new Date()).getTime();
                // Each image gets its own cache id from the clock plus one per image, so images
                // picked in the same millisecond still differ.
                for (String path : imagePaths) {
                    time++;
                    String cacheId = String.valueOf(time);
                    // Sequences follow on from the adapter's newest: with 12 newest and three
                    // images, the images get 13, 14 and 15.
                    FileSendTaskInfo info = new FileSendTaskInfo(FileSendTaskInfo.TYPE_IMAGE, path, isSendOriginalImage, conversationId, ++sequence, cacheId, 0);
                    numOfImageSendTaskCreating++;
                    new FileSendAsyncTask().execute(info);
                }
                // Asks for a resend of pending image rows right after starting the tasks; the last
                // finishing image task asks again.
                new ConversationDBAdapter(this).reSendImageMessages();
            }
    }

    /**
     * The clip currently under review in the recorder panel; null when nothing is recorded or
     * after it is sent or discarded.
     */
    private FileSendTaskInfo newestAudio = null;

    /**
     * Moves the recording into the audio cache and stores a not-synced row whose content is the
     * duration text and whose url column is the cached path.
     */
    private void createAudioSendTask(FileSendTaskInfo info) {
        String filePath = info.filePath;
        String conversationId = info.conversationId;
        int curSequence = info.sequence;
        String cacheId = info.cacheId;
        String content = getAudioSecString(info.audioFileSec);
        String cachePath = AudioHelper.getAudioPath(this, cacheId);
        FileUtil.moveFile(filePath, cachePath);
        new ConversationDBAdapter(this).insert(
                conversationId,
                CustomMessageHandler.AUTHOR_TYPE_ME,
                new Date().getTime(),
                ConversationRecyclerViewAdapter.MESSAGE_TYPE_AUDIO,
                content,
                cachePath,
                curSequence,
                ConversationDBAdapter.STATUS_NOT_SYNCED);
        new QuestionListDBAdapter(this).updateLastReplayTime(conversationId, new Date().getTime());
        DebugLog.i("createAudioSendTask Sequence: " + curSequence);
    }

    /**
     * onEvent is not called while stopped, so the local page is reloaded on return; a question
     * with no conversation yet has nothing stored to load.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!conversationId.equals("NULL"))
            updateDataLocal(conversationId, new Date().getTime(), SIZE, true);
    }

}
