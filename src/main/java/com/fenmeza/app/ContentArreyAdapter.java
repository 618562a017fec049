/*
 * Draws each course item as a row with its name, a lesson or quiz icon, and a state icon, in list
 * order. A row whose previous item is not completed is greyed, shows a locked icon and reports
 * itself disabled, so the list never delivers its clicks to ContentActivity.
 */
package com.fenmeza.app;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeza.app.Content.ContentData;
import com.fenmeza.app.Content.ContentState;
import com.fenmeza.common.Farsi;

public class ContentArreyAdapter extends ArrayAdapter<ContentData>{
	private final Context context;
	private final ContentData[] values;

	public ContentArreyAdapter(Context context, ContentData[] values){
		super(context, R.layout.list_content_item, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		View rowView = convertView;
		// Recycled rows keep their earlier background, so both branches below set it explicitly.
		if (rowView == null){
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rowView = inflater.inflate(R.layout.list_content_item, parent, false);
		}
		
		TextView textView = (TextView) rowView.findViewById(R.id.contentlabel);
		textView.setText(Farsi.Convert(values[position].Name));
		
		ImageView imageView = (ImageView) rowView.findViewById(R.id.contentlogo);
		switch (values[position].Type){
		case Lesson:
			imageView.setImageResource(R.drawable.lesson);
			break;
		case Quize:
			imageView.setImageResource(R.drawable.quiz);
			break;
		}
		

		ImageView imageViewstate = (ImageView) rowView.findViewById(R.id.contentstatelogo);
		switch (values[position].State){
		case NotStarted:
			imageViewstate.setImageResource(R.drawable.unlock);
			break;
		case Complited:
			imageViewstate.setImageResource(R.drawable.downloaded);
			break;
		case Failed:
			imageViewstate.setImageResource(R.drawable.cross);
			break;
		}
		
		// The locked icon replaces whichever state icon was set above.
		if (position != 0 && values[position - 1].State != ContentState.Complited){
			rowView.setBackgroundColor(Color.GRAY);
			imageViewstate.setImageResource(R.drawable.locked);
		}
		else{
			rowView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		return rowView;
	}

	/**
	 * Example: states [Complited, NotStarted, NotStarted] enable positions 0 and 1 and disable 2.
	 */
	@Override
	public boolean isEnabled(int position) {
		if (position == 0 || values[position - 1].State == ContentState.Complited){
			return true;
		} else {
			return false;
		}
	}
	
}
