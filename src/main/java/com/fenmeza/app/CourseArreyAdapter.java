/*
 * Builds each row of a course list from an array of course records. The course name goes through
 * Farsi.Convert into a label. An optional image byte array is decoded to a bitmap scaled down
 * toward 50 by 50. A state icon is chosen from the course's progress and its download flag. The
 * two static helpers decode in two passes: the first reads only the image bounds to pick a
 * sampling factor, and the second decodes at that factor.
 */
package com.fenmeza.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeza.common.Farsi;

import java.io.ByteArrayInputStream;

@SuppressLint("ResourceAsColor")
public class CourseArreyAdapter extends ArrayAdapter<Course.CourseData> {
	  private final Context context;
	  private final Course.CourseData[] values;
	 
	  /**
	   * The array is kept as given and indexed by position in getView; it is the same array passed
	   * to the ArrayAdapter base.
	   */
	  public CourseArreyAdapter(Context context, Course.CourseData[] values) {
	    super(context, R.layout.list_course_item, values);
	    this.context = context;
	    this.values = values;
	  }
	 
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    
	    // A recycled row is reused when the list passes one, and only a null convertView inflates
	    // a new layout; attachToRoot is false so the list adds the row itself.
	    View rowView = convertView;

	    if (rowView == null) {
	    	LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	rowView = inflater.inflate(R.layout.list_course_item, parent, false);
		} 
	    
	    TextView textView = (TextView) rowView.findViewById(R.id.courselabel);
	    
	    textView.setText(Farsi.Convert(values[position].Name));
	    
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.courselogo);
	    if(values[position].Image!=null)
	    {
	    	imageView.setImageBitmap(decodeSampledBitmapFromResource(values[position].Image ,50, 50));
	    }
	    else
	    {
	    	// A reused row drops the image of the course it showed before.
	    	imageView.setImageDrawable(null);
	    }
	    
	    ImageView imageViewstate = (ImageView) rowView.findViewById(R.id.coursestatelogo);
	    // NotStarted shows either the downloaded or the download icon, depending on the Downloaded
	    // flag; InProgress and Certified each have their own icon whatever that flag is.
	    switch (values[position].State)
	    {
	    case NotStarted:
	    	if(values[position].Downloaded)
	    	{
	    		imageViewstate.setImageResource(R.drawable.downloaded);
	    	}
	    	else
	    	{
	    		imageViewstate.setImageResource(R.drawable.download);
	    	}
	    	break;
	    case InProgress:
	    	imageViewstate.setImageResource(R.drawable.lesson);
	    	break;
	    case Certified:
	    	imageViewstate.setImageResource(R.drawable.certificate);
	    	break;
	    }
	    
	    
	    return rowView;
	  }

	  /**
	   * Works from the bounds that a bounds-only decode stored in options and stays 1 when the
	   * image already fits. For an image 300 wide and 200 high at 50 by 50, width exceeds height,
	   * so the factor is round(200 / 50) = 4; for 80 wide and 120 high it is round(80 / 50) = 2.
	   */
	  public static int calculateInSampleSize(BitmapFactory.Options options,
              int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
			
			if (height > reqHeight || width > reqWidth) {
			
			if (width > height) {
			    inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
			    inSampleSize = Math.round((float) width / (float) reqWidth);
			}
			}
			
			return inSampleSize;
	  } 
	  
	  public static Bitmap decodeSampledBitmapFromResource(byte[] res,
	          int reqWidth, int reqHeight) {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight but reads through this stream, so
			// a second stream over the same bytes is built for the real decode.
			ByteArrayInputStream bis = new ByteArrayInputStream(res);
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(bis, null, options);
			
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
			        reqHeight);
			
			// Decode bitmap with inSampleSize set
			ByteArrayInputStream bisSample = new ByteArrayInputStream(res);
			
			// This must be reset, or the second decode would also return only bounds and no
			// bitmap.
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeStream(bisSample, null, options);
			}
}
