package com.gartezo.common;

import com.gartezo.app.GartezoApp;
import com.gartezo.app.R;

/**
 * Calls View 객체 item
 */
public class CallsViewItem
{
   
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// variable
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** list item의 unique row id */
    private long    m_lRowId;

    /** list item의 전화번호 */
    private String  m_strNumber;
    
    /**
     * The second number is read through the same anonymous/wakeup substitution as the first.
     */
    private String  m_strNumber2;

    /** list item의 Call Type */
    private int     m_iType;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// constructor and destructor
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public CallsViewItem( long lRowId, String strNumber, String strNumber2, int iType )
    {
        // Values are stored as given, with no checks.
        m_lRowId    = lRowId;
        m_strNumber = strNumber;
        m_strNumber2 = strNumber2;
        m_iType = iType;
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// set methods
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 전화번호를 설정한다.
     *   @param  strNumber Calls number.
     */
    public void setNumber( String strNumber )
    {
        m_strNumber = strNumber;
    }
    
    public void setNumber2( String strNumber2 ) {
    	m_strNumber2 = strNumber2;
    }

    /**
     * Call Type을 설정한다
     *   param  iType Calls type.
     */
    public void setCallType( int iType )
    {
        // This pairs with getType(), not with a getCallType().
        m_iType = iType;
    }

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// get methods
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Id를 반환한다.
     *   @return long Row ID.
     */
    public long getRowId( )
    {
        return m_lRowId;
    }

    /**
     * 전화번호를 반환한다
     *   @return String Calls number.
     */
    public String getNumber( )
    {
    	// "anonymous" and "wakeup" are matched ignoring case and replaced by localized strings.
    	// Null and any other value are returned as stored.
    	if ( m_strNumber != null ) {
    		if (m_strNumber.equalsIgnoreCase("anonymous"))
    			return GartezoApp.mContext.getString(R.string.anonymous);
    		else if (m_strNumber.equalsIgnoreCase("wakeup"))
    			return GartezoApp.mContext.getString(R.string.wakeup);
    	}
        return m_strNumber;
    }
    
    /**
     * 전화번호를 반환한다
     *   @return String Calls number2.
     */
    public String getNumber2( ) {
    	// Same substitution as getNumber(). Both getters need GartezoApp.mContext to be set.
    	if ( m_strNumber2 != null ) {
    		if (m_strNumber2.equalsIgnoreCase("anonymous"))
    			return GartezoApp.mContext.getString(R.string.anonymous);
    		else if (m_strNumber2.equalsIgnoreCase("wakeup"))
    			return GartezoApp.mContext.getString(R.string.wakeup);
    	}
    	return m_strNumber2;
    }

    /**
     * Call Type을 반환한다
     *   @return int Calls type.
     */
    public int getType( )
    {
        return m_iType;
    }


}
