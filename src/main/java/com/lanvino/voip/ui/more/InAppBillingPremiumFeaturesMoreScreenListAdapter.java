/*
 * Builds the list rows for the premium features screen and handles taps and long-press menus on
 * them. synchronizeViewWithData fills the list from the enum values that the screen reports as
 * available. Every ownership check and purchase goes back to the owning screen, so each redraw
 * reflects the current state. A tap buys an unowned feature or shows an already-purchased toast. A
 * long press on an unowned feature offers purchase, and for G.729 also license-key entry.
 */
package com.lanvino.voip.ui.more;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.solmetro.gd.R;

import java.util.ArrayList;

class InAppBillingPremiumFeaturesMoreScreenListAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener
{
    /**
     * Holds the available types in enum declaration order; every list position indexes into it.
     */
    private ArrayList<EInAppBillingPremiumFeaturesMoreScreenItemType> mItems = new ArrayList<EInAppBillingPremiumFeaturesMoreScreenItemType>();
    private MainActivity mMainActivity;
    private InAppBillingPremiumFeaturesMoreScreen mMoreScreen;
    
    public InAppBillingPremiumFeaturesMoreScreenListAdapter(MainActivity aMainActivity, InAppBillingPremiumFeaturesMoreScreen aMoreScreen)
    {
        mMainActivity = aMainActivity;
        mMoreScreen = aMoreScreen;
    }
    
    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself and not the enum value; handlers here read mItems directly.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call and convertView is not used.
        ViewGroup v = (ViewGroup)View.inflate(mMainActivity, R.layout.more_main_screen_inapp_premium_list_item, null);
        
        EInAppBillingPremiumFeaturesMoreScreenItemType item = mItems.get(position);
        ImageView iv = (ImageView)v.findViewById(R.id.iv_MainMoreScreenItem);
        ImageView tick = (ImageView)v.findViewById(R.id.iv_MainMoreScreenItem2);
        iv.setImageResource(item.getImageResId());

        TextView tv = (TextView)v.findViewById(R.id.tv_MainMoreScreenItem);
        tv.setSingleLine(false);
        tv.setText(item.getString());
        
        // An owned row keeps its tick and gets dimmed text. An unowned row hides the tick with
        // INVISIBLE, which keeps its space so the rows still line up.
        if(mMoreScreen.isPurchased(item))
        {
            tv.setTextColor(mMainActivity.getResources().getColor(R.color.neutralDoubleDimmedTextColor));
        }
        else
        {
            tick.setVisibility(View.INVISIBLE);
        }
        
        return v;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // The menu position indexes mItems as it was when the menu was built.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        EInAppBillingPremiumFeaturesMoreScreenItemType element = mItems.get(menuInfo.position);
        
        if(item.getItemId() == R.id.miPremiumPurchase)
        {
            mMoreScreen.purchase(element);
        }
        else if(item.getItemId() == R.id.miPremiumEnterLicenseKey)
        {
            // Only G.729 offers license-key entry, so for any other item this branch does nothing.
            if(element == EInAppBillingPremiumFeaturesMoreScreenItemType.eG729Codec)
            {
                // Opens the license screen in the details container, with a key that carries the
                // G.729 license type and the key-entry screen.
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.LicenseMoreScreen.getScreenID(), ELicenseType.eG729License, EScreen.G729LicenceKey));
            }
        }

        // Returning true marks the click as handled.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        EInAppBillingPremiumFeaturesMoreScreenItemType element = mItems.get(info.position);

        // An owned item adds no entries, so a long press on it offers nothing.
        if(!mMoreScreen.isPurchased(element))
	        switch(element)
	        {
	        case eG729Codec:
	            menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseG729).setOnMenuItemClickListener(this);
	            menu.add(0, R.id.miPremiumEnterLicenseKey, 0, R.string.tEnterLicenceKeyG729).setOnMenuItemClickListener(this);
	            break;
	        case eIMPS:
	            menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseIMPS).setOnMenuItemClickListener(this);
	            break;
	        case eBW:
	            menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseBWFeature).setOnMenuItemClickListener(this);
	            break;
	        case eVideo:
	            menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseVideoFeature).setOnMenuItemClickListener(this);
	            break;
	        case eAMRWB:
	            menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseAMRWB).setOnMenuItemClickListener(this);
	            break;
	        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        EInAppBillingPremiumFeaturesMoreScreenItemType element = mItems.get(position);
        
        if(mMoreScreen.isPurchased(element))
        {
            CustomToast.makeCustText(mMainActivity, R.string.tPremiumFeatureAlreadyPurchased, Toast.LENGTH_LONG).show();
        }
        else
        {
            // Unowned items go straight to purchase, which shows a toast instead when billing is
            // unsupported.
            mMoreScreen.purchase(element);
        }        
    }
    
    /**
     * Clears and refills mItems but does not notify the list; callers must call
     * notifyDataSetChanged. For example, if only FeatureG729 and FeatureVideo are on, mItems
     * becomes those two types in enum declaration order.
     */
    public void synchronizeViewWithData()
    {
        mItems.clear();
        
        for(EInAppBillingPremiumFeaturesMoreScreenItemType item :  EInAppBillingPremiumFeaturesMoreScreenItemType.values())
        {
            if(mMoreScreen.isAvailableForPurchase(item))
            {
                mItems.add(item);   
            }
        }
    }
}
