/*
 * Caches the views of the buddy list screen: each getter looks up its view by id below the base
 * view on the first call and returns the stored reference on later calls. Since findViewById
 * returns null for an id it cannot find and null is what the getters test for, such a lookup is
 * repeated on every call. Callers get buttons, layouts and the request list without searching the
 * hierarchy again.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.solmetro.gd.R;

/**
 * Holds the root view and the views found so far; it must be built on the inflated screen layout
 * whose ids the getters look up.
 */
class BuddyListScreenWrapper {
    /**
     * Root of the screen; every lookup searches below it.
     */
    private View mBaseView;

    /**
     * Views of the buddy list part: its layout and the buttons for buddy requests, all buddies and
     * online buddies.
     */
    private RelativeLayout mBuddyListLayout;
    private Button mDisplayBuddyRequestList;
    private Button mAllBuddiesButton;
    private Button mOnlineBuddiesButton;

    /**
     * Buttons that switch the screen between contact lists.
     */
    private Button mContactsButton;
    private Button mBWContactsButton;
    private Button mLdapButton;
    private Button mBuddiesButton;

    /**
     * Views of the buddy requests part: its layout, the accept-all and decline-all buttons, and
     * the list of requests.
     */
    private RelativeLayout mBuddyRequestsLayout;
    private Button mAcceptAll;
    private Button mDeclineAll;
    private ListView mBuddyRequestsListView;

    /**
     * Row that holds the accept-all and decline-all buttons.
     */
    private LinearLayout mAcceptDeclineAllLayout;

    public BuddyListScreenWrapper(View aBaseView) {
        mBaseView = aBaseView;
    }

    public Button getButtonDisplayBuddyRequests() {
        // The field stays null until the first successful lookup; from then on findViewById is
        // skipped.
        if (null == mDisplayBuddyRequestList) {
            mDisplayBuddyRequestList = (Button) mBaseView.findViewById(R.id.b_display_buddy_requests);
        }
        return mDisplayBuddyRequestList;
    }

    public RelativeLayout getLayoutBuddyList() {
        if (null == mBuddyListLayout) {
            mBuddyListLayout = (RelativeLayout) mBaseView.findViewById(R.id.rl_buddy_list_layout);
        }
        return mBuddyListLayout;
    }

    public RelativeLayout getLayoutBuddyRequests() {
        if (null == mBuddyRequestsLayout) {
            mBuddyRequestsLayout = (RelativeLayout) mBaseView.findViewById(R.id.rl_buddy_requests_layout);
        }
        return mBuddyRequestsLayout;
    }

    public Button getButtonAcceptAll() {
        if (null == mAcceptAll) {
            mAcceptAll = (Button) mBaseView.findViewById(R.id.buddy_requests_button_acceptAll);
        }
        return mAcceptAll;
    }

    public Button getButtonDeclineAll() {
        if (null == mDeclineAll) {
            mDeclineAll = (Button) mBaseView.findViewById(R.id.buddy_requests_button_declineAll);
        }
        return mDeclineAll;
    }

    public ListView getListBuddyRequests() {
        if (null == mBuddyRequestsListView) {
            mBuddyRequestsListView = (ListView) mBaseView.findViewById(R.id.buddy_requests_lv);
        }
        return mBuddyRequestsListView;
    }

    public LinearLayout getLayoutAcceptDeclineAll() {
        if (null == mAcceptDeclineAllLayout) {
            mAcceptDeclineAllLayout = (LinearLayout) mBaseView.findViewById(R.id.buddy_requests_buttons_ll);
        }
        return mAcceptDeclineAllLayout;
    }

    public Button getAllBuddiesButton() {
        if (null == mAllBuddiesButton) {
            mAllBuddiesButton = (Button) mBaseView.findViewById(R.id.b_display_all_buddies);
        }
        return mAllBuddiesButton;
    }

    public Button getOnlineBuddiesButton() {
        if (null == mOnlineBuddiesButton) {
            mOnlineBuddiesButton = (Button) mBaseView.findViewById(R.id.b_display_online_buddies);
        }
        return mOnlineBuddiesButton;
    }

    public Button getContactsButton() {
        if (null == mContactsButton) {
            mContactsButton = (Button) mBaseView.findViewById(R.id.b_switch_to_contacts);
        }
        return mContactsButton;
    }

    /**
     * The switch-button getters follow the same lazy lookup as the ones above, each with its own
     * id.
     */
    public Button getLdapButton() {
        if (null == mLdapButton) {
            mLdapButton = (Button) mBaseView.findViewById(R.id.b_switch_to_ldap);
        }
        return mLdapButton;
    }
    public Button getBuddiesButton() {
        if (null == mBuddiesButton) {
            mBuddiesButton = (Button) mBaseView.findViewById(R.id.b_switch_to_buddies);
        }
        return mBuddiesButton;
    }
    public Button getBWConntactsButton(){
        if (null == mBWContactsButton) {
            mBWContactsButton = (Button) mBaseView.findViewById(R.id.b_buddies_switch_to_broadworks);
        }
        return mBWContactsButton;
    }
}
