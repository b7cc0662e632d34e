/*
 * Binds CharmRecord entries to item_charm_rule rows, each showing a signed charm amount beside its
 * description. Rows are recycled through a CacheHodler stored under the tag_item_cache key, so the
 * two TextView lookups happen only when a row is first inflated.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseListAdapter;
import cn.norbelix.entity.CharmRecord;

public class CharmRuleListAdapter extends BaseListAdapter<CharmRecord> {

	public CharmRuleListAdapter(Context context,
			ViewGroup group) {
		super(context, group);
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public CharmRecord getItem(int position) {
		return position >= 0 && position < mDatas.size() ? mDatas.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Every position reports -1, so rows carry no distinct ids.
		return -1;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CacheHodler cache;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_charm_rule, null);
			cache = new CacheHodler();
			cache.charm = (TextView) convertView.findViewById(R.id.charm);
			cache.rule = (TextView) convertView.findViewById(R.id.rule);
			convertView.setTag(R.id.tag_item_cache, cache);
		} else {
			cache = (CacheHodler) convertView.getTag(R.id.tag_item_cache);
		}
		CharmRecord charmRule = mDatas.get(position);
		if (charmRule != null) {
			// Action 1 means a deduction and gets a minus; any other action gets a plus, and the
			// raw number follows, e.g. action 1 with 10 shows -10.
			String sign = "+";
			if (charmRule.getAction() == 1) {
				sign = "-";
			}
			
			cache.charm.setText(sign+charmRule.getCharmNum());
			cache.rule.setText(charmRule.getDescrition());
		}
		return convertView;
	}

	final class CacheHodler {
		TextView charm;
		TextView rule;
	}

}
