/*
 * Binds SuperAbility entries into rows showing a name and price, and sends clicks on each row's
 * layout_super_ability container to one listener that all rows share. The container is tagged with
 * its SuperAbility, so the listener can read the clicked item from the view's tag. Rows get the
 * listener only if setOnAbilitySelectListener has been called before they are bound.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.SuperAbility;

public class SuperAbilityAdapter extends BaseListAdapter<SuperAbility> {

	private View.OnClickListener onClickListener;

	public SuperAbilityAdapter(Context context, ViewGroup parent) {
		super(context, parent);
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public SuperAbility getItem(int position) {
		if (position >= 0 && position < mDatas.size()) {
			return mDatas.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (position >= 0 && position < mDatas.size()) {
			// The row id is the ability's id; out-of-range positions give -1.
			return mDatas.get(position).getId();
		}
		return -1;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		CacheHodler cache = null;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.item_super_ability, null);
			cache = new CacheHodler();
			cache.tvName = (TextView) view.findViewById(R.id.tv_name);
			cache.tvPrice = (TextView) view.findViewById(R.id.tv_price);
			cache.layout_super_ability = (ViewGroup) view.findViewById(R.id.layout_super_ability);
			view.setTag(R.id.tag_item_cache, cache);
		} else {
			view = convertView;
			cache = (CacheHodler) view.getTag(R.id.tag_item_cache);
		}
		SuperAbility superAblitiy = mDatas.get(position);
		if (superAblitiy != null) {
			// The tag is refreshed on every bind, so a recycled container always points at the
			// entry it now shows.
			cache.layout_super_ability.setTag(superAblitiy);
			// While no listener is set, rows are bound without one, and a recycled row keeps any
			// listener it was given earlier.
			if (onClickListener != null) {
				cache.layout_super_ability.setOnClickListener(onClickListener);
			}
			cache.tvName.setText(superAblitiy.getName());
			cache.tvPrice.setText(superAblitiy.getPrice());
		}
		return view;
	}

	public void setOnAbilitySelectListener(
			View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	final class CacheHodler {
		TextView tvName;
		TextView tvPrice;
		ViewGroup layout_super_ability;
	}
}
