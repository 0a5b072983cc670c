/*
 * Lists directory entries as rows of an icon and a label. The row count comes from listDirEntry,
 * but the icon and text come from the map at the same index in mData. The two lists must therefore
 * stay equal in length and aligned by index. Rows reuse recycled views through a ViewHolder kept
 * in each view's tag, and callers redraw through changeAdapter after changing either list.
 */
package com.velberia.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.activity.R;
import com.velberia.filesystem.bean.DirEntry;

import java.util.List;
import java.util.Map;

public class GroupAdapter extends BaseAdapter {

	ViewHolder holder = null;
	public Context conts;

	private View header;

	List<DirEntry> listDirEntry;
	List<Map<String, Object>> mData;

	public GroupAdapter(Context conts, List<DirEntry> listDirEntry, List<Map<String, Object>> mData) {
		this.conts = conts;

		this.listDirEntry = listDirEntry;
		this.mData = mData;

		// The header is only compared against in getView; a recycled view that is this header
		// never gets reused as a row.
		header = LayoutInflater.from(conts).inflate(R.layout.public_up, null);
	}

	@Override
	public int getCount() {
		return listDirEntry.size();
	}

	@Override
	public Object getItem(int position) {
		return (position < getCount()) ? listDirEntry.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public void changeAdapter() {
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated for the header because only row views carry a ViewHolder tag set
		// here.
		if (convertView == null || convertView == header) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.conts).inflate(R.layout.mydocument_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.mydocument_imageView_left);
			holder.subject = (TextView) convertView.findViewById(R.id.mydocument_textView_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The map value must be an Integer resource id; a missing key yields null and the unboxing
		// throws.
		holder.img.setBackgroundResource((Integer) mData.get(position).get("mydocument_imageView_left"));
		holder.subject.setText((String) mData.get(position).get("mydocument_textView_content"));
		return convertView;
	}

	public class ViewHolder {
		public ImageView img;
		public TextView subject;
	}
}
