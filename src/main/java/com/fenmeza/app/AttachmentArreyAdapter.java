/*
 * Supplies list rows for AttachmentActivity, showing each attachment's name and turning off taps
 * on rows that have no file to open.
 */
package com.fenmeza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class AttachmentArreyAdapter extends ArrayAdapter<Attachment.AttachmentData> {
	  private final Context context;
	  private final Attachment.AttachmentData[] values;

	  public AttachmentArreyAdapter(Context context, Attachment.AttachmentData[] values) {
	    super(context, R.layout.list_attachment_item, values);
	    this.context = context;
	    this.values = values;
	  }

	  /**
	   * Each call inflates a fresh row from list_attachment_item and fills its lessonlabel view
	   * with the attachment name.
	   */
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.list_attachment_item, parent, false);
	    TextView textView = (TextView) rowView.findViewById(R.id.lessonlabel);
	 
	    textView.setText(values[position].Name);
	    return rowView;
	  }
	  
	  // Rows without a file name cannot be opened, so they are disabled
	  @Override
	    public boolean isEnabled(int position){
	    	// A name of only spaces, such as "  ", trims to empty and so also disables the row.
	    	return position >=0 && values[position].FileName != null && !values[position].FileName.trim().isEmpty();}

}
