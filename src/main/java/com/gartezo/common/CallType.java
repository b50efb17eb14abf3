/*
 * Turns an integer call or message type code into a drawable resource id, a loaded Drawable, or a
 * localized label. Codes 1, 2 and 3 and the named constants each map to a fixed resource. All
 * three lookups share the same cases, except that GetString has none for SMS_OUTGOING_PROCESSING.
 * GetResource and GetBullet treat any unlisted code as a drawable id itself. GetString falls back
 * to the unknown-call label.
 */
package com.gartezo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.gartezo.app.R;

/**
 * Extending View gives GetBullet access to getResources(). The stored context serves only the
 * string lookups in GetString.
 */
public class CallType extends View 
{
    /**
     * The SMS codes lie from 812 to 820, apart from the call codes 1 to 4 and 14.
     */
    public static final int REJECT_CALL  = 4;
    public static final int SMS_OUTGOING_PROCESSING = 812;
    public static final int SMS_OUTGOING = 813;
    public static final int SMS_INCOMING = 814;
    public static final int BLIND_CALL = 14;
    public static final int SMS_RECEIVE = 820;

    private Context mContext;
    public CallType( Context context )
    {
        super( context );
        mContext = context;
    }

    public int GetResource( int iCallType )
    {
        // Starting from the input means an unlisted code comes back unchanged, as if it were
        // already a resource id; for example, 5 returns 5.
        int iResID = iCallType;

        switch( iCallType )
        {
        case 1: // incoming call
            iResID = R.drawable.ic_incoming_call;
            break;

        case 2: // outgoing call
            iResID = R.drawable.ic_outgoing_call;
            break;

        case 3: // missed call
            iResID = R.drawable.ic_missed_call;
            break;

        case REJECT_CALL: // reject call
            iResID = android.R.drawable.sym_action_chat;
            break;

        case BLIND_CALL: // blind call
            iResID = R.drawable.sym_action_add;
                break;
        case SMS_OUTGOING_PROCESSING:
            iResID = R.drawable.sms_outgoing_fail;
            break;
        case SMS_OUTGOING:
            iResID = R.drawable.sms_outgoing;
            break;
        case SMS_INCOMING:
            iResID = R.drawable.sym_action_email;
            break;
        case SMS_RECEIVE:
        	iResID = R.drawable.read_sym_action_email;
            break;
        default:
            break;
        }

        return iResID;
    }

    public Drawable GetBullet( int iCallType )
    {
    	Drawable bullet;

        switch( iCallType )
        {
        case 1: // incoming call
        	bullet = getResources().getDrawable(R.drawable.ic_incoming_call);
            break;

        case 2: // outgoing call
        	bullet = getResources().getDrawable( R.drawable.ic_outgoing_call);
            break;

        case 3: // missed call
        	bullet = getResources().getDrawable(R.drawable.ic_missed_call);
            break;

        case REJECT_CALL: // reject call
        	bullet = getResources().getDrawable(android.R.drawable.sym_action_chat);
            break;

        case BLIND_CALL: // BLIND call
            bullet = getResources().getDrawable( R.drawable.sym_action_add);
        	break;
        case SMS_OUTGOING_PROCESSING:
        	bullet = getResources().getDrawable( R.drawable.sms_outgoing_fail);
            break;
        case SMS_OUTGOING:
        	bullet = getResources().getDrawable( R.drawable.sms_outgoing);
            break;
        case SMS_INCOMING:
        	bullet = getResources().getDrawable( R.drawable.sym_action_email);
            break;
        case SMS_RECEIVE:
        	bullet = getResources().getDrawable( R.drawable.read_sym_action_email);
            break;
        default:
        	// An unlisted code is loaded directly as a drawable id. A value that names no drawable
        	// makes getDrawable throw Resources.NotFoundException rather than yield a default.
        	bullet = getResources().getDrawable( iCallType );
            break;
        }

        return bullet;
    }

    public String GetString( int iCallType )
    {
        String strCallResult;

        switch( iCallType )
        {
        case 1: // incoming call
            strCallResult = mContext.getString( R.string.incomingcall );
                break;

        case 3: // missed call
            strCallResult = mContext.getString( R.string.missedcall );
            break;

        case 2: // outgoing call
            strCallResult = mContext.getString( R.string.outgoingcall );
            break;

        case REJECT_CALL: // reject call
            strCallResult = mContext.getString( R.string.blockedcall );
            break;

        case BLIND_CALL: // BLIND call
            strCallResult = mContext.getString( R.string.callidrestriction );
            break;

        case SMS_OUTGOING:
            strCallResult = mContext.getString( R.string.outgoingsms );
            break;

        case SMS_INCOMING:
            strCallResult = mContext.getString( R.string.incomingsms );
            break;

        case SMS_RECEIVE:
        	strCallResult = mContext.getString( R.string.sms );
        	break;

        // Every code without a case, including SMS_OUTGOING_PROCESSING (812), gets the
        // unknown-call label.
        default:
            strCallResult = mContext.getString( R.string.unknowncall );
            break;
        }

        return strCallResult;
    }
}
