/*
 * Fills a RecyclerView of question rows from a list of QuestionItem, keeping the caller's list by
 * reference rather than copying it. onBindViewHolder picks each row's icon, heading text and
 * unread badge from the item's type, state and names. It then wires two handlers: a tap plays a
 * short elevation animation and opens ConversationActivity when it ends, and a long press lets a
 * logged-in user delete a closed conversation from the local database. updateDataSet swaps in a
 * new list and clearData empties the current one, and both redraw every row.
 */
package com.sohu.health.qanda;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.health.R;
import com.sohu.health.message.MessageNewQuestion;
import com.sohu.health.sp.StatusSP;
import com.sohu.health.sqlite.QuestionListDBAdapter;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.StatusHelper;
import com.sohu.health.util.ToastUtil;
import com.sohu.health.util.UIHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * A null list from either the constructor or updateDataSet becomes an empty ArrayList, so the
 * adapter always starts with a list to count.
 */
public class QuestionListRecyclerViewAdapter extends RecyclerView.Adapter<QuestionListRecyclerViewAdapter.ViewHolder> {
    /**
     * Public and shared with the caller, so clearData empties the same ArrayList the caller passed
     * in.
     */
    public ArrayList<QuestionItem> questionList;
    /**
     * Used for resources, preferences, the database and starting screens. The long-press dialog
     * casts it to Activity, so it must be an Activity context wherever long presses can happen.
     */
    private Context mContext;

    public QuestionListRecyclerViewAdapter(Context mContext, ArrayList<QuestionItem> questionList) {
        this.mContext = mContext;
        if (questionList != null) {
            this.questionList = questionList;
        } else {
            this.questionList = new ArrayList<QuestionItem>();
        }


    }

    /**
     * Replaces both the context and the list, then rebinds all rows; a null list gives an empty
     * screen.
     */
    public void updateDataSet(Context context, ArrayList<QuestionItem> questionList) {
        mContext = context;
        if (questionList != null) {
            this.questionList = questionList;
        } else {
            this.questionList = new ArrayList<>();
        }
        this.notifyDataSetChanged();
    }

    /**
     * Clears in place, so anything else holding this same list also sees it empty.
     */
    public void clearData(){
        questionList.clear();
        this.notifyDataSetChanged();
    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_question_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        String origin_question_body;
        origin_question_body = questionList.get(position).getContent();
        final String question_body;
        // Only the first line of the content is shown and passed on to the conversation, so
        // "Headache\nsince Monday" becomes "Headache".
        if (origin_question_body.contains("\n")) {
            question_body = origin_question_body.substring(0, origin_question_body.indexOf("\n"));
        } else {
            question_body = origin_question_body;
        }
        SpannableString sStr;
        viewHolder.contentTextView.setText(question_body);
        // A non-zero unread count shows the badge with that number. Zero hides it with INVISIBLE
        // rather than GONE, so the badge keeps its space in the layout.
        if (questionList.get(position).getUnReadCount() != 0) {
            if (viewHolder.unReadTextView.getVisibility() == View.INVISIBLE) {
                viewHolder.unReadTextView.setVisibility(View.VISIBLE);
            }
            viewHolder.unReadTextView.setText(Integer.toString(questionList.get(position).getUnReadCount()));

        } else {
            viewHolder.unReadTextView.setVisibility(View.INVISIBLE);
        }

        // Rows of type AUTHOR_TYPE_OTHER use answer icons and name the other user, while every
        // other type uses question icons. In both branches, state 0 picks the open icon and any
        // other state picks the closed one.
        final int authorType = questionList.get(position).getType();
        if (authorType == CustomMessageHandler.AUTHOR_TYPE_OTHER) {
            if (questionList.get(position).getState() == 0)
                viewHolder.typeImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_item_answer_open));
            else
                viewHolder.typeImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_item_answer_close));
            String another;
            another = questionList.get(position).getAnotherNickName();
            // A missing nickname, meaning empty or the "NoNickName" marker, falls back to
            // getAnother.
            if (another.isEmpty() || another.equals("NoNickName") ) {
                another = questionList.get(position).getAnother();
            }
            // The health-plus question gets the bare name, and any other row appends a fixed
            // suffix. Only the name part, 0 to another.length(), is dark and bold, so for the name
            // "Li" the spans cover characters 0 and 1.
            sStr = new SpannableString(another+(questionList.get(position).getId().equals(StatusSP.getInstance(mContext).getHealthPlusQuestionId())?"":"询问"));
            sStr.setSpan(new ForegroundColorSpan(Color.rgb(31, 34, 28)), 0, another.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sStr.setSpan(new StyleSpan(Typeface.BOLD), 0, another.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.anotherTextView.setText(sStr);

            // Checked on every bind of such a row, so the guide is requested each time while that
            // flag reads false and the row is not the health-plus question.
            if(!StatusSP.getInstance(mContext).getIsNotFirstUse("guide_incept_conversation") && !questionList.get(position).getId().equals(StatusSP.getInstance(mContext).getHealthPlusQuestionId()) ){
                UIHelper.showGuide(mContext, UIHelper.GUIDE_TYPE_INCEPT_CONVERSATION);
            }


        } else {
            if (questionList.get(position).getState() == 0)
                viewHolder.typeImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_item_question_open));
            else
                viewHolder.typeImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_item_question_close));

            String another;
            another = questionList.get(position).getAnotherNickName();
            if (another.isEmpty() || another.equals("NoNickName") ) {
                another = questionList.get(position).getAnother();
                // Without a nickname, getAnother decides the text. An eleven-character value gets
                // a suffix and is bolded over exactly those 11 characters, and "0" gives a fixed
                // sent message. Anything else gets a different suffix with the span sized to the
                // value, so "25" bolds characters 0 and 1.
                if (another.length() == 11) {
                    sStr = new SpannableString(another + "回答");
                    sStr.setSpan(new ForegroundColorSpan(Color.rgb(31, 34, 28)), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sStr.setSpan(new StyleSpan(Typeface.BOLD), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.anotherTextView.setText(sStr);
                } else if (another.equals("0")) {
                    viewHolder.anotherTextView.setText("问题已发送出去");

                } else {
                    sStr = new SpannableString(another + "名用户已收到");
                    int tempLength = another.length();
                    sStr.setSpan(new ForegroundColorSpan(Color.rgb(50, 50, 50)), 0, tempLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sStr.setSpan(new StyleSpan(Typeface.BOLD), 0, tempLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.anotherTextView.setText(sStr);
                }
            } else {
                // A real nickname is shown as plain text, with no suffix or span.
                viewHolder.anotherTextView.setText(another);
            }

        }
        final String id = questionList.get(position).getId();
        viewHolder.itemView.setTag(id);
        // These values are copied into finals now because the handlers run later, when the row may
        // already be bound to another position.
        final long last_replay = questionList.get(position).getLastReplayTime();
        final String conversation_id = questionList.get(position).getConversationId();
        // The row's item is kept as bound, since the list may change before the click animation ends.
        final QuestionItem item = questionList.get(position);


        //设置item点击事件
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击列表时，使Item有一个ZAxis高度突起的变化
                ObjectAnimator oa = ObjectAnimator.ofFloat(viewHolder.itemView, "translationZ", 20, 0);
                // Elevation falls from 20 to 0, and the conversation starts only once that
                // animation ends.
                oa.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The title uses the same nickname fallback as the row heading, read from
                        // the item kept at bind time.
                        String title = item.getAnotherNickName();
                        if (title.isEmpty() || title.equals("NoNickName") ) {
                            title = item.getAnother();
                        }

                        ConversationActivity.start(mContext, title, question_body, authorType, id, last_replay, conversation_id);
                        DebugLog.i("item_conv_Id: " + conversation_id + " type: " + authorType);
                    }
                });
                oa.start();
            }
        });

        //对话是否已结束，只有已结束的对话可以删除
        final boolean isClosed =  questionList.get(position).getState() != 0;

        //长按删除对话
        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Logged-out users get no dialog, but the press is still consumed.
                if (StatusHelper.isLogin(mContext)) {
                    UIHelper.showDialog((Activity) mContext, "删除该对话", null, new UIHelper.OnPositiveClicked() {
                        @Override
                        public void onClick() {
                            // isClosed comes from the state read at bind time, where 0 means open.
                            // An open conversation is not deleted, and a toast explains why
                            // instead.
                            if(isClosed) {
                                QuestionListDBAdapter qdb = new QuestionListDBAdapter(mContext);
                                // Only the database row is deleted; this adapter's list is left as
                                // is. The MessageNewQuestion(true) event is posted only after a
                                // delete.
                                // A row with no conversation ("NULL") is deleted by its question id.
                                if (conversation_id.equals("NULL"))
                                    qdb.delQuestion(id);
                                else
                                    qdb.delConversation(conversation_id);
                                EventBus.getDefault().post(new MessageNewQuestion(true));
                            }else{
                                ToastUtil.showMessage(mContext, "对话未结束，不能删除");
                            }
                        }
                    });
                }
                // The long press is consumed, so its release opens no conversation.
                return true;
            }
        });
    }



    @Override
    public int getItemCount() {
        return questionList.size();
    }


    /**
     * Looks up the four row views once when the row is inflated, so binding does not search the
     * layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView contentTextView;
        public TextView anotherTextView;
        public TextView unReadTextView;
        public ImageView typeImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            contentTextView = (TextView) itemView.findViewById(R.id.tv_question_body);
            anotherTextView = (TextView) itemView.findViewById(R.id.tv_question_another);
            unReadTextView = (TextView) itemView.findViewById(R.id.tv_question_num_unread);
            typeImageView = (ImageView) itemView.findViewById(R.id.iv_question_type);

        }
    }
}
