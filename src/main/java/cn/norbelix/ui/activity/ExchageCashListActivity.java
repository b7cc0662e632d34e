/*
 * Lists the current user's past point-to-cash exchanges, fetched from the server through
 * CashListTask and paged with PAGE_SIZE and getPageIndex() from the base list activity. The base
 * footer and the title-bar button are removed or hidden.
 */
package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.view.View;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.CashList;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.CashListTask;
import cn.norbelix.ui.adapter.CashListAdapter;

import com.wangpai.framework.base.AppException;

import java.util.ArrayList;

public class ExchageCashListActivity extends BaseListFragmentActivity<CashList> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the base list's footer view right after the base onCreate has set up the list.
        mListView.removeFooterView(mFooterView);
        findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
    }

    @Override
    protected String initTitle() {
        return "积分清单";
    }

    @Override
    protected int findLayoutId() {
        return R.layout.view_common_title_listview;
    }

    @Override
    protected BaseListAdapter<CashList> createAdapter() {
        return new CashListAdapter(ExchageCashListActivity.this, mListView);
    }

    @Override
    protected ArrayList<CashList> loadDatas() {
        User user = UserManager.getInstance().getCurrentUser();
        ArrayList<CashList> cashList = null;
        if (user == null)
            return null;
        CashListTask task = new CashListTask();
        try {
            // Unlike the other list screens here, this one sends PAGE_SIZE without assigning it
            // first.
            CashListTask.CashListResponse response = task.request(user.getOwnOpenid(), user.getSecretCode(), PAGE_SIZE, getPageIndex());
            // A useful response yields its list and an empty one yields a new empty list. A
            // response that is not ok or is neither useful nor empty, or an AppException, leaves
            // cashList null.
            if (response.isOk()) {
                if (response.isUseful())
                    cashList = (ArrayList<CashList>) response.getCashList();
                else if (response.isEmpty())
                    cashList = new ArrayList<CashList>();
            }
        } catch (AppException e) {
            e.printStackTrace();
        }
        return cashList;
    }

}
