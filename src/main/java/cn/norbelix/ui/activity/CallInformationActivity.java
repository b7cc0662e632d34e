/*
 * Shows the per-call detail rows between the current user and one contact, whose name, openid and
 * avatar path come from the intent extras set by CallHistoryListActivity. A header view above the
 * list shows the name and avatar, and tapping it opens the contact's home page through
 * OtherHomePageActivity. The avatar is loaded after onCreate through a LOAD_HEAD_ICON UI message.
 * The title-bar button deletes the pair's rows from both the detail table and the history table,
 * then finishes with RESULT_OK so the history list reloads.
 */
package cn.norbelix.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.db.helper.CallHistoryDetailOperator;
import cn.norbelix.db.helper.CallHistoryOperator;
import cn.norbelix.entity.User;
import cn.norbelix.ui.adapter.CallDetailListAdapter;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.AsyncImageLoader;
import cn.norbelix.utils.PicassoUtils;

import java.util.ArrayList;

public class CallInformationActivity extends BaseListFragmentActivity<User> implements AsyncImageLoader.ImageCallback, View.OnClickListener {

    CallDetailListAdapter adapter;
    /**
     * Detail-row DAO; it serves both loadDatas and the clear action.
     */
    CallHistoryDetailOperator dao = CallHistoryDetailOperator.getInstance();
    /**
     * The history-list DAO, used only to delete this contact's summary rows when clearing.
     */
    CallHistoryOperator historyOperator = CallHistoryOperator.getInstance();
    /**
     * UI-message code that triggers the avatar load in handleUiMessage.
     */
    private static final int LOAD_HEAD_ICON = 10;

    private View headView;
    private ImageView headicon;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        TextView tvright = (TextView) findViewById(R.id.tv_common_title_bar_right);
        tvright.setText("清空");
        tvright.setOnClickListener(this);
        // The header is inflated without a parent and added to mListView, so it scrolls with the
        // rows and takes list position 0.
        headView = getLayoutInflater().inflate(R.layout.view_calldetail_headview, null);
        headicon = (ImageView) headView.findViewById(R.id.headicon);
        TextView nametext = (TextView) headView.findViewById(R.id.name);
        nametext.setText(getIntent().getStringExtra("name"));
        mListView.addHeaderView(headView);
        mListView.setDividerHeight(0);
        headView.setOnClickListener(new View.OnClickListener() {//转到个人信息

                    @Override
                    public void onClick(View v) {

                        // Builds a minimal User that holds only the openid and the name from the
                        // extras, which is all this screen has to pass to the profile screen.
                        User user = new User();
                        user.setOwnOpenid(getIntent().getStringExtra("openid"));
                        user.setUserName(getIntent().getStringExtra("name"));
                        startActivity(OtherHomePageActivity.createIntent(CallInformationActivity.this, user));
                    }
                });

        // The avatar load is posted to the UI message queue, not run inline, and is handled in
        // handleUiMessage once onCreate has returned.
        sendEmptyUiMessage(LOAD_HEAD_ICON);
    }

    @Override
    public void handleUiMessage(Message msg) {

        super.handleUiMessage(msg);
        switch (msg.what) {
            case LOAD_HEAD_ICON:
                // The url extra is a relative path; the branch below picks which host prefix to
                // add, and for the isQiniu case it also converts the result with
                // AppUtil.getSmallUrl.
                String url = getIntent().getStringExtra("url");
                if (AppUtil.isQiniu(url)) {
                    url = "http://img.demo-cdn.example/" + url;
                    url = AppUtil.getSmallUrl(url);
                } else {
                    url = "http://app.demo-site.example/" + url;
                }

                // PicassoUtils loads the image into headicon, with the default-person drawable as
                // its placeholder.
                PicassoUtils.load(mContext, url, headicon, R.drawable.img_default_other_person);
                break;
        }
    }
    
    @Override
    public void handleBackgroundMessage(Message msg) {
        super.handleBackgroundMessage(msg);
    }

    @Override
    protected int findLayoutId() {

        return R.layout.view_common_title_listview;
    }

    @Override
    protected String initTitle() {

        return "通话详情";
    }

    @Override
    protected BaseListAdapter<User> createAdapter() {

        adapter = new CallDetailListAdapter(CallInformationActivity.this, mListView);
        return adapter;
    }

    @Override
    protected ArrayList<User> loadDatas() {

        PAGE_SIZE = Integer.MAX_VALUE;
        // Matches rows by both the current user's openid and the contact's openid and sorts them
        // by _id descending, so the most recently inserted rows come first.
        return (ArrayList<User>) dao.query("ownopenid=? and openid=?",
                new String[] { UserManager.getInstance().getCurrentUser().getOwnOpenid(), getIntent().getStringExtra("openid") }, "_id DESC");
    }

    @Override
    public void imageLoaded(Bitmap bitmap, String imageUrl) {

        // A null bitmap falls back to the same default drawable that the Picasso load uses.
        if (bitmap == null) {
            headicon.setImageResource(R.drawable.img_default_other_person);
        } else {
            headicon.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_common_title_bar_right: {
                // Both deletes use the same where clause and arguments, so the detail rows and the
                // summary history rows for this user-and-contact pair are removed together.
                String[] whereArgs = new String[] { UserManager.getInstance().getCurrentUser().getOwnOpenid(), getIntent().getStringExtra("openid") };
                dao.delete("ownopenid=? and openid=?", whereArgs);
                historyOperator.delete("ownopenid=? and openid=?", whereArgs);
                ToastUtil.showMsg("通话记录已清空");
                // RESULT_OK is the signal that makes CallHistoryListActivity reload after request
                // 101.
                setResult(RESULT_OK);
                finish();
                break;
            }
        }
    }
}
