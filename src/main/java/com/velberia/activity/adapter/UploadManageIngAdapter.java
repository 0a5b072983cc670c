/*
 * Lists uploads still in progress with a logo, name, progress bar and prompt icon. The count comes
 * from listUploading, but every widget value is read from the map at the same index in mDataing.
 * Both lists must stay aligned and of equal length. Callers push fresh progress through
 * addChangeData, which swaps both lists and redraws, and rows are recycled through a ViewHolder in
 * each view's tag.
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

public class UploadManageIngAdapter extends BaseAdapter
{

	/**
	 * Holds only the holder of the last bound row; each getView call reassigns it.
	 */
	ViewHolder holder = null;
	public Context conts;

	List<UploadInfomation> listUploading;
	List<Map<String, Object>> mDataing;

	public UploadManageIngAdapter(Context conts, List<UploadInfomation> listUploading, List<Map<String, Object>> mDataing)
	{
		this.conts = conts;

		this.listUploading = listUploading;
		this.mDataing = mDataing;
	} 

	@Override
	public int getCount()
	{
		return listUploading.size();
	}

	@Override
	public Object getItem(int position)
	{
		return (position < getCount()) ? listUploading.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so it moves when addChangeData reorders the lists.
		return position;
	}

	public void addChangeData(List<UploadInfomation> listUploading, List<Map<String, Object>> mDataing)
	{
		this.listUploading = listUploading;
		this.mDataing = mDataing;

		// The redraw comes after both swaps, so getView always reads a matching pair of lists.
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// Recycled views are assumed to come from this layout and carry a ViewHolder tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.conts).inflate(R.layout.uploadmanage_item_ing, null);
			holder.uploadmanage_item_ing_imageView_Logo = (ImageView) convertView.findViewById(R.id.uploadmanage_item_ing_imageView_Logo);
			holder.uploadmanage_item_ing_textView_Name = (TextView) convertView.findViewById(R.id.uploadmanage_item_ing_textView_Name);
			holder.uploadmanage_item_ing_progress = (ProgressBar) convertView.findViewById(R.id.uploadmanage_item_ing_progress);
			holder.uploadmanage_item_ing_imageView_Prompt = (ImageView) convertView.findViewById(R.id.uploadmanage_item_ing_imageView_Prompt);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// The logo value must be an Integer resource id; a missing key gives null and the unboxing
		// throws.
		holder.uploadmanage_item_ing_imageView_Logo.setBackgroundResource((Integer) mDataing.get(position)
				.get("uploadmanage_item_ing_imageView_Logo"));
		holder.uploadmanage_item_ing_textView_Name.setText((String) mDataing.get(position).get("uploadmanage_item_ing_textView_Name"));
		// ProgressBar clamps the value to its range; with the default maximum of 100, a value of
		// 40 fills 40 percent of the bar.
		holder.uploadmanage_item_ing_progress.setProgress((Integer) mDataing.get(position).get("uploadmanage_item_ing_progress"));
		// The prompt icon is a drawable resource id read from the same map.
		holder.uploadmanage_item_ing_imageView_Prompt.setBackgroundResource((Integer) mDataing.get(position)
				.get("uploadmanage_item_ing_imageView_Prompt"));
		return convertView;
	}

	public class ViewHolder
	{
		public ImageView uploadmanage_item_ing_imageView_Logo;
		public TextView uploadmanage_item_ing_textView_Name;
		public ProgressBar uploadmanage_item_ing_progress;
		public ImageView uploadmanage_item_ing_imageView_Prompt;
	}
}
