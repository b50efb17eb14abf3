package com.gartezo.common;

/**
 * 전화번호 type 객체
 *
 */
public class PhoneType
{
	
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// variable
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/** Data Base column data kind type id */
	private long m_lRowId;
	
	/** PhoneType name */
	private String m_strName;
	
	/** PhoneType type */
	public int m_iType;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// get methods
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Id를 반환한다.
	 * 	 @return long Row ID.
	 */
	public long getRowId( )
	{
		// No constructor sets the fields, so the id is 0 and the name null until the setters run.
		return m_lRowId;
	}
	
	/**
	 * Id를 삽입한다.
	 * 	 @param lRowId Row ID.
	 */
	public void setRowId( long lRowId )
	{
		m_lRowId = lRowId;
	}
	
	/**
	 * data kind의 string를 반환한다
	 * 	 @return String data kind.
	 */
	public String getName( )
	{
		return m_strName;
	}
	
	/**
	 * data kind의 string를 삽입한다
	 * 	 @param strName data kind.
	 */
	public void setName( String strName )
	{
		m_strName = strName;
	}

	/**
	 * m_iType is public, so callers can change it without going through setType.
	 */
	public int getType()
	{
		return m_iType;
	}
	
	public void	setType( int iType ) {
		m_iType = iType;
	}

}
