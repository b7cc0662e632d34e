/*
 * Callback with no arguments, fired on a single tap.
 */
package cn.norbelix.ui.widgets;

public interface ListViewonSingleTapUpListenner {
	public void onSingleTapUp();
}
