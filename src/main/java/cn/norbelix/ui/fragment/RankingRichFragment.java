/*
 * Grid of users from the richer-list request, three per row, where a tap starts
 * OtherHomePageActivity for that user. loadDatas uses the current user's openid and secret code
 * for a single unpaged fetch, and BaseGridFragment builds the grid from createGrideAdapter and
 * createGridNumColumns.
 */
package cn.norbelix.ui.fragment;

import android.os.Bundle;

import cn.norbelix.R;
import cn.norbelix.base.BaseGridAdapter;
import cn.norbelix.base.BaseGridFragment;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.protocol.RequestRicherListTask;
import cn.norbelix.ui.activity.OtherHomePageActivity;
import cn.norbelix.ui.adapter.HomeGridAdapter;

import com.wangpai.framework.base.AppException;

import java.util.ArrayList;

/**
 * 大款排名
 * 
 */
public class RankingRichFragment extends BaseGridFragment<User>
{
    public static RankingRichFragment newInstance()
    {
        RankingRichFragment cf = new RankingRichFragment();
        return cf;
    }

    public RankingRichFragment()
    {
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRemoveFooterViewAfterAllDataLoaded(true);
		PAGE_SIZE = 21;
	}

    @Override
    protected int findLayoutId()
    {
        return R.layout.fragment_common_gridview;
    }

    @Override
    protected ArrayList<User> loadDatas()
    {
    	// The page size of 21 from onCreate is lifted to Integer.MAX_VALUE on each load, because
    	// this request returns the whole list with no page argument.
    	PAGE_SIZE = Integer.MAX_VALUE;
        RequestRicherListTask task = new RequestRicherListTask();
        User user = UserManager.getInstance().getCurrentUser();
        // Without a current user there are no credentials, so the load ends in null and no request
        // is sent.
        if (user == null) { return null; }
        String openId = user.getOwnOpenid();
        String secretCode = user.getSecretCode();
        try
        {
            RequestRicherListTask.RicherListResponse response = task.request(openId, secretCode);
            // Only a non-null, ok and useful response yields users; every other path, including an
            // AppException, returns null.
            if (response != null && response.isOk() && response.isUseful()) { return response.getUsers(); }
        }
        catch (AppException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected BaseGridAdapter<User> createGrideAdapter()
    {
        return new HomeGridAdapter(getActivity(), gridView,true);
    }

    @Override
    protected int createGridNumColumns()
    {
        return 3;
    }

    @Override
    protected void onListItemClick(User t)
    {
        super.onListItemClick(t);
        getActivity().startActivity(OtherHomePageActivity.createIntent(getActivity(), t));
    }

}
