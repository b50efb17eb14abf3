package com.gartezo.common;

/**
 * SMSBox list 객체 Item
 */
public class SMSBoxListItem
{

    
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// variable
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /** list item의 unique row id */
    private long m_lRowId;

    /** list item의 전화번호 */
    private String   m_strNumber;

    /** list item의 메시지 */
    private String   m_strMessage;

    /** list item의 메시지 시간 */
    private long     m_lDate = 0;

    /** list item의 메시지 Type */
    private int      m_iType;

    /** list item의 New Message/Unread message 여부 */
    private int      m_iNew;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// constructor and destructor
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public SMSBoxListItem( long lRowId, String strNumber, long lDate, String strMessage, int iType, int iNew )
    {
        // Overwrites the 0 default given to m_lDate at its declaration.
        m_lRowId    = lRowId;
        m_strNumber = strNumber;
        m_lDate     = lDate;
        m_strMessage= strMessage;
        m_iType     = iType;
        m_iNew      = iNew;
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

    /**
     * Sets the text later returned by getMessage().
     */
    public void setMessage( String strMessage )
    {
        m_strMessage = strMessage;
    }
    /**
     * 메시지시간을 설정한다
     *   @param  lDate DateTime.
     */
    public void setDate( long lDate )
    {
        m_lDate = lDate;
    }

    /**
     * 메시지Type을 설정한다
     *   @param  iType Message type.
     */
    public void setType( int iType )
    {
        m_iType = iType;
    }

    /**
     * New Message/Unread message 여부를 설정한다
     *   param  iNew New Message/Unread message 여부.
     */
    public void setNew( int iNew )
    {
        // The meaning of the flag values is defined by callers. It is stored unchecked.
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
     *   @return String number.
     */
    public String getNumber( )
    {
        // The number is returned raw, without the anonymous/wakeup substitution the call items
        // apply.
        return m_strNumber;
    }

    /**
     * message text를 반환한다
     *   @return String message.
     */
    public String getMessage( )
    {
        return m_strMessage;
    }
    /**
     * DateTime을 반환한다.
     *   @return long DateTime.
     */
    public long getDate( )
    {
        return m_lDate;
    }

    /**
     * Message Type을 반환한다
     *   @return int Message type.
     */
    public int getType( )
    {
        return m_iType;
    }

    /**
     * New Message/Unread message 여부를 반환한다
     *   @return int New Message/Unread message 여부.
     */
    public int getNew( )
    {
        return m_iNew;
    }

}
