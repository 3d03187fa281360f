/*
 * Shows the newest locally stored questions in a RecyclerView and keeps them current. The list is
 * rebuilt from QuestionListDBAdapter on every resume and on each MessageNewQuestion event, which
 * the message handler posts when it changes the question list. Events arrive only between onStart
 * and onStop, while the fragment is registered with EventBus. Creating the view also resends
 * failed text messages and wires the ask button, which checks the login state before opening
 * AskActivity.
 */
package com.sohu.health.qanda;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.me.AccountActivity;
import com.sohu.health.message.MessageNewQuestion;
import com.sohu.health.sqlite.ConversationDBAdapter;
import com.sohu.health.sqlite.QuestionListDBAdapter;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.StatusHelper;
import com.sohu.health.util.ToastUtil;
import com.sohu.health.util.UIHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class FragmentQuestionList extends BaseFragment {

    private RecyclerView recyclerView;
    private QuestionListRecyclerViewAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_question_list, container, false);


        recyclerView = (RecyclerView) view.findViewById(R.id.list_question);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter is created here, before onStart registers for events, so onEvent finds it
        // set.
        adapter = new QuestionListRecyclerViewAdapter(getActivity(), getData());

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        view.findViewById(R.id.add_new_question).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View creator) {
                AnalyticsHelper.addCustomEvent(getActivity(), 13);
                // Logged-in users ask directly. Anonymous users may ask only while no question in
                // the list is their own; otherwise a dialog offers signup and the click ends.
                // Anyone else gets a login toast.
                if (!StatusHelper.isLogin(getActivity())) {
                    if (StatusHelper.isAnonymous(getActivity())) {
                        for (QuestionItem item : adapter.questionList) {
                            if (item.getType() == CustomMessageHandler.AUTHOR_TYPE_ME) {
                                UIHelper.showDialog(getActivity(), "注册登录后才能接着问哦！",
                                        "前去注册", "放弃提问",
                                        new UIHelper.OnPositiveClicked() {
                                            @Override
                                            public void onClick() {
                                                AccountActivity.start(getActivity(), "signup");
                                            }
                                        }, null);
                                return;
                            }
                        }
                        Intent intent = new Intent(getActivity(), AskActivity.class);
                        // Started from the activity, so the ASK_NEW_QUESTION result goes to the
                        // activity rather than to this fragment.
                        getActivity().startActivityForResult(intent, MainActivity.ASK_NEW_QUESTION);
                    } else {
                        ToastUtil.showMessage(getActivity(), "请先登录！");
                    }
                } else {
                    Intent intent = new Intent(getActivity(), AskActivity.class);
                    getActivity().startActivityForResult(intent, MainActivity.ASK_NEW_QUESTION);
                }

            }
        });

        //将发送失败的文字消息重新发送
        ConversationDBAdapter conversationDBAdapter = new ConversationDBAdapter(getActivity());
        conversationDBAdapter.reSendTextMessages();

        return view;
    }

    /**
     * Reads up to the 100 newest questions into items. An empty cursor fails moveToFirst and
     * yields an empty list.
     */
    private ArrayList<QuestionItem> getData() {
        QuestionListDBAdapter questionListDBAdapter = new QuestionListDBAdapter(getActivity());

        Cursor cursor = questionListDBAdapter.selectNewest(100);

        ArrayList<QuestionItem> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                list.add(questionListDBAdapter.getQuestionItem(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Called by EventBus while the fragment is registered; an event whose newQuestion flag is
     * false is ignored.
     */
    public void onEvent(MessageNewQuestion event) {
        if (event.newQuestion) {
            DebugLog.i("Question List changed!");
            adapter.updateDataSet(getActivity(), getData());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, which picks up changes made while the fragment was stopped and
        // not receiving events.
        adapter.updateDataSet(getActivity(), getData());
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
