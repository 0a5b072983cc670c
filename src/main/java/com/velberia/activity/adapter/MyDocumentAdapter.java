/*
 * Lists documents as rows with an icon, name, date and size. The row count comes from
 * listDirEntry, but every widget value is read from the map at the same index in mData. Both lists
 * must therefore stay aligned and equal in length. Recycled views keep their ViewHolder in the
 * view tag, and changeAdapter redraws after callers edit either list.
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

public class MyDocumentAdapter extends BaseAdapter {

	ViewHolder holder = null;
	public Context conts;

	private View header;

	List<DirEntry> listDirEntry;
	List<Map<String, Object>> mData;

	public MyDocumentAdapter(Context conts, List<DirEntry> listDirEntry, List<Map<String, Object>> mData) {
		this.conts = conts;

		this.listDirEntry = listDirEntry;
		this.mData = mData;

		// The header is only compared against in getView and is never bound as a row.
		header = LayoutInflater.from(conts).inflate(R.layout.public_up, null);
	}

	public int getCount() {
		return listDirEntry.size();
	}

	public Object getItem(int position) {
		return (position < getCount()) ? listDirEntry.get(position) : null;
	}

	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	public void changeAdapter() {
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled header has no ViewHolder tag set here, so a fresh row is inflated in its
		// place.
		if (convertView == null || convertView == header) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.conts).inflate(R.layout.mydocument_item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.mydocument_imageView_left);
			holder.subject = (TextView) convertView.findViewById(R.id.mydocument_textView_content);
			holder.date = (TextView) convertView.findViewById(R.id.mydocument_textView_date);
			holder.size = (TextView) convertView.findViewById(R.id.mydocument_textView_size);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The icon value must be an Integer resource id; a missing key gives null and the unboxing
		// throws.
		holder.img.setBackgroundResource((Integer) mData.get(position).get("mydocument_imageView_left"));
		holder.subject.setText((String) mData.get(position).get("mydocument_textView_content"));
		// Date and size must already be formatted Strings in the map; a non-String value fails the
		// cast.
		holder.date.setText((String) mData.get(position).get("mydocument_textView_date"));
		holder.size.setText((String) mData.get(position).get("mydocument_textView_size"));
		return convertView;
	}

	public class ViewHolder {
		public ImageView img;
		public TextView subject;
		public TextView date;
		public TextView size;
	}
}
