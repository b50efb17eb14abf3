/*
 * Runs the SMS compose screen. It has three fields: a sender number limited to phone characters, a
 * comma-separated recipient list that autocompletes from contact numbers, and a message whose byte
 * limit depends on the registered server name. onCreate loads contact numbers into strListNumber
 * through doReloadList before the adapter is built, then Initialize fills the fields from the
 * launching intent. The send button validates the input and passes the parsed recipients to
 * sendSMS, which sends through the SIP stack's service manager, stores one SMS box row per
 * recipient and finishes. Autocomplete state lives in Receiver's m_nSms* fields and is reset after
 * a send attempt.
 */
package com.gartezo.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.gartezo.callmanager.Receiver;
import com.gartezo.common.ByteLengthFilter;
import com.gartezo.common.HangulUtils;
import com.gartezo.database.DatabaseManager;
import com.gartezo.database.GartezoDbAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageSMSWrite extends Activity{
	private static final String TAG = "PageSMSWrite";
	/**
	 * Used for the send-time length check with every server, and as the counter denominator for
	 * "iPECS-CM".
	 */
	private static final int MAXMESSAGELEN = 100;
	/**
	 * Only appears as the counter denominator for servers other than "iPECS-CM".
	 */
	private static final int MAXMESSAGELEN_LIK = 80;
	private static boolean bReloadList = false;
	private static boolean bReloadListAddr = false;
	private static Thread t = null;
	private static Cursor cursor = null;
	private long mRowId;
	private int m_iCallType;
	ArrayAdapter<String> adapter;
	EditText txtMessage;
	TextView txtMessageLength;
	EditText txtSmsNumFrom;
	MultiAutoCompleteTextView txtSmsNumTo;
	Button btnFindContacts;
	Button btnSendSMS;
	private Handler m_clsHandler = null;
	final int MSG_RELOADLIST = 1;
	ArrayList<strAddrInfo> ListNumber = new ArrayList<strAddrInfo>();
	/**
	 * Backing list of the autocomplete adapter; doReloadList only appends to it.
	 */
	ArrayList<String> strListNumber = new ArrayList<String>();
	boolean m_bOverLengthLimit = false;
	private InputFilter[] mFilter = null;
	
	private int m_iListCount = 0;
	private String m_strFirstNumber = null;
	public String m_strServerName = null;
	private int nCallCount=0;
	/**
	 * Name/value pair type for ListNumber entries.
	 */
	public static  class strAddrInfo {
		public String Name = new String();
		public String Value = new String();
		
		strAddrInfo(String name , String Value){
			Name = name;
			this.Value = Value;
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagesmswrite);
		btnSendSMS = (Button) findViewById(R.id.btnSendSMS);
		txtSmsNumFrom = (EditText) findViewById(R.id.smsNumFrom);
		txtSmsNumTo = (MultiAutoCompleteTextView) findViewById(R.id.search_box);
		txtMessage = (EditText) findViewById(R.id.txtMessage);
		txtMessageLength = (TextView) findViewById(R.id.txtMessageLength);
		
		ImageView ivSmsNumFrom = (ImageView) findViewById(R.id.smsFromImg);
		ivSmsNumFrom.setPadding(8, 0, 8, 0);
		ImageView ivSmsMessgeImg = (ImageView) findViewById(R.id.smsMessgeImg);
		ivSmsMessgeImg.setPadding(8, 0, 8, 0);
		// Must come after the views are found, because doReloadList reads txtSmsNumTo's text and
		// clears its adapter.
		doReloadList();
		
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,strListNumber);
		
		// Takes the server name from the SIP register manager, falling back to "iPECS" when the
		// stack or the name is missing, so m_strServerName is non-null from here on.
		if(Receiver.getInstance().mSipStack != null && Receiver.getInstance().mSipStack.m_clsSipStack.GetRegisterManager().m_strServerName != null)
		{
			m_strServerName = Receiver.getInstance().mSipStack.m_clsSipStack.GetRegisterManager().m_strServerName;
		}
		else{
			m_strServerName = "iPECS";
		}
		InputFilter[] FilterArray;
		if(null == m_strServerName && 0 >= m_strServerName.length() ){
			FilterArray = new InputFilter[]{new ByteLengthFilter(100,"KSC5601")};
			 
		}else{
			// Only "iPECS-CM" gets the 100-byte KSC5601 filter; any other name, including the
			// "iPECS" fallback, gets 80.
			if (m_strServerName.equals("iPECS-CM")) {
				FilterArray = new InputFilter[]{new ByteLengthFilter(100,"KSC5601")};
			}else{
				FilterArray = new InputFilter[]{new ByteLengthFilter(80,"KSC5601")};
			}
		}
		txtMessage.setFilters(FilterArray);
		mFilter = new InputFilter[2];
		// Sender field: at most 60 characters, and the second filter keeps only allowed
		// characters.
		mFilter[0] = new InputFilter.LengthFilter(60);
		mFilter[1] = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				// Returns just the allowed characters of the inserted range, so pasting "12-34"
				// inserts "1234", and input with no allowed character inserts nothing.
				String CHECK = "0123456789#*+";
				String strAvalible = "";
				for (int i = start; i < end; i++) {
					if (CHECK.indexOf(source.charAt(i)) >= 0) {
						strAvalible += source.charAt(i);
					}
				}
				return strAvalible;
			}
		};
		txtSmsNumFrom.setInputType(InputType.TYPE_CLASS_PHONE);
		txtSmsNumFrom.setTextColor(Color.RED);
		txtSmsNumFrom.setFilters(mFilter);
	
		btnSendSMS.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View arg0) {
				// Without a registered stack nothing is sent; the user is told to log in and
				// Receiver is asked to start registration.
				if(Receiver.getInstance().mSipStack == null
					|| !Receiver.getInstance().mSipStack.isRegistered()){
					Receiver.getInstance().displayToast(PageSMSWrite.this.getString(R.string.login_first),Toast.LENGTH_SHORT);
					Receiver.getInstance().StateEvent(0, "startRegisterService");
					return; 
                }
				String strSmsNumFrom = txtSmsNumFrom.getText().toString().trim();
				if(null == txtSmsNumTo || 0 >= txtSmsNumTo.getText().toString().trim().length() ) return;
				// at most 10 recipients (fewer than 10 commas)
				Pattern p = Pattern.compile(",");
				// Commas are counted on the trimmed text, e.g. "101,102,103" has 2; at 10 or more
				// the click returns without any message.
				Matcher m = p.matcher( txtSmsNumTo.getText().toString().trim());
				int start = 0;
				int count = 0;
				while (m.find(start)) {
					 start =  m.end();
					 ++count;
				} 
				if(count >= 10) return;
				boolean bExistTo = true;
				String message = txtMessage.getText().toString();
				  
				// Length comes from HangulUtils.StringLength and is compared with 100 whatever the
				// server name.
				if( HangulUtils.StringLength(message) > MAXMESSAGELEN){
					Receiver.getInstance().displayToast(PageSMSWrite.this.getBaseContext().getResources().getString(R.string.exceedmessagelimit), Toast.LENGTH_SHORT);
					return;
				}
				if(strSmsNumFrom.trim().length() == 0 || !bExistTo){
						Receiver.getInstance().displayToast(PageSMSWrite.this.getBaseContext().getResources().getString(R.string.please_enter_phonenumber), Toast.LENGTH_SHORT);
						return;
				}
				
				else if(message.length()==0)
				{
					Receiver.getInstance().displayToast(PageSMSWrite.this.getBaseContext().getResources().getString(R.string.please_enter_message), Toast.LENGTH_SHORT);
					return;
				}
				if(strSmsNumFrom.length() > 0 && bExistTo && message.length() > 0)
				{
					ArrayList<String> arrTo = new ArrayList<String>();
					// Tokenizes the untrimmed text. CommaTokenizer appends ", " after each pick,
					// so "101, 102, " yields "101", " 102" and " "; the one-character " " stops
					// the loop, and the others are trimmed.
					StringTokenizer st = new StringTokenizer( txtSmsNumTo.getText().toString(), "," );
					Log.v(TAG, "SMS3 ArrTo Data Count = " + st.countTokens());
					while (st.hasMoreTokens()) {
						String strNextNumber = st.nextToken();
						if(strNextNumber == null || strNextNumber.length() == 1 ) break;
						arrTo.add(strNextNumber.trim() );
						Log.v(TAG, "SMS3 ArrTo Data 2 = " + strNextNumber);
					}
					String[] strTo = new String[arrTo.size()];
					strTo = arrTo.toArray(strTo);
			
					// 812 is the same type sendSMS stores, so resending a message opened from the
					// box with that type deletes its old row first.
					if(m_iCallType == 812)
					{
						DatabaseManager.engine(null).deleteSMSBox(mRowId);
					}
					sendSMS(strSmsNumFrom, strTo, message);
				}
			}
		});
		txtSmsNumTo.addTextChangedListener(new TextWatcher() {
		
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		   
			// A one-character deletion is remembered in Receiver so the next matching event is
			// handled below.
			if(before ==1)
			{
				Receiver.getInstance().m_nSmsbefore = before;
			}
			
			if(count != 0){
				
				// An event with the same count and start as the previous one returns before the
				// adapter is touched, after recording before when the last recorded before was 1.
				if(Receiver.getInstance().m_nSmsDigitCount == count && Receiver.getInstance().m_nSmsstart == start)
				{
					if(Receiver.getInstance().m_nSmsbefore !=1)
						return;
					else
					{
						Receiver.getInstance().m_nSmsbefore = before;
						
						if(Receiver.getInstance().m_nSmsDigitCount == count)
							return;
					}
					
				}
		 
				// Records this event and reattaches the adapter with threshold 1, so suggestions
				// appear after one typed character and each comma-separated part is completed
				// separately.
				Receiver.getInstance().m_nSmsDigitCount = count;
				Receiver.getInstance().m_nSmsstart = start;
				txtSmsNumTo.setThreshold(1);
				txtSmsNumTo.setAdapter(adapter);
				txtSmsNumTo.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
				
			}
		   
		}		
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		
		}		
		public void afterTextChanged(Editable arg0) {

		}
		
			});			
		
		
		txtMessage.addTextChangedListener(new TextWatcher() {
			

			public void afterTextChanged(Editable arg0) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Shows used length over the limit on two lines, e.g. "12\n/80" on a non-CM
				// server.
				if(null == m_strServerName && 0 >= m_strServerName.length() ){
					txtMessageLength.setText(String.valueOf(HangulUtils.StringLength(txtMessage.getText().toString() ) ) + "\n/" + String.valueOf(MAXMESSAGELEN));
				}else{
					if (m_strServerName.equals("iPECS-CM")) {
						txtMessageLength.setText(String.valueOf(HangulUtils.StringLength(txtMessage.getText().toString() ) ) + "\n/" + String.valueOf(MAXMESSAGELEN));	
					}else{
						txtMessageLength.setText(String.valueOf(HangulUtils.StringLength(txtMessage.getText().toString() )) + "\n/" + String.valueOf(MAXMESSAGELEN_LIK ));
					}
				}
			}
				
		});
		
		
		
		Log.v(TAG,"SMS1 6");
		// Runs after both watchers are attached, so text appended from the intent updates the
		// counter and sets up autocomplete.
		Initialize( getIntent() );
		Log.v(TAG,"SMS1 7");
		PageSMSBox.m_bShowWriter = true;
		// MSG_RELOADLIST reruns doReloadList on the UI thread.
		m_clsHandler = new Handler(){			// PageSMSWrite Handler
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case MSG_RELOADLIST:
					Log.i(TAG, "SMS1 MSG_RELOADLIST");
					doReloadList();
						break;
				}
			}
		};
	}
	/**
	 * Left empty, so a new intent for an existing instance does not refill the fields.
	 */
	@Override
    public void onNewIntent(Intent newIntent) {
	}
		
		
	/**
	 * Prefills the sender with the setup's m_strSmsId. rowid and calltype default to 0, and the
	 * intent's number is used only if every character is allowed; focus goes to the message when a
	 * number was given, otherwise to the recipients.
	 */
	private void Initialize(Intent intent) {
		RemoveSmsTo(false);
		txtSmsNumFrom.setText(null);
		AddSmsTo();
		if(Receiver.getInstance().engine() != null) txtSmsNumFrom.append(Receiver.getInstance().engine().m_clsSetup.m_strSmsId);
		mRowId = intent.getLongExtra("rowid", 0l);
		m_iCallType = intent.getIntExtra("calltype", 0);
		String strNumber = intent.getStringExtra("number");
		if( strNumber != null){
			String CHECK = "0123456789#*+";
			for(int i = 0; i < strNumber.length(); ++i){
				// E.g. "010-1234" contains '-', so the number is dropped and focus goes to the
				// recipient field.
				if(CHECK.indexOf(strNumber.charAt(i)) < 0){
					strNumber = null;
					break;
				}
			}
		}
		if(strNumber != null && strNumber.length() > 0){
			txtSmsNumTo.append(intent.getStringExtra("number"));
			txtMessage.requestFocus();	
		}
		else{
			txtSmsNumTo.requestFocus();
		}
		if( intent.getStringExtra("contents") != null && intent.getStringExtra("contents").length() > 0)
			txtMessage.append(intent.getStringExtra("contents"));
	}
	private void sendSMS(String strFrom, String[] strTo, String message) {
		
		Log.v(TAG, "SMS sendSMS");
		int iSmsId = 0;
		if(Receiver.getInstance().engine() != null){
			// Exact string comparison of every pair: "101" twice is rejected, but "101" and "0101"
			// both pass.
			for( int i = 0; i < strTo.length; ++i){
				Log.v(TAG, "SMS3 strTo = " + strTo[i]);
				for(int j = 0; j < strTo.length; ++j){
					if(i != j && strTo[i].equals(strTo[j])){
						Receiver.getInstance().displayToast(getString(R.string.duplicated_number),Toast.LENGTH_SHORT);					
						return;
					}
				}
					
			}
			if(Receiver.getInstance().engine() != null){
				Log.v(TAG, "SMS sendSMS Start if (Receiver.getInstance().engine() != null)");
				// The stack takes the response under the service manager's lock: holding it until the
				// rows are saved makes a 200 that comes at once wait for them.
				synchronized (Receiver.getInstance().engine().m_clsSipStack.GetServiceManager()) {
				// SendSms returns a key, or null on failure; the key is saved with every row so
				// the rows match this send.
				String strKey = Receiver.getInstance().engine().m_clsSipStack.GetServiceManager().SendSms(iSmsId, strFrom, strTo, message);
				if(strKey != null){
					Log.v(TAG, "SMS sendSMS if (strKey != null)");
					Log.v(TAG, "SMS sendSMS strTo = " + strTo);
			
					// All rows share one Date and type 812 and are inserted under mLockSMSBox.
					synchronized (DatabaseManager.engine(null).mLockSMSBox) {
						Receiver.getInstance().displayToast(this.getBaseContext().getResources().getString(R.string.sms_was_sent),Toast.LENGTH_SHORT);
						PageSMSBox.m_bShowWriter = false;
						Date date = new Date();
						for(int i = 0; i < strTo.length; ++i){
							int iRow = (int) DatabaseManager.engine(null).insertSMSBox(strTo[i], "", date, message, 812, 0, strKey);
							if(iSmsId == 0) iSmsId = iRow;	
						}
					}
					// Finishes only on success; on failure the screen stays open for another try.
					finish();
				}
				else{
					Receiver.getInstance().displayToast(getString(R.string.sms_failedtosend),Toast.LENGTH_SHORT);
				}	
				}
				// Clears the autocomplete state kept in Receiver whether or not the send
				// succeeded.
				Receiver.getInstance().m_nSmsDigitCount = 0;
				Receiver.getInstance().m_nSmsbefore = 0;
				Receiver.getInstance().m_nSmsstart = 0;
				Log.v(TAG, "SMS sendSMS End");	
			}	
		}
		
	}
	
	private void AddSmsTo() {
	}
	private void RemoveSmsTo(boolean bCheckLength) {
		if(txtSmsNumTo != null){
			txtSmsNumTo.getText().toString().length();
		}
	}
	public void onResume() {
		super.onResume();
		// Runs Receiver's resume check each time the screen comes back to the front.
		Receiver.getInstance().ResumeCheck();
	}
	public void onDestroy() {
		super.onDestroy();
		
	}
	public void onBackPressed() {
		// Tells PageSMSBox the writer is closed before leaving.
		PageSMSBox.m_bShowWriter = false;
		super.onBackPressed();
	}
	/**
	 * Reads every contact's four number columns into strListNumber. Any exception, such as a null
	 * number value, is logged and swallowed, keeping the numbers added so far. The adapter is
	 * detached here and reattached by the recipient watcher on the next typed change.
	 */
	private synchronized void doReloadList() {
		GartezoDbAdapter.m_bChangedCallLog1 = false;
		txtSmsNumTo.setAdapter(null);
		Log.v(TAG, "SMS3 doReloadList 1");
		try {
			Log.v(TAG, "SMS3 doReloadList 2");
			m_iListCount = 0;
			String strDigits = txtSmsNumTo.getText().toString();
			cursor = DatabaseManager.engine(this).fetchAllContacts();
			if (cursor == null) 	{
				Log.v(TAG, "SMS3 doReloadList 3");
				return;
			}
			Log.v(TAG, "SMS3 doReloadList 4 = " + strDigits);
			// The cursor is registered with the activity and also closed explicitly after the
			// loop.
			startManagingCursor(cursor);
			int colRowId = cursor.getColumnIndex("_id");
			int colDisplayName = cursor.getColumnIndex("account_name");
			int colNumber1 = cursor.getColumnIndex("number1");
			int colNumber2 = cursor.getColumnIndex("number2");
			int colNumber3 = cursor.getColumnIndex("number3");
			int colNumber4 = cursor.getColumnIndex("number4");
			if (cursor.moveToFirst()) {
				while(true){
					String[] strNumber = new String[4];
					cursor.getLong(colRowId);
					cursor.getString(colDisplayName);
					strNumber[0] = cursor.getString(colNumber1);
					strNumber[1] = cursor.getString(colNumber2);
					strNumber[2] = cursor.getString(colNumber3);
					strNumber[3] = cursor.getString(colNumber4);
					
					// collect every contact number longer than two digits for autocomplete
					if(strNumber[0].length() > 2)	strListNumber.add(strNumber[0]);
					if(strNumber[1].length() > 2)	strListNumber.add(strNumber[1]);
					if(strNumber[2].length() > 2)	strListNumber.add(strNumber[2]);
					if(strNumber[3].length() > 2)	strListNumber.add(strNumber[3]);
					
					if (! cursor.moveToNext() || m_iListCount >= 256) break;
				}		
			}
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}	
		} catch (Exception e) {
			Log.e(TAG, "doReloadList() e=" + e.toString());
		} finally {
			Log.v(TAG, "<-- doReloadList()");
		}
		Log.e(TAG, "Address1 m_iListCount() e=" + m_iListCount);
	}
}
