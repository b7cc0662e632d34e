/*
 * Lists the cities under the id passed in the "pid" extra, fetched in one request through
 * CityTask. Tapping a city sends its list position to the background handler. The background
 * handler sends the city's cid to the server as the user's city_id through UpdateUserInfoTask.
 * Status 0 updates the in-memory user's city name and posts SUC, which shows a toast and finishes
 * with RESULT_OK; any other status posts FAIL.
 */
package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.base.BaseListFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.City;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.CityTask;
import cn.norbelix.protocol.UpdateUserInfoTask;
import cn.norbelix.ui.adapter.CityListAdapter;
import cn.norbelix.ui.widgets.ToastUtil;

import com.wangpai.framework.base.AppException;

import java.util.ArrayList;

public class CityListActivity extends BaseListFragmentActivity<City> {

    /**
     * UPDATE_CITY is handled on the background handler, and SUC and FAIL are UI-handler codes.
     */
    private static final int UPDATE_CITY = 1021;
    private static final int SUC = 1;
    private static final int FAIL = 2;

    private CityListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The footer is removed because the city list comes from a single request with no further
        // pages.
        mListView.removeFooterView(mFooterView);
        findViewById(R.id.tv_common_title_bar_right).setVisibility(View.INVISIBLE);
    }

    @Override
    protected String initTitle() {
        return "选择城市";
    }

    @Override
    protected int findLayoutId() {
        return R.layout.view_common_title_listview;
    }

    @Override
    protected BaseListAdapter<City> createAdapter() {
        adapter = new CityListAdapter(CityListActivity.this, mListView);
        return adapter;
    }

    @Override
    protected ArrayList<City> loadDatas() {
        User user = UserManager.getInstance().getCurrentUser();
        ArrayList<City> cityList = null;
        if (user == null)
            return null;
        CityTask task = new CityTask();
        try {
            // Needs an extras Bundle on the intent; Bundle.getInt returns 0 when "pid" is absent.
            CityTask.CityResponse response = task.request(user.getOwnOpenid(), user.getSecretCode(), getIntent().getExtras().getInt("pid"));
            // If the request throws AppException, cityList stays null and that null is returned.
            cityList = (ArrayList<City>) response.getCityList();
        } catch (AppException e) {
            e.printStackTrace();
        }
        return cityList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        Message msg = new Message();
        msg.what = UPDATE_CITY;
        // The position is boxed into msg.obj and unboxed as an Integer by the background handler.
        msg.obj = position;
        sendBackgroundMessage(msg);
    }
    
    @Override
    public void handleUiMessage(Message msg) {
        super.handleUiMessage(msg);
        switch (msg.what) {
            case SUC:
                ToastUtil.showMsg("修改成功");
                setResult(RESULT_OK);
                finish();
                break;
                
            case FAIL:
                ToastUtil.showMsg("修改失败");
                break;
        }
    }
    
    @Override
    public void handleBackgroundMessage(Message msg) {
        super.handleBackgroundMessage(msg);
        switch (msg.what) {
            case UPDATE_CITY:
                //更新资料
                User user = UserManager.getInstance().getCurrentUser();
                try {
                    City city = adapter.getItem((Integer) msg.obj);
                    // Sends only the chosen city's numeric id, as a string, under the "city_id"
                    // field.
                    HttpResponse response = new UpdateUserInfoTask().request(user.getOwnOpenid(), user.getSecretCode(), "city_id", String.valueOf(city.getCid()));
                    // Status 0 counts as success and every other code posts FAIL; if AppException
                    // is thrown, neither message is posted, so no toast appears.
                    if(response.getStatusCode() == 0){
                        // Only the city name on the shared current-user object changes here, and
                        // only after the server accepts the update.
                        user.setCity(city.getCname());
                        sendEmptyUiMessage(SUC);
                    }else{
                        sendEmptyUiMessage(FAIL);
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                }
                
                break;
        }
    }

}
