/*
 * Reads the list positions when the click happens, not when the row is bound. For each given tag
 * id it takes the Integer the adapter stored on the row view, keeps the argument order, and hands
 * the array to onClickCallBack.
 */
package com.obmenia.mhtpad.base;

import android.view.View;

/**
 * 列表项里的点击监听: 点击时从 convertView 上按给定的 id 取出适配器存下的位置,
 * 交给 onClickCallBack, 这样复用的 convertView 总是报告它当前的位置
 */
public abstract class OnConvertViewClickListener implements View.OnClickListener {
	private View convertView;
	private int[] positionIds;

	public OnConvertViewClickListener(View convertView, int... positionIds) {
		this.convertView = convertView;
		this.positionIds = positionIds;
	}

	@Override
	public void onClick(View v) {
		int[] positions = new int[positionIds.length];
		for (int i = 0; i < positionIds.length; i++) {
			// A missing tag unboxes null and throws NullPointerException.
			positions[i] = (Integer) convertView.getTag(positionIds[i]);
		}
		onClickCallBack(v, positions);
	}

	public abstract void onClickCallBack(View view, int... positionIds);
}
