/*
 * Binds a list of User entries into grid cells that show user cards, with an optional footer view
 * in the last slot. getView treats a null entry at the final index as the footer slot, so
 * setFooterView must be called before such a list is shown. A null entry at any other index
 * becomes an invisible placeholder cell that still takes its grid slot. Card cells cache their
 * child views in a CacheHodler under the tag key R.id.tag_item_cache and are one third of the
 * screen width tall. The three-argument constructor can turn on rank badges for the first three
 * positions.
 */
package cn.norbelix.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseGridAdapter;
import cn.norbelix.entity.User;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PicassoUtils;

public class HomeGridAdapter extends BaseGridAdapter<User> {

    private boolean footerViewEnable = true;
    private View footerView;
    /**
     * Set only by the three-argument constructor; while false, getView never touches the rank
     * badge, so it keeps whatever visibility the inflated layout gives it.
     */
    private boolean showRank = false;
    protected ViewGroup mParent;

    public HomeGridAdapter(Context context, ViewGroup parent) {
        super(context, parent);
    }

    public HomeGridAdapter(Context context, ViewGroup parent, boolean showRank) {
        super(context, parent);
        this.showRank = showRank;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public User getItem(int position) {
        if (position >=0 && position < mDatas.size()) {
            return mDatas.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (position >=0 && position < mDatas.size()) {
            try {
                return mDatas.get(position).getUserId();
            } catch (Exception e) {
            }
        }
        return -1;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // 配置适配器的 footerView 布局、重要
        if (mDatas.get(position) == null && position == getDatas().size() - 1) {
            // A footer slot with no footer view set fails here instead of drawing an empty cell.
            if (footerView == null) {
                throw new NullPointerException("footerView can't be null");
            }
            // The footer is stretched to the full display width, for example 1080 px on a
            // 1080-pixel-wide display, so it spans the row instead of one cell; getDisplayWidth
            // casts mContext, so this path needs an Activity context.
            AbsListView.LayoutParams pl = new AbsListView.LayoutParams(getDisplayWidth((Activity) mContext), AbsListView.LayoutParams.WRAP_CONTENT);
            footerView.setLayoutParams(pl);
            view = footerView;

        } else { // 正常数据
            CacheHodler cache = null;
            // A recycled view that was the footer has no card layout or cached holder, so it is
            // handled like a missing convertView and a fresh card is inflated.
            if (convertView == null || (convertView != null && convertView == footerView)) {
                view = mInflater.inflate(R.layout.item_common_user_grid, null);
                // Cell height is the first value from AppUtil.getScreenSize divided by three; a
                // value of 1080 gives cells 360 px tall.
                AbsListView.LayoutParams params = new
                AbsListView.LayoutParams
                (AbsListView.LayoutParams.WRAP_CONTENT, AppUtil.getScreenSize(mContext)[0]/3);
                view.setLayoutParams(params);
				cache = new CacheHodler();
				cache.layoutRootview = view.findViewById(R.id.layout_rootview);
				cache.ivUserIcon = (ImageView) view.findViewById(R.id.iv_user_icon);
				cache.tvUserName = (TextView) view.findViewById(R.id.tv_username);
				cache.tvLastLoginTime = (TextView) view.findViewById(R.id.tv_last_login_time);
				cache.tvAge = (TextView) view.findViewById(R.id.age);
				cache.ivGender = (ImageView) view.findViewById(R.id.sex);
                cache.showRank = (ImageView) view.findViewById(R.id.iv_rank);
				cache.tvAddress = (TextView) view.findViewById(R.id.tv_address);
				// Stored under a tag key so the reuse branch below can get the same holder back
				// from a recycled view.
				view.setTag(R.id.tag_item_cache,cache);
            } else {
                view = convertView;
                cache = (CacheHodler) view.getTag(R.id.tag_item_cache);
            }
            User user = mDatas.get(position);
            // Both the outer view and the root layout are hidden, so the cell keeps its place in
            // the grid but shows nothing.
            if(user == null){
            	view.setVisibility(View.INVISIBLE);
            	cache.layoutRootview.setVisibility(View.INVISIBLE);
            }else {
            	// Both are made visible again because a recycled view may have been hidden earlier
            	// as a placeholder.
            	cache.layoutRootview.setVisibility(View.VISIBLE);
            	view.setVisibility(View.VISIBLE);
                /**　用户名 */
                cache.tvUserName.setText(""+user.getUserName());
                /**　最后登录时间 */
                cache.tvLastLoginTime.setText(AppUtil.formatTime(user.getLastLoginTime(), false));
                cache.tvAge.setText(""+user.getAge());
                // Gender 0 shows the male icon and sets the male background on the icon's parent;
                // any other value shows the female pair.
                if (user.getGender() == 0) {
                    cache.ivGender.setImageResource(R.drawable.img_male);
					((ViewGroup)cache.ivGender.getParent()).setBackgroundResource(R.drawable.img_bg_male);
                } else {
                    cache.ivGender.setImageResource(R.drawable.img_female);
					((ViewGroup)cache.ivGender.getParent()).setBackgroundResource(R.drawable.bg_female);
                }
                // An empty or null city clears the text, so a recycled cell does not keep an
                // earlier user's address.
                if(!TextUtils.isEmpty(user.getCity())){
                	cache.tvAddress.setText(""+user.getCity());
                }else{
                	cache.tvAddress.setText("");
                }

                if (showRank) {
                    int res = 0;
                    // Only positions 0, 1 and 2 map to a badge drawable; res stays 0 for every
                    // other position.
                    if (position == 0) {
                        res = R.drawable.img_rank_first;
                    } else if (position == 1) {
                        res = R.drawable.img_ranksecond;
                    } else if (position == 2) {
                        res = R.drawable.img_rankthird;
                    }

                    if (res != 0) {
                        cache.showRank.setVisibility(View.VISIBLE);
                        cache.showRank.setBackgroundResource(res);
                    } else {
                        // Hidden so that a recycled cell that once held a top-three user does not
                        // keep that badge.
                        cache.showRank.setVisibility(View.INVISIBLE);
                    }
                }

				String url;
				// The avatar URL is the stored path joined to one of two base addresses, chosen by
				// AppUtil.isQiniu; only the first branch is passed through getSmallUrl.
				if (AppUtil.isQiniu(user.getDefaultHeaderPhotoUrl())) {
					url = AppUtil.getSmallUrl("http://cdn.example/" + user.getDefaultHeaderPhotoUrl());
				} else {
					url = "http://app.example/" + user.getDefaultHeaderPhotoUrl();
				}
				// The default grid drawable is passed to PicassoUtils.load along with the URL and
				// target view.
				PicassoUtils.load(mContext, url,
						cache.ivUserIcon, R.drawable.img_default_grid_2);
            }
        }

        return view;
    }

    private int getDisplayWidth(Activity activity) {
        // Reads the width of the Activity's default display in pixels, which is used to size the
        // footer.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        return width;
    }

	@Override
	public void setFooterView(View view) {
		footerView = view;
	}

	@Override
	public View getFooterView() {
		return footerView;
	}

	public void setFooterViewEnable(boolean footerViewEnable) {
		this.footerViewEnable = footerViewEnable;
	}

	public boolean isFooterViewEnable() {
		return footerViewEnable;
	}

	final class CacheHodler {
		View layoutRootview;
		ImageView ivUserIcon;
		TextView tvUserName;
		TextView tvLastLoginTime;
		TextView tvAge;
		ImageView ivGender;
		TextView tvAddress;
        ImageView showRank;
	}
}
