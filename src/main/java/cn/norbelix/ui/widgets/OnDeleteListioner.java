/*
 * Callbacks for deleting an item by position and going back.
 */
package cn.norbelix.ui.widgets;

public interface OnDeleteListioner {

	void onDelete(int position);//确认删除动作

	boolean isCandelete(int position);//判断是否可删除

	public void onBack();//确认返回动作
}
