/*
 * Shows an adapter's string items as checkbox rows that callers can tick or read back. Each change
 * notice from the adapter rebuilds every row, which drops tick states. A row click reaches the
 * item click listener with only its position filled in.
 */
package it.valrevan.openvpn;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class SSIDListView extends LinearLayout
{
	private ListAdapter adapter;
	AdapterView.OnItemClickListener itemClickListener;
	
	public SSIDListView(Context context) 
	{
		super(context);
	}
	
	public SSIDListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public SSIDListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	// Rebuilds one checkbox row per adapter item
	final void refreshItems()
	{
		this.removeAllViews();
		 
		if (adapter != null) {
			
			for (int i=0; i<adapter.getCount(); i++) { 
				
				// The adapter item is cast to String, and the row index stored as the tag tells
				// the shared click code which row fired.
				View view = inflate(getContext(), R.layout.ssid_list_item, null);
				CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
				checkbox.setText((String) adapter.getItem(i));
				checkbox.setTag(Integer.valueOf(i));
				checkbox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Parent, view and id are passed as null, null and 0, so listeners can
						// rely on position alone.
						if (itemClickListener != null)
							itemClickListener.onItemClick(null, null, ((Integer) v.getTag()).intValue(), 0L);
					}
					
				});
				this.addView(view);
			}
			
		}
	}
	
	public void setItemChecked(int position, boolean checked)
	{
		// Positions past the last row are ignored.
		if (position < this.getChildCount()) {
			CheckBox checkbox = (CheckBox) this.getChildAt(position);
			checkbox.setChecked(checked);
		}
	}
	
	public SparseBooleanArray getCheckedItemPositions()
	{
		// Only ticked rows get an entry, mapped to true; unticked rows are absent rather than
		// false.
		SparseBooleanArray items = new SparseBooleanArray();
		
		for (int i=0; i<this.getChildCount(); i++) {
			CheckBox checkbox = (CheckBox) this.getChildAt(i);
			if (checkbox.isChecked())
				items.append(i, true);
		}
		
		return items;
	}

	public void setAdapter(ListAdapter adapter) 
	{		
        this.adapter = adapter;
        // Each call registers another observer, and every onChanged reruns refreshItems.
        this.adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshItems();
			}

			@Override
			public void onInvalidated() {
			} 
        });

        refreshItems();
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
	{
		itemClickListener = listener;
	}
	
}
