/*
 * Binds a shared title bar (a back image, a title text and a right-hand text) each time the
 * activity's content view is set, and throws if any of the three views is missing from the layout.
 * Clicks on the back image and the right text go to the overridable hooks onBackBtnClick and
 * OnCommonRightViewClick. The setters check for null, so calls made before a content view is set
 * change nothing. Pressing the hardware back key finishes the activity.
 */
package cn.norbelix.base;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.ui.activity.MainActivity;

/**
 * 带有通用标题的FragementActivity
 * 
 */
public abstract class BaseCommonTitleFragmentActivity extends MCWorkerFragmentActivity {

    /**
     * 通用标题左边视图
     */
    private ImageView ivBack;
    /**
     * 通用标题中间视图
     */
    private TextView tvTitle;
    /**
     * 通用标题右边视图
     */
    private TextView tvRight;

    /**
     * 返回键监听
     */
    private View.OnClickListener mBackBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Goes through onBackBtnClick rather than calling finish directly, so a subclass that
            // overrides the hook changes what the back image does.
            onBackBtnClick();
        }
    };
    /**
     * 右边视图点击监听器
     */
    private View.OnClickListener onRightViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The hook is empty here, so the right view does nothing on click until a subclass
            // overrides OnCommonRightViewClick.
            OnCommonRightViewClick();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // onContentChanged runs after every setContentView, so these lookups and listeners are
        // redone whenever the content is replaced.
        ivBack = (ImageView) findViewById(R.id.iv_common_title_bar_back);
        tvTitle = (TextView) findViewById(R.id.tv_common_title_bar_title);
        tvRight = (TextView) findViewById(R.id.tv_common_title_bar_right);

        if (ivBack == null) {
            throw new IllegalArgumentException(
                    "can not find R.id.iv_common_title_bar_back.");
        }
        if (tvTitle == null) {
            throw new IllegalArgumentException(
                    "can not find R.id.tv_common_title_bar_title.");
        }
        if (tvRight == null) {
            throw new IllegalArgumentException(
                    "can not find R.id.tv_common_title_bar_right.");
        }

        ivBack.setOnClickListener(mBackBtnClickListener);
        tvRight.setOnClickListener(onRightViewClickListener);
    }

    /**
     * 给标题设置值
     */
    protected void setCommonTitle(String title) {
        // The field stays null until a content view is set, so an earlier call is ignored.
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    protected void setCommonTilteBackground(int color) {
        if (tvTitle != null) {
            tvTitle.setBackgroundColor(color);
        }
    }
    /**
     * 给标题设置值
     * @param strResId
     */
    protected void setCommonTitle(int strResId) {
        if (tvTitle != null) {
            tvTitle.setText(strResId);
        }
    }


    @Override
    protected void onBackBtnClick() {
        finish();
    }

    /**
     * 给右边视图设置值
     * 
     * @param title
     */
    protected void setCommonRightViewText(String title) {
        if (tvRight != null) {
            tvRight.setText(title);
        }
    }

    /**
     * 给右边视图设置背景
     * 
     * @param drawable
     */
    protected void setCommonRightViewBackground(Drawable drawable) {
        if (tvRight != null) {
            tvRight.setBackgroundDrawable(drawable);
        }
    }

    /**
     * 给右边视图设置显隐
     * 
     * @param visibility
     */
    protected void setCommonRightViewVisibility(int visibility) {
        // Takes View.VISIBLE, View.INVISIBLE or View.GONE.
        if (tvRight != null) {
            tvRight.setVisibility(visibility);
        }
    }

    /**
     * 右侧视图点击回调方法
     */
    protected void OnCommonRightViewClick() {

    }

    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;

        // Only the key-down of the back key is consumed, and returning true stops it being handled
        // again; the matching key-up and all other keys go to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {

            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

}
