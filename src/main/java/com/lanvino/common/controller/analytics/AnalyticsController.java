/*
 * Picks one brand-specific analytics controller at construction and forwards each collected event
 * or data object to it. The brand name from Utils decides which one: a name containing "Rogers"
 * selects RogersAnalyticsController, and any other name selects GenericAnalyticsController. The
 * parent must already supply a settings controller, because it is looked up in the constructor.
 * The chosen delegate never changes for the life of the object.
 */
package com.lanvino.common.controller.analytics;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;
import com.lanvino.common.controller.analytics.rogers.RogersAnalyticsController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Utils;

/**
 * Delegates analytics collection to a brand-specific analytics controller.
 */
public class AnalyticsController extends RCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> implements
		IAnalyticsCtrlActions{

	// fields
	IController mController; // parent controller
	ISettingsCtrlActions mSettingsCtrl; // settings controller

	boolean isRogersBrand = false;
	/**
	 * Set exactly once in the constructor; both collectAnalyticsData overloads depend on it being
	 * non-null.
	 */
	IAnalyticsCtrlActions mRegisteredAnalyticsCtrl;
	
    public AnalyticsController(IController parent) {
    	
	    mController = parent;
	    // get the interface for calling public methods on the settings controller
	    mSettingsCtrl = mController.getSettingsCtrl().getEvents();
	    String brand = Utils.getBrandName();
	    // The match is case-sensitive and looks for a substring, so "Rogers Home" matches but
	    // "rogers" does not; a null brand name throws NullPointerException here.
	    isRogersBrand = brand.contains("Rogers");
	    if(isRogersBrand){
	    	mRegisteredAnalyticsCtrl = new RogersAnalyticsController(mController);
	    }else
	    {
	    	mRegisteredAnalyticsCtrl = new GenericAnalyticsController(mController);
	    }
	}
	
	//---- IAnalyticsCtrlActions  interface ----

	@Override
	public IAnalyticsCtrlActions getEvents() {
		return this;
	}
	
	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents analyticsEvent) {
		
		// Passes the event through unchanged, with no check of its own; the delegate decides what
		// to record.
		mRegisteredAnalyticsCtrl.collectAnalyticsData(analyticsEvent);
	}
	

	//---- RCtrlBase  interface ----
	@Override
	public void shutDown() throws Throwable {
	}


	@Override
	public void collectAnalyticsData(AnalyticsData data) {
		mRegisteredAnalyticsCtrl.collectAnalyticsData(data);
	}

}
