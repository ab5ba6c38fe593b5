package com.lanvino.voip.ui.phone;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SettingsActivityBase;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Full-screen dialog showing the statistics text of the confirmed call, or else of a disconnected
 * or last call. It polls on a Handler only while a call is confirmed.
 */
public class CallStatisticsDialog extends Dialog implements View.OnClickListener {
	private Context mContext;
	private IPhoneUIEvents mPhoneCtrl;
	private CallManager mCallManager;
	private Button mAutoRefreshB;
	private ImageButton mRefreshStatsB;
	private ViewGroup mAutoRefreshContainer;
	private ScrollView mScrollView;
	private TextView mTvCallStatsMessage;
	private TextView mTvCallStatsData;
	private CallStateEnum mCallStateEnum;
	/**
	 * UPDATE_INTERVAL_PEAKS is the actual poll delay; it is divided by intervalMax in onStart when
	 * audio meters are on.
	 */
	private int UPDATE_INTERVAL_STATS = 1000; // 1 second to update stats
	private int UPDATE_INTERVAL_PEAKS = 1000; // 1 second to update peaks
	// If show audio meters capability is selected update more often 
	// based on the value of the refresh rate that is provided by the server
	// (e.g, for refresh rate 2 we need to update twice a second to display the values in synch)
	private int intervalMax = 1; 
	/**
	 * Both counters cycle from 1 to intervalMax. Statistics are fetched only when refreshInterval
	 * is 1, and the call is reselected only when callDataRefreshInterval is 1. With intervalMax 2
	 * they go 1, 2, 1, 2, so every second tick does the work; with 1 they stay at 1.
	 */
	private int refreshInterval = 1;
	private int callDataRefreshInterval = 1;  
	private Handler mUpdateHandler;
	private int mCallID = -1; // call id of the call whose stats are shown
	private boolean autoRefresh = false;
	private boolean inCall = false;
	private boolean showAudioMeters = false;
	private String mCallStatsString;
	private ISettingsUiCtrlActions mSettings;
	
	/**
	 * The context must be a SettingsActivityBase, because the settings are taken from it through a
	 * cast.
	 */
	public CallStatisticsDialog(Context context) {
		super(context, R.style.AppTheme);
		this.mContext = context;
		mSettings = ((SettingsActivityBase)mContext).getUIController().getSettingsUICBase().getUICtrlEvents();
		initialize();
	}
	
	/**
	 * Settings come from the BriaVoipService instance, so that service must already exist.
	 */
	public CallStatisticsDialog(MainActivity context) {
		super(context, R.style.AppTheme);
		this.mContext = (Context)context;
		mSettings = BriaVoipService.Instance().GetUIController().getSettingsUICBase().getUICtrlEvents();
		initialize();
	}
	
	private void initialize() {
		mPhoneCtrl = BriaVoipService.Instance().GetUIController().getPhoneUICBase().getUICtrlEvents();
		this.mCallManager = CallManager.getInstance();
		
		// A window feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.call_statistics);
		mScrollView = (ScrollView)findViewById(R.id.call_statistics_scrollView);
		mTvCallStatsMessage = (TextView)findViewById(R.id.call_statistics_message);
		mTvCallStatsData = (TextView)findViewById(R.id.call_statistics_data);
		// Long statistics lines scroll sideways instead of wrapping.
		mTvCallStatsData.setHorizontallyScrolling(true);
		mTvCallStatsData.setHorizontalScrollBarEnabled(true);
		mTvCallStatsData.setMovementMethod(new ScrollingMovementMethod());
		mRefreshStatsB = (ImageButton)findViewById(R.id.call_statistics_refresh);
		mAutoRefreshB = (Button)findViewById(R.id.call_statistics_auto_refresh);
		mAutoRefreshContainer = (ViewGroup)findViewById(R.id.call_statistics_auto_refresh_container);

		mRefreshStatsB.setOnClickListener(this);
		mAutoRefreshB.setOnClickListener(this);
		Utils.applyFontsToAllChildViews((ViewGroup)findViewById(android.R.id.content),true);
		Utils.applyMonoFontToTextView(mTvCallStatsData);
	}

	
	private void recolorDialog() {
		Set<ColoringData> mColoringConfig = new HashSet<ColoringData>();
		mColoringConfig.add(new ColoringData(R.id.call_statistics_action_bar,	null,ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple));
		mColoringConfig.add(new ColoringData(R.id.call_statistics_title_top,	null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));		
		mColoringConfig.add(new ColoringData(R.id.call_statistics_refresh, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
		ColoringHelper.colorViews((ViewGroup) findViewById(android.R.id.content), mColoringConfig);
	}
	
	// The stats text is currently shown as received, without localization.
	private void localizeCallStats(String statsText){
	}
	
	private void setAutoRefresh(boolean autoRefresh){
		this.autoRefresh = autoRefresh;
		mAutoRefreshB.setBackgroundResource(autoRefresh ? R.drawable.check_box_selected : R.drawable.check_box_unselected);
		mRefreshStatsB.setVisibility(autoRefresh? View.GONE : View.VISIBLE);
	}

	/**
	 * Picks the call to show, updates the text and visibility for the in-call, ended or no-call
	 * state, and schedules the next run only while in call.
	 */
	private void startUpdateProcess() {
		if(callDataRefreshInterval == 1 ) {
			mCallID = -1;
			inCall = false;
			CallData calldata = null;
			CallData callDataInConfirmState = null;
			// A call is in conf state take precedence over a call is disconnected state 
			for (Iterator<CallData> i = mPhoneCtrl.getCallListCopy().iterator(); i.hasNext(); ) {
				CallData call = i.next();
				if (call.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED) {
					callDataInConfirmState = call;
					break;
				} else if (call.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
					calldata = call;
				}
			}
			if( callDataInConfirmState != null) {
				inCall = true;
				calldata = callDataInConfirmState;
			}
			else if (calldata == null) {
				// No call in confirm state or disconnected, get the last call data
				calldata = mPhoneCtrl.getLastCall();
			}
			if(calldata != null) {
				mCallID = calldata.getCallId();
			}
		}
		if(inCall) {
			if(refreshInterval == 1) {
				String callStatsString = mCallManager.getCallStatistics(mCallID);		
				//Do not overwrite the old stats if call stats retrieval us unsuccessful
				mCallStatsString = callStatsString.isEmpty()? mCallStatsString : callStatsString;
				localizeCallStats(mCallStatsString);
				mTvCallStatsData.setText(mCallStatsString);
			}
			// Views are re-laid out only when the state changes, not on every tick.
			if(mCallStateEnum != CallStateEnum.inCall) {
				mRefreshStatsB.setVisibility(View.VISIBLE);
				mAutoRefreshContainer.setVisibility(View.VISIBLE);
				mScrollView.setVisibility(View.VISIBLE);
				mTvCallStatsMessage.setVisibility(View.GONE);
				mCallStateEnum = CallStateEnum.inCall;
			}
			// Refresh the (peak) audio level meter display values 
			// more often (based on the refresh rate value)
			if(autoRefresh) {
				// While auto-refresh is off, refreshInterval is held at 0, so polling ticks fetch
				// no statistics until a button sets it back to 1.
				if(refreshInterval == intervalMax)		           
			    	refreshInterval = 1;
			    else
			    	refreshInterval++;
			}
			else {
				// The count-up of refresh interval will have to start from 0 when auto-refresh is selected again
				refreshInterval = 0;
			}
			// This counter runs even without auto-refresh, so the confirmed call is still
			// re-checked every intervalMax ticks.
			if(callDataRefreshInterval == intervalMax)
				callDataRefreshInterval = 1;
			else 
				callDataRefreshInterval ++;
		}
		else {
			// mCallID is -1 only when no call at all was found.
			if(mCallID >= 0) { // Call has been disconnected
				String callStatsString = mCallManager.getCallStatistics(mCallID);
				mCallStatsString = callStatsString.isEmpty()? mCallStatsString : callStatsString;
				localizeCallStats(mCallStatsString); 
				mTvCallStatsData.setText(mCallStatsString);
				if(mCallStateEnum != CallStateEnum.callEnded) {
					mRefreshStatsB.setVisibility(View.INVISIBLE);
					mAutoRefreshContainer.setVisibility(View.GONE);
					mScrollView.setVisibility(View.VISIBLE);
					mTvCallStatsMessage.setVisibility(View.GONE);
					mCallStateEnum = CallStateEnum.callEnded;
				}
			}
			else {
				// Visibility is switched only on entering this state; the message text is set on
				// every call.
				mTvCallStatsMessage.setText(mContext.getText(R.string.tCallStatNoCallData));
				if(mCallStateEnum != CallStateEnum.noCalls) {
					mRefreshStatsB.setVisibility(View.GONE);
					mAutoRefreshContainer.setVisibility(View.GONE);
					mTvCallStatsData.setVisibility(View.GONE);
					mTvCallStatsMessage.setVisibility(View.VISIBLE);
					mCallStateEnum = CallStateEnum.noCalls;
				}
			}
		}
		mTvCallStatsData.setSelected(true);
		// Once no call is confirmed, nothing more is posted and the view keeps its last state.
		if(inCall) {
			// Schedule the next update only while still in call
			mUpdateHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL_PEAKS); 
		}
	}
	
	// Builds a "tCallStat..." resource key from a stats title and returns its localized string
	private static String translateStatTitles(String message) {
		String replacedMessage;
		if(TextUtils.isEmpty(message))
		{
			replacedMessage = "";
		}
		else {
			String oldstr = "tCallStat";

			String[] set = message.split("\\s");
			for (int i = 0; i < set.length; i++) {
				if (set[i].length() > 0){
					oldstr += set[i].substring(0, 1).toUpperCase() +
							(set[i].length() > 1? set[i].substring(1, set[i].length()).toLowerCase() : "");
				}
				oldstr=oldstr.replaceAll("[^\\w]", "");
			}
			try {
				replacedMessage = Utils.getResourceString(oldstr);
			} catch (Exception ex) {
				replacedMessage = message;
			}
		}
		return replacedMessage;
	}
	

	// Replaces the words of a stats value with their "tCallStatValue..." localized strings
	private static String translateStatValues(String message) {
		String replacedMessage;
		if(message == null)
		{
			replacedMessage = null;
		}
		else if(TextUtils.isEmpty(message))
		{
			replacedMessage = "";
		}
		else {
			
			String allStrings = message.replaceAll("[^a-zA-Z]", "#");
			String []statValueNames = allStrings.split("#");
			replacedMessage = message; 
			for(int i=0; i < statValueNames.length; i++) {
				statValueNames[i] = statValueNames[i].trim();
				if(statValueNames[i].length() > 0) {
					String oldstr = "tCallStatValue";
					String[] set = statValueNames[i].split("\\s+");
					boolean valueEntryFound = false;
					for (int j = 0; j < set.length; j++) {
						if (set[j].length() > 0){
							valueEntryFound = true;
							oldstr += set[j].substring(0, 1).trim().toUpperCase() +
									(set[j].length() > 1? set[j].substring(1, set[j].length()).toLowerCase() : "");
						}
					}
					if(valueEntryFound == false) {
						continue;
					}
					try {
						replacedMessage = replacedMessage.replaceAll("\\b" + Pattern.quote(statValueNames[i]) + "\\b", Utils.getResourceString(oldstr));
					} catch (Exception ignore) {
					}
				}
			}
		}
		return replacedMessage;
	}
	
	@Override
	public void onClick(View v) {
		// The refresh button is hidden while auto-refresh is on, so only the manual mode acts
		// here.
		if(v.getId() == R.id.call_statistics_refresh) {
			if(autoRefresh== false) {
				// The refresh will be done immediately now but the count-up of refresh interval will have to start from 0 (when auto-refresh is selected again) 
				refreshInterval = 1;
				// Also reset call data refresh interval
				callDataRefreshInterval = 1;
				if(inCall == false) { 	
					// Request stats immediately; while in call the scheduled update picks them up.
					startUpdateProcess();
				}
			}
		}
		else if(v.getId() == R.id.call_statistics_auto_refresh){
			setAutoRefresh(!autoRefresh);
			if(autoRefresh) {
				// The refresh will be done immediately now but the count-up of refresh interval will have to start from 0 now - see above
				refreshInterval = 1;
				// Also reset call data refresh interval
				callDataRefreshInterval = 1;
				if(inCall == false) {
					// Request stats immediately; while in call the scheduled update picks them up.
					startUpdateProcess();	
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A fresh Handler is created on each start; onStop removes its callbacks and drops it.
		mUpdateHandler = new Handler();
		refreshInterval = 1; 
		callDataRefreshInterval = 1;
		mCallStateEnum = CallStateEnum.unknown;
		setAutoRefresh(false);
		showAudioMeters = mSettings.getBool(ESetting.FeatureAudioMeters) && mSettings.getBool(ESetting.ShowAudioMeters);
		// Audio meters are always turned off here
		showAudioMeters = false;
		if(showAudioMeters) {
			intervalMax = mSettings.getInt(ESetting.AudioMetersUpdateRate);
			// Determine the update interval for otherwise equal interval display updates
			UPDATE_INTERVAL_PEAKS = UPDATE_INTERVAL_STATS / intervalMax;
		}
		// Set call-auto refresh views initially visible. They will be set visible or invisible
		// depending on the call state once the first update has run.
		mAutoRefreshContainer.setVisibility(View.VISIBLE);
		mScrollView.setVisibility(View.VISIBLE);
		mTvCallStatsData.setVisibility(View.VISIBLE);
		mTvCallStatsMessage.setText("");
		mTvCallStatsMessage.setVisibility(View.GONE);
		// The first update runs 100 ms after start.
		mUpdateHandler.postDelayed(mUpdateRunnable, 100);
		recolorDialog();
	}
	
	@Override
	protected void onStop() {
		// Pending runs must be removed before the handler is dropped, or a queued run would post
		// again.
		mUpdateHandler.removeCallbacks(mUpdateRunnable);
		mUpdateHandler = null;
		super.onStop();
	}
	
	private final Runnable mUpdateRunnable = new Runnable() {
        @Override 
        public void run() {
        	startUpdateProcess();
        }
	};

}
