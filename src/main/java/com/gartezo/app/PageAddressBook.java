/*
 * Shows the phone-number rows of the platform contacts provider in a list, filters them by a
 * search box, and offers a context menu to call a number or open PageContactAdder for it. onCreate
 * and later reloads call displayList. It clears the list and starts a background thread that
 * queries the provider, filters each row through addContact into mAddressBookList, and then posts
 * MSG_REFRESHLIST_NEW to mHandler, which rebinds the adapter and dismisses the progress dialog
 * kept on GartezoApp. Typing schedules a debounced MSG_RELOADLIST, and a request that arrives
 * during a load is replayed when the load ends. Calls go through dialogSelectOption, which
 * branches on a NetworkCheck status string to dial with the system dialer or start a call through
 * the Receiver engine.
 */
package com.gartezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;
import com.gartezo.common.AddressBookItem;
import com.gartezo.common.BulletedAddressBookAdapter;
import com.gartezo.common.BulletedContactsListAdapter;
import com.gartezo.common.ContactsListItem;
import com.gartezo.common.HangulUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>PageAddressBook</code> is address book list.
 */
public class PageAddressBook extends Activity
{
    // Message ID
    final int MSG_REFRESHLIST = 1;
    final int MSG_SHOWPROGRESS = 2;
    final int MSG_HIDEPROGRESS = 3;
    final int MSG_RELOADLIST = 4;
    /**
     * Handled by rebinding the adapter and then falling through into the MSG_REFRESHLIST case, so
     * one message both reattaches the filled list and dismisses the progress dialog.
     */
    final int MSG_REFRESHLIST_NEW = 5;

    // Debugging
    public static final String TAG = "PageAddressBook";

    // View
    private ListView mListView;

    // Adapter
    BulletedAddressBookAdapter addressBookAdapter = null;

    // Search Keyword
    private String searchKeyword;

    // Data
    private ArrayList<AddressBookItem> mAddressBookList = new ArrayList<AddressBookItem>();
    private ArrayList<ContactsListItem> mContactsList = new ArrayList<ContactsListItem>();

    /**
     * Static, so it is shared by every instance of this activity. reloadList checks isAlive() on
     * it to decide whether to start a new load or only set bReloadList.
     */
    private static Thread reloadThread = null;
    /**
     * Set when a reload is requested while a load is running. The loading thread clears it and
     * posts MSG_RELOADLIST once after posting its refresh, so any number of requests during one
     * load leads to a single extra reload.
     */
    private static boolean bReloadList = false;

    /**
     * Item ids for the list's context menu, added in onCreateContextMenu and matched in
     * applyMenuChoice.
     */
    public static final int MENU_CALL_ID = 22;
    public static final int MENU_VIEWADDCONTACT_ID = 23;

    // call type
    private int callType = 0;
    // call result
    private boolean callSucceeded = true;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity. The loading thread posts here instead of touching the ListView or the dialog
     * itself.
     */
    Handler mHandler = new Handler()
    {
        public void handleMessage (Message msg)
        {
            Log.v(TAG, "handleMessage(" + msg.what + ")");

            // Only msg.what is used. The "data" bundle that sendMessage attaches is not read by
            // any case.
            switch(msg.what)
            {
                case MSG_REFRESHLIST_NEW:
                    // displayList set the adapter to null before loading. This puts the same
                    // adapter back with the list the loading thread has just filled.
                    addressBookAdapter.setListItems(mAddressBookList);
                    mListView.setAdapter(addressBookAdapter);
                    // falls through to refresh the list
                case MSG_REFRESHLIST:
                    // Any exception from the cast or from notifyDataSetChanged is logged, and the
                    // dialog dismissal below still runs.
                    try {
                        if(mListView.getAdapter() != null)
                            ((BulletedContactsListAdapter)mListView.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(TAG, "handleMessage(1) e=" + e.toString());
                    }

                    // Dismissing and nulling the shared field means the next MSG_SHOWPROGRESS
                    // creates a new dialog instead of finding a stale one.
                    if(GartezoApp.mProgressDialog != null)
                    {
                        GartezoApp.mProgressDialog.dismiss();
                        GartezoApp.mProgressDialog = null;
                    }

                    // Calls the activity's own onResume directly, so Receiver.ResumeCheck runs
                    // again after every list refresh and not only on lifecycle resumes.
                    onResume();
                    break;

                case MSG_SHOWPROGRESS:
                    // The dialog is only created when none exists, so repeated MSG_SHOWPROGRESS
                    // never stacks dialogs. It is held on GartezoApp, so every screen that uses
                    // that field shares it.
                    if(GartezoApp.mProgressDialog == null)
                        GartezoApp.mProgressDialog = ProgressDialog.show(PageAddressBook.this, "", getString(R.string.waitforfewseconds), false);
                    break;

                // Same dismissal as the refresh case, without touching the list.
                case MSG_HIDEPROGRESS:
                    if(GartezoApp.mProgressDialog != null)
                    {
                        GartezoApp.mProgressDialog.dismiss();
                        GartezoApp.mProgressDialog = null;
                    }
                    break;

                // Posted with a delay by the search box watcher, or at once by the loading thread
                // when bReloadList was set.
                case MSG_RELOADLIST:
                    reloadList();
                    break;
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must provide addressbookList and EditText01, since both are looked up right
        // below without null checks.
        setContentView(R.layout.pageaddressbook);

        mListView = (ListView)findViewById(R.id.addressbookList);
        // Lets focusable child views inside each row take focus instead of the row swallowing it.
        mListView.setItemsCanFocus(true);

        // text hint
        EditText textbox = ((EditText) findViewById(R.id.EditText01));
        textbox.setHint(R.string.ContactsSearch);

        // The adapter is given the same mAddressBookList object that displayList clears and the
        // loading thread fills.
        addressBookAdapter = new BulletedAddressBookAdapter(this);
        addressBookAdapter.setListItems(mAddressBookList);
        mListView.setAdapter(addressBookAdapter);

        try
        {
            // text listener
            textbox.addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable s){}
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Fires on every edit, including deletions, so clearing the box also schedules
                    // a reload, and a blank keyword then shows all rows.
                    Log.v(TAG, "prinelio First Char Find");
                    try
                    {
                        // addContact reads this field from the loading thread row by row. A change
                        // during a load applies to the rows not yet read, and the bReloadList
                        // replay then reloads with the final keyword.
                        searchKeyword = s.toString();
                        // Removing the pending reload before scheduling a new one debounces
                        // typing. For example, three keys pressed 500 ms apart cause a single
                        // reload, 2000 ms after the third key.
                        mHandler.removeMessages(MSG_RELOADLIST);
                        mHandler.sendEmptyMessageDelayed(MSG_RELOADLIST, 2000);

                    } catch(Exception e) {
                        Log.e("", e.getMessage(), e);
                    }
                }
            });

            // First load. searchKeyword is still null here, so addContact keeps every row.
            displayList();

        } catch(Exception e) {
            // Exceptions from registering the watcher or from displayList are logged, and setup
            // continues with the click and menu listeners.
            Log.e(TAG, e.getMessage(), e);
        }

        // listener
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // A plain tap only logs. Calling and viewing are reached through the long-press
            // context menu below.
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                  Log.v(TAG, "setOnItemClickListener");
            }
        });

        // menu listener
        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                AdapterView.AdapterContextMenuInfo myMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // The menu position is used directly as an index into mAddressBookList, which
                // holds as long as the adapter shows that list in the same order.
                AddressBookItem itemAddressBook = mAddressBookList.get(myMenuInfo.position);

                menu.setHeaderTitle(itemAddressBook.getName());
                // Both items are handled by onContextItemSelected through applyMenuChoice.
                menu.add(0, MENU_CALL_ID, 0, R.string.btnCall);
                menu.add(0, MENU_VIEWADDCONTACT_ID, 0, R.string.btnViewAddContact);
            }
        });

        // clear focus
        textbox.clearFocus();
    }

    /**
     * Appends one row to contactsList if it passes the search filter, and throws
     * NullPointerException when the list is null. A keyword that is null, empty or only whitespace
     * keeps every row. Otherwise the row is kept when the untrimmed keyword occurs anywhere in the
     * string HangulUtils.getHangulInitialSound returns for the name and keyword, so a keyword with
     * a leading space must match that space too.
     */
    private void addContact(List<AddressBookItem> contactsList, long rowid, String name, String number, int type) throws Exception
    {
        if(contactsList == null)
        {
            throw new NullPointerException("contactList is null.");
        }

        boolean isAdd = false;

        if(searchKeyword != null && !"".equals(searchKeyword.trim()))
        {
            String iniName = HangulUtils.getHangulInitialSound(name,searchKeyword);
            // indexOf is used for matching, so the keyword may match at any position in the
            // converted name, not only at its start.
            if (iniName.indexOf(searchKeyword) >= 0)
            {
                isAdd = true;
            }
        }
        else
        {
            isAdd = true;
        }

        if(isAdd == true)
        {
            // The item keeps the provider's row id, name, number and numeric phone type, which
            // applyMenuChoice later reads back.
            contactsList.add(new AddressBookItem(rowid, name, number, type));
        }

    }

    // post a message to the handler (delay is not used)
    public synchronized void sendMessage(int what, long delay, int iData)
    {
        // With no handler the message is dropped silently.
        if(mHandler != null)
        {
            // iData travels in the bundle under the key "data", and the message is queued at once.
            // The method is synchronized on the activity, so posts from the loading thread and the
            // main thread do not interleave here.
            Bundle bundle = new Bundle();
            Message message = mHandler.obtainMessage();
            message.what = what;
            bundle.putInt("data", iData);
            message.setData(bundle);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Runs on the main thread through MSG_RELOADLIST. While a load is still alive it only sets
     * bReloadList, so two loader threads never fill mAddressBookList at the same time from this
     * path.
     */
    private void reloadList()
    {
        if(reloadThread != null && reloadThread.isAlive() )
        {
            bReloadList = true;
        }
        else
        {
            try
            {
                // Exceptions from starting a load are printed, and the list keeps whatever state
                // displayList left it in.
                displayList();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run on the main thread, because it detaches the adapter and clears the list before
     * starting the loader. MSG_SHOWPROGRESS is only queued, so the dialog appears after this
     * method returns, with the loader possibly already running.
     */
    private void displayList() throws Exception
    {
        sendMessage(MSG_SHOWPROGRESS, 0, 0);

        // Detaching the adapter keeps the ListView from reading mAddressBookList while the loader
        // appends to it. MSG_REFRESHLIST_NEW puts it back.
        mListView.setAdapter(null);
        // Cleared here on the main thread, before the thread starts, so each load appends to an
        // empty list.
        mAddressBookList.clear();

        Log.v(TAG, "moveToNext =11111 ");

        // data loading
        reloadThread = new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // The column order here fixes the cursor indices used below: 0 row id, 1
                    // display name, 2 number, 3 phone type.
                    String[] projection = new String[] {
                            ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE
                        };

                    // Phone rows are queried, so a contact with several numbers gives several list
                    // items. Sorting by display name with localized collation, then by _id, gives
                    // a stable order that filtering keeps.
                    Cursor cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                              projection, null, null, "display_name COLLATE LOCALIZED ASC,_id ASC");

                    // If query returns null, moveToNext throws. The catch below logs it, and
                    // finally still posts the refresh with an empty list.
                    while(cur.moveToNext())
                    {
                        Log.v(TAG, "moveToNext = " + cur.getInt(3));
                        addContact(mAddressBookList, cur.getLong(0), cur.getString(1), cur.getString(2), cur.getInt(3));
                    }
                    cur.close();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "doReloadList() e=" + e.toString());
                }
                finally
                {
                    // In finally, so the adapter is rebound and the progress dialog dismissed
                    // whether the query succeeded or failed.
                    sendMessage(MSG_REFRESHLIST_NEW, 0, 0);
                }

                // Checked only after the refresh is posted, so the replayed reload starts after
                // the current results are shown. It picks up the latest searchKeyword.
                if(bReloadList)
                {
                    bReloadList = false;
                    sendMessage(MSG_RELOADLIST, 0, 0);
                }
            }
        };

        // The loader runs concurrently with the main thread. Everything it changes on screen goes
        // through mHandler.
        reloadThread.start();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // applyMenuChoice returns false on every path, so super.onContextItemSelected is always
        // called as well.
        return applyMenuChoice(item) || super.onContextItemSelected(item);
    }

    private boolean applyMenuChoice(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo myMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Indexes mAddressBookList by the adapter position, the same mapping the menu header used.
        AddressBookItem itemAddressBook = mAddressBookList.get(myMenuInfo.position);

        String strName = itemAddressBook.getName();
        String strNumber = itemAddressBook.getNumber();

        // number filter
        if(strNumber != null)
        {
            // Strips dashes and spaces before the number is dialed or passed on. For example,
            // "12-34 56" becomes "123456". Other characters such as '#' or '+' are kept.
            strNumber = strNumber.replace("-", "");
            strNumber = strNumber.replace(" ", "");
        }

        // The provider's phone type is forwarded unchanged to PageContactAdder as the "phonetype"
        // extra.
        int nType = itemAddressBook.getType();

        switch (item.getItemId())
        {
            case MENU_CALL_ID:
                // When the SIP stack is missing or not registered, a toast is shown and
                // registration is started through StateEvent. The call dialog below is still
                // opened in both cases.
                if(Receiver.getInstance().mSipStack != null)
                {
                    if(!Receiver.getInstance().mSipStack.isRegistered())
                    {
                        Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
                        Receiver.getInstance().StateEvent(0,"startRegisterService");
                    }
                }
                else
                {
                    Receiver.getInstance().displayToast(getString(R.string.login_first), Toast.LENGTH_SHORT);
                    Receiver.getInstance().StateEvent(0,"startRegisterService");
                }

                // The return value of dialogSelectOption is not used here.
                dialogSelectOption(strNumber);
                break;

            case MENU_VIEWADDCONTACT_ID:
                Log.v(TAG, "mnPhoneType1 = " + nType);
                // PageContactAdder receives the name, the cleaned number and the phone type as
                // extras.
                Intent intent = new Intent(this, PageContactAdder.class);
                intent.putExtra("name", strName);
                intent.putExtra("number", strNumber);

                Log.v(TAG, "mnPhoneType Numberr  = " + strNumber);

                intent.putExtra("phonetype", nType);
                startActivity(intent);
                break;

            default :
                break;
        }



        // Returning false lets the default handling run after this method's action.
        return false;
    }

    /**
     * Picks how to place a call to strNumber based on the network status string. It may start the
     * call at once or show one or two dialogs first.
     */
    public boolean dialogSelectOption(final String strNumber)
    {
            // Only the exact strings "0" to "8" choose a branch below. Any other value, or none,
            // skips every branch, and the method just returns callSucceeded.
            NetworkCheck networkCheck = new NetworkCheck();

            String networkStatus = networkCheck.isNetworkChecked(this);

            // mCallDlg carries the call-type choice list, and mWorningDlg carries the yes/no
            // confirmation. Each branch configures them inside its listeners before showing them.
            final AlertDialog.Builder mCallDlg = new AlertDialog.Builder(this);
            final AlertDialog.Builder mWorningDlg = new AlertDialog.Builder(
                    this);

            // "0" and "8" show the same not-in-service toast and place no call.
            if (networkStatus.equals("0"))
            {
                Receiver.getInstance().displayToast(getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
            }
            else if (networkStatus.equals("1"))
            {
                // Choice list for "1": index 0 is a normal call and index 1 is an IP call.
                final String[] items =
                {getString(R.string.AccessCall_Normal),
                        getString(R.string.AccessCall_IPcall)};

                mCallDlg.setTitle(R.string.AccessCall_Choice);

                // Index 1 is shown as checked, but callType stays 0 until the user taps an item.
                // Pressing OK without tapping therefore takes the callType 0 path, which is
                // handled the same as 2.
                mCallDlg.setSingleChoiceItems(items, 1,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {

                                // callType is chosen by comparing the tapped item's text with the
                                // resource strings, so it depends on the labels, not on the
                                // position.
                                if (items[which]
                                        .equalsIgnoreCase(getString(R.string.AccessCall_Normal)))
                                {
                                    callType = 1;
                                }

                                if (items[which]
                                        .equalsIgnoreCase(getString(R.string.AccessCall_IPcall)))
                                {
                                    callType = 2;
                                }

                                Log.i(TAG, "choice" + callType);
                            }
                        })

                        .setPositiveButton(android.R.string.ok,

                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                Log.i(TAG, "==> con : " + callType);
                                // A normal call in this branch first asks for confirmation. Yes
                                // sets AppSettings.m_bLocaloutgoing and dials through the system
                                // dialer.
                                if (callType == 1)
                                {

                                    mWorningDlg
                                            .setTitle(R.string.Notify_Worning)
                                            .setMessage(R.string.AccessCall_worning)
                                            .setPositiveButton(
                                                    android.R.string.yes,
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int whichButton)
                                                        {
                                                            AppSettings.m_bLocaloutgoing = true;
                                                            // '#' is percent-encoded because in a URI it starts
                                                            // a fragment and would be cut from the number. For
                                                            // example, "*12#" becomes "tel:*12%23".
                                                            String strReplaceNumber = strNumber
                                                                    .replaceAll(
                                                                            "#",
                                                                            "%23");
                                                            Intent call = new Intent(
                                                                    Intent.ACTION_CALL,
                                                                    Uri.parse("tel:"
                                                                            + strReplaceNumber));
                                                            startActivity(call);
                                                        }
                                                    })
                                            .setNegativeButton(
                                                    android.R.string.no,
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int whichButton)
                                                        {
                                                            dialog.cancel();
                                                        }
                                                    }).show();

                                }

                                // An IP call or no choice goes to the Receiver engine. A false
                                // return from StartCall records the failure in callSucceeded.
                                if (callType == 2 || callType == 0)
                                {

                                    // StartCall runs only when an engine exists. With no engine
                                    // nothing is dialed and callSucceeded is left as it was.
                                    if (Receiver.getInstance().engine() != null
                                            && Receiver.getInstance().engine()
                                            .StartCall(0, strNumber, false) == false)
                                    {
                                        // Once set false here, callSucceeded is not set back to
                                        // true anywhere in this class, so later calls keep
                                        // returning false.
                                        callSucceeded = false;
                                    }
                                }
                                //Call Type Init
                                callType = 0;
                            }
                        })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener()
                                {
                                    // Cancelling resets callType and opens GartezoApp instead of
                                    // staying on the list.
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                    {
                                        callType = 0;
                                        // Declining the call type starts GartezoApp and resets
                                        // callType so the next dialog starts from the default.
                                        Intent refresh = new Intent(
                                                PageAddressBook.this,
                                                GartezoApp.class);
                                        startActivity(refresh);
                                    }
                                });

                // Non-blocking, so the method goes straight on to the return below.
                mCallDlg.show();

            }
            else if (networkStatus.equals("2"))
            {
                // Same choices as "1", but here a normal call dials the system dialer at once
                // without a warning.
                final String[] items =
                {getString(R.string.AccessCall_Normal),
                        getString(R.string.AccessCall_IPcall)};

                mCallDlg.setTitle(R.string.AccessCall_Choice);

                mCallDlg.setSingleChoiceItems(items, 1,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {

                                if (items[which]
                                        .equalsIgnoreCase(getString(R.string.AccessCall_Normal)))
                                {
                                    callType = 1;
                                }

                                if (items[which]
                                        .equalsIgnoreCase(getString(R.string.AccessCall_IPcall)))
                                {
                                    callType = 2;
                                }

                                Log.i(TAG, "choice" + callType);
                            }
                        })

                        .setPositiveButton(android.R.string.ok,

                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                    {
                                        Log.i(TAG, "==> con : " + callType);
                                        // Normal call: m_bLocaloutgoing is set, '#' is encoded,
                                        // and ACTION_CALL is started directly.
                                        if (callType == 1)
                                        {
                                            AppSettings.m_bLocaloutgoing = true;
                                            String strReplaceNumber = strNumber
                                                    .replaceAll("#", "%23");
                                            Intent call = new Intent(
                                                    Intent.ACTION_CALL,
                                                    Uri.parse("tel:"
                                                            + strReplaceNumber));
                                            startActivity(call);
                                        }

                                        if (callType == 2
                                                || callType == 0)
                                        {

                                            // The preference defaults to true when unset, so the
                                            // mobile warning appears only when use_mobile_alert is
                                            // explicitly false.
                                            if (AppSettings.mSettings
                                                    .getBoolean(
                                                            "use_mobile_alert",
                                                            true) == false)
                                            {
                                                Log.i(TAG,
                                                        "use_mobile_alert : false");
                                                mWorningDlg
                                                        .setTitle(
                                                                R.string.Notify_Worning)
                                                        .setMessage(
                                                                R.string.AccessCall_Mworning)
                                                        .setPositiveButton(
                                                                android.R.string.yes,
                                                                new DialogInterface.OnClickListener()
                                                                {
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int whichButton)
                                                                    {

                                                                        // On yes, the engine call is made. A false return
                                                                        // shows the WrongNumber toast and records the
                                                                        // failure.
                                                                        if (Receiver
                                                                                .getInstance()
                                                                                .engine() != null
                                                                                && Receiver
                                                                                .getInstance()
                                                                                .engine()
                                                                                .StartCall(
                                                                                        0,
                                                                                        strNumber,
                                                                                        false) == false)
                                                                        {
                                                                            Receiver
                                                                                    .getInstance()
                                                                                    .displayToast(
                                                                                            getString(R.string.WrongNumber),
                                                                                            Toast.LENGTH_SHORT);
                                                                            callSucceeded = false;
                                                                        }
                                                                    }
                                                                })
                                                        .setNegativeButton(
                                                                android.R.string.no,
                                                                new DialogInterface.OnClickListener()
                                                                {
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int whichButton)
                                                                    {
                                                                        // Declining the mobile-network warning also goes to
                                                                        // GartezoApp.
                                                                        Intent refresh = new Intent(
                                                                                PageAddressBook.this,
                                                                                GartezoApp.class);
                                                                        startActivity(refresh);
                                                                    }
                                                                }).show();

                                            }
                                            else
                                            {

                                                Log.i(TAG,
                                                        "use_mobile_alert : true");

                                                // With the alert preference on, the engine call is
                                                // placed without a warning dialog.
                                                if (Receiver.getInstance().engine() != null
                                                        && Receiver
                                                        .getInstance()
                                                        .engine()
                                                        .StartCall(0, strNumber, false) == false)
                                                {
                                                    Receiver.getInstance().displayToast(
                                                            getString(R.string.WrongNumber),
                                                            Toast.LENGTH_SHORT);
                                                    callSucceeded = false;
                                                }
                                            }

                                        }
                                        // Reset after handling OK, so the next dialog starts again
                                        // from callType 0.
                                        callType = 0;

                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                    {
                                        // Same cancel handling as in the "1" branch: callType is
                                        // reset and GartezoApp is started.
                                        callType = 0;
                                        Intent refresh = new Intent(
                                                PageAddressBook.this,
                                                GartezoApp.class);
                                        startActivity(refresh);
                                    }
                                });

                mCallDlg.show();

            }
            else if (networkStatus.equals("3"))
            {
                // Three entries, where the second and third have the same text.
                final String[] items =
                {getString(R.string.AccessCall_Normal),
                        getString(R.string.AccessCall_IPcall),
                        getString(R.string.AccessCall_IPcall)};

                mCallDlg.setTitle(R.string.AccessCall_Choice);

                mCallDlg.setSingleChoiceItems(items, 1,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {

                                if (items[which]
                                        .equalsIgnoreCase(getString(R.string.AccessCall_Normal)))
                                {
                                    callType = 1;
                                }

                                // The second and third labels are equal, so both checks below
                                // match for either of those items and the later one wins. For
                                // example, tapping index 1 gives 2 and then 3, so a tap on either
                                // leaves callType 3.
                                if (items[which]
                                        .equalsIgnoreCase(getString(R.string.AccessCall_IPcall)))
                                {
                                    callType = 2;
                                }

                                if (items[which]
                                        .equalsIgnoreCase(getString(R.string.AccessCall_IPcall)))
                                {
                                    callType = 3;
                                }

                                Log.i(TAG, "choice" + callType);
                            }
                        })

                        .setPositiveButton(android.R.string.ok,

                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                Log.i(TAG, "==> con : " + callType);
                                // Normal call: dials through the system dialer without
                                // confirmation, as in "2".
                                if (callType == 1)
                                {
                                    AppSettings.m_bLocaloutgoing = true;
                                    String strReplaceNumber = strNumber
                                            .replaceAll("#", "%23");
                                    Intent call = new Intent(
                                            Intent.ACTION_CALL,
                                            Uri.parse("tel:"
                                                    + strReplaceNumber));
                                    startActivity(call);
                                }

                                if (callType == 2 || callType == 0)
                                {

                                    if (Receiver.getInstance().engine() != null
                                            && Receiver.getInstance().engine()
                                            .StartCall(0, strNumber, false) == false)
                                    {
                                        callSucceeded = false;
                                    }
                                }

                                // callType 3 makes the same engine call as 2 or 0, with failure
                                // recorded the same way and no toast.
                                if (callType == 3)
                                {

                                    if (Receiver.getInstance().engine() != null
                                            && Receiver.getInstance().engine()
                                            .StartCall(0, strNumber, false) == false)
                                    {
                                        callSucceeded = false;
                                    }

                                }
                                callType = 0;
                            }
                        })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                                        int which)
                                    {
                                        callType = 0;
                                        Intent refresh = new Intent(
                                                PageAddressBook.this,
                                                GartezoApp.class);
                                        startActivity(refresh);
                                    }
                                });

                mCallDlg.show();

            }
            else if (networkStatus.equals("4"))
            {
                // "4" offers no choice list. It only asks for confirmation before dialing through
                // the system dialer, and No just closes the dialog.
                mWorningDlg.setTitle(R.string.Notify_Worning)
                        .setMessage(R.string.AccessCall_worning)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton)
                                    {
                                        AppSettings.m_bLocaloutgoing = true;
                                        String strReplaceNumber = strNumber
                                                .replaceAll("#", "%23");
                                        Intent call = new Intent(
                                                Intent.ACTION_CALL,
                                                Uri.parse("tel:"
                                                        + strReplaceNumber));
                                        startActivity(call);
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton)
                                    {
                                        dialog.cancel();
                                    }
                                }).show();
            }

            else if (networkStatus.equals("5"))
            {
                // "5" places the engine call at once, with no dialog, so its result is already in
                // the returned value.
                if (Receiver.getInstance().engine() != null
                        && Receiver.getInstance().engine()
                        .StartCall(0, strNumber, false) == false)
                {
                    callSucceeded = false;
                }
            }
            else if (networkStatus.equals("6"))
            {
                // "6" follows the IP-call path of branch "2" without the choice dialog: it warns
                // only when use_mobile_alert is explicitly false.
                if (AppSettings.mSettings.getBoolean(
                        "use_mobile_alert", true) == false)
                {
                    Log.i(TAG, "use_mobile_alert : false");
                    mWorningDlg
                            .setTitle(R.string.Notify_Worning)
                            .setMessage(R.string.AccessCall_Mworning)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton)
                                        {

                                            if (Receiver.getInstance().engine() != null
                                                    && Receiver.getInstance()
                                                    .engine()
                                                    .StartCall(0,
                                                            strNumber, false) == false)
                                            {
                                                Receiver.getInstance().displayToast(getString(
                                                                R.string.WrongNumber), Toast.LENGTH_SHORT);
                                                callSucceeded = false;
                                            }
                                        }
                                    })
                            .setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton)
                                        {
                                            // Declining here opens GartezoApp. Unlike the choice
                                            // dialogs, this branch has no callType to reset.
                                            Intent refresh = new Intent(
                                                    PageAddressBook.this,
                                                    GartezoApp.class);
                                            startActivity(refresh);
                                        }
                                    }).show();

                }
                else
                {

                    Log.i(TAG, "use_mobile_alert : true");

                    // A direct engine call; a failure shows the WrongNumber toast and sets
                    // callSucceeded to false.
                    if (Receiver.getInstance().engine() != null
                            && Receiver.getInstance().engine()
                            .StartCall(0, strNumber, false) == false)
                    {
                        Receiver.getInstance().displayToast(getString(
                                        R.string.WrongNumber), Toast.LENGTH_SHORT);
                        callSucceeded = false;
                    }
                }
            }
            else if (networkStatus.equals("7"))
            {

                // "7" behaves like "5": an immediate engine call with no dialog and no toast on
                // failure.
                if (Receiver.getInstance().engine() != null
                        && Receiver.getInstance().engine()
                        .StartCall(0, strNumber, false) == false)
                {
                    callSucceeded = false;
                }
            }
            else if (networkStatus.equals("8"))
            {
                // Same toast as "0", and no call is placed.
                Receiver.getInstance().displayToast(
                        getString(R.string.AccessCall_Notservice), Toast.LENGTH_SHORT);
            }

        // The dialogs do not block, so this returns before any button handler runs. The value
        // reflects engine calls made directly in this method and any failure recorded earlier in
        // callSucceeded.
        return callSucceeded;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every lifecycle resume and also after each list refresh, because the handler
        // calls onResume directly.
        Receiver.getInstance().ResumeCheck();
    }
}
