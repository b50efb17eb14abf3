package com.gartezo.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartezo.app.R;

/**
 * Toast Player
 */
public class ToastPlayer
{
    /** Application 클래스 Context Instance */
	private Context mContext;

    /**
     * 생성자
     *   param  context Application 클래스 Context Instance
     */
	public ToastPlayer( Context context )
	{
		mContext = context;
	}

    /**
     * Toast를 표시할 메시지와 기간을 설정한다
     *    param  iId message string resource id
     *    param  iDuration Toast display time
     */
	public void displayToast( int iId, int iDuration )
	{
		// An id with no string resource throws Resources.NotFoundException.
		displayToast( mContext.getResources().getString( iId ), iDuration );
	}

    /**
     * Toast를 표시한다
     *   param  strMessage message
     *   param  iDuration Toast display time
     */
	public void displayToast( String strMessage, int iDuration )
	{
		// The layout is inflated with no parent because the toast owns the view. R.layout.toast
		// must have a LinearLayout root holding a TextView with id toastText.
		LinearLayout linear = ( LinearLayout ) ( (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE ))
                                                                   .inflate( R.layout.toast, null );

		TextView text = ( TextView ) linear.findViewById( R.id.toastText );
		text.setText( strMessage );
		Toast toast = new Toast( mContext );
		// Always centered, replacing the default toast position.
		toast.setGravity( Gravity.CENTER, 0, 0 );
		// Expects Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
		toast.setDuration( iDuration );
		toast.setView( linear );
		toast.show();
	}

}
