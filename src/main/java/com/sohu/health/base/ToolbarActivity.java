package com.sohu.health.base;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sohu.health.R;

/**
 * Base of the screens that include layout/toolbar. Once the content view exists, the toolbar
 * R.id.mytoolbar becomes the support action bar with its own title hidden, the title text goes to
 * R.id.toolbar_title, and R.id.btn_back is routed to onClick, which closes the screen.
 */
public class ToolbarActivity extends AppCompatActivity implements View.OnClickListener {

    protected TextView toolbarTitle;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        Toolbar toolbar = (Toolbar) findViewById(R.id.mytoolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(getTitle());
        }

        View btnBack = findViewById(R.id.btn_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(this);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
    }

    /**
     * Subclasses that override this call super.onClick(v) so that btn_back keeps closing the screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
