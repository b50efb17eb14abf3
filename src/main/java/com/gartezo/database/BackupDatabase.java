/*
 * Shows a screen whose buttons back up or restore app data as XML files on external storage. Each
 * click first checks that storage is mounted, then starts a background task. User data goes
 * through DataXmlExporter over the shared database from DatabaseManager, and settings go through
 * SettingXmlExporter. The mode is set on the task before execute() and is also passed as the third
 * parameter, so the progress dialog, the background work and the result toast all branch on the
 * same "export" or "import" value. Results reach the user as toasts through Receiver.
 */
package com.gartezo.database;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.gartezo.app.R;
import com.gartezo.app.settings.AppSettings;
import com.gartezo.callmanager.Receiver;

import java.io.IOException;

public class BackupDatabase extends Activity {

	private static final String TAG = "PortDatabase";

	/**
	 * Set at the end of onCreate. Clicks are handled only after onCreate returns, so a settings
	 * import finds it assigned.
	 */
	public AppSettings mAppSetting = null;

	private Button mBtnExportDbToSdButton;
	private Button mBtnExportDbXmlToSdButton;
	private Button mBtnImportDbXmlToSdButton;
	private Button mBtnExportStXmlToSdButton;
	private Button mBtnImportStXmlToSdButton;
	private Button mBtnImportDbFromSdButton;

	public BackupDatabase() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backupdatabase);

		mBtnExportDbXmlToSdButton = (Button) findViewById(R.id.exportdbxmltosdbutton);
		mBtnExportDbXmlToSdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExternalStorageAvail()) {
					// The parameters are the database name, the file name inside the
					// iPECS_Communicator folder, and the mode. On export the first one becomes the
					// database element's name, and import only accepts that same folder name, so
					// the value has to stay "iPECS_Communicator".
					ExportDataAsXmlTask mExportData = new ExportDataAsXmlTask();
					// m_strMethod must be set before execute(). onPreExecute reads it on the UI
					// thread before doInBackground copies the mode from the parameters.
					mExportData.m_strMethod = "export";
					mExportData
							.execute("iPECS_Communicator", "User_Data.xml", "export");
				} else {
					Receiver.getInstance()
							.displayToast(
									"External storage is not available, unable to export data.",
									Toast.LENGTH_SHORT);
				}
			}
		});

		// Import uses the same task class and file name as export, so it reads back the file that
		// the export button writes.
		mBtnImportDbXmlToSdButton = (Button) findViewById(R.id.importdbxmlfromsdbutton);
		mBtnImportDbXmlToSdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExternalStorageAvail()) {
					ExportDataAsXmlTask mExportData = new ExportDataAsXmlTask();
					mExportData.m_strMethod = "import";
					mExportData.execute("iPECS_Communicator", "User_Data.xml",
							"import");
				} else {
					Receiver.getInstance()
							.displayToast(
									"External storage is not available, unable to import data.",
									Toast.LENGTH_SHORT);
				}
			}
		});

		// Settings go to their own file, System_Config.xml, in the same folder as the user data.
		mBtnExportStXmlToSdButton = (Button) findViewById(R.id.exportsettingxmlfromsdbutton);
		mBtnExportStXmlToSdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExternalStorageAvail()) {
					ExportSTDataAsXmlTask mExportData = new ExportSTDataAsXmlTask();
					mExportData.m_strMethod = "export";
					mExportData.execute("iPECS_Communicator",
							"System_Config.xml", "export");
				} else {
					Receiver.getInstance()
							.displayToast(
									"External storage is not available, unable to export data.",
									Toast.LENGTH_SHORT);
				}
			}
		});

		mBtnImportStXmlToSdButton = (Button) findViewById(R.id.importsettingxmlfromsdbutton);
		mBtnImportStXmlToSdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExternalStorageAvail()) {
					ExportSTDataAsXmlTask mExportData = new ExportSTDataAsXmlTask();
					mExportData.m_strMethod = "import";
					mExportData.execute("iPECS_Communicator",
							"System_Config.xml", "import");
				} else {
					Receiver.getInstance()
							.displayToast(
									"External storage is not available, unable to import data.",
									Toast.LENGTH_SHORT);
				}
			}
		});

		mAppSetting = Receiver.getInstance().getAppSetting(this);
	}

	/**
	 * Runs one database XML export or import off the UI thread and shows a progress dialog while
	 * it runs. An AsyncTask can be executed only once, so each click builds a new instance.
	 */
	private class ExportDataAsXmlTask extends AsyncTask<String, Void, String> {

		/**
		 * Created together with the task inside the click handler, on the UI thread, with the
		 * activity as its context.
		 */
		private final ProgressDialog dialog = new ProgressDialog(
				BackupDatabase.this);
		private String m_strMethod = null;

		@Override
		protected void onPreExecute() {
			// There is no null check here. A mode other than export or import shows the dialog
			// with no message text.
			if (m_strMethod.equals("export")) {
				this.dialog.setMessage(getString(R.string.Exporting));
			} else if (m_strMethod.equals("import")) {
				this.dialog.setMessage(getString(R.string.Importing));
			}
			this.dialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String errorMsg = null;
			// The exporter wraps the adapter's database and is built before the parameters are
			// read; both modes use it.
			DataXmlExporter dm = new DataXmlExporter(DatabaseManager.engine(
					null).GetDatabase());
			String exportFileName = new String();
			try {
				String dbName = arg0[0];
				exportFileName = arg0[1];
				// The mode is copied again from the parameters, and onPostExecute reads this copy.
				// AsyncTask makes writes done in doInBackground visible to onPostExecute.
				m_strMethod = arg0[2];

				if (m_strMethod.equals("export")) {
					errorMsg = dm.exportData(dbName, exportFileName);
				} else if (m_strMethod.equals("import")) {
					errorMsg = dm.importData(dbName, exportFileName);
				}

			} catch (IOException e) {
				// importData declares IOException, while exportData returns its errors as strings.
				// Either way the text becomes the failure result.
				Log.e("in BackupDatabase.java ", e.getMessage(), e);
				errorMsg = e.getMessage();
			}

			// A null result means success; any string, whatever its content, means failure.
			return errorMsg;
		}

		@Override
		protected void onPostExecute(String errMsg) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

			Log.e(TAG, "3 package = " + errMsg);

			// The toast text is chosen by mode. With an unknown mode no toast appears for either
			// outcome.
			if (errMsg == null) {
				if (m_strMethod.equals("export")) {
					Receiver.getInstance().displayToast(
							R.string.ExportSuccess, Toast.LENGTH_SHORT);
				} else if (m_strMethod.equals("import")) {
					Receiver.getInstance().displayToast(
							R.string.ImportSuccess, Toast.LENGTH_SHORT);
				}
			} else {
				if (m_strMethod.equals("export")) {
					Receiver.getInstance().displayToast(R.string.ExportFail,
							Toast.LENGTH_SHORT);
				} else if (m_strMethod.equals("import")) {
					Receiver.getInstance().displayToast(R.string.ImportFail,
							Toast.LENGTH_SHORT);

				}
			}
		}
	}

	/**
	 * Follows the same flow as ExportDataAsXmlTask, but for app settings. A successful import also
	 * reapplies the settings and restarts registration.
	 */
	private class ExportSTDataAsXmlTask extends AsyncTask<String, Void, String> {

		private final ProgressDialog dialog = new ProgressDialog(
				BackupDatabase.this);
		private String m_strMethod = null;

		@Override
		protected void onPreExecute() {
			// Unlike the database task, a missing mode is accepted here and shows a fixed message.
			if (m_strMethod == null) {
				this.dialog.setMessage("setting as XML...");
			} else {
				if (m_strMethod.equals("export")) {
					this.dialog.setMessage(getString(R.string.Exporting));
				} else if (m_strMethod.equals("import")) {
					this.dialog.setMessage(getString(R.string.Importing));
				}
			}
			this.dialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String errorMsg = null;
			SettingXmlExporter st = new SettingXmlExporter();
			String exportFileName = new String();

			String dbName = arg0[0];
			exportFileName = arg0[1];
			m_strMethod = arg0[2];

			Log.i(null, "dbName = " + arg0[0] + "FileName = " + arg0[1]
					+ "m_StrMethod = " + arg0[2]);

			if (m_strMethod.equals("export")) {
				errorMsg = st.exportData(dbName, exportFileName);
			} else if (m_strMethod.equals("import")) {
				errorMsg = st.importData(dbName, exportFileName);
				// When an error string comes back, neither the restore nor the registration event
				// runs.
				if (errorMsg != null) {

				} else {
					// This still runs on the background thread. The static SettingXmlExporter.map
					// goes to mAppSetting.restore, and then state event 0 with
					// "startRegisterService" is sent to Receiver.
					mAppSetting.restore(SettingXmlExporter.map);
					Log.i(TAG, "SipList -----4 ");
					Receiver.getInstance().StateEvent(0, "startRegisterService");
					Log.i(TAG, "SipList ----- 5 ");
				}
			}
			return errorMsg;
		}

		@Override
		protected void onPostExecute(String errMsg) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

			Log.e(TAG, "Option = " + errMsg);

			if (errMsg == null) {
				if (m_strMethod.equals("export")) {
					Log.i(TAG, "Button == " + m_strMethod);
					Receiver.getInstance().displayToast(
							R.string.ExportSuccess, Toast.LENGTH_SHORT);
				} else if (m_strMethod.equals("import")) {
					Log.i(TAG, "Button == " + m_strMethod);
					Receiver.getInstance().displayToast(
							R.string.ImportSuccess, Toast.LENGTH_SHORT);
				}
			} else {
				if (m_strMethod.equals("export")) {
					Receiver.getInstance().displayToast(R.string.ExportFail,
							Toast.LENGTH_SHORT);
				} else if (m_strMethod.equals("import")) {
					Receiver.getInstance().displayToast(R.string.ImportFail,
							Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * Returns true only for MEDIA_MOUNTED. A read-only mount returns false, so imports are refused
	 * there as well, even though they only read.
	 */
	private boolean isExternalStorageAvail() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
