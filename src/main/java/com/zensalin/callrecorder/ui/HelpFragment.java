/*
 * Shows the help screen: two buttons hand feedback and the full version off to IntentUtils, and an
 * expandable FAQ list opens a detail screen for the tapped item. Exceptions from the two helpers
 * are printed and reported with a short toast so the fragment keeps running.
 */
package com.zensalin.callrecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.zensalin.automaticcallrecorder.R;
import com.zensalin.callrecorder.HelpDetailActivity;
import com.zensalin.callrecorder.adapter.FaqAdapter;
import com.zensalin.callrecorder.model.FAQ;
import com.zensalin.callrecorder.utils.IntentUtils;

public class HelpFragment extends BaseFragment {

	private ExpandableListView faqList;
	private FaqAdapter faqAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help, container, false);

		view.findViewById(R.id.sendFeedbackButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception from the helper is printed and turned into the app_not_found
				// toast; the full version button below handles failures the same way.
				try {
					IntentUtils.sendFeedback(getActivity());
				}
				catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(activity, getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
				}
			}
		});

		view.findViewById(R.id.getFullVersionButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					IntentUtils.openFullVersion(getActivity());
				}
				catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(activity, getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
				}
			}
		});

		faqList = view.findViewById(R.id.expLv);
		faqAdapter = new FaqAdapter(activity);
		faqList.setAdapter(faqAdapter);

		faqList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View clickedView, int group, int child, long id) {
				// The FAQ at the tapped group and child is passed under the key "faq" for the
				// detail activity to read; returning true marks the click as handled.
				FAQ faq = faqAdapter.getFaq(group, child);
				Intent intent = new Intent(getActivity(), HelpDetailActivity.class);
				intent.putExtra("faq", faq);
				startActivity(intent);
				return true;
			}

		});

		// Opens the first group when the view is shown, which needs the adapter set above.
		faqList.expandGroup(0);
		return view;
	}
}
