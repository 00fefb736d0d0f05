/*
 * Shows the list of languages, two buttons that both call the same translation helper, and a
 * product key form. The form is hidden once the pro check passes. Otherwise the activate button
 * checks activation and network state before passing the trimmed key to LicenseHelper.
 */
package com.zensalin.callrecorder.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.adapter.LanguageAdapter;
import com.zensalin.callrecorder.common.ProVersionChecker;
import com.zensalin.callrecorder.utils.IntentUtils;
import com.zensalin.callrecorder.utils.LicenseHelper;

public class LanguagesFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View currentView = inflater.inflate(R.layout.fragment_languages, container, false);
		// The mistake report and translate buttons both call openTranslation with the same
		// activity, so they behave the same.
		currentView.findViewById(R.id.btn_mistake_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.openTranslation(activity);
			}
		});
		currentView.findViewById(R.id.btn_translate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentUtils.openTranslation(activity);
			}
		});

		ListView listView = currentView.findViewById(R.id.listview_languages);
		LanguageAdapter adapter = new LanguageAdapter(activity);
		listView.setAdapter(adapter);

		View keyLayout = currentView.findViewById(R.id.keyLayout);
		// The key form stays visible only while the pro check fails.
		if (ProVersionChecker.isAppReady()) {
			keyLayout.setVisibility(View.GONE);
		}

		final EditText keyInput = currentView.findViewById(R.id.keyView);
		currentView.findViewById(R.id.activateButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both checks run on each click in this order: an already activated app only gets
				// a warning toast, and with no network the key is not sent.
				if (ProVersionChecker.isAppReady()) {
					Toast.makeText(activity.getApplicationContext(), getString(R.string.warning_activated),
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (!LicenseHelper.isNetworkAvailable(activity)) {
					Toast.makeText(activity, getString(R.string.no_network_connection),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Surrounding spaces are trimmed, and an empty key is still passed on because
				// nothing here checks it.
				String productKey = keyInput.getText().toString().trim();
				LicenseHelper.activateProductKey(activity, productKey);
			}
		});
		return currentView;
	}
}
