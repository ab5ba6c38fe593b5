/*
 * Dialog that lets the user choose an existing contact to receive a number. Text typed in the
 * search box is trimmed and passed to the adapter's filter, and the empty-list message changes
 * depending on whether the box is empty. As an observer of the contacts controller, it reruns the
 * current filter when contacts load or change. Tapping a row gets the contact's full data in the
 * way its type needs, passes it with mNumber to the callback, and closes the dialog.
 */
package com.lanvino.voip.ui.contact;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsAddToExisting extends Dialog implements AdapterView.OnItemClickListener, IContactsUICtrlObserver {
    private ContactTabScreenListAdapter mAdapter = null;
    private ListView mContactList;
    private EditText mSearch;
    private TextView mEmptyList;
    private String mFilter;
    private IContactsAddToExistingCallback mCallback;
    private IContactsUICtrlEvents mContactUIEvents;
    private String mNumber;
    private MainActivity mMainActivity;
    /**
     * Tracks whether this dialog is registered as an observer, so onStart does not attach it a
     * second time.
     */
    private boolean mObserverAttached = false;


    /**
     * The adapter is created first because the list view is given it below; the constructor also
     * fills the adapter with every contact.
     */
    public ContactsAddToExisting(MainActivity iActivity, IContactsAddToExistingCallback iCallback, String iNumber, int theme) {
        super(iActivity, theme);
        mCallback = iCallback;
        mContactUIEvents = iActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mNumber = iNumber;
        mAdapter = new ContactTabScreenListAdapter(iActivity);
        setTitle(R.string.updateExistingLogContactDetails);
        setContentView(R.layout.contacts_list);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mSearch = (EditText)findViewById(R.id.et_cl_search);
        mSearch.addTextChangedListener(mFilterTextWatcher);

        // Copy and paste are blocked on the search box only when Utils.isGoodDynamicsBuild() and
        // MdmUtils.isDataLeakagePolicyEnforced() are both true.
        if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
            MdmUtils.blockCopyPasteOnEditText(mSearch);
        }

        mContactList = (ListView) findViewById(R.id.contact_list);
        mContactList.setOnItemClickListener(this);
        mContactList.setAdapter(mAdapter);

        mEmptyList = (TextView) findViewById(R.id.tv_cl_empty);
        // The empty view shows whenever the adapter has no rows, whether there are no contacts at
        // all or no matches.
        mContactList.setEmptyView(mEmptyList);

        ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);

        List<ColoringData> coloringData = new ArrayList<ColoringData>();
        // Applies the ColorSelection setting in Simple mode only to the contact list view.
        coloringData.add( new ColoringData(R.id.contact_list, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
        
        ColoringHelper.colorViews(vg, coloringData);

        Utils.applyFontsToAllChildViews(vg, true);

        mMainActivity = iActivity;
        // Attached here and in onStart, detached in onStop, so list updates arrive only while the
        // dialog is running.
        mMainActivity.getUIController().getContactsUICBase().getObservable().attachObserver(this);
        mObserverAttached = true;
    }

    TextWatcher mFilterTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The filter is trimmed, so "  ann " filters on "ann".
            filter(s.toString().trim());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The message is chosen from the raw box length, not the trimmed filter: a box holding only
     * two spaces gives filter "" so every contact shows, yet the no-matches text is set.
     */
    protected void filter(String iFilter) {
        mFilter = iFilter;
        mAdapter.filterContactsForAddToExisting(mFilter);

        if (mSearch.length() == 0) {
            mEmptyList.setText(R.string.cl_warning_no_contacts);
        } else {
            mEmptyList.setText(R.string.cl_warning_no_matches);
        }
    }

    @Override
    public void onContactDeleted() {
    }

    @Override
    public void onContactListChanged() {
        // mFilter is null until the first filter call; the adapter treats null like a blank filter
        // and shows every contact.
        filter(mFilter);
    }

    @Override
    public void onContactsLoaded() {
        filter( mFilter);
    }

    @Override
    public void onItemClick(AdapterView<?> iParent, View iView, int iPos, long id) {
        // The item comes from the adapter's current, possibly filtered, list, so the position
        // matches what the user sees.
        ContactData cd = (ContactData)iParent.getAdapter().getItem(iPos);
        int contactID = cd.getId();

        ContactFullInfo data = null;

        // Facebook-only contacts are wrapped directly; merged ones and plain local ones are looked
        // up in the controller, the latter by id.
        if(cd.isFacebookOnly()) {
            data = new ContactFullInfo(cd);
        } else if(cd.isFacebookMerged()) {
            data = mContactUIEvents.getFullDataForFbMergedContact(cd);
        } else {
            data = mContactUIEvents.getFullContactData(contactID);
        }

        // When no data is found the callback is skipped, but the dialog still closes.
        if(data != null) {
            mCallback.onExistingContactSelected(data, mNumber);
        }

        dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mObserverAttached) {
            mMainActivity.getUIController().getContactsUICBase().getObservable().attachObserver(this);
            mObserverAttached = true;
        }
    }

    @Override
    public void onStop() {
        // Detaching here lets onStart reattach when the dialog starts again.
        mMainActivity.getUIController().getContactsUICBase().getObservable().detachObserver(this);
        mObserverAttached = false;
    }

    @Override
    public void show() {
        // Every showing resets the list to all contacts before the dialog appears.
        filter("");
        super.show();
    }
}
