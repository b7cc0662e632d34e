/*
 * Fills a grid with photo paths, marking the one equal to the current user's default header photo.
 * A null entry in the last position is rendered as the view supplied through setFooterView,
 * stretched to the display width; every other entry uses a recycled item_headicon_grid cell with
 * its CacheHodler under tag_item_cache. The User is fetched from UserManager once in the
 * constructor and read on every bind.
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
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.User;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PicassoUtils;

public class HeadIconGridAdapter extends BaseGridAdapter<String> {
	private View footerView;
	private Context context ;
	private User user;
	public HeadIconGridAdapter(Context context, ViewGroup group) {
		super(context, group);
		this.context = context ;
		user = UserManager.getInstance().getCurrentUser();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public String getItem(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null entry at the last position stands for the footer view
		if (mDatas.get(position) == null
				&& position == (this.getDatas().size() - 1)) {
			if (footerView == null) {
				// Binding the footer slot before setFooterView has been called fails here with a
				// NullPointerException.
				throw new NullPointerException("footerView can't be null");
			}
			// mContext must be an Activity for this cast, since the footer width is read from that
			// Activity's default display.
			AbsListView.LayoutParams pl = new AbsListView.LayoutParams(
					getDisplayWidth((Activity) mContext),
					AbsListView.LayoutParams.WRAP_CONTENT);
			footerView.setLayoutParams(pl);
			return footerView;
		} else {
			CacheHodler cache;
			// A recycled footer is never reused as a photo cell; a new cell is inflated instead.
			if (convertView == null || (convertView != null && convertView == footerView)) {
				convertView = mInflater.inflate(R.layout.item_headicon_grid,
						null);
				cache = new CacheHodler();
				cache.ivUserIcon = (ImageView) convertView
						.findViewById(R.id.iv_user_icon);
				cache.tvDefault = (TextView) convertView.findViewById(R.id.default_url);
				// Cell height is one third of the screen width, e.g. 360 px on a 1080 px wide
				// screen.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
						AppUtil.getScreenSize(mContext)[0] / 3);
				((ViewGroup) cache.ivUserIcon.getParent())
						.setLayoutParams(params);
				convertView.setTag(R.id.tag_item_cache, cache);
			} else {
				cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
			}
			String url = mDatas.get(position);
			if (url != null) {
				String fullUrl ; 
				if(AppUtil.isQiniu(url)){
					fullUrl = AppUtil.getSmallUrl("http://img.cdn.example/" + url);
				} else {
					fullUrl = "http://app.server.example/" + url;
				}
				PicassoUtils.load(mContext, fullUrl, cache.ivUserIcon,R.drawable.img_default_grid);
				// TextUtils.equals treats two nulls as equal and otherwise compares content, and
				// the label is hidden again for recycled cells that don't match.
				if(TextUtils.equals(user.getDefaultHeaderPhotoUrl(),url)){
					cache.tvDefault.setVisibility(View.VISIBLE);
				}else{
					cache.tvDefault.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

	}

	private int getDisplayWidth(Activity activity) {
		@SuppressWarnings("deprecation")
		Display display = activity.getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		return width;
	}

	@Override
	public void setFooterView(View footerView) {
		this.footerView = footerView;
	}

	final class CacheHodler {
		ImageView ivUserIcon;
		TextView tvDefault;
	}

}
