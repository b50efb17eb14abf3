/*
 * Builds one outgoing SIP MESSAGE request carrying a text message from the caller to one or many
 * recipients. With no recipient array the body is plain text to one callee; when an array is set,
 * the body becomes an XML document that lists every recipient, with attribute values escaped.
 * Defaults for sender and callee come from the setup or from the first array entry and are written
 * back into the fields.
 */
package com.prinelio.sipstack;

import com.prinelio.sipparser.CSipCSeq;
import com.prinelio.sipparser.CSipCallId;
import com.prinelio.sipparser.CSipContentType;
import com.prinelio.sipparser.CSipFrom;
import com.prinelio.sipparser.CSipMessage;
import com.prinelio.sipparser.CSipUri;
import com.prinelio.sipparser.CSipVia;

import java.util.Vector;

class CSipSms
{
    int                                m_iId;
    /**
     * Static counter shared by all instances, so CSeq values keep increasing from one message to
     * the next.
     */
    static int                       m_iLocalSeq = 0;

    public String                       m_strCaller;
    public String                       m_strCallee;
    public String[]                     m_arrCallee;
    public String                       m_strSms;

    //------------------------------------------------------------
    // 함수 이름 : EscapeXml - XML 속성 값에 사용할 수 있도록 특수 문자를 변환
    //------------------------------------------------------------
    private static String EscapeXml(String strValue)
    {
        // Null passes through, and string concatenation then writes "null" into the XML; for
        // example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        if (strValue == null) {

            return null;
        }

        StringBuilder clsBuilder = new StringBuilder(strValue.length());

        for (int i = 0; i < strValue.length(); i++) {

            char c = strValue.charAt(i);

            switch (c) {
            case '&':  clsBuilder.append("&amp;"); break;
            case '<':  clsBuilder.append("&lt;"); break;
            case '>':  clsBuilder.append("&gt;"); break;
            case '"':  clsBuilder.append("&quot;"); break;
            case '\'': clsBuilder.append("&apos;"); break;
            default:   clsBuilder.append(c); break;
            }
        }

        return clsBuilder.toString();
    }

    //------------------------------------------------------------
    // 함수 이름 : CreateMessage - 메시지 생성
    //------------------------------------------------------------
    CSipMessage CreateMessage(CSipStackSetup clsSetup)
    {
        // 송신자 미 설정시에 초기 값으로 사용
        if (m_strCaller == null || m_strCaller.length() == 0) {

            // The default is stored back into the field, so later calls on the same object keep
            // using it.
            m_strCaller = clsSetup.m_strSmsId;
        }

        // 수신자 미설정시에 초기 값으로 사용
        if (m_strCallee == null) {

            // With neither a single callee nor a non-empty array there is no recipient, so null is
            // returned.
            if (m_arrCallee == null || m_arrCallee.length == 0) {

                return null;
            }
            // The first array entry addresses the request URI and To, while the XML body lists
            // every entry.
            m_strCallee = m_arrCallee[0];
        }

        // 기본 메시지 생성
        CSipMessage clsMessage = new CSipMessage();
        if (clsMessage == null) {

            return null;
        }

        clsMessage.m_strSipMethod = "MESSAGE";
        clsMessage.m_strSipVersion = "SIP/2.0";

        // 수신자 구성
        clsMessage.m_clsReqUri = CSipUri.Create("sip", m_strCallee,  clsSetup.m_strSmsDomain);
        if (clsMessage.m_clsReqUri == null) {

            return null;
        }

        
        // cseq 구성     
        ++m_iLocalSeq;
        // Pre-increment makes the first MESSAGE use CSeq 1.
        clsMessage.m_clsCSeq = CSipCSeq.Create(m_iLocalSeq, "MESSAGE");
        if (clsMessage.m_clsCSeq == null) {

            return null;
        }

        // Via 생성
        CSipVia clsVia = CSipVia.Create("UDP", clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
        if (clsVia == null) {

            return null;
        }

        clsMessage.m_clsViaList = new Vector<CSipVia>();
        if (clsMessage.m_clsViaList == null) {

            return null;
        }

        clsMessage.m_clsViaList.add(clsVia);

        // 송신자 구성
        clsMessage.m_clsFrom = CSipFrom.Create("sip", clsSetup.m_strDisplayName, m_strCaller, clsSetup.m_strSmsDomain, true);
        if (clsMessage.m_clsFrom == null) {

            return null;
        }

        // 수신자 구성
        clsMessage.m_clsTo = CSipFrom.Create("sip", m_strCallee, clsSetup.m_strSmsDomain, false);
        if (clsMessage.m_clsTo == null) {

            return null;
        }

        // Call id 구성
        clsMessage.m_clsCallId = CSipCallId.Create(clsSetup.m_strLocalIp);
        if (clsMessage.m_clsCallId == null) {

            return null;
        }

        // Contact 구성
        CSipFrom clsContact = CSipFrom.Create("sip", clsSetup.m_strUserId, clsSetup.m_strLocalIp, clsSetup.m_iLocalSipPort);
        if (clsContact == null) {

            return null;
        }

        clsMessage.m_clsContactList = new Vector<CSipFrom>();
        if (clsMessage.m_clsContactList == null) {

            return null;
        }
        clsMessage.m_clsContactList.add(clsContact);

        // 수신자 목록이 있으면 XNPIM 포맷으로 전환
        if (m_arrCallee == null) {

            // Plain text is used only when no array is set; a one-element array still produces
            // XML.
            clsMessage.m_clsContentType = CSipContentType.Create("text", "plain");
            if (clsMessage.m_clsContentType == null) {

                return null;
            }

            clsMessage.m_strBody = m_strSms;
            clsMessage.m_iContentLength = clsMessage.m_strBody.length();
        }
        else {
            
            clsMessage.m_clsContentType = CSipContentType.Create("application", "xnpim+xml");
            if (clsMessage.m_clsContentType == null) {

                return null;
            }

            StringBuffer clsBuffer = new StringBuffer();
            if (clsBuffer == null) {

                return null;
            }

            clsBuffer.append("<msgbody>\r\n");
            // The caller is used both as the userid local part and as the sender phone number, and
            // every value is escaped for an attribute.
            clsBuffer.append("<sendMessage userid=\"" + EscapeXml(m_strCaller) + "@" + EscapeXml(clsSetup.m_strSmsDomain) + "\" senderphonenum=\"" + EscapeXml(m_strCaller) + "\" servicetype=\"3\" displayname=\"" + EscapeXml(clsSetup.m_strDisplayName) + "\" subject=\"\" context=\"" + EscapeXml(m_strSms) + "\">\r\n");
            
            for (int i = 0; i < m_arrCallee.length; i++) {

                // Each recipient becomes its own targetmember element, in array order.
                clsBuffer.append("<targetmember phonenum=\"" + EscapeXml(m_arrCallee[i]) + "\"></targetmember>\r\n");
            }

            clsBuffer.append("</sendMessage>\r\n");
            clsBuffer.append("</msgbody>\r\n");
            // The trailing blank line is part of the body and is counted in the content length.
            clsBuffer.append("\r\n");

            clsMessage.m_strBody = clsBuffer.toString();
            clsMessage.m_iContentLength = clsMessage.m_strBody.length();
        }

        return clsMessage;
    }
}
