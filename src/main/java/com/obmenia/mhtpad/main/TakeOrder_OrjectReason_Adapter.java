/*
 * Lists reason strings as checkboxes and reports the checked ones after every change. vector holds
 * one checked flag per position, so rows get their state back when they are drawn again. mMap maps
 * each checked position to its text. Each change updates both and hands the whole map to
 * ItemListenerCallBack.
 */
package com.obmenia.mhtpad.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obmenia.mhtpad.R;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class TakeOrder_OrjectReason_Adapter extends BaseAdapter {

	List<String> mStrings = null;
	Context context;
	int mpos;

	CheckBox item_takeorder_select;

	private int lastPosition = -1;
	/**
	 * One flag per string, all false at the start; the constructor sizes it once.
	 */
	private Vector<Boolean> vector = new Vector<Boolean>();
	/**
	 * Keys are row positions boxed as Long, which is why the listener casts to long.
	 */
	HashMap<Long, String> mMap = new HashMap<Long, String>();
	public ItemListenerCallBack mItemListener;

	public int getPos() {
		return lastPosition;
	}

	public void changeState(int pos) {

	}

	public TakeOrder_OrjectReason_Adapter(Context context,
			List<String> strings, ItemListenerCallBack mItemListener) {
		this.context = context;
		this.mStrings = strings;
		this.mItemListener = mItemListener;
		for (int i = 0; i < strings.size(); i++) {
			vector.add(false);
		}
	}

	@Override
	public int getCount() {
		return mStrings.size();
	}

	@Override
	public Object getItem(int position) {
		return mStrings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new view is inflated on every call. The initial check state comes from vector, which
		// the check listener keeps in step with mMap.
		convertView = LayoutInflater.from(context).inflate(
				R.layout.item_takeorder_select, null);
		item_takeorder_select = (CheckBox) convertView
				.findViewById(R.id.item_takeorder_select);
		if (vector.elementAt(position)) {
			item_takeorder_select.setChecked(true);
		} else {
			item_takeorder_select.setChecked(false);
		}
		final String s = mStrings.get(position);
		item_takeorder_select.setText(s);
		item_takeorder_select
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// kept for the row's next bind
						vector.setElementAt(isChecked, position);
						if (isChecked) {
							mMap.put((long) position, s);
							changeState(position);
						} else {
							if (mMap.containsKey((long) position)) {
								// Long.valueOf makes the key match the stored Long keys; an
								// Integer key would never match.
								mMap.remove(Long.valueOf(position));
							}
						}

						// Passes the adapter's own map, so the receiver sees later changes too.
						mItemListener.ItemAccount(mMap);

					}
				});

		return convertView;
	}

	/**
	 * Receives the position-to-text map of checked reasons after every check change.
	 */
	public interface ItemListenerCallBack {

		public void ItemAccount(HashMap<Long, String> map);
	}
}
