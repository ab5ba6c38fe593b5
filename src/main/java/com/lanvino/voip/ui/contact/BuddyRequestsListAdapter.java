package com.lanvino.voip.ui.contact;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the pending buddy requests; the accept all and decline all buttons answer every one of
 * them.
 */
class BuddyRequestsListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {

	private MainActivity mMainActivity;
	private IBuddyUICtrlEvents mBuddyUiCtrl;
	private List<BuddyRequest> mRequests = new ArrayList<BuddyRequest>();

	public BuddyRequestsListAdapter(MainActivity mainActivity) {
		mMainActivity = mainActivity;
		mBuddyUiCtrl = mainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
		refreshData();
	}

	public void refreshData() {
		List<BuddyRequest> requests = mBuddyUiCtrl.getBuddyRequestsList();
		mRequests = requests != null ? new ArrayList<BuddyRequest>(requests) : new ArrayList<BuddyRequest>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRequests.size();
	}

	@Override
	public BuddyRequest getItem(int position) {
		return mRequests.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = View.inflate(mMainActivity, R.layout.buddy_list_item_simple, null);
		}
		BuddyRequest request = getItem(position);
		((TextView) view.findViewById(R.id.tv_buddy_first_name)).setText(request.getDisplayName());
		((TextView) view.findViewById(R.id.tv_buddy_last_name)).setText(request.getUri());
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mBuddyUiCtrl.setAllBuddyRequestsSeen();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buddy_requests_button_acceptAll) {
			mBuddyUiCtrl.acceptAllBuddyRequests();
		} else if (v.getId() == R.id.buddy_requests_button_declineAll) {
			mBuddyUiCtrl.declineAllBuddyRequests();
		}
		refreshData();
	}
}
