package com.gartezo.common;

/**
 * Contacts list 객체 Item
 */
public class ContactsListItem
{
	public static final String TAG = "ContactsListTextView";

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// variable
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/** list item의 unique row id */
	private long     mRowId;

	/**
	 * This is the String id returned by getstrRowId(). It is set separately from mRowId, and
	 * nothing keeps the two in step.
	 */
	private String   mstrRowId;

	/** list item의 이름 */
	private String   mName;

	/** list item의 전화번호 */
	private String[] mNumber;

	/** list item의 전화번호 Type : Home/Mobile/Office/Other */
	private int[]    mNumberType;

	/** list item의 이메일 */
	private String mEmail;

	private int mMainPhone;
	
	private int	mnAddressType;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// constructor and destructor
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public ContactsListItem( long lRowId, String strRowId, String strName, String[] strNumber, int[] iNumberType, String strEmail, int nMainPhone, int nAddressType ) {
		mRowId      = lRowId;
		mstrRowId   = strRowId;
		mName       = strName;
		// Both arrays are kept by reference, so setNumber and setNumberType write into the
		// caller's arrays.
		mNumber	    = strNumber;
		mNumberType = iNumberType;
		mEmail      = strEmail;
		mMainPhone  = nMainPhone;
		mnAddressType = nAddressType;
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// get methods
//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Id를 반환한다.
	 *   @return long Row ID.
	 */
	public long getRowId( ) {
		return mRowId;
	}

	/**
	 * 이름를 반환한다
	 *   @return String Contacts name.
	 */
	public String getName( ) {
		return mName;
	}

	/**
	 * 이름을 설정한다.
	 *   @param  strName Contacts name
	 */
	public void setName( String strName ) {
		mName = strName;
	}

	/**
	 * 전화번호를 반환한다
	 *   @return String number.
	 */
	public String getNumber( int iIndex ) {
		// iIndex must be inside the array, otherwise ArrayIndexOutOfBoundsException is thrown.
		return mNumber[iIndex];
	}

	/**
	 * 전화번호를 설정한다.
	 * 
	 * @param strNumber  Contacts number
	 * @param iIndex     number index
	 */
	public void setNumber( String strNumber, int iIndex ) {
		mNumber[iIndex] = strNumber;
	}

	/**
	 * Number Type을 반환한다.
	 *   @return int Number type.
	 */
	public int getNumberType( int iIndex ) {
		return mNumberType[iIndex];
	}

	/**
	 * Number Type을 설정한다.
	 * 
	 * @param iNumberType  Contacts number type
	 * @param iIndex       number index
	 */
	public void setNumberType( int iNumberType, int iIndex ) {
		mNumberType[iIndex] = iNumberType;
	}

	/**
	 * 이메일을 반환한다
	 *   @return String email.
	 */
	public String getEmail( ) {
		return mEmail;
	}

	/**
	 * 이메일을 설정한다.
	 * 
	 * @param strEmail  Contacts email
	 */
	public void setEmail( String strEmail ) {
		mEmail = strEmail;
	}

	/**
	 * 표시할 스트링을 반환한다.
	 * 
	 * @return String 표시할 스트링
	 */
	public String getDisplayString( ) {
		// The fallback order is name, then the first non-empty of numbers 0 to 3, then email, then
		// "". When the name is empty, mNumber must hold at least four entries.
		if ( mName == null || mName.length() <= 0 ) {
			for ( int i = 0; i < 4; i++ )
				if ( mNumber[i] != null && mNumber[i].length() > 0 )
					return mNumber[i];

			if ( mEmail != null && mEmail.length() > 0 )
				return mEmail;

			return "";
		}

		return mName;
	}

	/**
	 * Main Phone번호 자리로, 항상 빈 스트링을 반환한다.
	 * 
	 * @return String 빈 스트링
	 */
	public String getMainPhone( ) {
		return "";
	}
	
	public int getAddressType() {
		return mnAddressType;
	}

	/**
	 * Id 문자열을 반환한다.
	 *   @return String Row ID.
	 */
	public String getstrRowId( ) {
		return mstrRowId;
	}

}
