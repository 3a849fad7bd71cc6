package com.yw.wheel;

/**
 * The whole numbers from a minimum to a maximum, both included, as wheel items.
 */
public class NumericWheelAdapter {

	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/** The item at a position, or null when the position is out of range. */
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(minValue + index);
		}
		return null;
	}

	public int getItemsCount() {
		// 0..59 gives 60. When maxValue is below minValue the count is 0 or negative, so getItem
		// returns null for every index.
		return maxValue - minValue + 1;
	}

	/** The length of the longest item, for measuring the wheel's width. */
	public int getMaximumLength() {
		// The length includes a minus sign, so the range -10..5 gives 3.
		return Math.max(Integer.toString(minValue).length(), Integer.toString(maxValue).length());
	}
}
