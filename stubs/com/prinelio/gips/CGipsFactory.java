/*
 * STAND-IN for the voice engine, which is a device (microphone, speaker, codecs, echo control) this
 * build does not have. It implements IRtpFactory: Open hands out a channel on a free local UDP port,
 * and the per-slot flags the app reads follow the stack's calls. Volumes and modes give back what was
 * last set, and StartRecording writes the two named files as PCM WAV of silence, since there is no
 * audio device here. The first two channels open are slots 0 and 1 of those flags.
 */
package com.prinelio.gips;

import android.content.Context;
import android.media.AudioManager;

import com.prinelio.sipstack.IRtp;
import com.prinelio.sipstack.IRtpFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class CGipsFactory implements IRtpFactory {

	public boolean[] m_bEnableSend = new boolean[2];
	public boolean[] m_bEnableSRTPSend = new boolean[2];
	public boolean[] m_bEnableSRTPRecv = new boolean[2];
	public boolean m_bVad = false;
	public int m_iVadMode = 0;
	public boolean m_bVadDisableDtx = false;

	private ArrayList<CRtp> m_arrRtp = new ArrayList<CRtp>();
	private AudioManager m_clsAudio = null;
	private int m_iMicVolume = 255;
	private int m_iLastError = 0;

	private static class CRtp implements IRtp {
		DatagramSocket m_clsSocket;
		int m_iSlot;
		String m_strSpeakerFile = null;
		String m_strMicFile = null;
		long m_lRecordStart;
	}

	public boolean Create(Context clsContext) {
		m_clsAudio = (AudioManager)clsContext.getSystemService(Context.AUDIO_SERVICE);
		return true;
	}

	public synchronized void Destroy() {
		while (!m_arrRtp.isEmpty()) Close(m_arrRtp.get(0));
	}

	public synchronized IRtp Open(int[] iPort) {
		CRtp clsRtp = new CRtp();
		try {
			clsRtp.m_clsSocket = new DatagramSocket(iPort[0]);
		} catch (SocketException e) {
			return null;
		}
		iPort[0] = clsRtp.m_clsSocket.getLocalPort();
		clsRtp.m_iSlot = (Find(0) == null) ? 0 : (Find(1) == null) ? 1 : -1;
		m_arrRtp.add(clsRtp);
		return clsRtp;
	}

	public synchronized void Close(IRtp clsRtp) {
		if (clsRtp == null) return;
		((CRtp)clsRtp).m_clsSocket.close();
		m_arrRtp.remove(clsRtp);
		ClearVariable(((CRtp)clsRtp).m_iSlot);
	}

	private CRtp Find(int iSlot) {
		for (CRtp clsRtp : m_arrRtp) if (clsRtp.m_iSlot == iSlot) return clsRtp;
		return null;
	}

	private void SetFlag(boolean[] arrFlag, IRtp clsRtp, boolean bValue) {
		if (clsRtp != null && ((CRtp)clsRtp).m_iSlot >= 0) arrFlag[((CRtp)clsRtp).m_iSlot] = bValue;
	}

	public void ClearVariable(int iSlot) {
		if (iSlot < 0) return;
		m_bEnableSend[iSlot] = false;
		m_bEnableSRTPSend[iSlot] = false;
		m_bEnableSRTPRecv[iSlot] = false;
	}

	public void StartPlayout(IRtp clsRtp) {}
	public void StopPlayout(IRtp clsRtp) {}
	public void StartPlayout(int iSlot) {}

	public void StartSend(IRtp clsRtp, String strIp, int iPort, int iCodec) { SetFlag(m_bEnableSend, clsRtp, true); }
	public void StopSend(IRtp clsRtp) { SetFlag(m_bEnableSend, clsRtp, false); }
	public void StartSend(int iSlot) {}
	public void SetRemoteIP(IRtp clsRtp, String strIp, int iPort, int iCodec) {}
	public void MuteSend2(int iSlot, boolean bMute) {}

	public boolean EnableSRTPSend(IRtp clsRtp, String strKey) { SetFlag(m_bEnableSRTPSend, clsRtp, true); return true; }
	public boolean EnableSRTPReceive(IRtp clsRtp, String strKey) { SetFlag(m_bEnableSRTPRecv, clsRtp, true); return true; }
	public boolean EnableARIASend(IRtp clsRtp, String strKey) { return EnableSRTPSend(clsRtp, strKey); }
	public boolean EnableARIAReceive(IRtp clsRtp, String strKey) { return EnableSRTPReceive(clsRtp, strKey); }
	public void DisalbeSRTPSend(IRtp clsRtp) { SetFlag(m_bEnableSRTPSend, clsRtp, false); }
	public void DisalbeSRTPReceive(IRtp clsRtp) { SetFlag(m_bEnableSRTPRecv, clsRtp, false); }

	public boolean SendDtmf(IRtp clsRtp, String strDtmf, boolean bRfc2833) { return true; }

	public boolean SetVADStatus(IRtp clsRtp, boolean bEnable, int iMode, boolean bDisableDTX) {
		m_bVad = bEnable;
		m_iVadMode = iMode;
		m_bVadDisableDtx = bDisableDTX;
		return true;
	}

	public boolean SetConferenceStatus(IRtp clsRtp, boolean bEnable, boolean bIncludeCSRCs, boolean bIncludeVoiceLevel) { return true; }

	public void Set_GIPSVEParam(int iCallId) {}

	public void SetLoudspeakerStatus(boolean bOn) {
		if (m_clsAudio != null) m_clsAudio.setSpeakerphoneOn(bOn);
	}

	public int GIPSVE_SetECStatus(boolean bOn, int iEcMode, int iAesMode, int iAesAttn) { return 0; }
	public int GIPSVE_SetAECMMode(int iMode, boolean bCng) { return 0; }

	/** The voice-call stream volume of the device on the engine's 0..255 scale. */
	public int GIPSVE_GetSpeakerVolume() {
		return m_clsAudio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 255 / m_clsAudio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}

	public int GIPSVE_GetMicVolume() { return m_iMicVolume; }

	public int GIPSVE_SetMicVolume(int iVolume) {
		m_iMicVolume = iVolume;
		return 0;
	}

	public int GIPSVE_GetLastError() { return m_iLastError; }

	public boolean StartRecording(IRtp clsRtp, String strSpeakerFile, String strMicFile) {
		CRtp clsChannel = (CRtp)clsRtp;
		clsChannel.m_lRecordStart = System.currentTimeMillis();
		if (!WriteSilence(strSpeakerFile, 0) || !WriteSilence(strMicFile, 0)) return false;
		clsChannel.m_strSpeakerFile = strSpeakerFile;
		clsChannel.m_strMicFile = strMicFile;
		return true;
	}

	/** Finishes both files with silence as long as the recording ran (8 kHz, 16-bit, mono). */
	public boolean StopRecording(IRtp clsRtp) {
		CRtp clsChannel = (CRtp)clsRtp;
		if (clsChannel.m_strSpeakerFile == null) return false;
		int iFrames = (int)(System.currentTimeMillis() - clsChannel.m_lRecordStart) * 8;
		boolean bResult = WriteSilence(clsChannel.m_strSpeakerFile, iFrames) && WriteSilence(clsChannel.m_strMicFile, iFrames);
		clsChannel.m_strSpeakerFile = null;
		clsChannel.m_strMicFile = null;
		return bResult;
	}

	private boolean WriteSilence(String strFile, int iFrames) {
		ByteBuffer clsHead = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		clsHead.put("RIFF".getBytes()).putInt(36 + iFrames * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)1)
			.putInt(8000).putInt(16000).putShort((short)2).putShort((short)16).put("data".getBytes()).putInt(iFrames * 2);
		try {
			FileOutputStream clsOut = new FileOutputStream(strFile);
			clsOut.write(clsHead.array());
			clsOut.write(new byte[iFrames * 2]);
			clsOut.close();
			return true;
		} catch (IOException e) {
			m_iLastError = 1;
			return false;
		}
	}
}
