/*
 * Binds cursor rows whose layout holds a checkBox1 button and keeps track of which rows are
 * selected. The first getView call fixes the mode: a CheckBox there means multiple selection
 * tracked in a set of positions, any other button means single selection tracked in mPosition.
 * Clicks on the button, and setPosition, update that state and call notifyDataSetChanged so each
 * row is re-bound with the right checked state. Subclasses fill in each row through onSetView and
 * can capture the first view through onSaveNormalState.
 */
package com.selbelio;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleCursorAdapter;

import java.util.HashSet;
import java.util.Set;

public abstract class SelectAdapter extends SimpleCursorAdapter
{
    /**
     * Last clicked or set position; -1 means nothing is selected, which getSelectedPositions
     * returns as an empty array.
     */
    private int mPosition=-1;
    private boolean mSaved=false;
    private int mLayout=-1;
    private Context mContext;
    
    /**
     * Only created in multiple-selection mode, so it stays null in single mode.
     */
    private Set<Integer> mSelectedItems; 
    private boolean mMultipleSelect=false;
    
    View.OnClickListener SelectListener = new View.OnClickListener()
    {            
        @Override
        public void onClick(View v)
        {
            // The tag is the row position written by getView, letting this one listener serve
            // every row.
            Integer pos=(Integer)v.getTag();
            mPosition=pos.intValue();
            if (mMultipleSelect)
            {
                CheckBox cbox=(CheckBox)v;                
                if (cbox.isChecked())
                {
                    if (!mSelectedItems.contains(pos)) mSelectedItems.add(pos);
                }
                else
                {
                    if (mSelectedItems.contains(pos)) mSelectedItems.remove(pos);
                }                
            }
            // Re-binding all rows is what unchecks the previously selected row in single mode.
            notifyDataSetChanged();
        }
    };
    
    public int getPosition()
    {
        return mPosition;
    }
    
    /**
     * In multiple mode this toggles the position: an unselected one is added, a selected one
     * removed.
     */
    public void setPosition(int position)
    {
        mPosition=position;
        if (mMultipleSelect)
        {
            if (!mSelectedItems.contains(position))
                mSelectedItems.add(position);
            else
                mSelectedItems.remove(position);
        }
        notifyDataSetChanged();
    }
    
    public SelectAdapter(Context context, int layout, Cursor c, String[] from,int[] to)
    {        
        super(context,layout,c, from, to);
        mLayout=layout;
        mContext=context;
    }
        
    protected void onSaveNormalState(View view)
    {
        // intentionally blank        
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view=convertView;
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(mLayout, null);
        };
        
        // Runs once, on the first view bound; until then the adapter behaves as single selection.
        if (!mSaved)
        {
            onSaveNormalState(view);
            mSaved=true;
            // a CheckBox in the item layout means multiple selection, otherwise single selection
            CompoundButton cbox=(CompoundButton)view.findViewById(R.id.checkBox1);
            mMultipleSelect=cbox instanceof CheckBox;
            if (mMultipleSelect)
            {
                mSelectedItems=new HashSet<Integer>();                
            }
        }
        
        boolean selected=false;
        // Every item layout must contain R.id.checkBox1, since its checked state is set on each
        // bind.
        CompoundButton cbox=(CompoundButton)view.findViewById(R.id.checkBox1);
        if (mMultipleSelect)
        {            
            selected=mSelectedItems.contains(position);
        } else
        {
            selected=(position==mPosition);
        }
        cbox.setChecked(selected);
        
        cbox.setOnClickListener(SelectListener);
        // Rewritten on each bind because a recycled view may have belonged to another position.
        cbox.setTag(new Integer(position));
        
        onSetView(view,selected,position);
        
        return view;
    }
    
    protected abstract void onSetView(View view,boolean selected,int position);
    
    public int[] getSelectedPositions()
    {
        int[] result=null;
        if (mMultipleSelect)
        {
            // Positions come out in HashSet iteration order, not sorted.
            Integer[] tmp=mSelectedItems.toArray(new Integer[0]);
            result=new int[tmp.length];
            for (int i=0;i<result.length;i++)
                result[i]=tmp[i];
        }
        else
        {
            if (mPosition>=0)
                result=new int[] {mPosition};
            else
                result=new int[0];
        }
        return result;
    }
}
