/*
 * Shows this device's feedback conversation as a chat-style list and lets the user add to it.
 * onCreateView fetches the default Conversation and binds ReplyAdapter, which reads the
 * conversation's reply list on every call, so the list keeps no copy that could fall out of step.
 * onResume and each send call sync with one shared SyncListener, and both of its callbacks go
 * through refresh to redraw and scroll to the last reply. mConversation is set in onCreateView,
 * which the fragment lifecycle runs before onResume or any click.
 */
package com.sohu.health.feedback;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.util.DateFormat;
import com.sohu.health.util.ToastUtil;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.Date;
import java.util.List;

/**
 * 意见反馈: the device's feedback conversation with the developers (Umeng feedback). Shows the user's and the
 * developers' replies, sends the user's text, and syncs on open so new developer replies show.
 */
public class FeedbackFragment extends BaseFragment implements View.OnClickListener {

    private Conversation mConversation;
    private ReplyAdapter mAdapter;
    private ListView mListView;
    private EditText mInput;

    /**
     * One listener serves every sync. Both incoming developer replies and a sent user reply end in
     * the same redraw, so the replies passed in are never read.
     */
    private final SyncListener mSyncListener = new SyncListener() {
        @Override
        public void onReceiveDevReply(List<Reply> replies) {
            refresh();
        }

        @Override
        public void onSendUserReply(List<Reply> replies) {
            refresh();
        }
    };

    public FeedbackFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("意见反馈");
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);

        // The adapter and every sync use this one object; it is fetched again each time the view
        // is created.
        mConversation = new FeedbackAgent(getActivity()).getDefaultConversation();
        mListView = (ListView) view.findViewById(R.id.lv_feedback_replies);
        mListView.setEmptyView(view.findViewById(R.id.tv_feedback_empty));
        mAdapter = new ReplyAdapter();
        mListView.setAdapter(mAdapter);
        mInput = (EditText) view.findViewById(R.id.et_feedback_content);
        view.findViewById(R.id.btn_feedback_send).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncing on every resume fetches replies written while the screen was away; the listener
        // redraws when they arrive.
        mConversation.sync(mSyncListener);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_feedback_send) {
            String content = mInput.getText().toString().trim();
            // Blank or whitespace-only input is refused with a toast. Trimming also strips leading
            // and trailing spaces from what is sent.
            if (content.length() == 0) {
                ToastUtil.showMessage(getActivity(), "请输入反馈内容");
                return;
            }
            // The reply is added to the local conversation and drawn by refresh before sync sends
            // it, so it shows without waiting for the server. onSendUserReply then redraws it once
            // more.
            mConversation.addUserReply(content);
            mInput.setText("");
            refresh();
            mConversation.sync(mSyncListener);
        }
    }

    private void refresh() {
        // Sync callbacks can arrive after the fragment has left its activity; this guard keeps
        // them from touching the adapter and list of a view that is gone.
        if (!isAdded()) {
            return;
        }
        mAdapter.notifyDataSetChanged();
        // Jumps to the newest reply, which is last; for example, 5 replies select position 4.
        mListView.setSelection(mAdapter.getCount() - 1);
    }

    /**
     * One row per reply: the user's on the right, the developers' on the left, each with its time.
     */
    private class ReplyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mConversation.getReplyList().size();
        }

        @Override
        public Reply getItem(int position) {
            return mConversation.getReplyList().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows come only from this method, so child 0 is always the time line and
            // child 1 the content. Changing the order in which they are added breaks the
            // getChildAt casts below.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                int pad = dp(8);
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(pad, pad, pad, pad);
                TextView time = new TextView(parent.getContext());
                time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                time.setTextColor(Color.parseColor("#999999"));
                row.addView(time, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView content = new TextView(parent.getContext());
                content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                content.setTextColor(Color.parseColor("#333333"));
                content.setPadding(pad, pad, pad, pad);
                row.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            Reply reply = getItem(position);
            // Any reply whose type is not TYPE_USER, including a null type, is drawn as the
            // developers'.
            boolean mine = Reply.TYPE_USER.equals(reply.type);
            TextView time = (TextView) row.getChildAt(0);
            TextView content = (TextView) row.getChildAt(1);
            String when = DateFormat.getDateString(new Date(reply.createdAt), "yyyy-MM-dd HH:mm");
            // Replies still marked STATUS_NOT_SENT get the 发送中 suffix after their formatted time.
            if (Reply.STATUS_NOT_SENT.equals(reply.status)) {
                when += " 发送中";
            }
            time.setText(mine ? when : "医加团队 " + when);
            content.setText(reply.content);
            content.setBackgroundColor(Color.parseColor(mine ? "#C8E6C9" : "#FFFFFF"));
            // On the vertical row, gravity aligns both wrap-content children to the right for the
            // user and to the left for the developers.
            row.setGravity(mine ? Gravity.END : Gravity.START);
            return row;
        }

        private int dp(int value) {
            return (int) (value * getResources().getDisplayMetrics().density);
        }
    }
}
