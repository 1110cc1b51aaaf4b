/*
 * Opened with a data Uri pointing to a database, it lists the accounts found there, each with a
 * checkbox, and imports the checked ones into the app's shared data on confirm. On creation the
 * file is read into a separate AbcbaData instance used only for listing. Confirm imports the
 * selected account ids from the same Uri into _data. Both steps run on a background thread behind
 * a DlgProcessing dialog and return to the UI thread to change views.
 */
package com.vellavel.abcbacore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.gui.ViewEditTitle;
import com.vellavel.abcbacore.receiver.RcvAlarm;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ActImportAccounts extends AbcbaActivity implements ViewEditTitle.OnTitleListener {
	private ViewEditTitle _title;
	private LinearLayout _layoutContent;
	private Uri _path = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_import_accounts);

		// check if application is locked
		if (_app.isLocked() && _app.isLockedInSettings()) {
			AppAbcba.showLockedPage(this);
			finish();
			return;
		}

		Intent intent = this.getIntent();
		_path = intent.getData();
		final AbcbaData data = new AbcbaData(this);

		_layoutContent = (LinearLayout)findViewById(R.id.layoutContent);

		_title = (ViewEditTitle)findViewById(R.id.title);
		_title.setListener(this);

		final DlgProcessing dlgProcessing = new DlgProcessing(this);
		dlgProcessing.setText(R.string.dialogImportingAccounts);
		dlgProcessing.show();
		final ActImportAccounts thisActivity = this;
		new Thread(new Runnable(){
			@Override
			public void run() {
				// attendre l'initialisation du AbcbaData de l'application
				while( !_data.isInitialized() ){
					try {
						synchronized(this) {
							wait(500); // wait 500 milliseconds
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				//copie de la BDD temporaire dans data
				data.copyAndImportFromDb(_path, false, getContentResolver());

				// Views are created and the dialog dismissed on the UI thread.
				thisActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						//creation des composants visuels
						for (Account account : data.getAccounts().getList()){	
							ViewImportAccountItem itemAccount = new ViewImportAccountItem(thisActivity,account);
							_layoutContent.addView(itemAccount);
						}
						// Any exception from dismiss is swallowed, so a dialog whose window is
						// already gone does not end the UI task.
						try{
							dlgProcessing.dismiss();
						} catch (Exception e) {}
					}
				});
			}
		}).start();

	}

	// closes this activity
	@Override
	public void onCancel() {
		this.finish();
	}

	@Override
	public void onConfirm() {
		// check if application is locked
		if (_app.isLocked()) {
			AppAbcba.showLockedPage(this);
			return;
		}
		
		final DlgProcessing dlgProcessing = new DlgProcessing(this);
		dlgProcessing.setText(R.string.dialogImportingAccounts);
		dlgProcessing.show();
		final ActImportAccounts thisActivity = this;
		new Thread(new Runnable(){
			@Override
			public void run() {
				//Ajout au AbcbaData des comptes validés
				Set<UUID> set = new HashSet<UUID>();
				// Every child of the layout was added as a ViewImportAccountItem during loading,
				// which the cast relies on.
				int count = _layoutContent.getChildCount();
				for (int i = 0 ; i < count ; i++){
					ViewImportAccountItem itemAccount = (ViewImportAccountItem)_layoutContent.getChildAt(i);
					if(itemAccount.isChecked()){
						Account account = itemAccount.getAccount();
						// A local account with the same id is removed from the database first, so
						// the imported copy replaces it.
						Account local_account = _data.getAccounts().get(account.getId());
						if( local_account != null )
							local_account.removeFromDb();
						set.add(account.getId());
					}
				}
				_data.saveToDb();
				
				final int importedCount = _data.copyAndImportFromDb(_path, set, true, getContentResolver());
				// The alarm is set only when at least one account was imported.
				if(importedCount > 0)
					RcvAlarm.setAlarm(thisActivity);
				_data.saveToDb();

				thisActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try{
							dlgProcessing.dismiss();
						} catch (Exception e) {}
						String strTxt = getResources().getString(R.string.formatImported);
						Toast.makeText(thisActivity, String.format(strTxt, importedCount), Toast.LENGTH_LONG).show();
						// After the import, shows the account list and closes this screen.
						Intent intent = new Intent(thisActivity, ActAccountList.class);
						thisActivity.startActivity(intent);
						thisActivity.finish();
					}
				});
			}
		}).start();
	}
}
