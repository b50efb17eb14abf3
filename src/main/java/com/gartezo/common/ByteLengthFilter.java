package com.gartezo.common;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;

/**
 * 바이트길이 제한 filter
 */
public class ByteLengthFilter implements InputFilter
{
    protected int mMaxByte;
    private String mCharset;

    /**
     *생성자
     *   @param  maxbyte   최대 바이트 길이
     *   @param  charset String Format
     */
    public ByteLengthFilter( int maxbyte, String charset )
    {
        mMaxByte = maxbyte;
        mCharset = charset;
    }

    @Override
    public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
    {
        // Rebuilds the text as it would read after this edit: dest before dstart, then the new
        // source slice, then dest from dend on.
        String strMsg = new String( );

        strMsg += dest.subSequence( 0, dstart );
        strMsg += source.subSequence( start, end );
        strMsg += dest.subSequence( dend, dest.length( ) );

        // 제한길이 계산
        int iMaxLength = calculateMaxLength( strMsg );

        // 총길이 계산
        iMaxLength -= dest.length( ) - ( dend - dstart );

        // 더이상 입력할 수 없다
        if( iMaxLength <= 0 )
        {
            // An empty result drops the whole insertion. Returning null below keeps the source
            // exactly as typed.
            return "";
        }

        // 입력한 길이가 더 작다
        if( iMaxLength >= end - start )
        {
            // Whatever remains after this is cut to the first iMaxLength characters.
            return null;
        }

        // 여기까지 오면 초과된 것이다
        return source.subSequence( start, start + iMaxLength );
    }

    /**
     * 최대길이를 계산한다
     *   @param  strMsg 입력한 메시지
     *   @return int 계산된 최대길이
     */
    protected int calculateMaxLength( String strMsg )
    {
        // Each character past one byte counts against the limit. For example, two Hangul
        // characters take 6 UTF-8 bytes, so with mMaxByte 10 the result is 10 - (6 - 2) = 6.
        return mMaxByte - ( getByteLength( strMsg ) - strMsg.length() );
    }

    /**
     * 올바른 길이를 계산한다
     *   @param  strMsg 메시지
     *   @return int 바이트 길이
     */
    private int getByteLength( String strMsg )
    {
        int iLen = strMsg.length( ); 

        try
        {
            byte[ ] cMsg = strMsg.getBytes( "UTF-8" );
            iLen = cMsg.length;
        }
        catch( UnsupportedEncodingException e )
        {
            // If encoding fails, the character count is kept as the byte length.
            e.printStackTrace( );
        }

        return iLen;
    }
}
