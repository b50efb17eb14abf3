/*
 * Static helpers that match typed initial consonants against names and count a display width;
 * neither keeps any state.
 */
package com.gartezo.common;

/**
 * Hangul helpers for search and length limits.
 */
public class HangulUtils
{
	// The 19 initial consonants (choseong) in syllable order, as compatibility jamo (what a keyboard types).
	private static final String INITIAL_SOUNDS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";

	/**
	 * Returns value made ready for value.indexOf(search): where search matches a run of value, a
	 * consonant of search matching a syllable by its initial sound (ㄱ for 김), that syllable is
	 * replaced by the consonant. So getHangulInitialSound("김철수", "ㅊㅅ") gives "김ㅊㅅ" and
	 * "김ㅊ" finds 김철수 too. Digits, Latin letters and whole syllables must be equal. Without a
	 * match value comes back as it is; a null value gives "".
	 */
	public static String getHangulInitialSound( String value, String search )
	{
		if( value == null ) return "";
		if( search == null ) return value;
		for( int i = 0; i + search.length() <= value.length(); i++ )
		{
			int k = 0;
			// Each search character matches either the same character or, through getInitialSound,
			// a syllable that starts with it. Only the first matching run is replaced, and an
			// empty search returns value unchanged.
			while( k < search.length() && ( value.charAt( i + k ) == search.charAt( k ) || getInitialSound( value.charAt( i + k ) ) == search.charAt( k ) ) )
			{
				k++;
			}
			if( k == search.length() )
			{
				return value.substring( 0, i ) + search + value.substring( i + k );
			}
		}
		return value;
	}

	/** The initial consonant of a Hangul syllable (U+AC00..U+D7A3), else 0. */
	private static char getInitialSound( char c )
	{
		// Each initial consonant covers 588 consecutive syllables. For example, 김 is U+AE40, at
		// offset 576, and 576 / 588 = 0 selects ㄱ.
		return ( c >= 0xAC00 && c <= 0xD7A3 ) ? INITIAL_SOUNDS.charAt( ( c - 0xAC00 ) / 588 ) : 0;
	}

	/** Display length: a character up to U+00FF counts 1, any other (Hangul) 2. */
	public static int StringLength( String strArg )
	{
		int len = 0;
		for( int i = 0; i < strArg.length(); i++ )
		{
			// E.g. "ab김" counts 1 + 1 + 2 = 4.
			len += ( strArg.charAt( i ) < 256 ) ? 1 : 2;
		}
		return len;
	}
}
