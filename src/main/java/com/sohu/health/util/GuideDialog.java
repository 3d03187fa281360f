/*
 * Dialog that shows one guide image picked by a type code and closes when the user taps anywhere
 * on its layout. Only the three-argument constructor stores the type and the context; onCreate
 * maps the type to a drawable, and onStop uses the context to re-enable input for the add-label
 * guide.
 */
package com.sohu.health.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sohu.health.R;
import com.sohu.health.qanda.AskActivity;

public class GuideDialog extends AlertDialog {
    /**
     * Selects the image in onCreate and whether onStop calls back into the host.
     */
    private int type;
    /**
     * Only set by the three-argument constructor.
     */
    private Context context;
    protected GuideDialog(Context context) {
        super(context);
    }

    public GuideDialog(Context context, int theme, int type){
        super(context, theme);
        this.type = type;
        this.context = context;
    }
    protected GuideDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = this.getLayoutInflater().inflate(R.layout.ly_guide, null);
        // Tapping the root view dismisses the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ImageView imageView = (ImageView) view.findViewById(R.id.guide_image);
        // Stays 0 when type matches none of the cases.
        int resourseId = 0;
        switch (type) {
            case UIHelper.GUIDE_TYPE_INCEPT_CONVERSATION: {
                resourseId = R.drawable.guide_incept_conversation;
                break;
            }
            case UIHelper.GUIDE_TYPE_ADD_LABEL: {
                resourseId = R.drawable.guide_add_label;
                break;
            }
            case UIHelper.GUIDE_TYPE_ADOPT_ANSWER: {
                resourseId = R.drawable.guide_adopt_answer;
                break;
            }
            case UIHelper.GUIDE_TYPE_GO_ASK: {
                resourseId = R.drawable.guide_go_ask;
                break;
            }
            case UIHelper.GUIDE_TYPE_END_CONVERSATION: {
                resourseId = R.drawable.guide_end_conversation;
                break;
            }
        }
        imageView.setImageResource(resourseId);
        this.setContentView(view);
    }

    @Override
    protected void onStop() {
        // For the add-label type the stored context must be an AskActivity, or the cast throws
        // ClassCastException.
        super.onStop();
        // 添加标签引导关闭后恢复输入
        if (type == UIHelper.GUIDE_TYPE_ADD_LABEL) {
            ((AskActivity) context).enableInput();
        }
    }
}
