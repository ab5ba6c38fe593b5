/*
 * Shows the call log as a list under four filter buttons (all, incoming, outgoing, missed) and
 * keeps the list and buttons in step with the log and contacts controllers. A button click stops
 * the adapter's update thread if the filter changes, then sets the new filter on the log
 * controller. As an observer of that controller, the screen gets onChangeCallLogFilterType, which
 * marks calls read for some filters and redraws the buttons through setupFilterButtons. Log and
 * contact change callbacks reach the adapter as notifyDataSetChanged. Observers are attached in
 * the constructor and detached in onDestroy, which also sets mAdapter to null.
 */
package com.lanvino.voip.ui.calllog;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.solmetro.gd.R;

public class CallLogMainScreen extends CallLogBaseScreen implements
		View.OnClickListener, ICommLogUICtrlObserver, IContactsUICtrlObserver {

	private static final String LOG_TAG = "CallLogMainScreen";
	private ListView mListView;
	private CallLogMainScreenAdapter mAdapter;
	/**
	 * Lazily looked-up filter buttons of this screen's layout.
	 */
	private CallLogScreenWrapper _screen;

	public CallLogMainScreen(MainActivity mainActivity) {
		super(mainActivity);

		// The list shows the emptyView_CommLogMainScreen view whenever the adapter has no rows.
		mListView = (ListView) getScreenLayout().findViewById(R.id.lvCL_list);
		mListView.setEmptyView(getScreenLayout().findViewById(R.id.emptyView_CommLogMainScreen));

		_screen = new CallLogScreenWrapper(getScreenLayout());
		// One onClick serves all four buttons and tells them apart by view id.
		_screen.getButtonFilterAll().setOnClickListener(CallLogMainScreen.this);
		_screen.getButtonFilterIn().setOnClickListener(CallLogMainScreen.this);
		_screen.getButtonFilterOut().setOnClickListener(CallLogMainScreen.this);
		_screen.getButtonFilterMissed().setOnClickListener(CallLogMainScreen.this);

		// The adapter also acts as the list's context-menu, item-click and scroll listener, so
		// those events are handled there and not in this screen.
		mAdapter = new CallLogMainScreenAdapter(getMainActivity(), mListView);
		// Registers for contacts and log callbacks; the matching detachObserver calls are in
		// onDestroy.
		getMainActivity().getUIController().getContactsUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getLogUICBase().getObservable().attachObserver(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnCreateContextMenuListener(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnScrollListener(mAdapter);
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}

	/**
	 * Shows aType's button with a pressed drawable and the other three with normal ones; the
	 * missed button uses right-edge drawables and the rest use left-edge ones. Each case also
	 * sends a matching analytics event and refreshes the list. A value matching none of the four
	 * cases changes no background, but recolorTabs still runs. Example: eOut gives All and In
	 * btn_filter_left_normal, Out btn_filter_left_pressed and Missed btn_filter_right_normal.
	 */
	private void setupFilterButtons(ECallLogFilterType aType) {
		switch(aType) {
			case eAll:
				_screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_pressed);
				_screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_normal);
				sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_All);
				mAdapter.notifyDataSetChanged();
				break;
			case eIn:     
				_screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_pressed);
				_screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_normal);
				sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_In);
				mAdapter.notifyDataSetChanged();
				break;
			case eOut:   
				_screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_pressed);
				_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_normal);
				sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Out);
				mAdapter.notifyDataSetChanged();
				break;
			case eMissed:
				_screen.getButtonFilterAll().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterIn().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterOut().setBackgroundResource(R.drawable.btn_filter_left_normal);
				_screen.getButtonFilterMissed().setBackgroundResource(R.drawable.btn_filter_right_pressed);
				sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory_Missed);
				mAdapter.notifyDataSetChanged();
				break;
		}

		recolorTabs();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.commlog_list;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.CommLogMainScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.CallLog;
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		// The filter bar takes ColorFilterBar when the Utils variant check holds and ColorNavBar
		// otherwise; the list always takes ColorSelection.
		if (Utils.isRogersAny()) {
			addColorViewMapping(R.id.call_log_tab_screen_llFilter, null, ESetting.ColorFilterBar);
		}
		else {
			addColorViewMapping(R.id.call_log_tab_screen_llFilter, null, ESetting.ColorNavBar);
		}
		addColorViewMapping(R.id.lvCL_list, null, ESetting.ColorSelection);
	}

	@Override
	public void onCallLogCursorRefreshed() {
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onChangeCallLogFilterType(ECallLogFilterType aType) {
		// Only the all and missed filters mark every entry read; switching to in or out leaves the
		// read state as it is.
		if (aType == ECallLogFilterType.eAll || aType == ECallLogFilterType.eMissed) {
			getCallLogUICtrl().markAllRead();
		}
		
		setupFilterButtons(aType);
	}

	@Override
	public void onClick(View aView) {
		// Each case stops the adapter's update thread only when the clicked filter differs from
		// the current one. Clicking the active button again just sets the same filter without
		// stopping the thread.
		switch (aView.getId()) {
			case R.id.call_log_tab_screen_btnFilterAll:
				if (mCallLogUICtrl.getCallLogFilterType() != ECallLogFilterType.eAll) {
					mAdapter.stopCommLogUpdateThread();
				}
				getCallLogUICtrl().setCallLogFilterType(ECallLogFilterType.eAll);
				break;
				
			case R.id.call_log_tab_screen_btnFilterIn:
				if (mCallLogUICtrl.getCallLogFilterType() != ECallLogFilterType.eIn) {
					mAdapter.stopCommLogUpdateThread();
				}
				getCallLogUICtrl().setCallLogFilterType(ECallLogFilterType.eIn);
				break;
				
			case R.id.call_log_tab_screen_btnFilterOut:
				if (mCallLogUICtrl.getCallLogFilterType() != ECallLogFilterType.eOut) {
					mAdapter.stopCommLogUpdateThread();
				}
				getCallLogUICtrl().setCallLogFilterType(ECallLogFilterType.eOut);
				break;
				
			case R.id.call_log_tab_screen_btnFilterMissed:
				if (mCallLogUICtrl.getCallLogFilterType() != ECallLogFilterType.eMissed) {
					mAdapter.stopCommLogUpdateThread();
				}
				getCallLogUICtrl().setCallLogFilterType(ECallLogFilterType.eMissed);
				break;
		}
	}

	@Override
	public void onContactDeleted() {}

	@Override
	public void onContactListChanged() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onContactsLoaded() {}

	@Override
	protected void onCreate() {
		super.onCreate();

		// Applies the stored filter's button look as soon as the screen is created.
		setupFilterButtons(getCallLogUICtrl().getCallLogFilterType());
	}

	@Override
	protected void onDestroy() {
		// The update thread is stopped before the adapter reference is dropped. After this, any
		// code that reaches mAdapter must handle null, as the delayed runnable in onStart does.
		mAdapter.stopCommLogUpdateThread();
		mAdapter = null;

		getMainActivity().getUIController().getLogUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);

		super.onDestroy();
	}

	@Override
	public void onLogListUpdated() {
		// Entry names are refreshed before the redraw so that the rows show the updated names.
		mAdapter.updateCommLogEntryNames();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onMissedCallListUpdated(int aNewMissedCallsCount) {}

	public void onNewContactAdded(ContactData aContactData) {}

	@Override
	protected void onRestoreScreenState(ScreenState aState) {}

	@Override
	protected void onSaveScreenState(ScreenState aState) {}

	@Override
	protected void onStart() {
		super.onStart();

		// Pending missed calls switch the screen to the missed filter each time it starts.
		if (getCallLogUICtrl().getMissedCallCount() > 0) {
			//activate missed calls because there are new missed calls!
			getCallLogUICtrl().setCallLogFilterType(ECallLogFilterType.eMissed);
		}
		// Marking entries read and sending the access report are handed to
		// Threading.executeOnMainThread as one task; the controller handle is checked for null
		// before marking.
		Threading.executeOnMainThread(new Runnable(){
	        @Override
	        public void run(){
	        	if(getCallLogUICtrl()!=null){
	        		getCallLogUICtrl().markAllRead(); //since user opened this list, all calls are read
	        	}
	        	sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_AccessCallHistory);
	        }
	    });

		// Reads the filter type again, after the possible switch to missed above, and redraws the
		// buttons to match it.
		setupFilterButtons(getCallLogUICtrl().getCallLogFilterType());

		// Ten seconds (10000 ms) after each start, the call list is refreshed and the contact
		// names on entries are updated again. mAdapter is checked because onDestroy may have set
		// it to null by then. The Handler is bound to the looper of the thread running onStart.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Log.e(LOG_TAG, "Runnable");
				getCallLogUICtrl().refreshCallList();
				if(mAdapter!=null) {
					mAdapter.updateCommLogEntryNames();//contact names are updated again
				}
			}
		}, 10000);// to check after specific time period
		
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void recolorTabs() {
		super.recolorTabs();
		// The four filter button ids, in the order All, In, Out, Missed, are coloured as one tab
		// row inside the filter bar container.
		int[] aLeft = { R.id.call_log_tab_screen_btnFilterAll, 
						R.id.call_log_tab_screen_btnFilterIn, 
						R.id.call_log_tab_screen_btnFilterOut, 
						R.id.call_log_tab_screen_btnFilterMissed 
					};
		ColoringHelper.colorTabsRow(aLeft, (ViewGroup) getScreenLayout().findViewById(R.id.call_log_tab_screen_llFilter));
	}
}
