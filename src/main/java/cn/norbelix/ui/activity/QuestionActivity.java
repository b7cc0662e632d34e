package cn.norbelix.ui.activity;

import android.os.Bundle;
import android.view.View;

import cn.norbelix.R;
import cn.norbelix.base.BaseCommonTitleFragmentActivity;

/**
 * 问答：常见问题的说明，内容在布局中
 */
public class QuestionActivity extends BaseCommonTitleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_example_list);
		setCommonTitle("问答");
		setCommonRightViewVisibility(View.INVISIBLE);
	}
}
