/*
 * Shows enterprise units and users as checkable rows. The checked set lives in the static
 * listSharePeopleA, which each constructor replaces with the caller's list and which
 * getListSharePeopleA exposes. The selection therefore outlives any one adapter and is shared by
 * every instance. Tapping a row's check box toggles that row's object in the set and redraws.
 * addChangeData swaps both backing lists together, and they must stay aligned by index.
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
import com.velberia.filesystem.bean.EnterpriseUnit;

import java.util.List;
import java.util.Map;

public class MyDocumentShareAdapter extends BaseAdapter
{

	ViewHolder holder = null;
	public Context conts;

	List<Object> listEnterpriseUnitAndUser;
	List<Map<String, Object>> mData;

	/**
	 * Static, so the most recently constructed adapter decides which list every instance reads and
	 * edits.
	 */
	public static List<Object> listSharePeopleA;
	
	

	public MyDocumentShareAdapter(Context conts, List<Object> listEnterpriseUnitAndUser, List<Object> listSharePeopleA,
			List<Map<String, Object>> mData)
	{
		this.conts = conts;

		this.listEnterpriseUnitAndUser = listEnterpriseUnitAndUser;
		this.mData = mData;
		MyDocumentShareAdapter.listSharePeopleA = listSharePeopleA;
	}
	
	public static List<Object> getListSharePeopleA() 
	{
		return listSharePeopleA;
	}
	
	@Override
	public int getCount()
	{
		return listEnterpriseUnitAndUser.size();
	}

	@Override
	public Object getItem(int position)
	{
		return (position < getCount()) ? listEnterpriseUnitAndUser.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so ids shift when addChangeData replaces the lists.
		return position;
	}

	/**
	 * Both references are replaced before the redraw, so getView reads a matching pair.
	 */
	public void addChangeData(List<Object> listEnterpriseUnitAndUser, List<Map<String, Object>> mData)
	{
		this.listEnterpriseUnitAndUser = listEnterpriseUnitAndUser; 
		this.mData = mData;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.conts).inflate(R.layout.mydocument_sharedocument_item, null);
			holder.mydocument_sharedocument_item_imageViewNotCheck = (ImageView) convertView.findViewById(R.id.mydocument_sharedocument_item_imageViewNotCheck);
			holder.img = (ImageView) convertView.findViewById(R.id.mydocument_sharedocument_item_imageView);
			holder.text = (TextView) convertView.findViewById(R.id.mydocument_sharedocument_item_textView);
			holder.imgRight = (ImageView) convertView.findViewById(R.id.mydocument_sharedocument_item_imageView_right);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.img.setBackgroundResource((Integer) mData.get(position).get("mydocument_sharedocument_item_imageView"));
		holder.text.setText((String) mData.get(position).get("mydocument_sharedocument_item_textView"));
		// The object itself, not its map, decides the right-hand icon and the checked state;
		// contains compares with equals.
		Object o = listEnterpriseUnitAndUser.get(position);
		//如果是企业单位
		if(o instanceof EnterpriseUnit)
		{
			// Enterprise units take their right icon from the map, while users always get the
			// delete icon whatever the map holds.
			holder.imgRight.setBackgroundResource((Integer) mData.get(position).get("mydocument_sharedocument_item_imageView_right"));
		}
		//是人用户
		else
		{
			holder.imgRight.setBackgroundDrawable(conts.getResources().getDrawable(R.drawable.image_screen_btn_delete));
		}
		// listSharePeopleA must be non-null before the first bind, since size() is called on it.
		System.out.println("11111111111111=>"+ listSharePeopleA.size());
		if(listSharePeopleA.contains(o))
		{
			holder.mydocument_sharedocument_item_imageViewNotCheck.setBackgroundDrawable(conts.getResources().getDrawable(
					R.drawable.image_squareness_black));
		}
		else
		{
			holder.mydocument_sharedocument_item_imageViewNotCheck.setBackgroundDrawable(conts.getResources().getDrawable(
					R.drawable.image_squareness));
		}
		// A new listener is set on each bind and replaces the old one on a recycled view, so the
		// captured position is always that of the latest bind.
		holder.mydocument_sharedocument_item_imageViewNotCheck.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Read at click time, so after addChangeData the click acts on whatever now sits
				// at that position.
				Object currentObject =listEnterpriseUnitAndUser.get(position);
				if(listSharePeopleA.contains(currentObject))
				{
					// The object is added only when absent, so this path keeps at most one copy
					// and a single remove clears it.
					listSharePeopleA.remove(currentObject);
				}
				else
				{
					listSharePeopleA.add(currentObject);
					
				}
				// Redraws so the check box icon matches the new membership.
				notifyDataSetChanged(); 
			}
		});
		return convertView;
	}

	public class ViewHolder
	{ 
		public ImageView img;
		public TextView text;
		public ImageView imgRight;
		public ImageView mydocument_sharedocument_item_imageViewNotCheck;
	}
}
