/*
 * Connects a SIP stack library to the app's Receiver singleton. StartEngine picks a device
 * identifier from the active network and builds the user agent string. For TLS it fetches missing
 * certificate files over HTTP and sets up the socket factories, then StartEngine2 starts the stack
 * and registers this object as its register, dialog and service callback. The stack then calls
 * back into this class; each callback updates the per-slot arrays and passes states and text on to
 * Receiver. Outgoing actions go through the stack's dialog manager. Two call slots, 0 and 1, are
 * tracked, and m_iCallId and m_iTransferCallId hold slot numbers, with -1 meaning none.
 * StartEngine must succeed before any call method runs, because those methods dereference
 * m_clsSipStack without checking it.
 */
package com.gartezo.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.gartezo.app.PrefixCode;
import com.gartezo.app.R;
import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;
import com.gartezo.common.AppUtils;
import com.gartezo.common.DownloadFile;
import com.prinelio.aria.CTlsFactory;
import com.prinelio.aria.CTlsServerSocketFactory;
import com.prinelio.aria.CTlsSocketFactory;
import com.prinelio.gips.CGipsFactory;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.ESipProtocol;
import com.prinelio.sipstack.CSipDialogManager;
import com.prinelio.sipstack.CSipStack;
import com.prinelio.sipstack.CSipStackSetup;
import com.prinelio.sipstack.ISipDialogCallBack;
import com.prinelio.sipstack.ISipLog;
import com.prinelio.sipstack.ISipRegisterCallBack;
import com.prinelio.sipstack.ISipServiceCallBack;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.regex.Pattern;

public class SipStack implements ISipRegisterCallBack,
        ISipDialogCallBack, ISipServiceCallBack, ISipLog {
    // Debug tag
    public static final String TAG = "SipStack";
    public static final String TAG2 = "Lege";
    // Constant
    public static final String SEI_SERVICE = "com.gartezo.net.sipStack.SERVICE";
    // Device identifier (MAC address or IP address digits)
    public static String macAddress = new String();
    /**
     * Nothing in this class reads or writes this field; the device identifier used for the user
     * agent and the TLS file names is the static macAddress.
     */
    public String strWiFiMac;
    /************************************************************ SIP stack */
    // Sip stack setup
    public CSipStackSetup m_clsSetup = null;
    // Sip stack
    public CSipStack m_clsSipStack = null;
    // Sip stack helper
    public CSipMessage m_clsSipMSG = null;

    /**
     * Set when an outgoing call starts or an ordinary incoming call is offered, and cleared by
     * ClearCall. While it is true, RegisterSuccess and RegisterError return without reporting
     * anything.
     */
    boolean m_bCalling = false;

    /**
     * These per-slot arrays have exactly two entries, indexed by call id. Any call id other than 0
     * or 1 reaching a callback that indexes them throws ArrayIndexOutOfBoundsException.
     */
    public boolean[] m_bLocalHold = new boolean[2];
    public boolean[] m_bRemoteHold = new boolean[2];
    public boolean[] m_bRinging = new boolean[2];

    /**
     * Read by the stack through GetConferenceMode; nothing else in this class changes it.
     */
    public boolean m_bConferenceMode = false;

    private static final String SIP_SEND_TAG = "SIP send";
    private static final String SIP_RECV_TAG = "SIP recv";
    private static final String SIP_DEBUG_TAG = "SIP debug";
    /**
     * Holds the last provisional status, 180 or 183, per slot. It is -1 before ringing, after
     * EstablishedCall, and whenever a call is started or offered on that slot.
     */
    public int[] m_iRingStatusCode = { -1, -1 }; // 180, 183 state
    // Temp Call-id
    private int m_iCallId = -1;
    /**
     * Slot number of the second call. StartCall sets it for slot 1 calls and RecvTransferCall sets
     * it for the referred call. ClearCall(1) and rejectCall reset it to -1.
     */
    private int m_iTransferCallId = -1;



    /**
     * Set only by RecvTransferCall, to the slot of the call it starts for a received REFER.
     * rejectCall refuses to join the two calls when this equals 1.
     */
    private int m_iNotifyCallId = -1;
    String m_strPeerId;
    /**
     * Set only after the stack's Start returns null, and cleared by StopEngine. StartEngine
     * refuses to run while it is true, and StopEngine does nothing while it is false.
     */
    private boolean m_bStackStarted = false;
    MySSLContext m_clsSslContext = null;
    CTlsSocketFactory m_clsTlsSocketFactory = null;
    /**
     * Created once, in the TLS branch of StartEngine. While m_clsTlsSocketFactory is non-null,
     * StartEngine skips certificate provisioning.
     */
    CTlsServerSocketFactory m_clsTlsServerFactory = null;



    /************************************************************ implements: ISipLog */
    public void PrintLog(String strText) {
        // A new formatter is built on every call, so the timestamp is the local time of day with
        // milliseconds. For example, a call at 14:03:07.250 logs "[14:03:07.250] text" at verbose
        // level.
        Date clsDate = new Date();
        SimpleDateFormat clsFormat = new SimpleDateFormat("[HH:mm:ss.SSS]");
        android.util.Log.v(TAG, clsFormat.format(clsDate) + " " + strText);
    }

    /**
     * Same as the one-argument form, but the title and text are joined with a comma after the
     * timestamp.
     */
    public void PrintLog(String strTitle, String strText) {
        Date clsDate = new Date();
        SimpleDateFormat clsFormat = new SimpleDateFormat("[HH:mm:ss.SSS]");
        android.util.Log.v(TAG, clsFormat.format(clsDate) + " " + strTitle + ","
                + strText);
    }

    /************************************************************ implements: ISipRegisterCallBack */
    /* Fire on login success event. */
    public void RegisterSuccess(boolean bLogin, int iStatusCode) {
        // Registration results that arrive during a call are dropped, so refresh responses do not
        // overwrite the in-call display.
        if (!m_bCalling) {
            if (bLogin) {
                PrintLog("login-success", "LoginSucceeded(" + iStatusCode + ")");
                Receiver.getInstance().onReceiverText(
                        1,
                        "LoginSucceeded",
                        R.drawable.sym_presence_available,0);
                // After the login text, the current state string of slot 0 is posted with the same
                // presence icon.
                Receiver.getInstance().onReceiverText(
                        2,
                        Receiver.getInstance().getState(0),
                        R.drawable.sym_presence_available,0);
            }
            else {
                PrintLog("logout-success", "LogoutSucceeded(" + iStatusCode
                        + ")");
                Receiver.getInstance().onReceiverText(
                        1,
                        "LogoutSucceeded",
                        R.drawable.sym_presence_offline,0);
            }
        }
    }

    /* Fire on login error event. */
    public void RegisterError(boolean bLogin, int iStatusCode) {
        if (!m_bCalling) {
            if (bLogin) {
                PrintLog("login-error", "Login Error(" + iStatusCode + ")");
                Log.v(TAG, "Login Error = " + iStatusCode);

                // A failed login first resets slot 0 to state 0 with an empty remote id. The error
                // text is then posted with the status code as its last argument.
                Receiver.getInstance()
                        .onState(0, 0,
                                null, "", 0, 0);

                Receiver.getInstance().onReceiverText(
                        1,
                        "LoginError",
                        R.drawable.sym_presence_offline,
                        iStatusCode);
            }
            else {
                PrintLog("logout-error", "Logout Error(" + iStatusCode + ")");
                Receiver.getInstance().onReceiverText(
                        1,
                        "LogoutError",
                        R.drawable.sym_presence_offline,
                        iStatusCode);
            }
        }
    }

    /**
     * The mode argument is ignored. The method always returns 0 after telling Receiver to show
     * progress.
     */
    public int speaker(int mode) {
        Receiver.getInstance().progress();
        return 0;
    }

    /* Fire on ringing event. */
    public void Ring(int iCallId, int iStatusCode) {
        // Responses 180 and 183 both mark the slot as ringing and store the code; they differ only
        // in the log and display wording. 486 is only logged, and any other code is ignored.
        if (iStatusCode == 180) {

            PrintLog("call-ringing", "Call(" + iCallId + ") Ringing("
                    + iStatusCode + ")");
            Receiver.getInstance().onReceiverText(
                    3,
                    "Call(" + iCallId + ") Ringing(" + iStatusCode + ")",
                    R.drawable.sym_presence_away, iStatusCode);
            m_iRingStatusCode[iCallId] = iStatusCode;
            m_bRinging[iCallId] = true;
        }
        else if (iStatusCode == 183) {

            PrintLog("call-ring", "Call(" + iCallId + ") Ring(" + iStatusCode
                    + ")");
            Receiver.getInstance().onReceiverText(
                    3,
                    "Call(" + iCallId + ") Ring(" + iStatusCode + ")",
                    R.drawable.sym_presence_away, iStatusCode);
            m_iRingStatusCode[iCallId] = iStatusCode;
            m_bRinging[iCallId] = true;
        }
        else if (iStatusCode == 486) {
            Log.v(TAG, "_486_BUSY_HERE == Ring");
        }

    }

    public void EstablishedCallStopTone() {
        Receiver.getInstance().stopRingtone();
    }

    /* Fire on established event. */
    public void EstablishedCall(int iCallId, String strDisplayName,
            String strRemoteId, int iStatusCode, boolean bPickup) {
        // m_iTransferCallId is logged next to the established slot so transfer flows can be
        // traced.
        PrintLog("call-established", "Call(" + m_iTransferCallId + ","
                + iCallId + "," + strDisplayName + ") Established("
                + iStatusCode + ")");
        PrintLog("EstablishedCall", "EstablishedCall Callid=" + iCallId + ",");
        // The call is no longer provisional, so the stored 180/183 code is cleared.
        m_iRingStatusCode[iCallId] = -1;
        // bPickup is a static field on Receiver shared by both slots, so the most recently
        // established call decides its value.
        Receiver.bPickup=bPickup;

        // A positive m_iRejectCall means the user rejected before this answer arrived. Receiver's
        // id and state for the slot are cleared and no state 3 is reported. RecvCall and StartCall
        // reset it to 0.
        if (Receiver.getInstance().m_iRejectCall > 0) {
            Receiver.getInstance().m_iCallID[iCallId] = -1;
            Receiver.getInstance().m_iCallState[iCallId] = 0;
            Log.e(TAG, "Cannot establish call. call had been stopped.");
        }
         else {
            Receiver.getInstance().onReceiverText(
                    3,
                    "Call(" + m_iTransferCallId + "," + iCallId
                            + ") Established(" + iStatusCode + ")",
                    R.drawable.sym_presence_away, 0);

            PrintLog("call-established", "strDisplayName (" + strDisplayName
                    + "," + strDisplayName + ") strRemoteId(" + strRemoteId
                    + ")");
            // State 3 carries the display name and remote id of the established call to Receiver.
            Receiver.getInstance().onState(3, iCallId,
                    strDisplayName, strRemoteId, 0, 0);
        }
    }

    /* Fire on stoped event. */
    public void StopCall(int iCallId, int iStatusCode) {
        // These lines only log Receiver's per-slot call data before it is cleared. The cleanup
        // itself happens in ClearCall.
        PrintLog("StopCall","AutoCall Call1(iCallId ="+  iCallId + ",m_iCallId="+ m_iCallId+") Stoped(" + iStatusCode + ")");
        PrintLog("StopCall","AutoCall Call1(m_iNotifyCallId=" + m_iNotifyCallId + ", m_iTransferCallId="+ m_iTransferCallId +") Stoped(" + iStatusCode + ")" );
        PrintLog("StopCall","AutoCall Call1(m_strCallee=" + Receiver.getInstance().m_strCallee[iCallId] + ")" );
        PrintLog("StopCall","AutoCall Call1(m_strCaller=" + Receiver.getInstance().m_strCaller[iCallId] + ")" );
        PrintLog("StopCall","AutoCall Call1(m_strCaller2=" + Receiver.getInstance().m_strCaller2[iCallId] + ")" );
        PrintLog("StopCall","AutoCall Call1(m_strDisplayName=" + Receiver.getInstance().m_strDisplayName[iCallId] + ")" );
        PrintLog("StopCall","AutoCall Call1(m_iCallType=" + Receiver.getInstance().m_iCallType[iCallId] + ")" );

        // Unlike most calls here, the last argument carries the call id rather than a status code.
        Receiver.getInstance().onReceiverText(3, "CallStopped", 0, iCallId);

        ClearCall(iCallId, iStatusCode);
    }

    /**
     * Cleanup is keyed on the slot number, not on which field holds it. Slot 0 clears m_iCallId,
     * and slot 1 clears both the transfer and notify ids. If StartCall stored 1 in m_iCallId,
     * ClearCall(1) leaves that value unchanged.
     */
    public void ClearCall(int iCallId, int iStatusCode) {
        if (iCallId == 0)
            m_iCallId = -1;
        if (iCallId == 1) {
            m_iTransferCallId = -1;
            m_iNotifyCallId = -1;
        }

        PrintLog("StopCall","AutoCall ClearCall m_iTransferCallId("+   m_iTransferCallId + "," + m_iCallId + ") Stoped(" + iStatusCode + ")");
        PrintLog("StopCall","AutoCall Call1(m_strCallee=" + Receiver.getInstance().m_strCallee[iCallId] + ")" );
        PrintLog("StopCall","AutoCall Call1(m_strCaller=" + Receiver.getInstance().m_strCaller[iCallId] + ")" );
        PrintLog("StopCall","AutoCall Call1(m_strCaller2=" + Receiver.getInstance().m_strCaller2[iCallId] + ")" );
        PrintLog("StopCall","AutoCall Call1(m_strDisplayName=" + Receiver.getInstance().m_strDisplayName[iCallId] + ")" );
        PrintLog("StopCall","AutoCall Call1(m_iCallType=" + Receiver.getInstance().m_iCallType[iCallId] + ")" );
        // State 0 is reported with the stop status code so Receiver can tear down that slot's
        // display.
        Receiver.getInstance().onState(0,
                iCallId,
                null,
                "",iStatusCode, 0);
        // This is cleared whichever slot ended, even if the other slot still holds a call.
        m_bCalling = false;
    }

    /* Fire on call event. */
    public void RecvCall(int iCallId, String strDisplayName, String strCaller,
            int iCallType) {
        PrintLog("RecvCall", "Call(iCallId:" + iCallId
                + ",displayname:" + strDisplayName + ",caller:" + strCaller
                + ",m_iCallId:" + m_iCallId + ")");

        // While Receiver is closing, the offered call is only logged; it is neither denied nor
        // accepted here.
        if (Receiver.getInstance().m_bOnCloseProcessing == true) {
            Log.e(TAG, "cannot recvcall m_bOnCloseProcessing=true");
        } else {

            // Resetting the reject flag keeps EstablishedCall from discarding this new call.
            Receiver.getInstance().m_iRejectCall = 0; // call start. reset value
            // An incoming call counts as ringing at once, whereas StartCall leaves it false until
            // a 180 or 183 arrives.
            m_bRinging[iCallId] = true;
            m_bLocalHold[iCallId] = false;
            m_bRemoteHold[iCallId] = false;
            m_iRingStatusCode[iCallId] = -1;

            // Only one incoming call is taken while another slot is active, and the extra one is
            // refused with 486. For example, with m_iCallId 0, an offer on slot 1 gets DenyCall(1,
            // 486). Its state flags were already reset above.
            if (m_iCallId > -1 && iCallId != m_iCallId) {
                Log.e(TAG, "RecvRequest cannot recvcall m_bOnCloseProcessing=true");

                m_clsSipStack.GetDialogManager().DenyCall(iCallId,
                        486);
            } else {
                Log.e(TAG, "RecvRequest cannot recvcall iCallType== 3 ");


                // Call type 3 is handled as a re-invite. The slot becomes m_iCallId, is reported
                // as state 1 with the raw type 3, and is accepted at once without changing
                // m_bCalling.
                if ( iCallType == 3 ) { //Re-invite
                            PrintLog("call-recv", "Call(" + iCallId
                                + ") received from(" + strCaller +")DisplayNmae ("+ strDisplayName+")");

                       m_iCallId = iCallId;
                       m_strPeerId = strCaller;

                Receiver.getInstance().onState(1,
                        iCallId,

                    (strDisplayName == null ? "" : strDisplayName),
                    m_strPeerId, 0, iCallType);

                Receiver.getInstance().onReceiverText(3,
                        "ReinviteCall Call(" + iCallId + "," + m_iCallId + "," + iCallType + ")", 0, 0);

                m_clsSipStack.GetDialogManager().AcceptCall(m_iCallId);

            } else {

                // Types 0, 1 and 2 pass through unchanged, and any other value is decremented. For
                // example, 4 becomes 3 and 5 becomes 4; type 3 never gets here because the branch
                // above takes it.
                int iNewCallType = iCallType;

                switch (iCallType) {
                case 0: {

                    break;
                }
                case 1: {
                    break;
                }
                case 2: {
                    break;
                }
                default:
                    iNewCallType = iCallType - 1;
                    break;
                }

                PrintLog("call-recv", "RecvRequest Call(" + iCallId
                            + ") received from(" + strCaller + ")");
                    PrintLog("call-recv", "RecvRequest iNewCallType"
                            + iNewCallType + ") received from(" + strCaller + ")");
                    // Setting m_bCalling suppresses registration callbacks until ClearCall runs
                    // for this call.
                    m_bCalling = true;
                    m_iCallId = iCallId;
                    m_strPeerId = strCaller;
                    // State 1 reports the offered call with the mapped type. Receiver decides
                    // whether it is answered through answerCall.
                    Receiver.getInstance().onState(
                            1, iCallId,
                            (strDisplayName == null ? "" : strDisplayName),
                            m_strPeerId, 0, iNewCallType);

                    Receiver.getInstance().onReceiverText(3,
                            "RecvCall Call(" + iCallId + "," + m_iCallId + "," + iNewCallType + ")", 0, 0);
                }
            }
        }
    }


    /**
     * A re-invite on an existing call updates the peer id and reports state 5. It does not touch
     * m_iCallId or accept anything itself.
     */
    public void ReinviteCall(int iCallId, String strDisplayName,
            String strCaller, int iCallType) {
        m_strPeerId = strCaller;

        PrintLog("7778", "7778 3 m_strPeerId strCaller = " + strCaller);
        PrintLog("7778", "7778 3 m_strPeerId  = " + m_strPeerId);
        Receiver.getInstance().onState(5, iCallId, strDisplayName, m_strPeerId, 0, iCallType);
        Receiver.getInstance().onReceiverText(3,"ReinviteCall Call(" + iCallId + "," + m_iCallId + "," + iCallType + ")", 0, 0);
        PrintLog("7778", "7778 4 m_strPeerId strCaller = " + strCaller);
        PrintLog("7778", "7778 4 m_strPeerId  = " + m_strPeerId);
    }

    /**
     * Result of a transfer this side started. A final 200 ends the original dialog with StopCall;
     * any other status is only reported.
     */
    public void TransferCall(int iCallId, int iStatusCode) {
        PrintLog("Call(" + iCallId + ") transfer status(" + iStatusCode + ")");
        Receiver.getInstance().onReceiverText(
                3,
                "Call(" + iCallId + ") transfer status(" + iStatusCode + ")", 0,
                0);
        if (iStatusCode == 200) {
            m_clsSipStack.GetDialogManager().StopCall(iCallId);
        }
    }

    public void RecvTransferCall(int iCallId, String strReferTo) {
        // The referred call always goes to the other slot: a REFER on slot 0 uses slot 1, and a
        // REFER on slot 1 uses slot 0.
        int iNotifyCallId = 1;
        if (iCallId == 1)
            iNotifyCallId = 0;

        PrintLog("RecvTransferCall m_iCallId(" + iCallId
                + ") m_iTransferCallId( " + iNotifyCallId + ")ReferTo = "
                + strReferTo);

        // answer the REFER with 202 Accepted
        if (m_clsSipStack.GetDialogManager().AnswerTransferCall(iCallId,
                202) == 0) {
            // Both the transfer id and the notify id point at the new slot. The notify id is what
            // makes rejectCall hang up instead of joining the calls.
            m_iTransferCallId = iNotifyCallId;
            m_iNotifyCallId= iNotifyCallId;
            int nResult;

            // The StartCall argument order depends on the server model name. For this model,
            // m_iCallId is the new slot and iNotifyCallId is the related call; otherwise the order
            // is reversed. For example, a REFER on slot 0 with m_iCallId 0 gives StartCall(0,
            // referTo, 1) here and StartCall(1, referTo, 0) below. This line reads the setup
            // through the static Receiver.mSipStack.
            if (Receiver.mSipStack.m_clsSetup.m_clsServerInfo.m_strModelName.equals("iPECS-LIK"))
            {
                PrintLog("RecvTransferCall LIK (m_iCallId" + iCallId+ ") m_iTransferCallId( " + m_iTransferCallId+ ")");
                nResult = m_clsSipStack.GetDialogManager().StartCall( m_iCallId, strReferTo, iNotifyCallId, false);
            }
            else //CM, InnoCFC
            {
                PrintLog("RecvTransferCall CM (m_iCallId" + iCallId+ ") m_iTransferCallId( " + m_iTransferCallId+ ")");
                 nResult = m_clsSipStack.GetDialogManager().StartCall( iNotifyCallId, strReferTo, iCallId, false);
            }


            if (nResult == 0) {
                PrintLog("RecvTransferCall StartCall StartCall OK....... ");
            } else {
                // The REFER already got 202, so a failed start is reported on that dialog with a
                // later 500.
                m_clsSipStack.GetDialogManager().AnswerTransferCall(iCallId,
                        500);
                PrintLog("RecvTransferCall StartCall StartCall Error ");
            }
        } else {
            PrintLog("RecvTransferCall AnswerTransferCall 202_ACCEPTED Error");
        }
    }

    /**
     * Checks the type of a dialled number.
     *
     * @param str
     *            number to check
     * @return 1 for an internal or prefixed number, 2 for an external number
     *         that needs the access code, 3 for an invalid string
     */
    public int isNumeric(String str) {
        // getPrefix_Code is called before the static PrefixCode.mPrefixcode list is read below.
        PrefixCode prefixCode = new PrefixCode();
        prefixCode.getPrefix_Code();

        // The pattern accepts digits, '.', '#', '*', parentheses, '/', ',', ';', '+', 'N', space
        // and '-'. An empty string matches but falls through to 3. For example, "1234" gives 1,
        // "12a" gives 3, and a seven-or-more-character string gives 2 unless a prefix matches.
        Pattern pattern = Pattern.compile("[0-9.#*(/),;+N -]*");

        if (pattern.matcher(str).matches() == true) {
            if (str.length() > 0 && str.length() < 7) { // internal
                return 1;
            }
            if (str.length() > 6) { // external
                // Exactly the first ten prefix entries are checked, so the list must hold at least
                // ten entries or get(i) throws.
                for (int i = 0; i < 10; i++) {
                    Log.i(TAG, "extension num111 = " + PrefixCode.mPrefixcode.get(i).NUM);
                    // A prefix only counts when the access code is set and the prefix is
                    // non-empty; every string starts with "", so empty prefixes are skipped.
                    if (AppSettings.m_strAccessCode0.length() > 0
                            && PrefixCode.mPrefixcode.get(i).NUM.length()>0
                            && str.startsWith(PrefixCode.mPrefixcode.get(i).NUM)) {
                        return 1;
                    }
                }
                return 2; // add Prefix Code
            }
        } else {
            return 3;
        }
        return 3;
    }
    /**
     * Only the characters listed in the comment below are removed, and '#', '.', ',' and 'N' stay.
     * For example, "+82 (2) 123-45" becomes "82212345".
     */
    public String SetReplaceStartCallNumber(String strCallee){
        String strReCallNumber=strCallee;

        Log.v(TAG, "StartCall onItemClick 1 = " + strReCallNumber);

        //" " "(" ")" "*" "+" "-" ""
        strReCallNumber = strReCallNumber.replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("[*]", "").replaceAll("[+]", "").replaceAll("-", "").replaceAll("", "");
        Log.v(TAG, "StartCall onItemClick 2 = " + strReCallNumber);
        return strReCallNumber;
    }


    /**
     * Returns false only when isNumeric gives 3. An empty number, a busy slot and a stack error
     * all still return true.
     */
    public boolean StartCall(int iCallId, String strCallee, boolean bConference) {

        // spaces, brackets, '*', '+' and '-' are removed
        String strReCallNumber = SetReplaceStartCallNumber(strCallee);

        // Receiver's call id for this slot must be -1, meaning the slot is free, before a new call
        // is placed on it.
        if (strReCallNumber.length() == 0 || Receiver.getInstance().m_iCallID[iCallId] != -1) {
            Log.e(TAG, "Receiver.getInstance().m_iCallID[" + iCallId
                    + "] != -1");
            return true;
        }

        String strCalleeTemp = strReCallNumber;

        switch (isNumeric(strReCallNumber)) {
        case 0:
            break;
        case 1:
            break;
        case 2: // external number: prepend the access code
            // For example, access code "9" and number "0212345678" dial "90212345678". The log and
            // onState below still show the number without the access code.
            strCalleeTemp = AppSettings.m_strAccessCode0 + strReCallNumber;
            break;
        case 3: // Unknown Stirng.
            Log.e(TAG, "Unknown character was set.");
            return false;
        default:
            break;
        }

        Receiver.getInstance().m_iRejectCall = 0; // call start. reset value
        m_bRinging[iCallId] = false;
        m_bLocalHold[iCallId] = false;
        m_bRemoteHold[iCallId] = false;
        m_iRingStatusCode[iCallId] = -1;

        PrintLog("StartCall", "Call(" + iCallId + ") Callee(" + strReCallNumber + ")");
        Receiver.getInstance().onReceiverText(3,
                "Call(" + iCallId + ") Callee(" + strReCallNumber + ")", 0, 0);
        // A slot 0 call normally becomes the primary call and drops any transfer ids. If
        // Receiver's state mode for slot 1 is 3, the slot 1 call stays primary and this call is
        // recorded as the second one.
        if (iCallId == 0) {
            m_iCallId = iCallId;
            m_iTransferCallId = -1;
            m_iNotifyCallId = -1;

            int nState = Receiver.getInstance().getStateMode(
                    1);
            PrintLog("StartCall", "AutoCall(" + iCallId + ") State("
                    + nState + ")");
            if (nState == 3)
            {
                m_iCallId = 1;
                m_iTransferCallId = iCallId;
            }
        } else {
            // A slot 1 call is recorded as the second call, and m_iCallId is left unchanged.
            m_iTransferCallId = iCallId;
        }

        // Related call id -1 marks a plain outgoing call, unlike the REFER-driven starts in
        // RecvTransferCall.
        int iResult = m_clsSipStack.GetDialogManager().StartCall(iCallId,
                strCalleeTemp, -1, bConference);
        if (iResult == 0) {
            PrintLog("StartCall", "UA_STATE_OUTGOING_CALL");

            m_bCalling = true;
            Receiver.getInstance().onState(2,
                    iCallId, "", strReCallNumber, 0, 0);
        } else {
            // ERROR_CALL_5 asks Receiver for "restart_gips" and ERROR_CALL_1 asks for "restart".
            // The checks are independent, and the error text is posted in both cases.
            if (iResult == CSipDialogManager.ERROR_CALL_5)
                Receiver.getInstance().sendMessage("restart_gips", "");

            if (iResult == CSipDialogManager.ERROR_CALL_1)
                Receiver.getInstance().sendMessage("restart", "");


            PrintLog("StartCall Error", "Call(" + iCallId + ") Callee("
                    + strReCallNumber + "), iResult=" + iResult);
            Receiver.getInstance().onReceiverText(3,
                    "StartCall Error Call(" + iCallId + ") Callee(" + strReCallNumber
                            + ")", 0, 0);
        }

        return true;
    }

    /* Fire on media active event. */
    public void MediaActive(int iCallId) {
        // Active media ends every hold state for the slot, so both flags are cleared before the
        // event is passed on.
        PrintLog("prinelio Call(" + iCallId + ") media active. m_bHold["
                + iCallId + "]=" + m_bLocalHold[iCallId]);
        if (m_bLocalHold[iCallId]) {
            m_bLocalHold[iCallId] = false;
        }
        if (m_bRemoteHold[iCallId]) {
            m_bRemoteHold[iCallId] = false;
        }
        Receiver.getInstance().CallStateEvent(iCallId, "MediaActive");
    }

    /* Fire on media local hold event. */
    public void MediaLocalHold(int iCallId) {
        PrintLog("Call(" + iCallId + ") media local hold");
        // Local hold is set and reported every time. Remote hold, below, is reported only on the
        // change from false to true.
        m_bLocalHold[iCallId] = true;
        Receiver.getInstance().CallStateEvent(iCallId,
                "MediaLocalHold");
    }

    /* Fire on media remote hold event. */
    public void MediaRemoteHold(int iCallId) {
        PrintLog("Call(" + iCallId + ") media remote hold");
        if (!m_bRemoteHold[iCallId]) {
            m_bRemoteHold[iCallId] = true;
            Receiver.getInstance().CallStateEvent(iCallId,
                    "MediaRemoteHold");
        }
    }

    /* Fire on media none event. */
    public void MediaNone(int iCallId) {
        PrintLog("Call(" + iCallId + ") media none");
        // Having no media is recorded as local hold as well, so m_bLocalHold also covers this
        // state.
        m_bLocalHold[iCallId] = true;
        Receiver.getInstance().CallStateEvent(iCallId,
                "MediaNone");
    }

  
    /**
     * Reads a text file line by line and ends every line, including the last, with "\n". For
     * example, "A\r\nB" becomes "A\nB\n". On IOException the error is logged and whatever was read
     * is returned, so a missing file yields "" and never null.
     */
    public String GetFile(String strPath) {
        StringBuffer clsBuffer = new StringBuffer();

        InputStream clsStream = null;
        BufferedReader clsReader = null;
        String strLine;

        Log.v("SipStack", "GetFile(" + strPath + ")");

        try {
            clsStream = new BufferedInputStream(new FileInputStream(strPath));
            if (clsStream == null) {
                throw new IOException("cannot find file. path=" + strPath);
            }
            clsReader = new BufferedReader(new InputStreamReader(clsStream));

            while (true) {
                strLine = clsReader.readLine();
                if (strLine == null)
                    break;
                clsBuffer.append(strLine);
                clsBuffer.append("\n");
            }

            clsReader.close();
            clsStream.close();
        } catch (IOException e) {
            Log.e("SipStack", e.toString());
        }

        return clsBuffer.toString();
    }

    /**
     * Returns "" on success, or a message for the caller to show. It also returns "" without
     * starting anything when Wi-Fi is connected but neither WLAN option is enabled.
     */
    public String StartEngine(CGipsFactory clsGipsFactory, AppSettings clsAppSettings, Context context) {

        // TLS certificate and key files are kept in the app's private files directory, with a
        // trailing slash added for the file names.
        String strTLSDirPath = context.getFilesDir() + "/";


        Log.v("SipStack", "Inet4Address StartEngine 1");
        if (m_bStackStarted) {
            return context.getString(R.string.login_first);
        }

        Log.v("SipStack", "StartEngine 2");

        if (!clsAppSettings.IsSet()) {
            Log.v("SipStack", "StartEngine 3");
            return context.getString(R.string.login_first);
        }

        // The setup object is reused across starts and refilled from the settings each time.
        if (m_clsSetup == null) {
            Log.v("SipStack", "StartEngine 4");
            m_clsSetup = new CSipStackSetup();
        }

        clsAppSettings.GetSipSetup(m_clsSetup);

        Log.v("SipStack", "StartEngine 5");
        if (m_clsSetup == null) {
            return "failed_to_initialize_SipSetup";
        }

        Log.v("SipStack", "StartEngine 6");
        if (m_clsSipStack == null) {
            m_clsSipStack = new CSipStack();
        }

        if (m_clsSipMSG == null) {
            m_clsSipMSG = new CSipMessage();
        }

        Log.v("SipStack", "StartEngine 7");
        if (m_clsSipStack == null) {
            return "failed_to_initialize_SipStack";
        }

        Log.v("SipStack", "StartEngine 8");
        // A null local IP from the settings means no network address was found, so the stack is
        // not started.
        if (m_clsSetup.m_strLocalIp == null) {
            return "not_connected_on_network";
        }

        Log.v("SipStack", "StartEngine 9");

        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();


        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);


        // Wi-Fi is only chosen when it is both enabled and connected; otherwise the mobile checks
        // below are tried.
        if(wifiManager.isWifiEnabled() && wifi.isConnected()) {


            if (!AppSettings.m_bUseWLAN && !AppSettings.m_bUseWlanRegi) {
                Log.i(TAG, "born wifi use false return");
                return "";
            }
            Log.i(TAG, "born m_bUseWlanRegi = true -> false");
            try {
                // Every address of every interface is visited, and the last match overwrites
                // earlier ones. A non-loopback address on ppp0 gives its dotted host address. Any
                // other address gives the Wi-Fi MAC, lower-cased without colons, for example
                // "AA:BB:CC:01:02:03" becomes "aabbcc010203".
                for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = (NetworkInterface) en.nextElement();
                    Log.i("Net", "NetworkInterface = " + intf.getName());

                    for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                        Log.i("Net", "InetAddress = " + inetAddress);

                        if(!inetAddress.isLoopbackAddress() && intf.getName().equals("ppp0")) {
                            macAddress = inetAddress.getHostAddress().toString();
                            Log.i(TAG, "Netwrok_Check ppp0 IPAddress = " + macAddress);
                        }
                        else if (info != null && info.getMacAddress() != null ) {
                               macAddress = info.getMacAddress().replace(":", "").toLowerCase();
                            Log.i(TAG, "Netwrok_Check Inet4Address isWifiEnabled macAddress = " + macAddress);
                        }

                    }
                }
            } catch (SocketException e) {
                Log.e(TAG, e.getMessage());
            }

            Log.i(TAG, "Netwrok_Check Inet4Address isWifiEnabled = " + wifiManager.isWifiEnabled());


        } else if (mobile != null && mobile.isConnected() && AppSettings.m_bUseMobile) {
            if (!AppSettings.m_bUseMobile) {
                return "";
            } else {
                AppSettings.m_bUseWlanRegi = false;
                Log.i(TAG, "Netwrok_Check Inet4Address m_bUseMobile = " + AppSettings.m_bUseMobile);
                try {
                    boolean bGet = false;
                    for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = (NetworkInterface) en.nextElement();
                        for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
                                if (inetAddress instanceof Inet4Address) {
                                    Log.v(TAG, "Inet4Address isSiteLocalAddress : " + inetAddress.getHostAddress().toString());
                                    macAddress = inetAddress.getHostAddress().toString();
                                    macAddress = macAddress.replace(".", "").toLowerCase();
                                    bGet = true;
                                }
                            }
                        }
                    }


                    // The fallback only runs when no site-local IPv4 address was found, and it
                    // keeps the last non-loopback IPv4 address it sees.
                    if (!bGet) {
                        for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                            NetworkInterface intf = (NetworkInterface) en.nextElement();
                            for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                                InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress()) {
                                    if (inetAddress instanceof Inet4Address) {
                                        Log.v(TAG, "Inet4Address isLoopbackAddress : " + inetAddress.getHostAddress().toString());
                                        macAddress = inetAddress.getHostAddress().toString();
                                        macAddress = macAddress.replace(".", "").toLowerCase();
                                    }
                                }
                            }
                        }

                    }
                } catch (SocketException e) {
                    Log.e(TAG, e.getMessage());
                }
            }


        } else if(AppSettings.m_bUseMobile) {
            Log.i(TAG, "Netwrok_Check Inet4Address m_bUseMobile = true");
            try {
                boolean bGet = false;
                for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = (NetworkInterface) en.nextElement();
                    for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                Log.v(TAG, "Inet4Address isSiteLocalAddress : " + inetAddress.getHostAddress().toString());
                                macAddress = inetAddress.getHostAddress().toString();
                                macAddress = macAddress.replace(".", "").toUpperCase();
                                bGet = true;
                            }
                        }
                    }
                }

                if (!bGet) {
                    for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = (NetworkInterface) en.nextElement();
                        for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress() ) {
                                if (inetAddress instanceof Inet4Address) {
                                    Log.v(TAG, "Inet4Address isSiteLocalAddress : " + inetAddress.getHostAddress().toString());
                                    macAddress = inetAddress.getHostAddress().toString();
                                    macAddress = macAddress.replace(".", "").toUpperCase();
                                }
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                Log.e(TAG, e.getMessage());
            }

        }





        // The user agent is built only once, from the package versionName (empty if the lookup
        // fails) and the upper-cased identifier.
        if (m_clsSetup.m_strUserAgent == null) {
            String strVersion = "";

            try {
                strVersion = context.getPackageManager().getPackageInfo( context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            m_clsSetup.m_strUserAgent = "iPECS Android Communicator v" + strVersion + " SN/" + macAddress.toUpperCase();

        }

        // ShowSIPLog dereferences m_clsSipStack, so it must run after the stack object has been
        // created above.
        ShowSIPLog(clsAppSettings.m_bShowSIPLog);
        Log.v(TAG, "m_clsSipStack.Start");
        Log.v(TAG, "UserAgent=" + m_clsSetup.m_strUserAgent);
        Log.v(TAG, "clsSetup=" + m_clsSetup.m_strSipServerIp + ",Port="
                + m_clsSetup.m_iSipServerPort + ",SipDomain="
                + m_clsSetup.m_strSipDomain);
        Log.v(TAG, "UserId=" + m_clsSetup.m_strUserId + ",AuthId="
                + m_clsSetup.m_strAuthUserId);

        Log.v(TAG, "IP=" + m_clsSetup.m_strLocalIp);
        Log.v(TAG,
                "Mode="
                        + m_clsSetup.m_eProtocol
                        + ((m_clsSetup.m_eProtocol == ESipProtocol.E_TLS) ? ("("
                                + m_clsSetup.m_strTLSMode + ")") : ""));

        // TLS setup: provision certificates and key, then create the socket factories

        if ((m_clsTlsSocketFactory == null) && (m_clsSetup.m_eProtocol == ESipProtocol.E_TLS))
        {
            // Provisioning only runs while no TLS factory exists. StopEngine and a failed
            // StartEngine2 drop the factory, so the next start provisions again.
            String strCertFile = null;
            String strKeyFile = null;
            String strNotExistFile = null;

            String strCaCertFile = null;
            String strRootCertFile = null;

            DownloadFile clsDownloadFile = new DownloadFile(context);
            // Files are fetched over plain HTTP from the SIP server: LOCAL_CA/<id>.pem,
            // CHAIN/chainca.pem, ROOT/rootca.pem and LOCAL_KEY/<id>.key. Each is downloaded only
            // if absent locally, and a failed download is only logged.
            String strUrl = "http://" + m_clsSetup.m_strSipServerIp + "/PROVISIONING/";

            if (!AppUtils.checkIfFileExists(strTLSDirPath + macAddress + ".pem")) {
                Receiver.getInstance().displayToast(R.string.message_download_local_ca, 0);
                if (clsDownloadFile.Get(strUrl + "LOCAL_CA/" + macAddress + ".pem", strTLSDirPath + macAddress + ".pem"))
                    Log.v(TAG, "succeeded to download file:" + macAddress + ".pem");
                else
                    Log.e(TAG, "Failed to download file:" + macAddress + ".pem");
            }
            if (!AppUtils.checkIfFileExists(strTLSDirPath + "chainca.pem")) {
                Receiver.getInstance().displayToast(R.string.message_download_chain_ca, 0);
                if (clsDownloadFile.Get(strUrl+"CHAIN/chainca.pem", strTLSDirPath + "chainca.pem"))
                    Log.v(TAG, "succeeded to download file:chainca.pem");
                else
                    Log.e(TAG, "Failed to download file:chainca.pem");
            }
            if (!AppUtils.checkIfFileExists(strTLSDirPath + "rootca.pem")) {
                Receiver.getInstance().displayToast(R.string.message_download_root_ca, 0);
                if (clsDownloadFile.Get(strUrl + "ROOT/rootca.pem", strTLSDirPath + "rootca.pem"))
                    Log.v(TAG, "succeeded to download file:rootca.pem");
                else
                    Log.e(TAG, "Failed to download file:rootca.pem");

            }
            if (!AppUtils.checkIfFileExists(strTLSDirPath + macAddress + ".key")) {
                Receiver.getInstance().displayToast(R.string.message_download_local_key, 0);
                if (clsDownloadFile.Get(strUrl + "LOCAL_KEY/" + macAddress + ".key", strTLSDirPath + macAddress + ".key"))
                    Log.v(TAG, "succeeded to download file:" + macAddress + ".key");
                else
                    Log.e(TAG, "Failed to download file:" + macAddress + ".key");
            }

            // The per-device certificate is preferred, with macaddr.pem as the fallback; the key
            // below uses the same rule.
            if (AppUtils.checkIfFileExists(strTLSDirPath + macAddress + ".pem")) {
                strCertFile = GetFile(strTLSDirPath + macAddress + ".pem");
            } else if (AppUtils.checkIfFileExists(strTLSDirPath + "macaddr.pem")) {
                strCertFile = GetFile(strTLSDirPath + "macaddr.pem");
            } else {
                strNotExistFile = "macaddr.pem";
            }

            // strNotExistFile keeps only the last missing name in the order certificate, chain,
            // root, key. For example, if the chain and the key are both missing, only
            // "macaddr.key" is reported.
            if (!AppUtils.checkIfFileExists(strTLSDirPath + "chainca.pem")) {
                strNotExistFile = "chainca.pem";
            }
            if (!AppUtils.checkIfFileExists(strTLSDirPath + "rootca.pem")) {
                strNotExistFile = "rootca.pem";
            }

            // The chain and root files are read here; GetFile returns "" rather than null for a
            // file it cannot open.
            strCaCertFile = GetFile(strTLSDirPath+"chainca.pem");
            strRootCertFile = GetFile(strTLSDirPath+"rootca.pem");


            if (AppUtils.checkIfFileExists(strTLSDirPath + macAddress + ".key")) {
                strKeyFile = GetFile(strTLSDirPath + macAddress + ".key");
            } else if (AppUtils.checkIfFileExists(strTLSDirPath + "macaddr.key")) {
                strKeyFile = GetFile(strTLSDirPath + "macaddr.key");
            } else {
                strNotExistFile = "macaddr.key";
            }

            if (strNotExistFile != null)
            {
                Log.e(TAG, "file not exist.(" + strNotExistFile + ")");
                return context.getString(R.string.file_not_exist) + "(" + strNotExistFile + ")";
            }

            // The device certificate, chain and root PEM texts are joined in that order into one
            // certificate argument, with the key passed separately. Each mode passes the same ten
            // cipher suites, ordered so the named cipher (AES or ARIA) and key type (ECC or RSA)
            // come first. An unknown mode calls no Init, and an Init exception is only logged.
            try {
                if (m_clsSetup.m_strTLSMode.equalsIgnoreCase("AES_ECC"))
                {
                    CTlsFactory.Init(strCertFile+strCaCertFile+strRootCertFile, strKeyFile, "ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA");
                    Log.v("SipStack", "AES_ECC");
                    Log.v("SipStack", "ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA");
                }
                else if (m_clsSetup.m_strTLSMode.equalsIgnoreCase("ARIA_ECC"))
                {
                    CTlsFactory.Init(strCertFile+strCaCertFile+strRootCertFile, strKeyFile, "ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA");
                    Log.v("SipStack", "ARIA_ECC");
                    Log.v("SipStack", "ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA");
                }
                else if (m_clsSetup.m_strTLSMode.equalsIgnoreCase("AES_RSA"))
                {
                    CTlsFactory.Init(strCertFile+strCaCertFile+strRootCertFile, strKeyFile, "DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA");
                    Log.v("SipStack", "AES_RSA");
                    Log.v("SipStack", "DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA");
                }
                else if (m_clsSetup.m_strTLSMode.equalsIgnoreCase("ARIA_RSA"))
                {
                    CTlsFactory.Init(strCertFile+strCaCertFile+strRootCertFile, strKeyFile, "DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA");
                    Log.v("SipStack", "ARIA_RSA");
                    Log.v("SipStack", "DHE-RSA-ARIA128-SHA:DHE-DSS-ARIA128-SHA:ARIA128-SHA:DHE-RSA-AES128-SHA:DHE-DSS-AES128-SHA:AES128-SHA:ECDHE-ECDSA-ARIA128-SHA:ECDH-ECDSA-ARIA128-SHA:ECDHE-ECDSA-AES128-SHA:ECDH-ECDSA-AES128-SHA");
                }
            }
            catch (Exception e1) {
                Log.e(TAG, "CTlsFactory.Init() error=" + e1.toString());
            }

            // The factories are created and attached even when Init failed or was skipped, and the
            // stack then starts.
            m_clsTlsSocketFactory = new CTlsSocketFactory();
            m_clsTlsServerFactory = new CTlsServerSocketFactory();

            m_clsSipStack.m_clsSslSocketFactory = m_clsTlsSocketFactory;
            m_clsSipStack.m_clsSslServerSocketFactory = m_clsTlsServerFactory;

            return StartEngine2(clsGipsFactory, clsAppSettings);
        }
        else
        {
            // Without TLS, any socket factories left on the stack object are cleared so only plain
            // transports are used.
            m_clsSipStack.m_clsSslSocketFactory = null;
            m_clsSipStack.m_clsSslServerSocketFactory = null;
            return StartEngine2(clsGipsFactory, clsAppSettings);
        }
    }

    /**
     * Applies the media settings, starts the stack, and registers this object for callbacks only
     * when Start returns null, since a non-null result is an error text.
     */
    private String StartEngine2(CGipsFactory clsGipsFactory, AppSettings clsAppSettings)
    {

        if(clsGipsFactory != null) {
            Log.v(TAG, "lege clsGipsFactory. != Null");
            GipsSetup(clsGipsFactory, clsAppSettings);
        }

      Log.v(TAG, "lege clsAppSettings.IsUseGips() = 1 " + clsAppSettings.IsUseGips());
        // The media factory reaches the stack only when IsUseGips is set; otherwise null is
        // passed, even if GipsSetup configured a factory.
        String strResult = m_clsSipStack.Start(m_clsSetup, (clsAppSettings
                .IsUseGips() ? clsGipsFactory : null));



        if (strResult == null) {
            Log.v(TAG, "m_clsSipStack.Start - success");

            m_clsSipStack.GetRegisterManager().SetCallBack(this);
            m_clsSipStack.GetDialogManager().SetCallBack(this);
            m_clsSipStack.GetServiceManager().SetCallBack(this);

            Log.v(TAG, "Try login...");

            m_bStackStarted = true;

            return "";
        }
         else {
            String strMessage = "SIP stack" + ((clsAppSettings.IsUseGips()) ? "(gips)" : "") + " start error" + " result " + strResult;

            // On failure the stack and TLS factory are dropped, so the next StartEngine creates
            // new ones and provisions again.
            m_clsSipStack = null;
            m_clsTlsSocketFactory = null;

            Log.e(TAG, strMessage);

            return Receiver.getInstance().mContext
                    .getString(R.string.message_Stack_Error);
        }
    }

    /**
     * Installing this object as the stack's ISipLog routes packet and debug text to SendLog,
     * RecvLog and DebugLog; null turns that output off. m_clsSipStack must already exist.
     */
    public void ShowSIPLog(boolean bShow){
        if(bShow)
            m_clsSipStack.m_clsSipLog = this;
        else
            m_clsSipStack.m_clsSipLog = null;
    }

    /**
     * Copies the voice activity detection settings from static AppSettings fields onto the media
     * factory before the stack starts.
     */
    public void GipsSetup(CGipsFactory clsGipsFactory, AppSettings clsSetup) {

        if(clsGipsFactory != null) {
            clsGipsFactory.m_bVad = AppSettings.m_bVadEnable;
            clsGipsFactory.m_iVadMode = AppSettings.m_iVadMode;
            clsGipsFactory.m_bVadDisableDtx = AppSettings.m_bVadDisableDtx;
        }

    }

    /**
     * Returns true whenever the engine had been started. The stack is stopped only if it reports
     * running, and the stack object itself is kept for the next StartEngine.
     */
    public boolean StopEngine() {
        boolean bResult = false;

        if (!m_bStackStarted) {
            return bResult;
        }

        Log.v(TAG, "-->StopEngine()");

        if (isRegistered()) {
            Log.v(TAG, "m_clsSipStack.stop()");
            m_clsSipStack.Stop();
        }

        if (m_clsTlsSocketFactory != null)
            m_clsTlsSocketFactory = null;
        if (m_clsSslContext != null)
            m_clsSslContext = null;

        m_bStackStarted = false;

        bResult = true;
        return bResult;
    }

    public void CheckEngine() {

        Log.v(TAG, "CheckEngin()");
    }

    /**
     * This reports the stack's IsRun state, not the outcome of a REGISTER.
     */
    public boolean isRegistered() {
        if (m_clsSipStack == null) {
            return false;
        }
        return m_clsSipStack.IsRun();
    }

    /**
     * The first site-local, non-link-local IPv4 address is returned; failing that, the first
     * non-loopback IPv4 address. It returns null when there is none or the interface list throws
     * SocketException.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr
                            .nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()
                            && inetAddress.isSiteLocalAddress()) {
                        if (inetAddress instanceof Inet4Address) {

                            Log.v(TAG, "Inet4Address : "
                                    + inetAddress.getHostAddress().toString());

                            return inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }

            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr
                            .nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {

                            Log.v(TAG, "Inet4Address : "
                                    + inetAddress.getHostAddress().toString());

                            return inetAddress.getHostAddress().toString();
                        }
                    }
                }
            }

        } catch (SocketException ex) {

        }
        return null;
    }

    /**
     * Accepts the call in m_iCallId. ERROR_CALL_5 also requests a media restart, and any non-zero
     * result posts AcceptCallError.
     */
    public void answerCall() {

        if (m_iCallId == -1) {
            PrintLog("prinelio m_iCallId Error m_iCallId=" + m_iCallId);
            Receiver.getInstance().onReceiverText(3,
                    "AcceptCallError", 0, 0);
            return;
        }
        int iResult = m_clsSipStack.GetDialogManager().AcceptCall(
                m_iCallId);

        if (iResult == CSipDialogManager.ERROR_CALL_5) {
            Log.v(TAG, "answerCall() Check ERROR_CALL_5 restart_gips ");
            Receiver.getInstance().sendMessage("restart_gips", "");
        }

        if (iResult != 0) {
            PrintLog("prinelio AcceptCallError", "AcceptCallError CallId="
                    + m_iCallId + ", iResult=" + iResult);
            Receiver.getInstance().onReceiverText(3,
                    "AcceptCallError", 0, 0);
        }
    }

    /**
     * Same as answerCall() but for an explicit slot, which must not be -1.
     */
    public void answerCall(int iCallId) {

        if (iCallId == -1) {
            PrintLog("prinelio m_iCallId Error iCallId=" + iCallId);
            Receiver.getInstance().onReceiverText(3,
                    "AcceptCallError", 0, 0);
            return;
        }

        int iResult = m_clsSipStack.GetDialogManager().AcceptCall(
                iCallId);

        if (iResult == CSipDialogManager.ERROR_CALL_5) {
            Log.v(TAG, "answerCall(iCallId) Check ERROR_CALL_5 restart_gips ");
            Receiver.getInstance().sendMessage("restart_gips", "");
        }
        if (iResult != 0) {
            PrintLog("prinelio AcceptCallError", "AcceptCallError CallId="
                    + iCallId + ", iResult=" + iResult);
            Receiver.getInstance().onReceiverText(3,
                    "AcceptCallError", 0, 0);
        }
    }

    /**
     * With both slots in use and a notify id other than 1, the two calls are joined with
     * TransferCall(primary, second); otherwise each existing call is stopped, second first. For
     * example, m_iCallId 0 with transfer id 1 gives TransferCall(0, 1). All three ids are reset
     * regardless, and the last result, or -1, is returned.
     */
    public int rejectCall() {
        int iResult = -1;

        Log.v(TAG, "AutoCall [rejectCall] m_iCallId[" + 0 + "]=" + m_iCallId
                + ", m_iTransferCallId=" + m_iTransferCallId
                + ", m_iNotifyCallId=" + m_iNotifyCallId);

        if (m_iTransferCallId > -1  &&  m_iCallId > -1  &&  m_iNotifyCallId != 1)
        {
            Log.v(TAG, "AutoCall iResult = m_clsSipStack.GetDialogManager().TransferCall(m_iCallId,\tm_iTransferCallId);\t ");
        
            iResult = m_clsSipStack.GetDialogManager().TransferCall(	m_iCallId,		m_iTransferCallId);
        
            Log.v(TAG, "AutoCall iResult = m_clsSipStack.GetDialogManager().TransferCall(m_iCallId,\tm_iTransferCallId); iResult\t= " + iResult);
        }
        else
        {
            if (m_iTransferCallId > -1)
                iResult = m_clsSipStack.GetDialogManager().StopCall(m_iTransferCallId);
            if (m_iCallId > -1) 
                iResult = m_clsSipStack.GetDialogManager().StopCall(m_iCallId);
        }
 
        m_iCallId = -1;
        m_iTransferCallId = -1;
        m_iNotifyCallId = -1;

        Log.v(TAG, "rejectCall iResult=" + iResult);
        return iResult;
    }

    /**
     * Needs only one tracked call to exist, and iCallID is passed through unchecked. It returns -1
     * when no call is tracked, otherwise the hold or resume result.
     */
    public int holdCall(int iCallID, boolean bHold) {
        int iResult = -1;

        if (m_iCallId != -1 || m_iTransferCallId != -1) {
            if(bHold) {
                PrintLog("Hold SipStack iCallID ("+iCallID + ") = bHold("+ bHold+")");
                iResult = m_clsSipStack.GetDialogManager().HoldCall(iCallID);
            } else {
                iResult = m_clsSipStack.GetDialogManager().ResumeCall(iCallID);
            }
        }
        return iResult;
    }

    /* transfer other UA */
    public void transferCall(String strCallee) {

        // With no primary call recorded, slot 1 is assumed and stored in m_iCallId before the
        // transfer is sent.
        if (m_iCallId == -1) {
            m_iCallId = 1;
        }
        PrintLog("transferrer(" + strCallee + ") = m_iCallId(" + m_iCallId + ")");

        int iResult = m_clsSipStack.GetDialogManager().TransferCall(	m_iCallId ,		strCallee);

        if (iResult != 0) {
            PrintLog("TransferCall error,iResult=" + iResult);
        }
    }

    /* forward other UA */
    public void forwardCall(String strCallee) {
        // m_iCallId is passed as it is, including -1, and the result is only logged.
        Log.v(TAG, "ForwardCall(" + m_iCallId + ", " + strCallee + ")");

        int iResult = m_clsSipStack.GetDialogManager()
                .ForwardCall(m_iCallId, strCallee);

        Log.v(TAG, "ForwardCall(" + m_iCallId + ", " + strCallee + "). iResult="
                + iResult);
    }

    /* Fire on sms event. */
    public void RecvSms(String strCaller, String strDisplayName,
            String strMessage) {
        Log.v(TAG, "RecvSms(" + strCaller + "," + strDisplayName + ","
                + strMessage + ")");

        // Messages that arrive while Receiver is closing are logged and dropped.
        if (Receiver.getInstance().m_bOnCloseProcessing == true) {
            Log.e(TAG, "cannot recvsms m_bOnCloseProcessing=true");
        } else {
            Receiver.getInstance()
                    .RecvSms(strCaller, strDisplayName, strMessage);
        }
    }

    /**
     * The send result for a message, with its id, status and key, is passed straight to Receiver.
     */
    public void SentSms(int iSmsId, int iStatusCode, String strKey) {
        Log.v(TAG, "SendSms(" + String.valueOf(iSmsId) + ","
                + String.valueOf(iStatusCode) + ")");
        Receiver.getInstance().SentSms(iSmsId, iStatusCode, strKey);
    }

    @Override
    public void SendLog(String strSendPacket) {
        // Sent and received packets are logged at debug level and stack debug text at error level,
        // only while ShowSIPLog(true) has installed this object.
        android.util.Log.d(SIP_SEND_TAG, strSendPacket);
    }

    @Override
    public void RecvLog(String strRecvPacket) {
        android.util.Log.d(SIP_RECV_TAG, strRecvPacket);
    }

    @Override
    public void DebugLog(String strMessage) {
        android.util.Log.e(SIP_DEBUG_TAG, strMessage);
    }

    /**
     * The tone goes to both tracked slots, and true is returned if either send returns 0. For
     * example, a failure on the primary and success on the second call still gives true.
     */
    public boolean SendDtmf(String strTone) {

        boolean bRet = false;

        if (m_clsSipStack == null || m_clsSipStack.GetDialogManager() == null)
            return bRet;

        int result1 = -1;
        int result2 = -1;

        if (m_iCallId > -1) {
            result1 = m_clsSipStack.GetDialogManager().SendDtmf(m_iCallId,
                    strTone);
        }

        if (m_iTransferCallId > -1) {
            result2 = m_clsSipStack.GetDialogManager().SendDtmf(
                    m_iTransferCallId, strTone);
        }

        if (result1 == 0 || result2 == 0) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Types 0, 1 and 2 start the general, do-not-disturb and call-forward subscriptions; any other
     * value does nothing. Nothing is sent unless the stack is running.
     */
    public void ExecuteSubscribe(int iType) {

        if (isRegistered() == false) {

            return;
        }

        if (iType == 0)
            m_clsSipStack.GetServiceManager().ExecuteSubscirbe();

        if (iType == 1)
            m_clsSipStack.GetServiceManager().ExecuteDoNotDisturbSubscirbe();

        if (iType == 2)
            m_clsSipStack.GetServiceManager().ExecuteCallForwardSubscirbe();
    }

    @Override
    public void CanceledCall(int iCallId, String strReason) {
        Log.v(TAG, "CanceledCall(" + iCallId + "," + strReason + ")");

        // Cancellation of a call is passed to Receiver with the reason text unchanged.
        Receiver.getInstance().CanceledCall(iCallId, strReason);
    }

    @Override
    public boolean RecvNotify(String strType, String strCaller,
            String strMessage, String strReason) {

        // Receiver's answer is returned to the stack as this callback's result.
        return Receiver.getInstance().RecvNotify(strType, strCaller, strMessage, strReason);
    }

    @Override
    public void NotAcceptableHere(int iCallId) {
        // A not-acceptable response only shows a toast; no call state is changed here.
        Receiver.getInstance().sendMessage("toast", Receiver.getInstance().mContext.getString(R.string.notacceptablehere));
    }

    @Override
    public void Pending(int iCallId) {
        // A pending response only shows a toast; no call state is changed here.
        Receiver.getInstance().sendMessage("toast", Receiver.getInstance().mContext.getString(R.string.Pending));
    }

    @Override
    public boolean PageStateNotify(boolean bState) {

        // The flag is stored on Receiver, and the auto-on broadcasting setting is returned
        // whatever bState is.
        Receiver.getInstance().m_b603DeclineFlag = bState;

        return AppSettings.m_bUseAutoOnBroadcasting;

    }




    @Override
    public boolean GetConferenceMode() {
        // Lets the stack query whether the conference mode flag is set.
        return m_bConferenceMode;
    }


}
