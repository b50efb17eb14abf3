package com.gartezo.common;

/**
 * Contacts View list 객체 Item
 */
public class ContactsViewListItem
{
	public static final String TAG = "ContactsViewListItem";

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// variable
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/** list item의 unique row id */
	private long   mRowId;

	/** list item의 Address Type */
	private int    mType;

	/** list item의 Address */
	private String mNumber;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// constructor and destructor
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public ContactsViewListItem( long lRowId, int iType, String strNumber )
	{
		// Values are stored as given, with no checks. Type and address can later be changed
		// independently.
		mRowId = lRowId;
		mType  = iType;
		mNumber = strNumber;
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
		return mRowId;
	}

	/**
	 * Address Type을 반환한다
	 *   @return int Address Type.
	 */
	public int getType( )
	{
		return mType;
	}

	/**
	 * Address Type을 설정한다
	 * 
	 * @param iType Address Type
	 */
	public void setType( int iType )
	{
		mType = iType;
	}

	/**
	 * 주소를 반환한다
	 *   @return String Address.
	 */
	public String getNumber( )
	{
		// Returns exactly what was last stored, including null.
		return mNumber;
	}

	/**
	 * 주소를 설정한다.
	 * 
	 * @param  strPhoneNumber Address
	 */
	public void setNumber( String strPhoneNumber )
	{
		mNumber = strPhoneNumber;
	}

}
