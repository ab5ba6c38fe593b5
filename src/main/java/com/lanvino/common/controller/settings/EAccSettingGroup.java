/*
 * Lists the groups that account settings are filed under; each EAccSetting constant names one of
 * these.
 */
package com.lanvino.common.controller.settings;

public enum EAccSettingGroup {
	
	General( null ),
	UserSettings( null ),
	CallSettings( null ),
	ServerSettings( null ),
	AdditionalSettings( null ),
	TraversalSettings( null ),
	MediaTraversalSettings( null ),
	TransportSettings( null ),
	SipRegistration( null ),
	UriFormat( null ),
	DtmfSettings( null ),
	KeepAlive( null ),
	VideoCalls(null ),
	SmsAndPresence( null ),
	XmppSettings( null ),
	BroadWorksSettings( null ),
	DialPlanSettings( null ),
	BrandSpecific( null ),
	GenbandSpecific( null ),
	Voicemail( null ),
	ContactDiscovery( null ),
	IMAPSync( null ),
	Push( null ),
	Other( null )
	;

	/**
	 * Every constant is built with a null parent, so the groups form a flat list.
	 */
	private EAccSettingGroup mParent;

	EAccSettingGroup(EAccSettingGroup pParent) {
		mParent = pParent;
	}
	
}
