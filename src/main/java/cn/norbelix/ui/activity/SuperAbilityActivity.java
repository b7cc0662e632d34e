/*
 * Lets the user pick up to three abilities from a server-supplied list, give each picked one a
 * coin price, and save the selection back to the server. Startup and the refresh button send
 * REQUEST_SUPER_ABILITY to the background handler, which fetches the list and posts
 * GETTED_SUPER_ABILITY so the UI thread can build the views. Every ability gets two views, one in
 * the chosen layout and one in the available layout, and exactly one of the pair is visible;
 * clicks flip that pair. Saving reads the visible chosen views back into comma-joined id and price
 * strings.
 */
package cn.norbelix.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;
import cn.norbelix.core.UserManager;
import cn.norbelix.entity.SuperAbility;
import cn.norbelix.entity.User;
import cn.norbelix.http.HttpResponse;
import cn.norbelix.protocol.SuperAbilityTask;
import cn.norbelix.protocol.SuperAbilityUpdateTask;
import cn.norbelix.ui.widgets.TipsLayout;
import cn.norbelix.ui.widgets.ToastUtil;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.NetUtils;

import com.wangpai.framework.base.AppException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuperAbilityActivity extends BaseCommonTitleFragmentActivity {
	/**
	 * REQUEST_SUPER_ABILITY and SUPER_ABILITY_UPDATE go to the background handler; every other
	 * code here goes to the UI handler.
	 */
	private static final int REQUEST_SUPER_ABILITY = 10;
	private static final int GETTED_SUPER_ABILITY = 11;
	private static final int SUPER_ABILITY_UPDATE = 12;
	private static final int SUPER_ABILITY_UPDATE_SUC = 13;
	private static final int SUPER_ABILITY_UPDATE_FAIL = 14;
	private static final int SUPER_ABILITY_SELECT_MORE = 15;
	private static final int GETTED_SUPER_ABILITY_FAIL = 16;
	private static final int SUPER_ABILITY_PRICE_MORE = 17;
	private static final int START_LOADING_SUPER_ABILITY = 18;
	
	private ViewGroup abilityAddLayout;
	private ViewGroup abilityNoneLayout;
	private User user;
	private View addedView;
	private View addNoneView;
	/**
	 * Holds the whole fetched list, including abilities the user already has, not only the
	 * unpicked ones.
	 */
	private List<SuperAbility> abilityNoneList;
	private List<Integer> bgColorList = new ArrayList<Integer>();
	/**
	 * Shared by both view builders and bumped on every build, so it keeps rising across the paired
	 * views and wraps through bgColorList.
	 */
	private int currentColorIndex = 0;
	/**
	 * Both maps are keyed by ability name, and click listeners find a view's partner through the
	 * shown name text, so names must be unique; a duplicate name would overwrite the first pair's
	 * entries.
	 */
	private Map<String, View> addedViewMap = new HashMap<String, View>();
	private Map<String, View> addNoneViewMap = new HashMap<String, View>();
	protected TipsLayout mTipsLayout;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_super_ability);
		AppUtil.clickHideSoftInput(this, findViewById(R.id.layout));
		initTilte();
	}
	
	@Override
	protected void OnCommonRightViewClick() {
		super.OnCommonRightViewClick();
		// Saving is only attempted when a network is available; otherwise the user just gets a
		// toast and nothing is sent.
		if(NetUtils.isNetworkEnabled(SuperAbilityActivity.this)){
			sendEmptyBackgroundMessage(SUPER_ABILITY_UPDATE);
		}else{
			ToastUtil.showMsg("请检查网络，保存失败");
		}
	}
	
	private void initTilte() {
		user = UserManager.getInstance().getCurrentUser();
		((TextView) findViewById(R.id.tv_common_title_bar_title)).setText("必杀技");
		mTipsLayout = (TipsLayout) findViewById(R.id.custom_tipslayout);
		mTipsLayout.setOnRefreshButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendEmptyBackgroundMessage(REQUEST_SUPER_ABILITY);
			}
		});
		abilityAddLayout = (ViewGroup) findViewById(R.id.ability_layout);
		abilityNoneLayout = (ViewGroup) findViewById(R.id.ability_none_layout);
		// Clears any placeholder children so the layouts hold only the views built later in
		// initAbilityView.
		abilityAddLayout.removeAllViews();
		abilityNoneLayout.removeAllViews();
		// Six backgrounds. Because each ability builds a none view and then an add view, with six
		// colors available views get indices 0, 2, 4 (yellow, purple, orange) and chosen views get
		// 1, 3, 5 (blue, green, cyan).
		bgColorList.add(R.drawable.selector_bg_ability_yellow);
		bgColorList.add(R.drawable.selector_bg_ability_blue);
		bgColorList.add(R.drawable.selector_bg_ability_purple);
		bgColorList.add(R.drawable.selector_bg_ability_green);
		bgColorList.add(R.drawable.selector_bg_ability_orange);
		bgColorList.add(R.drawable.selector_bg_ability_cyan);
		abilityNoneList = new ArrayList<SuperAbility>();
		addedView = findViewById(R.id.added);
		addNoneView = findViewById(R.id.add_none);
		// Must come after the layouts and colour list are set up, because the UI reply
		// GETTED_SUPER_ABILITY builds views with them.
		sendEmptyBackgroundMessage(REQUEST_SUPER_ABILITY);
	}
	
	/**
	 * Runs on the UI thread after the fetch; the visible half of each pair comes from isHave, so
	 * owned abilities start in the chosen section.
	 */
	private void initAbilityView() {
		if(abilityNoneList != null && !abilityNoneList.isEmpty()){
			for (SuperAbility ability : abilityNoneList) {
				View viewNone = buildAlibityNone(ability.getName());
				addNoneViewMap.put(ability.getName(), viewNone);
				abilityNoneLayout.addView(viewNone);
				View viewAdd = buildAlibityAdd(ability);
				addedViewMap.put(ability.getName(), viewAdd);
				abilityAddLayout.addView(viewAdd);
				if(ability.isHave()){
					viewNone.setVisibility(View.GONE);
				}else{
					viewAdd.setVisibility(View.GONE);
				}
			}
		}
		// Called even when the list is empty, so both headers and layouts are then hidden.
		checkTagView();
	}
	
	/**
	 * A section header and its layout are shown only if at least one of its mapped views is
	 * visible; empty maps hide both sections.
	 */
	private void checkTagView() {
		boolean addedHaveVisible = false;
		for(String key: addedViewMap.keySet()){
			if(addedViewMap.get(key).getVisibility() == View.VISIBLE){
				addedHaveVisible = true;
				break;
			}
		}
		if(addedHaveVisible){
			addedView.setVisibility(View.VISIBLE);
			abilityAddLayout.setVisibility(View.VISIBLE);
		}else{
			addedView.setVisibility(View.GONE);
			abilityAddLayout.setVisibility(View.GONE);
		}
		boolean addNoneHaveVisible = false;
		for(String key: addNoneViewMap.keySet()){
			if(addNoneViewMap.get(key).getVisibility() == View.VISIBLE){
				addNoneHaveVisible = true;
				break;
			}
		}
		if(addNoneHaveVisible){
			addNoneView.setVisibility(View.VISIBLE);
			abilityNoneLayout.setVisibility(View.VISIBLE);
		}else{
			addNoneView.setVisibility(View.GONE);
			abilityNoneLayout.setVisibility(View.GONE);
		}
	}

	@SuppressLint("InflateParams")
	private View buildAlibityAdd(SuperAbility ability){
		View view = getLayoutInflater().inflate(R.layout.view_super_ability_add, null);
		((TextView)view.findViewById(R.id.ability)).setText(ability.getName());
		view.findViewById(R.id.delete).setOnClickListener(new OnDelAbilityClickListener(view));
		view.findViewById(R.id.layout).setBackgroundResource(bgColorList.get(currentColorIndex++%bgColorList.size()));
		TextView id = (TextView) view.findViewById(R.id.id);
		id.setText(String.valueOf(ability.getId()));
		TextView normalTalkPrice = (TextView) view.findViewById(R.id.normal_talk_price);
		// Shows the user's base chat price as a prefix to the per-ability price typed next to it.
		normalTalkPrice.setText("普通聊天"+user.getTalkPrice()+"金币+");
		EditText input = (EditText) view.findViewById(R.id.input);
		// The hint shows the allowed range as "min-max".
		input.setHint(ability.getMinPrice()+"-"+ability.getMaxPrice());
		addTextWatcher(input,ability.getMaxPrice(),ability.getMinPrice());
		// A stored price of zero or less leaves the field empty, which the save step then sends as
		// "0".
		if(ability.getPrice() > 0){
			input.setText(String.valueOf(ability.getPrice()));
		}
		AppUtil.clickHideSoftInput(this, view);
		return view;
	}
	
	/**
	 * The only check made while typing: a lone "0" is wiped, so the field is either empty or a
	 * non-zero value.
	 */
	private void addTextWatcher(final EditText input,final int max, final int min) {
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(input.getText().toString().equals("0")){
					s.clear();
				}
			}
		});
	}

	@SuppressLint("InflateParams")
	private View buildAlibityNone(String name){
		View view = getLayoutInflater().inflate(R.layout.view_super_ability_none, null);
		((TextView)view.findViewById(R.id.ability)).setText(name);
		view.setOnClickListener(new OnAbilityAddClickListener());
		view.findViewById(R.id.layout).setBackgroundResource(bgColorList.get(currentColorIndex++%bgColorList.size()));
		return view;
	}

	class OnDelAbilityClickListener implements View.OnClickListener {
		private View parent;
		OnDelAbilityClickListener(View parent) {
			this.parent = parent;
		}
		@Override
		public void onClick(View v) {
			// Reads the ability name from the row's label to find both views of the pair in the
			// maps.
			String value = ((TextView)parent.findViewById(R.id.ability)).getText().toString();
			addedViewMap.get(value).setVisibility(View.GONE);
			addNoneViewMap.get(value).setVisibility(View.VISIBLE);
			checkTagView();
		}
	}
	
	class OnAbilityAddClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Adding is refused once three abilities are already chosen.
			if(checkMore()){
				sendEmptyUiMessage(SUPER_ABILITY_SELECT_MORE);
			}else{
				String value = ((TextView)v.findViewById(R.id.ability)).getText().toString();
				addNoneViewMap.get(value).setVisibility(View.GONE);
				addedViewMap.get(value).setVisibility(View.VISIBLE);
				checkTagView();
			}
		}
	}

	@Override
	public void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		case GETTED_SUPER_ABILITY:
			mTipsLayout.hide();
			initAbilityView();
			break;
		case START_LOADING_SUPER_ABILITY:
			mTipsLayout.show(1);
			break;
		case GETTED_SUPER_ABILITY_FAIL:
			mTipsLayout.show(2);
			break;
		case SUPER_ABILITY_SELECT_MORE:
			ToastUtil.showMsg("最多只能选3个必杀技，请删掉部分再添加");
			break;
		case SUPER_ABILITY_UPDATE_SUC:
			ToastUtil.showMsg("保存成功");
			// A successful save closes the screen through the normal back path.
			onBackBtnClick();
			break;
		case SUPER_ABILITY_UPDATE_FAIL:
			ToastUtil.showMsg("更新失败");
			break;
		case SUPER_ABILITY_PRICE_MORE:
			// This message matches the limit of 20 that the save step checks.
			ToastUtil.showMsg("输入的金币数不能大于20");
			break;
		}
	}
	
	@Override
	public void handleBackgroundMessage(Message msg) {
		super.handleBackgroundMessage(msg);
		if(msg.what == REQUEST_SUPER_ABILITY){
			// Posted before the request so the tips layout shows its loading state; if user is
			// null nothing else follows, and that state stays.
			sendEmptyUiMessage(START_LOADING_SUPER_ABILITY);
			try {
				if(user != null){
					SuperAbilityTask.SuperAbilityResponse response = new SuperAbilityTask()
					.request(user.getOwnOpenid(), user.getSecretCode());
					// Replaces the list reference on the background thread; the UI thread reads it
					// only after GETTED_SUPER_ABILITY arrives.
					abilityNoneList = response.getSuperAbilityList();
					sendEmptyUiMessage(GETTED_SUPER_ABILITY);
				}
			} catch (AppException e) {
				e.printStackTrace();
				sendEmptyUiMessage(GETTED_SUPER_ABILITY_FAIL);
			}
		}else if (msg.what == SUPER_ABILITY_UPDATE) {
			try {
				StringBuffer ids = new StringBuffer();
				StringBuffer prices = new StringBuffer();
				// Walks children in layout order, so ids and prices line up position by position,
				// e.g. two visible rows give ids "5,9" and prices "10,0".
				for(int i=0; i<abilityAddLayout.getChildCount(); i++) {
					View view = abilityAddLayout.getChildAt(i);
					if(view.getVisibility() != View.GONE){
						ids.append(((TextView)view.findViewById(R.id.id)).getText().toString()+",");
						String price = ((TextView)view.findViewById(R.id.input)).getText().toString();
						if(TextUtils.isEmpty(price)){
							price = "0";
						}
						// The first price over 20 aborts the whole save, and nothing is sent.
						if (Integer.parseInt(price) > 20) {
							sendEmptyUiMessage(SUPER_ABILITY_PRICE_MORE);
							return;
						}
						prices.append(price+",");
					}
				}
				// Trims the trailing comma; with no chosen abilities both strings stay empty and
				// are still sent, clearing the selection.
				if(ids.length() != 0 && prices.length() != 0){
					ids = ids.deleteCharAt(ids.length()-1);
					prices = prices.deleteCharAt(prices.length()-1);
				}
				HttpResponse response = new SuperAbilityUpdateTask().request(user.getOwnOpenid(), 
						user.getSecretCode(), user.getUserName(),ids.toString(), prices.toString());
				// A reply that is not ok or not useful, or an AppException, produces no message,
				// so the user sees no toast in that case.
				if(response.isOk() && response.isUseful()){
					if(response.getStatusCode() == 0){
						sendEmptyUiMessage(SUPER_ABILITY_UPDATE_SUC);
					}else{
						sendEmptyUiMessage(SUPER_ABILITY_UPDATE_FAIL);
					}
				}
			} catch (AppException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts visible chosen rows by joining their ids and splitting on commas; with none chosen
	 * the string is empty and split gives length 1, which stays below 3.
	 */
	private boolean checkMore(){
		StringBuffer ids = new StringBuffer();
		StringBuffer prices = new StringBuffer();
		for(int i=0; i<abilityAddLayout.getChildCount(); i++) {
			View view = abilityAddLayout.getChildAt(i);
			if(view.getVisibility() != View.GONE){
				ids.append(((TextView)view.findViewById(R.id.id)).getText().toString()+",");
				String price = ((TextView)view.findViewById(R.id.input)).getText().toString();
				if(TextUtils.isEmpty(price)){
					price = "0";
				}
				prices.append(price+",");
			}
		}
		if(ids.length() != 0 && prices.length() != 0){
			ids = ids.deleteCharAt(ids.length()-1);
			prices.deleteCharAt(prices.length()-1);
		}
		// True at three or more, e.g. "1,2,3" splits to 3, so a fourth pick is blocked.
		return ids.toString().split(",").length >= 3;
	}
}
