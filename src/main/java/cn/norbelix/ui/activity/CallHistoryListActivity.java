/*
 * Shows the logged-in user's call history as a list, read from the local table behind
 * CallHistoryOperator with the newest rows first. The base list activity calls createAdapter and
 * loadDatas to fill the list. Tapping a row opens CallInformationActivity for that contact with
 * request code 101. When that screen returns RESULT_OK, which it does after deleting the contact's
 * records, the adapter's list is refilled from the database.
 */
package cn.norbelix.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.db.helper.CallHistoryOperator;
import cn.norbelix.entity.User;
import cn.norbelix.ui.adapter.CallHistoryListAdapter;
import cn.norbelix.utils.AsyncImageLoader;
import cn.norbelix.utils.PreferenceUtils;

import java.util.ArrayList;

public class CallHistoryListActivity extends BaseListFragmentActivity<User> implements AsyncImageLoader.ImageCallback
{

    CallHistoryListAdapter adapter;
    /**
     * Shared singleton DAO; the CallInformationActivity clear action deletes rows from the same
     * table through its own reference.
     */
    CallHistoryOperator dao = CallHistoryOperator.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
        // Resets a per-user boolean preference whose key is the current user's openid followed by
        // a fixed suffix, so each account keeps its own flag; this needs a logged-in user, since
        // getCurrentUser() is dereferenced directly.
        PreferenceUtils.setBoolean(CallHistoryListActivity.this, UserManager.getInstance().getCurrentUser().getOwnOpenid()+"nocatchcall", false);
    }

    @Override
    protected String initTitle() {

        return "通话记录";
    }

    @Override
    protected int findLayoutId() {

        return R.layout.view_common_title_listview;
    }

    @Override
    protected BaseListAdapter<User> createAdapter() {

        adapter = new CallHistoryListAdapter(CallHistoryListActivity.this, mListView);
        return adapter;
    }

    @Override
    protected ArrayList<User> loadDatas() {

        // The query below takes no limit or offset, so each load returns every matching row;
        // PAGE_SIZE is set to Integer.MAX_VALUE on every call so the shared field matches that.
        PAGE_SIZE = Integer.MAX_VALUE;
        // Returns only rows whose ownopenid equals the current user's openid, sorted by createAt
        // descending; the cast relies on the DAO returning an ArrayList.
        return (ArrayList<User>) dao.query("ownopenid=?", new String[] { UserManager.getInstance().getCurrentUser().getOwnOpenid() }, "createAt DESC");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        super.onItemClick(parent, view, position, id);
        try {
            Intent intent = new Intent(CallHistoryListActivity.this, CallInformationActivity.class);
            // Any exception thrown while reading the item or starting the detail screen is caught
            // by the empty handler below, so the tap has no visible effect.
            User user = adapter.getItem(position);
            intent.putExtra("id", user.getUserId());
            intent.putExtra("name", user.getUserName());
            intent.putExtra("url", user.getDefaultHeaderPhotoUrl());
            intent.putExtra("openid", user.getOwnOpenid());
            // 101 is the request code that onActivityResult checks before it reloads.
            startActivityForResult(intent, 101);
        } catch (Exception e) {}
    }

    @Override
    public void imageLoaded(Bitmap bitmap, String imageUrl) {


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only for the detail screen's request and only when it reports RESULT_OK; a plain
        // back press returns RESULT_CANCELED and leaves the list as it is.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // The adapter's own list is cleared and refilled in place, so it keeps the same list
            // object, and notifyDataSetChanged redraws the rows; loadDatas runs synchronously here
            // on the UI thread.
            if (adapter.getDatas() != null) {
                adapter.getDatas().clear();
                adapter.getDatas().addAll(loadDatas());
                adapter.notifyDataSetChanged();
            }
        }
    }

}
