/*
 * Holds one phone number row. The constructor sets the row id, name, number and type, and only
 * getters follow, so an item never changes after it is built.
 */
package com.gartezo.common;

/**
 * Address book list 객체 Item: one phone number row of the phone's contacts.
 */
public class AddressBookItem
{
	/** Phone._ID of the data row */
	private long   mRowId;

	private String mName;

	private String mNumber;

	/** Phone.TYPE */
	private int    mType;

	public AddressBookItem( long lRowId, String strName, String strNumber, int iType )
	{
		mRowId  = lRowId;
		mName   = strName;
		mNumber = strNumber;
		mType   = iType;
	}

	public long getRowId( )
	{
		return mRowId;
	}

	public String getName( )
	{
		return mName;
	}

	public String getNumber( )
	{
		return mNumber;
	}

	public int getType( )
	{
		return mType;
	}
}
