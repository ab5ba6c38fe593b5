/*
 * Samples a call's audio and video statistics on a java.util.Timer and turns them into quality
 * signals. Each tick in onTimeout fetches video counters into row 1 and audio counters into row 0
 * of rolling ten-entry histories, newest first, through the shared mStat list. The first ten
 * successful audio samples only fill the history and record a baseline. Later samples run
 * checkQuality, which compares the newest entry with the oldest and, when the poor-network feature
 * is on, marks the active call and fires a network-issue event. goodQualityProven measures the
 * audio counters against the baseline, and finishCall stops the timer.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * This class gathers call statistics at a fixed interval
 */
class CallStatHandler implements ITimerTask
{
    private final String LOG_TAG = "CallStatHandler";
    private Timer mOneSecTicker;
    private TimeoutTask mOneSecTimerTask;
    /**
     * Set by checkQuality when the packet count did not move across the window; it starts true, so
     * goodQualityProven returns false until a check has run.
     */
    private boolean mRxPkgCountNotProgressed = true;
    private boolean mTxPkgCountNotProgressed = true;
    /**
     * Positions as read here: 0 TX packets, 1 TX lost, 2 TX reordered, 3 TX jitter, 4 RX packets,
     * 5 RX lost, 6 RX reordered, 7 RX jitter.
     */
    private List<Integer> mStat; // stat value array
    /**
     * Each history holds row 0 for audio and row 1 for video, with column 0 newest and column 9
     * oldest; the packet-count histories are refilled with -1 in the constructor, while the others
     * start at zero.
     */
    private int[][] last10PkgTx;
    private int[][] last10LossTx = new int[2][10];
    private int[][] last10PkgRx = new int[2][10];
    private int[][] last10LossRx;
    private int[][] last10ReorderedRx;
    private int[][] last10ReorderedTx;
    private int mJitterLimit;
    /**
     * Audio counters from the first successful sample; goodQualityProven subtracts them to measure
     * the whole call since then.
     */
    private int mFirstLossRx = 0;
    private int mFirstPkgRx = 0;
    private int mFirstLossTx = 0;
    private int mFirstPkgTx = 0;
    /**
     * Counts down once per successful audio sample; checkQuality starts only at zero, by which
     * time all ten audio slots hold real samples.
     */
    private int mInitCntAud;
    private boolean mRxProcessingStarted = false;
    private boolean mRxVidPkgCountProgressed = false;
    private boolean mRxVidProcessingActive = false;
    private boolean mRxVidProcessingStarted = false;
    private int mCallId;
    /**
     * Successful video fetches; its parity selects which samples report the receiving-video state.
     */
    private int mVideoSampleCnt;
    private CallManager mCallManager;
    private IPhoneCtrlCallStat mPhoneCtrlStat;
    private boolean mFeaturePoorNetworkQuality = true;
    /**
     * Read once in the constructor; when true, the one-second schedule is used and checkQuality
     * reports the audio TX loss percent on every run.
     */
    boolean bShowLossInCall = false;

    // packet loss limitation in percent
    private static final int MAX_PCT_PACKET_LOSS = 5;
    // reordered packet limitation
    private static final int MAX_REORDERED_PACKETS = 2;
    // jitter limitation
    private static final int MAX_JITTER = 200;

    /**
     * Specified call statistic updater
     *
     * @param callId is ID of the call
     * @param iCtrl is the callback interface for statistic events
     */
    public CallStatHandler(final int callId, IPhoneCtrlCallStat iCtrl)
    {
        // Ten audio samples are taken before quality is checked; see onTimeout.
        mInitCntAud = 10;

        mCallId = callId;
        // Without a callback no timer is created and mCallManager stays null, so onTimeout does
        // nothing and finishCall only logs.
        if (iCtrl == null)
        {
            Log.e(LOG_TAG, "phoneCtrl is null");
        }
        else
        {
            mPhoneCtrlStat = iCtrl;
            mStat = new ArrayList<Integer>();
            mOneSecTimerTask = new TimeoutTask(this);
            mOneSecTicker = new Timer("OneSecTicker_" + mCallId);

            Log.d(LOG_TAG, "Initiating call statistic gathering for call ID: " + callId);
            bShowLossInCall = mPhoneCtrlStat.showingPacketLossInfo();
            mCallManager = CallManager.getInstance();

            // Five-second sampling is chosen only for a rated version with loss display off and
            // the poor-network feature off; this path leaves last10PkgTx unallocated.
            if (mPhoneCtrlStat.isThisVersionRated() && !bShowLossInCall && !mFeaturePoorNetworkQuality)
            {
                mOneSecTicker.scheduleAtFixedRate(mOneSecTimerTask, 0, 5000);
            }
            else
            {
                // Packet-count slots start at -1 rather than 0.
                last10PkgTx = new int[2][10];
                for (int i = 0; i < 10; i++)
                {
                    last10PkgTx[0][i] = -1;
                    last10PkgTx[1][i] = -1;
                }

                if (mFeaturePoorNetworkQuality)
                {
                    // Replaces the field-initialized array with -1 slots; the loss and reordering
                    // histories start at zero.
                    last10PkgRx = new int[2][10];
                    for (int i = 0; i < 10; i++)
                    {
                        last10PkgRx[0][i] = -1;
                        last10PkgRx[1][i] = -1;
                    }

                    last10LossRx = new int[2][10];
                    last10ReorderedRx = new int[2][10];
                    last10ReorderedTx = new int[2][10];

                    mJitterLimit = MAX_JITTER;
                }
                // A delay of 0 takes the first sample at once, then one every second at a fixed
                // rate.
                mOneSecTicker.scheduleAtFixedRate(mOneSecTimerTask, 0, 1000);
            }
            mVideoSampleCnt = 0;
        }
    }

    /**
     * Shifts the previous values one position back and stores the newest one first
     *
     * @param stat the original array with previous values
     * @param value is a new value
     */
    private void addNewStatEntry(int[] stat, int value)
    {
        // Copies from the end toward the front so no value is overwritten before it is moved; slot
        // 9 drops out. Example: [5,4,…] with value 6 becomes [6,5,4,…]. The array needs at least
        // ten slots.
        for (int i = 9; i > 0; i--)
        {
            stat[i] = stat[i-1];
        }
        stat[0] = value;
    }

    /**
     * function for calculating percentage
     *
     * @param nominator value of nominator
     * @param denominator value of denominator
     *
     * @return percent value
     */
    private int calculatePercent(int nominator, int denominator)
    {
        int ret;
        // A zero or negative denominator yields -1, which never exceeds the positive limits the
        // callers compare against.
        if (denominator <= 0)
        {
            Log.w(LOG_TAG, "Division by null!");
            ret = -1;
        }
        else
        {
            ret = nominator * 100 / denominator;
            // Rounds up only when the remainder is more than half. Example: 7 of 150 gives 700/150
            // = 4 with remainder 100 > 75, so 5; 1 of 8 gives 12 with remainder 4, not above 4, so
            // it stays 12.
            if (nominator * 100 % denominator > denominator / 2)
            {
                ret++;
            }
        }
        return ret;
    }

    /**
     * function to check the quality parameters
     */
    private void checkQuality(int stream)
    {
        boolean statPositive = true;
        // The window is the newest entry minus the one nine samples older. Example: 1450 now and
        // 1000 nine ticks ago give 450.
        int difTxPkg = last10PkgTx[stream][0] - last10PkgTx[stream][9];
        int difRxPkg = last10PkgRx[stream][0] - last10PkgRx[stream][9];

        if ( mFeaturePoorNetworkQuality || stream == 0 )
        {
            int difRXLoss = last10LossRx[stream][0] - last10LossRx[stream][9];
            // A zero delta means no packets in the window; goodQualityProven reads this flag.
            mRxPkgCountNotProgressed = difRxPkg == 0;

            // Loss is judged only when its delta is between 0 and the packet delta, so a shrinking
            // counter or more losses than packets skips it. Example: 30 lost of 450 gives 7
            // percent, above 5, which fails the check.
            if (difRXLoss >= 0 && difRXLoss <= difRxPkg)
            {
                int RXPct = calculatePercent(difRXLoss, difRxPkg);
                if (RXPct > MAX_PCT_PACKET_LOSS)
                {
                    statPositive = false;

                    Log.d(LOG_TAG, (stream == 0 ? "Audio stream " : "Video stream ")  + " RX  Loss ratio " + RXPct + "%");
                }
            }

            int difTXLoss = last10LossTx[stream][0] - last10LossTx[stream][9];
            mTxPkgCountNotProgressed = difTxPkg == 0;

            if (difTXLoss >= 0 && difTXLoss <= difTxPkg)
            {
                int TXPct = calculatePercent(difTXLoss, difTxPkg);
                // The audio TX percent is sent even when it is within the limit, and it is -1 when
                // no TX packets were counted.
                if (stream == 0 &&  bShowLossInCall)
                    mPhoneCtrlStat.fireCallStatEvent(IPhoneCtrlCallStat.ECallStatEvent.ePacketLossEvent, false, TXPct, mCallId);
                if (TXPct > MAX_PCT_PACKET_LOSS)
                {
                    statPositive = false;
                    Log.d(LOG_TAG, (stream == 0 ? "Audio stream " : "Video stream ")  + " TX  Loss ratio " + TXPct + "%");
                }
            }
        }

        if (mFeaturePoorNetworkQuality)
        {
            // Reordering and jitter are checked only while nothing has failed yet, so at most one
            // failure cause is logged per run.
            if (statPositive)
            {
                int difRxReorderingPkg = last10ReorderedRx[stream][0] - last10ReorderedRx[stream][9];
                if (difRxReorderingPkg >= 0 && difRxReorderingPkg <= difRxPkg)
                {
                    int reorderedRxPct = calculatePercent(difRxReorderingPkg, difRxPkg);

                    if (reorderedRxPct > MAX_REORDERED_PACKETS)
                    {
                        statPositive = false;
                        Log.d(LOG_TAG, (stream == 0 ? "Audio stream " : "Video stream ")  + " RX  reordered ratio " + reorderedRxPct + "%");
                    }
                }
            }
            if (statPositive)
            {
                int difTxReorderingPkg = last10ReorderedTx[stream][0] - last10ReorderedTx[stream][9];
                if (difTxReorderingPkg >= 0 && difTxReorderingPkg <= difTxPkg)
                {
                    int reorderedTxPct = calculatePercent(difTxReorderingPkg, difTxPkg);
                    if (reorderedTxPct > MAX_REORDERED_PACKETS)
                    {
                        statPositive = false;
                        Log.d(LOG_TAG, (stream == 0 ? "Audio stream " : "Video stream ")  + " TX  reordered ratio " + reorderedTxPct + "%");
                    }
                }
            }
            if (statPositive)
            {
                // Jitter is read from the latest values in mStat, not from the ten-sample history.
                int rxJitter = mStat.get(7);
                if (rxJitter > mJitterLimit)
                {
                    statPositive = false;
                    Log.d(LOG_TAG, (stream == 0 ? "Audio stream " : "Video stream ")  + " RX  Jitter " + rxJitter);
                }
            }
            if (statPositive)
            {
                int txJitter = mStat.get(3);
                if (txJitter > mJitterLimit)
                {
                    statPositive = false;
                    Log.d(LOG_TAG, (stream == 0 ? "Audio stream " : "Video stream ")  + " TX  Jitter " + txJitter);
                }
            }

            // This method only ever sets poor network to true, on the call CallManager reports as
            // active.
            if (!statPositive)
            {
                mCallManager.getActiveCall().setPoorNetwork(true);
            }
            // the event flag is set when a network issue was detected
            mPhoneCtrlStat.fireCallStatEvent(IPhoneCtrlCallStat.ECallStatEvent.eNetworkissueEvent, !statPositive, 0, mCallId);
        }
    }

    /**
     * An array of last 10 entries should be updated with new data
     *
     * @param stream is a type of stat - audio or video
     */
    private void fillLastStatData(int stream)
    {
        // Must run after getCallStatistic has filled mStat, since it reads positions 0, 1, 2, 4, 5
        // and 6.
        addNewStatEntry(last10PkgTx[stream], mStat.get(0));
        addNewStatEntry(last10LossTx[stream], mStat.get(1));
        addNewStatEntry(last10PkgRx[stream], mStat.get(4));
        addNewStatEntry(last10LossRx[stream], mStat.get(5));
        addNewStatEntry(last10ReorderedRx[stream], mStat.get(6));
        addNewStatEntry(last10ReorderedTx[stream], mStat.get(2));
    }

    /**
     * function to process a video statistic API method call. Every other sample reports the receiving video state
     */
    private void handleVideoStats()
    {
        // When the video fetch fails, nothing changes, including the sample count.
        if (mCallManager.getCallStatistic(mCallId, mStat, true))
        {
            fillLastStatData(1);
            mVideoSampleCnt++;
            // Progress compares only with the previous sample, so a single tick without new RX
            // video packets marks video inactive.
            mRxVidPkgCountProgressed = (last10PkgRx[1][0] > last10PkgRx[1][1]);
            mRxVidProcessingStarted = mCallManager.getVideoRxProcessed();

            if (mRxVidPkgCountProgressed && mRxVidProcessingStarted)
            {
                mRxVidProcessingActive = true;
            }
            else mRxVidProcessingActive = false;

            // Reports on odd counts (samples 1, 3, 5 and so on), so the state is sent after every
            // other successful fetch.
            if (mVideoSampleCnt%2 != 0)
            {
                mPhoneCtrlStat.updateReceivingVideostate(mCallId, mRxVidProcessingActive);
            }
        }
    }

    /**
     * function to release the call statistic timer
     */
    public void finishCall()
    {
        Log.d(LOG_TAG, "Finishing call statistic gathering for call ID: " + mCallId);
        // Nulling the timer makes a repeat call only log.
        if (mOneSecTicker != null)
        {
            mOneSecTicker.cancel();
            mOneSecTicker.purge();

            mOneSecTicker = null;
            mOneSecTimerTask = null;
        }
    }

    public int getID()
    {
        return mCallId;
    }

    /**
     * function to check whether the call quality was proven to be good
     */
    public boolean goodQualityProven()
    {
        boolean bRet = false;
        Log.d(LOG_TAG, "Code statistics for the call with callID = " + mCallId + ":");
        Log.d(LOG_TAG, "RxPkgCnt/RxPkgLost = " + last10PkgRx[0][0] + "/" + last10LossRx[0][0] + ";   TxPkgCnt/TxPkgLost = " + last10PkgTx[0][0] + "/" + last10LossTx[0][0]);
        // work only with audio statistic
        int difRxPkg = last10PkgRx[0][0] - mFirstPkgRx;
        Log.d(LOG_TAG, "difRxPkg=" + difRxPkg + ", mFirstPkgRx=" + mFirstPkgRx);
        // do/while(false) lets each failed condition break out with bRet still false.
        do
        {
            // At least 1000 RX and 1000 TX audio packets since the baseline are needed; with
            // fewer, the result is false.
            if (difRxPkg >= 1000)
            {
                int difTxPkg = last10PkgTx[0][0] - mFirstPkgTx;
                Log.d(LOG_TAG, "difTxPkg=" + difTxPkg + ", mFirstPkgTx=" + mFirstPkgTx);
                if (last10PkgTx[0][0] - mFirstPkgTx < 1000)
                {
                    Log.d(LOG_TAG, "difTxPkg is less than MIN_COUNT");
                    break;
                }

                // Either flag being true means packets stopped flowing in the latest window.
                if (mRxPkgCountNotProgressed)
                {
                    Log.d(LOG_TAG, "dmRxPkgCountNotProgressed is true");
                    break;
                }

                if (mTxPkgCountNotProgressed)
                {
                    Log.d(LOG_TAG, "mTxPkgCountNotProgressed is true");
                    break;
                }

                int difRxLoss = last10LossRx[0][0] - mFirstLossRx;
                Log.d(LOG_TAG, "difRXLoss=" + difRxLoss + ", mFirstLossRx=" + mFirstLossRx);
                // The limit here is 2 percent, stricter than the per-window 5. Example: 30 lost of
                // 2000 gives 3000/2000 = 1 with remainder 1000, not above 1000, so 1 percent
                // passes.
                int rxPct = calculatePercent(difRxLoss, difRxPkg);
                if (rxPct > 2)
                {
                    Log.d(LOG_TAG, "RxLossRation is bigger than 2%");
                    break;
                }

                int difTxLoss = last10LossTx[0][0] - mFirstLossTx;
                Log.d(LOG_TAG, "difTXLoss=" + difTxLoss + ", mFirstLossTx=" + mFirstLossTx);
                int txPct = calculatePercent(difTxLoss, difTxPkg);
                if (txPct > 2)
                {
                    Log.d(LOG_TAG, "TxLossRation is bigger than 2%");
                    break;
                }
                else
                {
                    bRet = true;
                }
            }
        }while(false);
        return bRet;
    }

    /**
     * function to check is audio processing started
     */
    public boolean isAudioProcessingStarted()
    {
        // Taken from the latest successful audio fetch; false before that.
        return mRxProcessingStarted;
    }

    /**
     * Call statistic timer implementation
     */
    @Override
    public void onTimeout()
    {
        // Null only when the constructor had no callback.
        if (mCallManager != null)
        {
            //clear statistic values from memory
            mStat.clear();
            // Video is fetched first so that, after the audio fetch below, mStat holds the audio
            // sample whose jitter checkQuality reads.
            handleVideoStats();

            //clear statistic values from memory
            mStat.clear();
            if (mCallManager.getCallStatistic(mCallId, mStat, false))
            {
                mRxProcessingStarted = mCallManager.getRxProcessed();
                fillLastStatData(0);

                // check grow up position
                if (mInitCntAud > 0)
                {   // is here still initial position....
                    // The baseline is taken only on the first successful sample, while the counter
                    // is still 10; the next nine only fill the history.
                    if (mInitCntAud == 10)
                    {   // remember initial values
                        mFirstLossRx = mStat.get(5);
                        mFirstPkgRx = mStat.get(4);
                        mFirstLossTx = mStat.get(1);
                        mFirstPkgTx = mStat.get(0);
                    }
                    mInitCntAud--;
                }
                else
                {
                    // From the eleventh successful audio sample on, quality is checked on every
                    // tick.
                    checkQuality(0);
                }
            }
        }
    }

}
