/*
 * Shows the signed-in user's question-and-answer history as a timeline list, in one of two modes
 * picked by the "isQuestion" extra: questions the user asked, or answers the user gave. onCreate
 * builds an adapter for the chosen mode and fires one network request. Its callback turns each
 * JSON entry into a HistoryItem holding up to three parallel slots of label, phone number and
 * conversation id, then replaces the adapter's list in one go. While binding, the adapter shows
 * one to three slot rows per item, colours them by whether their status text marks them as
 * finished, and opens ConversationActivity when a row is tapped.
 */
package com.sohu.health.qanda;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.base.ToolbarActivity;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.QuestionNetwork;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.util.DateFormat;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class QandAHistoryActivity extends ToolbarActivity {

    /**
     * Starts this screen. The boolean picks question history (true) or answer history (false), and
     * onCreate reads it back under the same key.
     */
    public static void start(Context context, boolean isQuestion) {
        Intent intent = new Intent(context, QandAHistoryActivity.class);
        intent.putExtra("isQuestion", isQuestion);
        context.startActivity(intent);
    }

    /**
     * Created in onCreate and replaced by nothing later. The network callbacks push new data into
     * this one instance.
     */
    private QuestionsRecyclerViewAdapter adapter;

    // 提问状态
    private final String STATE_QUESTION_PROCESSING_STRING = "  问答进行中";
    /**
     * The question labels, apart from the waiting one, begin with two spaces because they are
     * appended straight after a phone number in getQuestionsAndFresh.
     */
    private final String STATE_QUESTION_UNSOLVED_STRING = "  未解决问题";
    private final String STATE_QUESTION_SOLVED_STRING = "  已解决问题";
    private final String STATE_QUESTION_EXPIRE_STRING = "问题已过期";
    private final String STATE_QUESTION_WAITING_STRING = "暂无人应答，请耐心等待";
    // 回答状态
    private final String STATE_ANSWER_PROCESSING_STRING = "问答进行中";
    private final String STATE_ANSWER_UNACCEPTED_STRING = "答案未被采纳";
    private final String STATE_ANSWER_ACCEPTED_STRING = "答案被采纳";

    // 以服务端返回的状态值为下标
    private String[] questionStatus = new String[]{
            STATE_QUESTION_PROCESSING_STRING,
            STATE_QUESTION_UNSOLVED_STRING,
            STATE_QUESTION_SOLVED_STRING,
            STATE_QUESTION_UNSOLVED_STRING,
            STATE_QUESTION_EXPIRE_STRING,
            STATE_QUESTION_WAITING_STRING
    };

    /**
     * Indexed by the "status" field of an answer-history entry. A value outside 0..2 throws, and
     * that entry is dropped by the catch in getAnswerAndFresh.
     */
    private String[] answerStatus = new String[]{
            STATE_ANSWER_PROCESSING_STRING,
            STATE_ANSWER_UNACCEPTED_STRING,
            STATE_ANSWER_ACCEPTED_STRING
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain rv_history, or the cast below fails.
        setContentView(R.layout.activity_qanda_history);

        // 1. get a reference to recyclerView
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_history);
        // 2. set layoutManger
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // 3. set adapter
        Intent intent = getIntent();
        // With no intent, no adapter is set and no request is made, so the list stays empty.
        if (intent != null) {
            // A missing extra counts as true, so the default is the question history with the
            // theme's own title and colour.
            if (intent.getBooleanExtra("isQuestion", true)) {
                adapter = new QuestionsRecyclerViewAdapter(this, true);
                recyclerView.setAdapter(adapter);
                getQuestionsAndFresh();
            } else {
                adapter = new QuestionsRecyclerViewAdapter(this, false);
                recyclerView.setAdapter(adapter);
                setTitle("我的回答");
                // Only the answer mode recolours the action bar and sets a title here; the
                // question mode keeps what the layout or theme gives.
                getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.green_dark));
                getAnswerAndFresh();
            }
        }
    }

    /*
    * 请求问题历史列表，并更新到页面
    * */
    private void getQuestionsAndFresh() {
        // Reads the stored account on every call. Its user id and token are sent with the request.
        AccountModel account = AccountSP.getInstance(this).getAccount();
        QuestionNetwork.getInstance().getQuestionHistory(account.mUserId, account.mToken, 50, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // When the server code is not success, the adapter is not updated and no toast is
                // shown, so the screen keeps its previous (at first empty) list.
                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                    ArrayList<HistoryItem> data = new ArrayList<>();
                    // Expects data.question_data to be an array. A different shape throws outside
                    // the per-entry try, and the callback ends without updating the list.
                    JsonArray dataArray = jsonObject.get("data").getAsJsonObject().get("question_data").getAsJsonArray();
                    // 构造对象并转移到data列表中


                    for (JsonElement element : dataArray) {
                        // Three slots are always allocated, and empty strings mark unused ones.
                        // onBindViewHolder and startConversation rely on this: an empty label
                        // hides the later rows, and an empty conversation id disables the tap.
                        String itemName[] = new String[]{"", "", ""};
                        String conversationId[] = new String[]{"", "", ""};
                        String anothers[] = new String[]{"", "", ""};
                        // Any exception in this block, such as a missing field or a status outside
                        // questionStatus, skips only the current entry. The remaining entries are
                        // still listed.
                        try {
                            // 保证每一条数据正确，且将不正确的数据剔除在外
                            String date = DateFormat.getDateString(new Date(element.getAsJsonObject().get("create_time").getAsLong()), "yyyy-MM-dd");
                            String title = element.getAsJsonObject().get("question_body").getAsString();
                            String questionId = element.getAsJsonObject().get("question_id").getAsString();


                            // Each element of "conversations" fills one slot. Slot i gets the
                            // responder's phone number, a label made of that number plus the
                            // status text, and the conversation id.
                            JsonArray anotherArray = element.getAsJsonObject().get("conversations").getAsJsonArray();

                            int anotherCount = anotherArray.size();
                            // 有被回答的问题
                            if (anotherCount > 0) {
                                // Example: two conversations with statuses 0 and 2 give the labels
                                // number+"  问答进行中" and number+"  已解决问题", leave slot 2 empty, and
                                // so show two rows.
                                for (int i = 0; i < anotherCount; ++i) {
                                    // 对方手机号加状态

                                    anothers[i] = anotherArray.get(i).getAsJsonObject().get("accepted_user_mobile_num").getAsString();

                                    // The status value is used as an index into questionStatus, so
                                    // only values 0..5 are accepted.
                                    itemName[i] = anothers[i] + questionStatus[anotherArray.get(i).getAsJsonObject().get("status").getAsInt()];
                                    conversationId[i] = anotherArray.get(i).getAsJsonObject().get("conversation_id").getAsString();
                                }
                            } else {
                                // 暂无人回答
                                itemName[0] = questionStatus[5];
                            }

                            // 构造一条完整记录
                            data.add(new HistoryItem(date, title, CustomMessageHandler.AUTHOR_TYPE_ME, questionId, itemName, anothers, conversationId));
                        } catch (Exception e) {
                            // A parse failure for one entry is only logged; the user gets no sign
                            // that an item was skipped.
                            e.printStackTrace();
                        }
                    }

                    // 刷新页面
                    adapter.update(data);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On network failure the list is left as it was and a toast with the generic
                // network error text appears.
                error.printStackTrace();
                ToastUtil.showMessage(QandAHistoryActivity.this, getResources().getString(R.string.network_error_tip1));
            }
        });
    }

    /*
    * 获取回答历史列表，并更新到页面上
    * */
    private void getAnswerAndFresh() {
        AccountModel account = AccountSP.getInstance(this).getAccount();
        // Same flow as getQuestionsAndFresh, but it reads data.conversation_data. Each entry
        // describes a single conversation in which the user answered.
        QuestionNetwork.getInstance().getAnswerHistory(account.mUserId, account.mToken, 50, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                if (jsonObject.get("code").getAsInt() == ErrorCode.CODE_SUCCESS) {
                    ArrayList<HistoryItem> data = new ArrayList<>();
                    JsonArray dataArray = jsonObject.get("data").getAsJsonObject().get("conversation_data").getAsJsonArray();
                    // 构造对象并转移到data列表中

                    DebugLog.i("size: " + dataArray.size());
                    for (JsonElement element : dataArray) {
                        // Only slot 0 is filled below, so every answer item shows exactly one row.
                        String itemName[] = new String[]{"", "", ""};
                        String conversationId[] = new String[]{"", "", ""};
                        String anothers[] = new String[]{"", "", ""};

                        try {
                            // 保证每一条数据正确，且将不正确的数据剔除在外
                            String date = DateFormat.getDateString(new Date(element.getAsJsonObject().get("create_time").getAsLong()), "yyyy-MM-dd");
                            // The question text is nested under a "question" object here, unlike
                            // the flat question_body in the question history.
                            String title = element.getAsJsonObject().get("question").getAsJsonObject().get("question_body").getAsString();
                            String questionId = element.getAsJsonObject().get("question_id").getAsString();


                            // 提问人
                            anothers[0] = element.getAsJsonObject().get("ask_user_mobile_num").getAsString();

                            // 【获取最新的状态】
                            itemName[0] = answerStatus[element.getAsJsonObject().get("status").getAsInt()];

                            // 回答记录中id只有这一个【获取最新会话id】
                            conversationId[0] = element.getAsJsonObject().get("conversation_id").getAsString();

                            // Marked AUTHOR_TYPE_OTHER, against AUTHOR_TYPE_ME for asked
                            // questions. The type is passed on to ConversationActivity when a row
                            // is tapped.
                            data.add(new HistoryItem(date, title, CustomMessageHandler.AUTHOR_TYPE_OTHER, questionId, itemName, anothers, conversationId));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // 刷新页面
                    adapter.update(data);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                ToastUtil.showMessage(QandAHistoryActivity.this, getResources().getString(R.string.network_error_tip1));
            }
        });
    }


    /**
     * One row of the timeline. itemList, anothers and idList are parallel arrays, and index i of
     * each describes the same conversation.
     */
    class HistoryItem {
        public String date;
        public String title;
        /**
         * Labels shown in the rows. An empty string means the slot is unused.
         */
        public String itemList[];// 1.对方手机号2.提问状态
        /**
         * An empty id makes a tap on that row do nothing.
         */
        public String idList[];// itemList，对应的会话id，用于重新进入会话
        public int type;
        public String questionId;
        public String anothers[];// itemList，对应的对方手机号

        /**
         * Leaves type, questionId and anothers unset. Both fetch methods in this class use the
         * seven-argument constructor instead.
         */
        public HistoryItem(String date, String title, String itemList[], String idList[]) {
            this.date = date;
            this.title = title;
            this.itemList = itemList;
            this.idList = idList;
        }

        public HistoryItem(String date, String title, int type, String questionId, String itemList[], String anothers[], String idList[]) {
            this.date = date;
            this.title = title;
            this.type = type;
            this.questionId = questionId;
            this.itemList = itemList;
            this.anothers = anothers;
            this.idList = idList;
        }
    }

    /**
     * Holds the HistoryItem list and binds each item to the list_qanda_history_item layout.
     * isQuestion picks blue or green accents.
     */
    class QuestionsRecyclerViewAdapter extends RecyclerView.Adapter<QuestionsRecyclerViewAdapter.ViewHolderItem> {

        public class ViewHolderItem extends RecyclerView.ViewHolder {
            public TextView dateTextView;
            public TextView titleTextView;
            public TextView itemTextView1;
            public TextView itemTextView2;
            public TextView itemTextView3;
            public ImageView dateCircleImageView;
            private TextView divider2;
            private TextView divider3;
            private ImageView indicator1;
            private ImageView indicator2;
            private ImageView indicator3;

            public ViewHolderItem(View v) {
                // 为viewHolder绑定item本体
                super(v);
                dateTextView = (TextView) v.findViewById(R.id.tv_item_date);
                titleTextView = (TextView) v.findViewById(R.id.tv_item_title);
                itemTextView1 = (TextView) v.findViewById(R.id.tv_item_user_1);
                itemTextView2 = (TextView) v.findViewById(R.id.tv_item_user_2);
                itemTextView3 = (TextView) v.findViewById(R.id.tv_item_user_3);
                dateCircleImageView = (ImageView) v.findViewById(R.id.iv_item_date_circle);
                divider2 = (TextView) v.findViewById(R.id.iv_item_divider_2);
                divider3 = (TextView) v.findViewById(R.id.iv_item_divider_3);
                indicator1 = (ImageView) v.findViewById(R.id.iv_item_indicator_1);
                indicator2 = (ImageView) v.findViewById(R.id.iv_item_indicator_2);
                indicator3 = (ImageView) v.findViewById(R.id.iv_item_indicator_3);
            }

            /**
             * The argument is the number of slot rows to show. Row 1 is never hidden, 2 and 3
             * switch rows 2 and 3 together with their dividers and indicators, and any other value
             * changes nothing.
             */
            public void showStatus(int status) {
                switch (status) {
                    case 1:
                        itemTextView2.setVisibility(View.GONE);
                        divider2.setVisibility(View.GONE);
                        indicator2.setVisibility(View.GONE);
                        itemTextView3.setVisibility(View.GONE);
                        divider3.setVisibility(View.GONE);
                        indicator3.setVisibility(View.GONE);
                        break;
                    case 2:
                        itemTextView2.setVisibility(View.VISIBLE);
                        divider2.setVisibility(View.VISIBLE);
                        indicator2.setVisibility(View.VISIBLE);
                        itemTextView3.setVisibility(View.GONE);
                        divider3.setVisibility(View.GONE);
                        indicator3.setVisibility(View.GONE);
                        break;
                    case 3:
                        itemTextView2.setVisibility(View.VISIBLE);
                        divider2.setVisibility(View.VISIBLE);
                        indicator2.setVisibility(View.VISIBLE);
                        itemTextView3.setVisibility(View.VISIBLE);
                        divider3.setVisibility(View.VISIBLE);
                        indicator3.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Replaced as a whole by update, never edited in place.
         */
        private ArrayList<HistoryItem> list;
        /**
         * startConversation passes this to ConversationActivity.start. Only the (Context, boolean)
         * constructor sets it, and that is the one the activity uses.
         */
        private Context context;
        private boolean isQuestion = true;

        public QuestionsRecyclerViewAdapter() {
            this.list = new ArrayList<>();
        }

        public QuestionsRecyclerViewAdapter(Context context, boolean isQuestion) {
            this.context = context;
            this.list = new ArrayList<>();
            this.isQuestion = isQuestion;
        }

        public QuestionsRecyclerViewAdapter(ArrayList<HistoryItem> questionsList) {
            this.list = questionsList;
        }

        public QuestionsRecyclerViewAdapter(ArrayList<HistoryItem> questionsList, boolean isQuestion) {
            this.list = questionsList;
            this.isQuestion = isQuestion;
        }

        /**
         * Swaps in the given list by reference and redraws every row.
         */
        public void update(ArrayList<HistoryItem> newList) {
            this.list = newList;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolderItem onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_qanda_history_item, parent, false);
            ViewHolderItem vh = new ViewHolderItem(v);

            // 是我的回答
            if (!isQuestion) {
                // Sets the green answer-mode accents when the holder is created. onBindViewHolder
                // resets the title, circle and indicators again on every bind.
                vh.titleTextView.setBackgroundResource(R.drawable.shape_boxhalf_top_green);
                vh.indicator1.setImageResource(R.drawable.ic_right_instruction_green);
                vh.indicator2.setImageResource(R.drawable.ic_right_instruction_green);
                vh.indicator3.setImageResource(R.drawable.ic_right_instruction_green);
                vh.dateCircleImageView.setImageResource(R.drawable.shape_circle_green);
            }
            return vh;
        }

        // 检测此项是否已经结束
        private boolean isItemOver(String listString, TextView itemTextView, ImageView indicatorImageView) {
            // A slot counts as unfinished when its label holds "问答进行中" or the waiting text. The
            // answer constant is a substring of the question one without the leading spaces, so it
            // matches in both modes. Unfinished rows get dark text and a coloured arrow. Every
            // other label gets lighter text and a plain arrow, and the method returns true.
            if (listString.contains(STATE_ANSWER_PROCESSING_STRING) || listString.contains(STATE_QUESTION_WAITING_STRING)) {
                itemTextView.setTextColor(getResources().getColor(R.color.dark_most));
                if (isQuestion) {
                    indicatorImageView.setImageResource(R.drawable.ic_right_instruction_blue);
                } else {
                    indicatorImageView.setImageResource(R.drawable.ic_right_instruction_green);
                }

                return false;
            } else {
                itemTextView.setTextColor(getResources().getColor(R.color.dark_little));
                indicatorImageView.setImageResource(R.drawable.ic_right_instruction);
                return true;
            }
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolderItem holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            boolean isAllOver = true;

            // position is final so the click listeners below can use it; they look the item up
            // again when tapped.
            holder.dateTextView.setText(list.get(position).date);
            holder.titleTextView.setText(list.get(position).title);

            // Counts rows from the first empty label. For example labels {"a","b",""} fail this
            // test, pass the next one, and show two rows.
            if (list.get(position).itemList[1].isEmpty()) {
                DebugLog.i("1");
                String listString = list.get(position).itemList[0];
                holder.itemTextView1.setText(listString);
                isAllOver &= isItemOver(listString, holder.itemTextView1, holder.indicator1);
                holder.showStatus(1);
            } else if (list.get(position).itemList[2].isEmpty()) {
                DebugLog.i("2");
                String listString = list.get(position).itemList[0];
                holder.itemTextView1.setText(listString);
                isAllOver &= isItemOver(listString, holder.itemTextView1, holder.indicator1);

                listString = list.get(position).itemList[1];
                holder.itemTextView2.setText(listString);
                isAllOver &= isItemOver(listString, holder.itemTextView2, holder.indicator2);

                holder.showStatus(2);
            } else {
                DebugLog.i("3");
                String listString = list.get(position).itemList[0];
                holder.itemTextView1.setText(listString);
                isAllOver &= isItemOver(listString, holder.itemTextView1, holder.indicator1);

                listString = list.get(position).itemList[1];
                holder.itemTextView2.setText(listString);
                isAllOver &= isItemOver(listString, holder.itemTextView2, holder.indicator2);

                listString = list.get(position).itemList[2];
                holder.itemTextView3.setText(listString);
                isAllOver &= isItemOver(listString, holder.itemTextView3, holder.indicator3);

                holder.showStatus(3);
            }

            // isAllOver stays true only when every visible item is finished, and then the header
            // and date circle go grey. Every branch sets both drawables, since holders are reused
            // across rows.
            if (isAllOver) {
                holder.titleTextView.setBackgroundResource(R.drawable.shape_boxhalf_top_grey);
                holder.dateCircleImageView.setImageResource(R.drawable.shape_circle_grey);
            } else if (isQuestion) {
                holder.titleTextView.setBackgroundResource(R.drawable.shape_boxhalf_top_blue);
                holder.dateCircleImageView.setImageResource(R.drawable.shape_circle_blue);
            } else {
                holder.titleTextView.setBackgroundResource(R.drawable.shape_boxhalf_top_green);
                holder.dateCircleImageView.setImageResource(R.drawable.shape_circle_green);
            }

            // 跳转回指定的问答会话
            holder.itemTextView1.setOnClickListener(new View.OnClickListener() {
                // Each listener is rebuilt on every bind, so a reused holder always opens the
                // conversation of the row it currently shows.
                @Override
                public void onClick(View v) {
                    startConversation(position, 0);
                }
            });
            holder.itemTextView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startConversation(position, 1);
                }
            });
            holder.itemTextView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startConversation(position, 2);
                }
            });
        }

        /**
         * item is the slot index 0..2. Slots with an empty conversation id, such as a question
         * nobody has answered, are ignored.
         */
        private void startConversation(int position, int item) {
            String conversationId = list.get(position).idList[item];
            if (!conversationId.isEmpty()) {
                DebugLog.i(conversationId);
                // Passes the other party's phone number for that slot, the fixed "INIT" value, the
                // author type, the question id, 0L and the slot's conversation id.
                ConversationActivity.start(context, list.get(position).anothers[item], "INIT", list.get(position).type, list.get(position).questionId, 0L, list.get(position).idList[item]);
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
