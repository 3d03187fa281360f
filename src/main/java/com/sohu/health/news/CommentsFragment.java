/*
 * Lists the comments on one article, with a header row, and lets a logged-in user post a new one.
 * onCreate reads the article id and action from the activity intent. getComments loads the first
 * page, puts a header row (news title and comment count) at index 0 and replaces the adapter list.
 * getMoreComments uses toTime, the post time of the last comment received, to fetch the next page
 * and append it. A scroll listener starts paging when the list end is visible and isHasMore allows
 * it. sendComment posts and then reloads the first page. isSending and isHasMore are guards shared
 * between the UI handlers and the asynchronous network callbacks.
 */
package com.sohu.health.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.base.ErrorCode;
import com.sohu.health.me.AccountActivity;
import com.sohu.health.model.AccountModel;
import com.sohu.health.network.ArticleNetwork;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.util.DateFormat;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.ToastUtil;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CommentsFragment extends BaseFragment {

    /**
     * Page size. A page that comes back full is taken to mean more may follow.
     */
    final private int SIZE = 5;
    private long articleId;
    LinearLayoutManager mLayoutManager;
    private CommentAdapter commentAdapter;
    private boolean isSending = false;
    private EditText et;
    /**
     * Paging cursor: the post_time of the last comment in the latest page from either load, passed
     * to the next getMoreComments call.
     */
    private long toTime;
    /**
     * Cleared when a page comes back short, and while a getMoreComments request is pending. This
     * stops the scroll listener from requesting again.
     */
    private boolean isHasMore = true;
    int visibleItemCount;
    int totalItemCount;
    int pastVisibleItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        // The intent must carry "id" as a decimal string, or Long.valueOf throws. It must also
        // carry "action", or the equals call below throws a NullPointerException.
        articleId = Long.valueOf(intent.getStringExtra("id"));
        String action = intent.getStringExtra("action");
        if (action.equals("read_comment")) {
            // When the screen only opens to read comments, the keyboard starts hidden instead of
            // popping up for the input box.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("用户评论");

        View view = inflater.inflate(R.layout.fragment_comments, container, false);
        et = (EditText) view.findViewById(R.id.et_comment);
        view.findViewById(R.id.btn_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AccountModel account = AccountSP.getInstance(getActivity()).getAccount();
                // Only a logged-in account of TYPE_NORMAL may post. Anything else is sent to the
                // login screen.
                if (account != null && account.type == AccountModel.TYPE_NORMAL) {
                    String comment = et.getText().toString();
                    // A new send starts only with non-empty text and no send pending. Otherwise
                    // the "empty" toast shows, which also happens while a send is still pending.
                    if (comment.length() > 0 && !isSending) {
                        sendComment(account, comment);
                        // Cleared by either callback of sendComment, so a failed post allows a
                        // retry.
                        isSending = true;
                    } else {
                        ToastUtil.showMessage(getActivity(), "评论不能为空！");
                    }
                } else {
                    ToastUtil.showMessage(getActivity(), "请先登录！");
                    AccountActivity.start(getActivity(), "login");
                }

            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_comment_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        commentAdapter = new CommentAdapter(null);
        recyclerView.setAdapter(commentAdapter);

        // Loads the next page when the last item comes into view. Example: 5 children visible,
        // first visible position 1, total 6 items: 5 + 1 >= 6, so a request goes out if isHasMore.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = mLayoutManager.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();

                if ((visibleItemCount + pastVisibleItems) >= totalItemCount && isHasMore) {
                    getMoreComments();
                }
            }
        });

        // The first page is requested as soon as the view is built. Until it arrives the adapter
        // is empty and has no header row.
        getComments();

        return view;
    }

    private void sendComment(AccountModel account, String comment) {
        ArticleNetwork.getInstance().sendComment(articleId, account.mToken, account.mUserId, comment, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                ToastUtil.showMessage(getActivity(), "评论发送成功！");
                isSending = false;
                et.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hiding the keyboard needs a focused view. getCurrentFocus returning null here
                // would throw.
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                // Reloading the first page shows the new comment. It replaces the whole list,
                // including any pages loaded by scrolling, and resets isHasMore.
                getComments();
            }

            @Override
            public void failure(RetrofitError error) {
                isSending = false;
                error.printStackTrace();
            }
        });
    }

    /**
     * Fetches the newest SIZE comments. On success code, the header row goes first, then one row
     * per comment with its time formatted from post_time. Any other code leaves the list
     * unchanged.
     */
    private void getComments() {
        ArticleNetwork.getInstance().getComments(articleId, SIZE, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                int code = jsonObject.get("code").getAsInt();
                if (code == ErrorCode.CODE_SUCCESS) {
                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    String newsTitle = data.get("news_title").getAsString();
                    int commentsNum = data.get("comments_num").getAsInt();
                    ArrayList<CommentModel> data_list = new ArrayList<CommentModel>();
                    // The header reuses CommentModel: the title sits in the username slot, the
                    // count text in the time slot, and the content is empty.
                    data_list.add(new CommentModel(newsTitle, "共" + commentsNum + "条评论",""));

                    JsonArray commentsDataArray = data.get("comments_data").getAsJsonArray();
                    int size = commentsDataArray.size();
                    DebugLog.i("size: " + size);
                    if (size > 0) {
                        for (JsonElement commentsData : commentsDataArray) {
                            String username = commentsData.getAsJsonObject().get("user_name").getAsString();
                            toTime = commentsData.getAsJsonObject().get("post_time").getAsLong();
                            String time = DateFormat.longToTimeString(toTime);
                            String content = commentsData.getAsJsonObject().get("comment").getAsString();
                            data_list.add(new CommentModel(username, time, content));
                        }
                    }

                    commentAdapter.updateData(data_list);
                    // Example: 5 comments returned sets it to true, 3 sets it to false.
                    isHasMore = size == SIZE;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * isHasMore is cleared before the request so that scroll events arriving meanwhile do not fire
     * duplicate requests. On failure it stays false, so paging stops until getComments succeeds
     * again.
     */
    private void getMoreComments() {
        isHasMore = false;
        ArticleNetwork.getInstance().getComments(articleId, toTime, SIZE, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                int code = jsonObject.get("code").getAsInt();
                if (code == ErrorCode.CODE_SUCCESS) {
                    ArrayList<CommentModel> data_list = new ArrayList<CommentModel>();

                    JsonObject data = jsonObject.get("data").getAsJsonObject();
                    JsonArray commentsDataArray = data.get("comments_data").getAsJsonArray();
                    int size = commentsDataArray.size();
                    DebugLog.i("more size: " + size);
                    if (size > 0) {
                        for (JsonElement commentsData : commentsDataArray) {
                            String username = commentsData.getAsJsonObject().get("user_name").getAsString();
                            toTime = commentsData.getAsJsonObject().get("post_time").getAsLong();
                            String time = DateFormat.longToTimeString(toTime);
                            String content = commentsData.getAsJsonObject().get("comment").getAsString();
                            data_list.add(new CommentModel(username, time, content));
                        }
                    }

                    // Appends without a header. The rows go onto the list set by the last
                    // updateData call.
                    commentAdapter.addMoreData(data_list);
                    isHasMore = size == SIZE;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }
        });
    }

    class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

        public ArrayList<CommentModel> mData;

        public CommentAdapter(ArrayList<CommentModel> dataSet) {
            if (dataSet == null) {
                mData = new ArrayList<CommentModel>();
            } else {
                mData = dataSet;
            }
        }

        /**
         * Swaps the list reference, not its contents, so later addMoreData calls grow the list
         * passed in here.
         */
        public void updateData(ArrayList<CommentModel> dataSet) {
            mData = dataSet;
            notifyDataSetChanged();
        }

        public void addMoreData(ArrayList<CommentModel> moreDataSet) {
            mData.addAll(moreDataSet);
            notifyDataSetChanged();
        }

        /**
         * viewtype 1 is a comment row. Anything else, in practice position 0, uses the title
         * layout.
         */
        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewtype) {
            CommentViewHolder holder = null;
            if (viewtype == 1) {
                holder = new CommentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_comment, viewGroup, false));
            } else {
                holder = new CommentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_comment_title, viewGroup, false));
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(CommentViewHolder holder, int i) {
            // Both layouts share one holder. For the header, the title and count go into the
            // userName and time views.
            CommentModel commentData = mData.get(i);
            holder.userName.setText(commentData.username);
            holder.time.setText(commentData.time);
            holder.content.setText(commentData.content);
        }

        /**
         * Position 0 is always treated as the header. This holds because getComments always puts
         * the header first.
         */
        @Override
        public int getItemViewType(int position) {
            int type = 0;
            if (position > 0) {
                type = 1;
            }
            return type;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        class CommentViewHolder extends RecyclerView.ViewHolder {

            public View mItemView;
            public TextView userName;
            public TextView time;
            public TextView content;

            public CommentViewHolder(View itemView) {
                super(itemView);
                mItemView = itemView;
                userName = (TextView) itemView.findViewById(R.id.tv_username);
                time = (TextView) itemView.findViewById(R.id.tv_time);
                content = (TextView) itemView.findViewById(R.id.tv_content);
            }
        }
    }

    /**
     * One row of the list: either the header (title, count text, empty content) or a comment (user
     * name, formatted time, text).
     */
    private class CommentModel {
        public String username;
        public String time;
        public String content;

        public CommentModel(String name, String t, String c) {
            username = name;
            time = t;
            content = c;
        }
    }
}
