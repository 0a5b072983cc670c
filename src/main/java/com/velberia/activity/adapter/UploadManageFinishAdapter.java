/*
 * Lists finished uploads with a logo, name, progress bar and prompt icon. The row count comes from
 * listUploadfinish, but every widget value is read from the map at the same index in mDatafinish.
 * The two lists must therefore match in length and order. addChangeData swaps both and redraws,
 * and rows are recycled with a ViewHolder kept in each view's tag.
 */
package com.velberia.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velberia.activity.R;
import com.velberia.filesystem.bean.UploadInfomation;

import java.util.List;
import java.util.Map;

public class UploadManageFinishAdapter extends BaseAdapter
{

	/**
	 * Holds only the holder of the row bound last; getView reassigns it on every call.
	 */
	ViewHolder holder = null;
	public Context conts;

	List<UploadInfomation> listUploadfinish;
	List<Map<String, Object>> mDatafinish;

	public UploadManageFinishAdapter(Context conts, List<UploadInfomation> listUploadfinish, List<Map<String, Object>> mDatafinish)
	{ 
		this.conts = conts;

		this.listUploadfinish = listUploadfinish;
		this.mDatafinish = mDatafinish;
	}

	@Override
	public int getCount()
	{
		return listUploadfinish.size();
	}

	@Override
	public Object getItem(int position)
	{
		return (position < getCount()) ? listUploadfinish.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so ids move when the list is replaced.
		return position;
	}

	public void addChangeData(List<UploadInfomation> listUploadfinish, List<Map<String, Object>> mDatafinish)
	{
		this.listUploadfinish = listUploadfinish;
		this.mDatafinish = mDatafinish;

		// Both lists are swapped before notifying, so the redraw never pairs a new count with old
		// maps.
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Recycled views are assumed to come from this layout and carry a ViewHolder tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.conts).inflate(R.layout.uploadmanage_item_finish, null);
			holder.uploadmanage_item_finish_imageView_Logo = (ImageView) convertView.findViewById(R.id.uploadmanage_item_finish_imageView_Logo);
			holder.uploadmanage_item_finish_textView_Name = (TextView) convertView.findViewById(R.id.uploadmanage_item_finish_textView_Name);
			holder.uploadmanage_item_finish_progress = (ProgressBar) convertView.findViewById(R.id.uploadmanage_item_finish_progress);
			holder.uploadmanage_item_finish_imageView_Prompt = (ImageView) convertView.findViewById(R.id.uploadmanage_item_finish_imageView_Prompt);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// The logo value must be an Integer resource id; a missing key gives null and the unboxing
		// throws.
		holder.uploadmanage_item_finish_imageView_Logo.setBackgroundResource((Integer) mDatafinish.get(position)
				.get("uploadmanage_item_finish_imageView_Logo"));
		holder.uploadmanage_item_finish_textView_Name.setText((String) mDatafinish.get(position)
				.get("uploadmanage_item_finish_textView_Name"));
		// ProgressBar clamps the value to its range, so with the default maximum of 100 a value of
		// 150 shows a full bar.
		holder.uploadmanage_item_finish_progress.setProgress((Integer) mDatafinish.get(position)
				.get("uploadmanage_item_finish_progress"));
		// The prompt icon, like the logo, is a drawable resource id taken from the map.
		holder.uploadmanage_item_finish_imageView_Prompt.setBackgroundResource((Integer) mDatafinish.get(position)
				.get("uploadmanage_item_finish_imageView_Prompt"));
		return convertView;
	}

	public class ViewHolder
	{
		public ImageView uploadmanage_item_finish_imageView_Logo;
		public TextView uploadmanage_item_finish_textView_Name;
		public ProgressBar uploadmanage_item_finish_progress;
		public ImageView uploadmanage_item_finish_imageView_Prompt;
	}
}
