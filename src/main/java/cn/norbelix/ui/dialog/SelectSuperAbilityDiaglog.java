/*
 * Lets the user pick a chat mode. A base row is priced from baseMoney, and up to three ability
 * rows come from the first three list entries, each priced per minute as the base plus its own
 * price. A click on any row reports an index to the OnSelectListener: 0 to 2 for the ability rows
 * and -1 for the base row. The dialog does not dismiss itself on selection.
 */
package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.entity.SuperAbility;

import com.wangpai.framework.base.BaseDialog;

import java.util.ArrayList;

public class SelectSuperAbilityDiaglog extends BaseDialog implements
		View.OnClickListener {
	private OnSelectListener listener;
	private LinearLayout first;
	private LinearLayout second;
	private LinearLayout third;
	private LinearLayout zero;
	private ArrayList<SuperAbility> sas;
	private int baseMoney;

	public SelectSuperAbilityDiaglog(Activity context, int theme,
			ArrayList<SuperAbility> sas, int baseMoney) {
		super(context, theme);
		setCanceledOnTouchOutside(true);

		setContentView(R.layout.dialog_select_superability);
		this.sas = sas;
		this.baseMoney = baseMoney;
		getWindow().setBackgroundDrawableResource(R.drawable.bg_input);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int parentWidth = dm.widthPixels;
		// The width is 80% of the screen in integer arithmetic; a 1080-pixel display gives 864.
		lp.width = parentWidth * 8 / 10;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		getWindow().setAttributes(lp);
		initView();
	}

	public SelectSuperAbilityDiaglog(Activity context,
			ArrayList<SuperAbility> sas, int baseMoney) {
		this(context, R.style.MCTheme_Widget_Dialog, sas, baseMoney);
	}

	private void initView() {
		first = (LinearLayout) findViewById(R.id.first);
		second = (LinearLayout) findViewById(R.id.second);
		third = (LinearLayout) findViewById(R.id.third);
		zero = (LinearLayout) findViewById(R.id.zero);
		zero.setOnClickListener(this);
		first.setOnClickListener(this);
		second.setOnClickListener(this);
		third.setOnClickListener(this);

		if (sas == null) {
			sas = new ArrayList<SuperAbility>();
		}
		// The base row is described by a synthetic entry named for ordinary chat with id -1,
		// matching the -1 index that onClick reports for that row.
		SuperAbility sa = new SuperAbility();
		sa.setName("普通聊天");
		sa.setId(-1);
		sa.setPrice(baseMoney);
		setBaseAbility(sa);

		// Rows with no matching entry keep their layout visibility, and entries past the third are
		// never shown.
		if (sas != null && sas.size() >= 1)
			setAbility(first, sas.get(0));
		if (sas != null && sas.size() >= 2)
			setAbility(second, sas.get(1));
		if (sas != null && sas.size() >= 3)
			setAbility(third, sas.get(2));

	}

	private void setBaseAbility(SuperAbility item) {
		TextView tv = (TextView) zero.getChildAt(0);
		tv.setText(item.getName());
		TextView tv2 = (TextView) zero.getChildAt(1);
		// A base price of 0 shows the word for free; any other value shows as coins per minute,
		// for example 10 shows as 10.
		if (baseMoney == 0)
			tv2.setText("免费");
		else
			tv2.setText(baseMoney + "金币/分钟");
		zero.setVisibility(View.VISIBLE);
	}

	private void setAbility(LinearLayout view, SuperAbility item) {
		// Assumes the row's first two children are TextViews, for the name and the price.
		TextView tv = (TextView) view.getChildAt(0);
		tv.setText(item.getName());
		TextView tv2 = (TextView) view.getChildAt(1);
		// Prices add to the base rate: a baseMoney of 10 and an ability price of 5 display as 15
		// coins per minute.
		tv2.setText((baseMoney + item.getPrice()) + "金币/分钟");
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			if (v == first)
				listener.onSelect(0);
			else if (v == second)
				listener.onSelect(1);
			else if (v == third)
				listener.onSelect(2);
			else
				listener.onSelect(-1);
		}
	}

	public void setOnSelectListener(OnSelectListener listener) {
		this.listener = listener;
	}

	public interface OnSelectListener {
		void onSelect(int index);
	}
}
