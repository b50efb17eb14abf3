/*
 * Each test here stands alone: found wraps HangulUtils for the search checks, the wave test uses a
 * temp file deleted in finally, and the download test serves fixed bytes from a local HttpServer
 * that is stopped in finally.
 */
package com.gartezo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gartezo.app.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The name search the contact lists run on, the wave files the call-record merge reads and writes, and file downloads. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndWaveRulesTest {

	/**
	 * A match is plain substring containment in what getHangulInitialSound returns, so initials
	 * must be contiguous and in order; reversed initials do not match.
	 */
	private static boolean found(String value, String search) {
		return HangulUtils.getHangulInitialSound(value, search).indexOf(search) >= 0;
	}

	@Test
	public void initialSoundsFindNamesAsTheSearchFieldsCompareThem() {
		assertTrue(found("김철수", "ㄱㅊㅅ"));
		assertTrue(found("김철수", "ㅊㅅ"));
		assertTrue(found("김철수", "김ㅊ"));
		assertTrue(found("김철수", "철수"));
		assertTrue(found("010-1234-5678", "1234"));
		assertFalse(found("김철수", "ㅅㅊ"));
		assertFalse(found("김철수", "ㄲ"));
		// A null value gives no match rather than an exception.
		assertFalse(found(null, "ㄱ"));
		// Three digits count 3 and the one Hangul syllable counts 2, for 5.
		assertEquals(5, HangulUtils.StringLength("010김"));
	}

	@Test
	public void waveSamplesSurviveWriteAndReadAndShortWritesArePaddedToTheDeclaredLength() throws Exception {
		File file = File.createTempFile("wave", ".wav");
		try {
			int[] samples = { -32768, -1, 0, 1, 32767 };
			// The header declares 8 frames but only 5 are written; close pads the rest, so the
			// file is the 44-byte header plus 8 frames of 2 bytes: 44 + 16.
			WavFile out = WavFile.newWavFile(file, 1, 8, 16, 8000);
			assertEquals(5, out.writeFrames(samples, 5));
			out.close();
			assertEquals(44 + 16, file.length());

			WavFile in = WavFile.openWavFile(file);
			assertEquals(8, in.getNumFrames());
			assertEquals(1, in.getNumChannels());
			assertEquals(16, in.getValidBits());
			assertEquals(8000, in.getSampleRate());
			int[] read = new int[5];
			assertEquals(5, in.readFrames(read, 5));
			assertArrayEquals(samples, read);
			// Asking for 5 more frames returns only the 3 padded ones left, which read as 0.
			assertEquals(3, in.readFrames(read, 5));
			assertArrayEquals(new int[] { 0, 0, 0 }, java.util.Arrays.copyOf(read, 3));
			in.close();
		} finally {
			file.delete();
		}
	}

	@Test
	public void aDownloadSavesTheBytesAsServed() throws Exception {
		// Zero, bytes above 0x7F and a newline would change under any text decoding, so equal
		// bytes show the file was saved raw.
		byte[] body = { 'a', 0, (byte) 0xC3, (byte) 0xA9, (byte) 0xFF, (byte) 0x80, '\n' };
		HttpServer server = Host.Serve("/", () -> body);
		File file = File.createTempFile("download", ".pem");
		try {
			// Get returns true when the download succeeds.
			assertTrue(new DownloadFile(null).Get("http://127.0.0.1:" + server.getAddress().getPort() + "/rootca.pem", file.getPath()));
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		} finally {
			server.stop(0);
			file.delete();
		}
	}
}
