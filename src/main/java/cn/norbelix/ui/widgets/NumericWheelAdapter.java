/*
 * Maps wheel positions to consecutive integers as text, so position i shows minValue + i; for 1 to
 * 12 there are 12 items and position 3 shows "4".
 */
package cn.norbelix.ui.widgets;

/**
 * 数字滚轮的数据：minValue 到 maxValue（含两端）的整数，位置 0 是 minValue。
 */
public class NumericWheelAdapter implements WheelAdapter {

	private int minValue;
	private int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(minValue + index);
		}
		return null;
	}

	@Override
	public int getMaximumLength() {
		// Width in characters of the longer end, so -10 to 5 gives 3, counting the minus sign.
		return Math.max(Integer.toString(maxValue).length(), Integer.toString(minValue).length());
	}
}
