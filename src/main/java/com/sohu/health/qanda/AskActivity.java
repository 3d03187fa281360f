/*
 * Screen for writing a question, choosing tags for it and sending it. onCreate fills a two-column
 * tag grid from the cached tag list, then refreshes the grid from the server and recaches the
 * result; it also restores any saved draft. Tags are picked in a panel that replaces the edit
 * area. Accepting copies adapter.list_added into three fixed slots through showTags, and quitting
 * restores the copy taken in tagsBeforeChoosing when the panel opened. Sending posts the text with
 * adapter.list_added, and on success stores the question locally and clears the draft. Root-layout
 * resizes are passed through InputHandler, which adjusts the editor's minimum height.
 */
package com.sohu.health.qanda;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.base.ToolbarActivity;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.QuestionNetwork;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.sqlite.QuestionListDBAdapter;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.ResizeRelativeLayout;
import com.sohu.health.util.ToastUtil;
import com.sohu.health.util.UIHelper;

import java.util.ArrayList;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AskActivity extends ToolbarActivity {

    /**
     * Set while a send request is pending so repeated taps don't post the question twice; it is
     * reset only on a rejected or failed send, because a successful send finishes the activity.
     */
    private boolean isSending = false;

    /**
     * Receives the resize messages built in onCreate; sendMessage queues them, so the height
     * change runs after the resize callback has returned.
     */
    private InputHandler handler = new InputHandler();

    // message
    private static final int UNREAD_NUM = 0;
    /**
     * BIGGER and SMALLER travel in arg1 of a MSG_RESIZE message to say whether the root layout
     * grew or shrank, while arg2 carries the positive height difference.
     */
    private static final int BIGGER = 1;
    private static final int SMALLER = 2;
    private static final int MSG_RESIZE = 3;

    private EditText question;

    private LinearLayout lyAskLabel;
    /**
     * Owns list_added, the currently chosen tags; this activity reads and edits that list directly
     * and calls notifyDataSetChanged itself afterwards.
     */
    private TagAdapter adapter;

    /**
     * Three fixed slots that show the chosen tags in list_added order; each delete icon removes
     * the tag whose text its matching slot shows.
     */
    private TextView tag1, tag2, tag3;
    private ImageView del1, del2, del3;
    /**
     * True on first use until the add-label guide has been shown; while it is true the editor
     * takes no typed input and no resize messages are sent.
     */
    private boolean isGuideAddLabel = false;
    /**
     * The tags as they stood when the panel opened; quitting the panel without accepting restores
     * them.
     */
    private ArrayList<String> tagsBeforeChoosing = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask);

        initToolbar();

        lyAskLabel = (LinearLayout) findViewById(R.id.ly_ask_add_label);
        findViewById(R.id.btn_ask_label_accept).setOnClickListener(this);
        findViewById(R.id.btn_ask_label_quit).setOnClickListener(this);
        findViewById(R.id.btn_ask_add_label).setOnClickListener(this);

        RecyclerView gv_ask_label = (RecyclerView) findViewById(R.id.gv_ask_label);
        gv_ask_label.setLayoutManager(new GridLayoutManager(this, 2));
        // Starts from the tags cached by an earlier successful fetch, or from an empty grid if
        // nothing was cached.
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> list_temp = StatusSP.getInstance(this).getAskTagList();
        if (null != list_temp && list_temp.size() > 0) {
            list = list_temp;
        }
        adapter = new TagAdapter(list);
        // Clears the chosen tags so the screen always opens with none selected.
        adapter.list_added.clear();
        gv_ask_label.setAdapter(adapter);

        // Refreshes the grid from the server. On a success code the fetched tags replace the grid
        // contents and overwrite the cache read on the next open; on failure the cached list
        // stays.
        QuestionNetwork.getInstance().getQuestionTags(new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                int code = jsonObject.get("code").getAsInt();
                if (code == ErrorCode.CODE_SUCCESS) {
                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    DebugLog.i(data.toString());
                    if (data.has("question_tags")) {
                        JsonArray tags = data.get("question_tags").getAsJsonArray();
                        ArrayList<String> tagList = new ArrayList<>();
                        for (Object t : tags) {
                            // Strips the quotes from each element's JSON text, so the JSON string
                            // "diet" becomes diet.
                            tagList.add(t.toString().replace("\"", ""));
                        }
                        adapter.updateData(tagList);
                        StatusSP.getInstance(AskActivity.this).putAskTagList(tagList);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        });

        // A non-empty draft saved on an earlier confirmed exit is put back, with the cursor placed
        // at its end.
        String text = StatusSP.getInstance(this).getSaveQuestionDraft();

        question = (EditText) findViewById(R.id.edit_new_question);
        if (!text.isEmpty()) {
            question.setText(text);
            question.setSelection(text.length());
        }

        // The guide flag is the inverse of the first-use record for guide_add_label. TYPE_NULL
        // keeps the keyboard from opening until enableInput switches the editor back to text
        // input.
        isGuideAddLabel = !StatusSP.getInstance(this).getIsNotFirstUse("guide_add_label");
        if (isGuideAddLabel)
            question.setInputType(InputType.TYPE_NULL);

        ResizeRelativeLayout mainLayout = (ResizeRelativeLayout) findViewById(R.id.ask_root_layout);
        mainLayout.setOnResizeListenser(new ResizeRelativeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                // Turns each height change into a MSG_RESIZE message carrying its direction and
                // absolute size; for example, 1200 to 700 gives SMALLER with 500. Width changes
                // are ignored.
                if (!isGuideAddLabel) {
                    int change = BIGGER;
                    Message m = new Message();
                    m.arg2 = h - oldh;
                    if (h < oldh) {
                        change = SMALLER;
                        m.arg2 = oldh - h;
                    }
                    m.what = MSG_RESIZE;
                    m.arg1 = change;
                    handler.sendMessage(m);
                }
            }
        });

        tag1 = (TextView) findViewById(R.id.tv_question_tag_1);
        tag2 = (TextView) findViewById(R.id.tv_question_tag_2);
        tag3 = (TextView) findViewById(R.id.tv_question_tag_3);
        del1 = (ImageView) findViewById(R.id.btn_del_question_tag_1);
        del2 = (ImageView) findViewById(R.id.btn_del_question_tag_2);
        del3 = (ImageView) findViewById(R.id.btn_del_question_tag_3);
        // The delete icons share onClick with the other buttons and are told apart there by view
        // id.
        del1.setOnClickListener(this);
        del2.setOnClickListener(this);
        del3.setOnClickListener(this);
    }

    /**
     * Reuses the toolbar menu button as the send button: it gets the send icon, is made visible
     * and is routed to onClick.
     */
    private void initToolbar() {
        ImageButton menu_btn = (ImageButton) findViewById(R.id.btn_menu);
        menu_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_send_question));
        findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_menu).setOnClickListener(this);
    }

    /**
     * Dispatches clicks for back, the three tag deletions, send, and the tag panel's open, accept
     * and quit buttons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                showDialog();
                break;
            case R.id.btn_del_question_tag_1:
                // Removes the tag by its displayed text, then showTags moves the remaining tags
                // down into the lower slots; for example, [a, b, c] with slot 2 deleted shows a
                // and c and hides slot 3.
                adapter.list_added.remove(tag1.getText().toString());
                showTags();
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_del_question_tag_2:
                adapter.list_added.remove(tag2.getText().toString());
                showTags();
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_del_question_tag_3:
                adapter.list_added.remove(tag3.getText().toString());
                showTags();
                adapter.notifyDataSetChanged();
                break;
            case R.id.btn_menu:
                final String questionBody = question.getText().toString();
                // A question is sent only when the text is non-empty and no earlier send is still
                // pending.
                if (questionBody.length() > 0 && !isSending) {
                    isSending = true;
                    final AccountModel accountModel = AccountSP.getInstance(this).getAccount();

                    QuestionNetwork.getInstance()
                            .addNewQuestion(accountModel.mUserId, questionBody,
                                    accountModel.mToken, adapter.list_added,
                                    new Callback<JsonObject>() {
                                        @Override
                                        public void success(JsonObject jsonObject, Response response) {
                                            int code = jsonObject.get("code").getAsInt();
                                            // finish() only schedules the close, so the toast, the
                                            // local row and the draft reset below still run after
                                            // it.
                                            if (code == ErrorCode.CODE_SUCCESS) {
                                                DebugLog.i("SUCCESS: " + jsonObject.toString());
                                                AskActivity.this.setResult(RESULT_OK);
                                                finish();

                                                // If reading question_id throws, the toast, the
                                                // local row and the draft reset are skipped,
                                                // although the activity is already finishing.
                                                try {
                                                    final String question_id = jsonObject
                                                            .get("data").getAsJsonObject().get("question_id")
                                                            .getAsString();
                                                    ToastUtil.showMessage(AskActivity.this, "发送成功");

                                                    // Stores the sent question locally under the
                                                    // server's question_id, marked as authored by this
                                                    // user and stamped with the current time in
                                                    // milliseconds.
                                                    new QuestionListDBAdapter(AskActivity.this)
                                                            .insert(questionBody, question_id, CustomMessageHandler.AUTHOR_TYPE_ME,
                                                                    "0", "", "", "NULL",
                                                                    new Date().getTime(), 0, 0);
                                                    // The draft is cleared only after the whole success
                                                    // path has run.
                                                    StatusSP.getInstance(AskActivity.this).putSaveQuestionDraft("");

                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // A rejected send allows sending again and shows the
                                                // server's msg text.
                                                isSending = false;
                                                ToastUtil.showMessage(AskActivity.this,
                                                        jsonObject.get("msg").getAsString());
                                            }
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // A network failure allows sending again, so the user
                                            // can retry with the same text.
                                            isSending = false;
                                            ToastUtil.showMessage(AskActivity.this, "发送失败，请稍后再试");
                                            DebugLog.i("FAILURE " + error.toString());
                                        }
                                    });
                } else {
                    ToastUtil.showMessage(this, "问题不能为空！");
                }
                // Logged on every tap of send, whether or not a request goes out.
                AnalyticsHelper.addCustomEvent(this, 15);
                break;
            case R.id.btn_ask_add_label:
                // Hides the keyboard before the panel covers the edit area.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                // A copy, not a reference, so changes made in the panel leave the snapshot intact
                // for quitLabelPanel.
                tagsBeforeChoosing = new ArrayList<>(adapter.list_added);
                changeView(true);
                AnalyticsHelper.addCustomEvent(this, 14);
                break;
            case R.id.btn_ask_label_accept:
                // With more than three tags the panel stays open and a toast is shown; with three
                // or fewer it closes and the slots are refilled.
                if (adapter.list_added.size() < 4) {
                    changeView(false);
                    showTags();
                } else {
                    ToastUtil.showMessage(this, "标签不能超过三个！");
                }
                DebugLog.i(adapter.list_added.toString());
                break;
            case R.id.btn_ask_label_quit:
                quitLabelPanel();
                break;
        }
    }

    /**
     * Shows one slot per chosen tag in list order; with more than three tags, only the first three
     * are shown.
     */
    private void showTags() {
        switch (adapter.list_added.size()) {
            case 0:
                setTagState(false, false, false);
                break;
            case 1:
                setTagState(true, false, false);
                tag1.setText(adapter.list_added.get(0));
                break;
            case 2:
                setTagState(true, true, false);
                tag1.setText(adapter.list_added.get(0));
                tag2.setText(adapter.list_added.get(1));
                break;
            case 3:
                setTagState(true, true, true);
                tag1.setText(adapter.list_added.get(0));
                tag2.setText(adapter.list_added.get(1));
                tag3.setText(adapter.list_added.get(2));
                break;
            default:
                setTagState(true, true, true);
                tag1.setText(adapter.list_added.get(0));
                tag2.setText(adapter.list_added.get(1));
                tag3.setText(adapter.list_added.get(2));
                break;
        }
    }

    /**
     * Shows or hides each tag slot together with its delete icon, so they never differ in
     * visibility.
     */
    private void setTagState(boolean t1, boolean t2, boolean t3) {
        if (t1) {
            tag1.setVisibility(View.VISIBLE);
            del1.setVisibility(View.VISIBLE);
        } else {
            tag1.setVisibility(View.GONE);
            del1.setVisibility(View.GONE);
        }
        if (t2) {
            tag2.setVisibility(View.VISIBLE);
            del2.setVisibility(View.VISIBLE);
        } else {
            tag2.setVisibility(View.GONE);
            del2.setVisibility(View.GONE);
        }
        if (t3) {
            tag3.setVisibility(View.VISIBLE);
            del3.setVisibility(View.VISIBLE);
        } else {
            tag3.setVisibility(View.GONE);
            del3.setVisibility(View.GONE);
        }
    }


    /**
     * Sends hardware back through the same path as the toolbar back button.
     */
    @Override
    public void onBackPressed() {
        showDialog();
    }

    /**
     * Back first closes the tag panel if it is open, as quitting it does. Otherwise it asks before
     * leaving. Confirming stores the current text as the draft, and an empty text replaces any
     * earlier draft.
     */
    private void showDialog() {
        if (lyAskLabel.getVisibility() == View.GONE) {
            UIHelper.showDialog(this, "确定放弃提问？\n未发送的内容将保存为草稿", null, new UIHelper.OnPositiveClicked() {
                @Override
                public void onClick() {
                    StatusSP.getInstance(AskActivity.this).putSaveQuestionDraft(question.getText().toString());
                    finish();
                }
            });
        } else {
            quitLabelPanel();
        }
    }

    /**
     * Closes the tag panel without accepting: the tags go back to what they were when it opened.
     */
    private void quitLabelPanel() {
        // Clears and refills the list in place rather than replacing it, because the adapter and
        // the send request read this same list object.
        adapter.list_added.clear();
        adapter.list_added.addAll(tagsBeforeChoosing);
        adapter.notifyDataSetChanged();
        changeView(false);
    }

    /**
     * Swaps the tag panel with the edit area. The send button is hidden while the panel is open,
     * so a question can't be sent during selection.
     */
    private void changeView(boolean showTag) {
        if (showTag) {
            lyAskLabel.setVisibility(View.VISIBLE);
            findViewById(R.id.ly_ask_edit).setVisibility(View.GONE);
            findViewById(R.id.btn_menu).setVisibility(View.GONE);
        } else {
            lyAskLabel.setVisibility(View.GONE);
            findViewById(R.id.ly_ask_edit).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once on first use, when the window first gains focus. It sets the editor to a quarter
     * of the screen height (480 px on a 1920 px screen), shows the guide, then clears the flag so
     * later focus changes do nothing and resize messages start flowing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isGuideAddLabel && hasFocus) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            question.setHeight(dm.heightPixels / 4);
            UIHelper.showGuide(this, UIHelper.GUIDE_TYPE_ADD_LABEL);
            isGuideAddLabel = false;
        }
    }

    /**
     * Switches the editor back to plain text input after onCreate set TYPE_NULL for the guide.
     */
    public void enableInput() {
        question.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Runs on the thread that created it and applies resize messages. A grown layout, logged as
     * the keyboard dismissed, sets the editor's minimum height to the full difference. A shrunk
     * layout, logged as the keyboard shown, sets it to half, so a 600 px shrink gives 300.
     */
    class InputHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_RESIZE:
                    if (msg.arg1 == BIGGER) {
                        DebugLog.i("Keyboard DIS");
                        question.setMinimumHeight(msg.arg2);
                    } else {
                        DebugLog.i("Keyboard SHOW");
                        question.setMinimumHeight(msg.arg2 / 2);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
