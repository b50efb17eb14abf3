/*
 * Reads or writes uncompressed WAVE audio, one mode per object. openWavFile parses the header and
 * leaves the input at the first sample; newWavFile writes a 44-byte header and leaves the output
 * ready for samples. readFrames and writeFrames share mFrameCounter, which stops both at
 * mNumFrames. A written file is complete only after close(), which writes the silence and pad byte
 * that the header already counts.
 */
package com.gartezo.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * PCM RIFF WAVE file, read or written frame by frame; samples are ints, channels interleaved.
 * A written file declares numFrames from the start; close() fills any frames not written with silence.
 */
public class WavFile
{
	private DataInputStream mIn;
	private OutputStream mOut;
	private int mNumChannels;
	private long mNumFrames;
	private int mValidBits;
	private long mSampleRate;
	private int mBytesPerSample;
	private long mFrameCounter = 0;

	public static WavFile openWavFile( File file ) throws IOException
	{
		WavFile wav = new WavFile();
		wav.mIn = new DataInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
		try {
			byte[] arrHead = wav.readBytes( 12 );
			if( !"RIFF".equals( new String( arrHead, 0, 4, "US-ASCII" ) ) || !"WAVE".equals( new String( arrHead, 8, 4, "US-ASCII" ) ) )
				throw new IOException( "not a RIFF WAVE file" );
			int iBlockAlign = 0;
			while( true )
			{
				byte[] arrChunk = wav.readBytes( 8 );
				String strId = new String( arrChunk, 0, 4, "US-ASCII" );
				long lSize = getLE( arrChunk, 4, 4 );
				if( strId.equals( "data" ) )
				{
					if( iBlockAlign == 0 ) throw new IOException( "data chunk before fmt chunk" );
					// E.g. 16000 data bytes with a block align of 4 (two 16-bit channels) give
					// 4000 frames. A data chunk before the fmt chunk is refused because the block
					// align is still 0.
					wav.mNumFrames = lSize / iBlockAlign;
					return wav;
				}
				// Any other chunk is skipped together with its pad byte, since a RIFF body of odd
				// size is followed by one extra byte.
				byte[] arrBody = wav.readBytes( (int)( lSize + ( lSize & 1 ) ) );
				if( strId.equals( "fmt " ) )
				{
					if( getLE( arrBody, 0, 2 ) != 1 ) throw new IOException( "not PCM" );
					wav.mNumChannels = (int)getLE( arrBody, 2, 2 );
					wav.mSampleRate = getLE( arrBody, 4, 4 );
					iBlockAlign = (int)getLE( arrBody, 12, 2 );
					wav.mValidBits = (int)getLE( arrBody, 14, 2 );
					// Rounded up, so 12-bit samples take 2 bytes. A file or chunk that ends early
					// makes readFully throw EOFException, and the catch below closes the stream.
					wav.mBytesPerSample = ( wav.mValidBits + 7 ) / 8;
				}
			}
		} catch( IOException e ) {
			wav.close();
			throw e;
		}
	}

	public static WavFile newWavFile( File file, int numChannels, long numFrames, int validBits, long sampleRate ) throws IOException
	{
		WavFile wav = new WavFile();
		wav.mNumChannels = numChannels;
		wav.mNumFrames = numFrames;
		wav.mValidBits = validBits;
		wav.mSampleRate = sampleRate;
		wav.mBytesPerSample = ( validBits + 7 ) / 8;
		int iBlockAlign = numChannels * wav.mBytesPerSample;
		long lDataSize = numFrames * iBlockAlign;
		wav.mOut = new BufferedOutputStream( new FileOutputStream( file ) );
		wav.mOut.write( "RIFF".getBytes( "US-ASCII" ) );
		// Worked header: 1 channel, 16 bits, 8000 Hz and 8000 frames give a block align of 2,
		// 16000 data bytes, a RIFF size of 16036 and a byte rate of 16000.
		wav.putLE( 36 + lDataSize + ( lDataSize & 1 ), 4 );
		wav.mOut.write( "WAVEfmt ".getBytes( "US-ASCII" ) );
		wav.putLE( 16, 4 );
		wav.putLE( 1, 2 );
		wav.putLE( numChannels, 2 );
		wav.putLE( sampleRate, 4 );
		wav.putLE( sampleRate * iBlockAlign, 4 );
		wav.putLE( iBlockAlign, 2 );
		// The bit depth written is the byte width times 8, so a 12-bit request is stored as 16.
		wav.putLE( wav.mBytesPerSample * 8, 2 );
		wav.mOut.write( "data".getBytes( "US-ASCII" ) );
		wav.putLE( lDataSize, 4 );
		return wav;
	}

	public long getNumFrames() { return mNumFrames; }
	public int getNumChannels() { return mNumChannels; }
	public int getValidBits() { return mValidBits; }
	public long getSampleRate() { return mSampleRate; }

	/** Reads up to numFrames frames into buffer; returns the number read (less at the end of the data). */
	public int readFrames( int[] buffer, int numFrames ) throws IOException
	{
		int i = 0;
		// buffer must hold numFrames * mNumChannels ints; once every frame has been read, the
		// method returns 0.
		for( ; i < numFrames && mFrameCounter < mNumFrames; i++, mFrameCounter++ )
		{
			for( int c = 0; c < mNumChannels; c++ )
			{
				byte[] arrSample = readBytes( mBytesPerSample );
				// The shift sign-extends: for 2 bytes it is 16, so 0xFFFF becomes -1; 8-bit
				// samples 0 and 255 become -128 and 127.
				int iShift = 32 - 8 * mBytesPerSample;
				// 8-bit samples are unsigned around 128, wider ones signed.
				buffer[ i * mNumChannels + c ] = mBytesPerSample == 1 ? ( arrSample[ 0 ] & 0xFF ) - 128 : ( (int)getLE( arrSample, 0, mBytesPerSample ) << iShift ) >> iShift;
			}
		}
		return i;
	}

	/** Writes up to numFrames frames from buffer, never past the declared length; returns the number written. */
	public int writeFrames( int[] buffer, int numFrames ) throws IOException
	{
		int i = 0;
		for( ; i < numFrames && mFrameCounter < mNumFrames; i++, mFrameCounter++ )
		{
			for( int c = 0; c < mNumChannels; c++ )
			{
				putSample( buffer[ i * mNumChannels + c ] );
			}
		}
		return i;
	}

	public void close() throws IOException
	{
		if( mIn != null )
		{
			mIn.close();
		}
		if( mOut != null )
		{
			// Unwritten frames become zero samples, which putSample turns into byte 128 for 8-bit
			// files. The extra byte pads an odd data size, which the RIFF size in the header
			// already counts.
			for( ; mFrameCounter < mNumFrames; mFrameCounter++ )
			{
				for( int c = 0; c < mNumChannels; c++ ) putSample( 0 );
			}
			if( ( mNumFrames * mNumChannels * mBytesPerSample & 1 ) != 0 ) mOut.write( 0 );
			mOut.close();
		}
	}

	private void putSample( int iSample ) throws IOException
	{
		putLE( mBytesPerSample == 1 ? iSample + 128 : iSample, mBytesPerSample );
	}

	private void putLE( long lValue, int iBytes ) throws IOException
	{
		for( int i = 0; i < iBytes; i++ )
		{
			// Low byte first; bits above iBytes are dropped, so a sample outside the width's range
			// wraps around.
			mOut.write( (int)( lValue >> ( 8 * i ) ) & 0xFF );
		}
	}

	private byte[] readBytes( int iLength ) throws IOException
	{
		byte[] arrData = new byte[ iLength ];
		mIn.readFully( arrData );
		return arrData;
	}

	private static long getLE( byte[] arrData, int iOffset, int iBytes )
	{
		long lValue = 0;
		for( int i = iBytes - 1; i >= 0; i-- )
		{
			// Starts at the last byte, so the bytes 0x40 0x1F read as 0x1F40 = 8000.
			lValue = ( lValue << 8 ) | ( arrData[ iOffset + i ] & 0xFF );
		}
		return lValue;
	}
}
