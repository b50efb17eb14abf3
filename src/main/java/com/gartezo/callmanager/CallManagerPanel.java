/*
 * A horizontal LinearLayout holding public fields for call status text, status icon, call-duration
 * chronometer and two caller-info lines; the constructor only sets layout and orientation, so
 * every field stays null until assigned from outside.
 */
package com.gartezo.callmanager;

import android.content.Context;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CallManagerPanel extends LinearLayout {
	
	public TextView m_tvCallStatus = null;
	public ImageView m_ivCallStatus = null;
	public Chronometer m_crCallduration = null;
	public LinearLayout m_llCallerInfo = null;
	public TextView m_tvCallerInfoFirst = null;
	public TextView m_tvCallerInfoSecond = null;
	public TextView m_tvSlideDownHint = null;
	
	public CallManagerPanel(Context context) {
		super(context);
		// FILL_PARENT in both directions makes the panel take its container's full width and
		// height.
		setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.FILL_PARENT));
		setOrientation(LinearLayout.HORIZONTAL);

		TextView tv = new TextView(context);
	}
}
