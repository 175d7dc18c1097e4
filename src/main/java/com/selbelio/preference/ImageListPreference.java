/*
 * A ListPreference whose dialog rows each show an image next to a checkable label. Images come
 * from one of two sources: decoded bitmaps or drawable resource ids, and installing one clears the
 * other. When the dialog is built, the rows are handed to ImagesAdapter along with the index of
 * the stored value, so that row is drawn checked. The resource ids can also be resolved once in
 * the constructor from a string-array attribute.
 */
package com.selbelio.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.selbelio.R;

public class ImageListPreference extends ListPreference {
    
	static final private boolean LOG_en = false;	
	static final private boolean LOGD_en = true;
	
    static final String TAG = "ImageListPreference";

    private int[] resourceIds = null;
    private Bitmap[] mBitmaps = null;
    private int mLayoutId = R.layout.image_list_item;
        
    public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.ImageListPreference);

        // Attribute index 0 is the first entry of the ImageListPreference styleable. Without it,
        // resId stays -1 and no resource ids are resolved.
        final int resId = styledAttrs.getResourceId(0, -1);
        if (resId >= 0) {
            final String[] names = context.getResources().getStringArray(resId);
            resourceIds = new int[names.length];
            
            for (int i = 0; i < names.length; ++i) {
                // Keeps the text between the first '/' and the last '.', so an entry like
                // "res/drawable/icon.png" becomes "drawable/icon". getIdentifier accepts that
                // type/name form when the type argument is null. Each entry therefore needs a '.'
                // after its first '/'.
                final String name =
                        names[i].substring(names[i].indexOf('/') + 1, names[i].lastIndexOf('.'));

                resourceIds[i] = context.getResources().getIdentifier(name, null,
                        context.getPackageName());
            }
        }
        
        styledAttrs.recycle();
    }

    /**
     * Bitmaps and resource ids are mutually exclusive. onPrepareDialogBuilder checks mBitmaps
     * first, so setting one source nulls the other.
     */
    void setBitmaps(Bitmap bmplist[]) {
    	mBitmaps = bmplist;
    	resourceIds = null;
    }
    
    void setResources(int reslist[]) {
    	mBitmaps = null;
    	resourceIds = reslist;
    }
    
    public void setItemLayoutId(int resource) {
    	mLayoutId = resource;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Reads the stored value directly from shared preferences, defaulting to "1". If that
        // value is not among the entry values, findIndexOfValue gives -1 and no row is drawn
        // checked.
        final int selectedIndex = findIndexOfValue(getSharedPreferences().getString(getKey(), "1"));
        
        ListAdapter adapter;
        
        if (mBitmaps != null) {
	        adapter = new ImagesAdapter(getContext(),
	        		R.layout.image_list_item, getEntries(), mBitmaps, selectedIndex, mLayoutId);	        	
        } else {
	        adapter = new ImagesAdapter(getContext(),
	        		R.layout.image_list_item, getEntries(), resourceIds, selectedIndex, mLayoutId);
        }
        // The preference itself is the click listener, so a tapped row goes through
        // ListPreference's normal value-selection handling.
        builder.setAdapter(adapter, this);
        super.onPrepareDialogBuilder(builder);
    }
    
    /**
     * Draws one row per entry. Each position indexes the entries, and in the same way the bitmap
     * or resource-id array. Whichever image array is set must therefore be at least as long as the
     * entries.
     */
    public static class ImagesAdapter extends ArrayAdapter<CharSequence> {
        private int index = 0;
        private int resourceIds[] = null;
        private Bitmap[] mBitmaps = null;
        private int mLayoutId = R.layout.image_list_item;
        
        public ImagesAdapter(Context context, int textViewResourceId, CharSequence[] objects,
                int[] resourceIds, int index, int layoutId) {
            super(context, textViewResourceId, objects);
            this.index = index;
            this.resourceIds = resourceIds;
            mLayoutId = layoutId;
        }

        public ImagesAdapter(Context context, int textViewResourceId, CharSequence[] objects,
        		Bitmap bmps[], int index, int layoutId) {
            super(context, textViewResourceId, objects);
            this.index = index;
            this.mBitmaps = bmps;
            this.mLayoutId = layoutId;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast requires the adapter's context to be an Activity. Every call inflates a
            // fresh row from mLayoutId, which must contain views with ids image and check.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            View view = inflater.inflate(mLayoutId, parent, false);

            ImageView image = (ImageView) view.findViewById(R.id.image);
            if (mBitmaps != null)
            	image.setImageBitmap(mBitmaps[position]);
            else
            	image.setImageResource(resourceIds[position]);

            CheckedTextView check = (CheckedTextView) view.findViewById(R.id.check);
            check.setText(getItem(position));
            // Only the row at the stored index is checked. With index -1 nothing is checked.
            if (position == index) {
                check.setChecked(true);
            }

            return view;
        }
    }
}
