package com.gartezo.common;

import com.gartezo.app.GartezoApp;
import com.gartezo.app.R;

/**
 * Calls list 객체 Item
 */
public class CallsListItem
{

    
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// variable
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** list item의 unique row id */
    private long m_lRowId;

    /** list item의 전화번호 */
    private String       m_strNumber;

    /** list item의 표시 이름 */
    private String       m_strDisplayName;

    /** list item의 통화시간 */
    private long         m_lDate;

    /** list item의 Call Type */
    private int          m_iType;

    private int          m_iNew;
    
    private int			 m_nAddressType;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// constructor and destructor
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public CallsListItem( long lRowId, String strNumber, String strDisplayName, long lDate, int iType, int iNew, int nAddressType )
    {
        // Values are stored as given, with no checks. The anonymous/wakeup substitution happens
        // only in the getters.
        m_lRowId         = lRowId;
        m_strNumber      = strNumber;
        m_strDisplayName = strDisplayName;
        m_lDate          = lDate;
        m_iType          = iType;
        m_iNew           = iNew;
        m_nAddressType = nAddressType;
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
        // The number is stored raw. It is translated only when read through getNumber().
        m_strNumber = strNumber;
    }

    /**
     * Display Name를 설정한다
     *   @param  strDisplayName Calls name.
     */
    public void setDisplayName( String strDisplayName )
    {
        m_strDisplayName = strDisplayName;
    }
    /**
     * 통화시간을 설정한다.
     *   param  lDate Calls time.
     */
    public void setDate( long lDate )
    {
        m_lDate = lDate;
    }

    /**
     * Call Type을 설정한다
     *   param  iType Calls type.
     */
    public void setType( int iType )
    {
        m_iType = iType;
    }

    /**
     * New Call/Missed Call 여부를 설정한다
     *   param  iNew New Call/Missed Call 여부.
     */
    public void setNew( int iNew )
    {
        m_iNew = iNew;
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
    	// The markers "anonymous" and "wakeup" are matched ignoring case and replaced by localized
    	// strings. Any other value, including null, is returned as stored. GartezoApp.mContext
    	// must be set before this runs.
    	if ( m_strNumber != null ) {
    		if (m_strNumber.equalsIgnoreCase("anonymous"))
    			return GartezoApp.mContext.getString(R.string.anonymous);
    		else if (m_strNumber.equalsIgnoreCase("wakeup"))
    			return GartezoApp.mContext.getString(R.string.wakeup);
    	}
        return m_strNumber;
    }

    /**
     * Display Name를 반환한다
     *   @return String Calls Name.
     */
    public String getDisplayName( )
    {
    	// Uses the same marker substitution as getNumber(), applied to the display name.
    	if ( m_strDisplayName != null ) {
    		if (m_strDisplayName.equalsIgnoreCase("anonymous"))
    			return GartezoApp.mContext.getString(R.string.anonymous);
    		else if (m_strDisplayName.equalsIgnoreCase("wakeup"))
    			return GartezoApp.mContext.getString( R.string.wakeup );
    	}
        return m_strDisplayName;
    }

    /**
     * 통화시간을 반환한다.
     *   @return long Calls time.
     */
    public long getDate( )
    {
        return m_lDate;
    }

    /**
     * Call Type을 반환한다
     *   @return int Calls type.
     */
    public int getType( )
    {
        return m_iType;
    }

    /**
     * New Call/Missed Call 여부를 반환한다
     *   @return int New Call/Missed Call 여부.
     */
    public int getNew( )
    {
        return m_iNew;
    }

}
