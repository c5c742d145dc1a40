/*
 * Looks up the section_line layout and section text once from a row view and keeps them, so
 * callers reuse them without repeated findViewById calls.
 */
package com.weldenor.commoninterface.interfaces;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenor.commonandroidinterface.R;

public class SectionViewHolder {
    
    public LinearLayout sectionLine; 
    public TextView section;
    
    public SectionViewHolder(View v) {
        sectionLine = (LinearLayout) v.findViewById(R.id.section_line);
        section = (TextView) v.findViewById(R.id.section); 
    }
}
