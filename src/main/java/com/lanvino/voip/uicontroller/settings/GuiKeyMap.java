/*
 * Builds a fixed tree of settings-screen keys, each identified by a string resource id, and
 * answers lookups into it by id, by short name, by resolved preference string and by key type. The
 * constructor runs three passes. The first registers every key with its type, its parent group and
 * an optional bound setting. The second resolves each id through the Context's resources to set a
 * preference string and a derived short name. The third files each key into a per-type list and
 * attaches it to its parent as a key or a subgroup. Root queries return the parentless keys of one
 * group type and one pref type, with groups placed first.
 */
package com.lanvino.voip.uicontroller.settings;

import android.content.Context;
import android.content.res.Resources;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.IGuiGroupKey;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

/**
 * All four indexes are filled inside the constructor and only read by the public methods, so the
 * key set cannot change after construction.
 */
public class GuiKeyMap implements IGuiKeyMap{

	
	/**
	 * Primary index from string resource id to key, and the only source walked by the later two
	 * passes. A key that never gets put here receives no name, no type-list entry and no link to
	 * its own parent. Other keys can still name it as their group.
	 */
	private HashMap<Integer, IGuiKey> mGuiKeys = new HashMap<Integer, IGuiKey>();
	/**
	 * Maps the short name derived in initGuiKeysStr to its key. If two keys end up with the same
	 * name, the one visited later while iterating mGuiKeys stays.
	 */
	private HashMap<String, IGuiKey> mGuiKeysName = new HashMap<String, IGuiKey>();
	/**
	 * Maps the full resolved resource string to its key. Equal strings follow the same rule: the
	 * key visited later replaces the earlier one.
	 */
	private HashMap<String, IGuiKey> mGuiKeysPrefName = new HashMap<String, IGuiKey>();
	/**
	 * Holds keys grouped by EGuiKeyType. A type gets a list only when the first key of that type
	 * is seen in initGuiKeyGroups, so a type with no registered keys has no entry at all. A lookup
	 * for that type yields null rather than an empty list.
	 */
	private EnumMap<EGuiKeyType, List<IGuiKey>> mGuiKeysByType = new EnumMap<EGuiKeyType, List<IGuiKey>>(EGuiKeyType.class);
	/**
	 * Used only to reach Resources while resolving names, but it stays referenced for as long as
	 * this object lives.
	 */
	private Context mContext;
	
	/**
	 * The three calls must stay in this order. The name and grouping passes both iterate mGuiKeys,
	 * so every key has to be registered before either runs. mContext must also be set before
	 * initGuiKeysStr reads resources. A registered id with no string resource makes construction
	 * fail, because getString throws.
	 */
	public GuiKeyMap(Context context)
	{
		mContext = context;
		initGuiKeys();
		initGuiKeysStr();
		initGuiKeyGroups();
	}
	
	/**
	 * Stores the key under getId(). A second key with an id already present replaces the first
	 * one, and the replaced key then takes part in neither the naming pass nor the grouping pass.
	 */
	private void addGuiKey(IGuiKey key)
	{
		mGuiKeys.put(key.getId(), key);
	}
	

	/**
	 * Returns, in input order, only the keys whose getGroup() is null, which are the tops of the
	 * tree for the given keys. An empty array gives an empty list. The callers always pass arrays
	 * from getGuiKeysByType, which never returns null.
	 */
	private ArrayList<IGuiKey> getRoots(IGuiKey []keys){
		ArrayList<IGuiKey> list = new ArrayList<IGuiKey>();
		for(IGuiKey key : keys){
			if(key.getGroup() == null)
				list.add(key);
		}
		return list;
	}

	/**
	 * Walks every registered key once. It adds the key to the list for its type and, when the key
	 * has a parent, hands it to that parent. HashMap iteration order is unspecified, so the order
	 * in which keys reach each type list, and each parent's addKey or addSubgroup, follows the map
	 * rather than the order of the addGuiKey calls.
	 */
	private void initGuiKeyGroups(){
		
		for(IGuiKey key : mGuiKeys.values()){
			
			// Adding keys to specific list by type
			List<IGuiKey> list = mGuiKeysByType.get(key.getType());
			// The first key of a type creates and stores the list. Later keys of that type append
			// to the same list object.
			if(list == null)
			{
				list = new ArrayList<IGuiKey>();
				mGuiKeysByType.put(key.getType(), list);
			}
			// Each registered key appears in exactly one type list, because every key has a single
			// type and mGuiKeys holds each id once.
			list.add(key);
			
			// Adding keys and subgroups into their parent groups
			IGuiGroupKey group =  key.getGroup();
			// A null group marks a root. Roots are attached to nothing here, and getRoots finds
			// them later by the same null test.
			if(group != null)
			{
				// This cast requires every parent to be a GuiGroupKey instance. A parent of any
				// other IGuiGroupKey implementation would throw ClassCastException during
				// construction.
				GuiGroupKey parent  = (GuiGroupKey)group;
				// A key that is itself a group becomes a subgroup of its parent. This rebuilds
				// nesting such as root, extras, advanced, additional one link at a time. Plain
				// keys go into the parent's key collection instead.
				if(key instanceof IGuiGroupKey)
				{
					parent.addSubgroup((IGuiGroupKey) key);
				}
				else
				{
					parent.addKey(key);
				}
			}
		}
	}

    /**
     * Declares the whole tree. A group has to be constructed before any key that names it as
     * parent, because the parent reference is passed to the constructor. The addGuiKey calls can
     * come in any order, since parent links and type lists are only built after this method
     * returns. Leaf keys take an optional fourth argument binding them to a setting: EAccSetting
     * in the account section and ESetting in the global section.
     */
    private void initGuiKeys()
	{
		//1st level 
		addGuiKey(new GuiKey(R.string.Accounts_GuiKey, EGuiKeyType.Other, null));
		// These first-level keys use type Other and no parent. Neither getAccountRoots nor
		// getGlobalRoots returns them; they are reached by id, by name, by preference string, or
		// through getGuiKeysByType with Other.
		addGuiKey(new GuiKey(R.string.PremiumFeatures_GuiKey, EGuiKeyType.Other, null));
		addGuiKey(new GuiKey(R.string.Help_GuiKey, EGuiKeyType.Other, null));
		
		// First level for Account Related Settings
		GuiGroupKey ACC_RootAccountScreen = new GuiGroupKey(R.string.RootAccountPrefScreen_PrefKey, EGuiKeyType.AccountRelatedGroupKey, null);

		//2nd level for Account Related Settings
		GuiGroupKey ACC_UserDetails = new GuiGroupKey(R.string.UserDetails_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_RootAccountScreen);
		// Second-level account groups, all children of ACC_RootAccountScreen. That root is the
		// only account group built with a null parent, so it is the single group entry returned by
		// getAccountRoots.
		GuiGroupKey ACC_VoiceMail = new GuiGroupKey(R.string.VoiceMailCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_RootAccountScreen);
		GuiGroupKey ACC_AccountExtras = new GuiGroupKey(R.string.AccountExtras_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_RootAccountScreen);
		
		//3rd level for Account Related Settings
		GuiGroupKey ACC_AccountAdvanced = new GuiGroupKey(R.string.AccountAdvanced_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountExtras);
		// Third level: each has ACC_AccountExtras as parent, so the path from the top is root,
		// extras, then this group.
		GuiGroupKey ACC_AccountSpecificFeatures = new GuiGroupKey(R.string.AccountSpecificFeaturesScreen_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountExtras);
		GuiGroupKey ACC_PstNumber = new GuiGroupKey(R.string.PstNumberScreen_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountExtras);
		
		//4th level for Account Related Settings
		GuiGroupKey ACC_AccountAdditional = new GuiGroupKey(R.string.AccountAdditional_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountAdvanced);
		// Fourth-level groups under ACC_AccountAdvanced, with the path root, extras, advanced,
		// group. Their leaf keys are attached further down, so a leaf such as the outbound proxy
		// ends five levels deep.
		GuiGroupKey ACC_DtmfTypeCateg = new GuiGroupKey(R.string.DtmfTypeCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountAdvanced);
		GuiGroupKey ACC_TravStrategy = new GuiGroupKey(R.string.TravStrategy_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountAdvanced);
		GuiGroupKey ACC_MediaTravStrategy = new GuiGroupKey(R.string.MediaTravStrategy_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountAdvanced);
		GuiGroupKey ACC_TransportSecurity = new GuiGroupKey(R.string.TransportSecurity_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountAdvanced);
		GuiGroupKey ACC_SipRegistration = new GuiGroupKey(R.string.SipRegistration_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountAdvanced);
		GuiGroupKey ACC_UriFormat = new GuiGroupKey(R.string.UriFormat_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountAdvanced);
		GuiGroupKey ACC_UdpKeepAlive = new GuiGroupKey(R.string.UdpKeepAlive_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountAdvanced);
		GuiGroupKey ACC_XmppKeepAlive = new GuiGroupKey(R.string.XmppKeepAlive_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountAdvanced);
		
		//4th level for Account Related Settings (account specific features)
		GuiGroupKey ACC_VideoCallsCateg = new GuiGroupKey(R.string.VideoCallsCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountSpecificFeatures);
		// Feature groups under ACC_AccountSpecificFeatures. Several of them get their leaves in
		// the account leaf section below.
		GuiGroupKey ACC_ImAndPresenceCateg = new GuiGroupKey(R.string.ImAndPresenceCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountSpecificFeatures);
		GuiGroupKey ACC_ClientCallControlCateg = new GuiGroupKey(R.string.ClientCallControlCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountSpecificFeatures);
		// This group is registered with addGuiKey only much later, among the global groups. Links
		// and type lists are built after all registration, so it still joins the account group
		// type list and the features group.
		GuiGroupKey ACC_MeetMeConf = new GuiGroupKey(R.string.MeetMeConf_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountSpecificFeatures);
		GuiGroupKey ACC_SmsMessaging = new GuiGroupKey(R.string.SmsMessagingCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountSpecificFeatures);
		GuiGroupKey ACC_AccountIMAPSyncCateg = new GuiGroupKey(R.string.AccountIMAPSyncCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountSpecificFeatures);
		
		//4th level for Account Related Settings (dial plan rules)
		GuiGroupKey ACC_Rule1_PrefKey = new GuiGroupKey(R.string.Rule1_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_PstNumber);
		// There are eight rule groups, one per dial-plan rule, all children of ACC_PstNumber. Each
		// receives five leaf keys in the rule section below.
		GuiGroupKey ACC_Rule2_PrefKey = new GuiGroupKey(R.string.Rule2_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_PstNumber);
		GuiGroupKey ACC_Rule3_PrefKey = new GuiGroupKey(R.string.Rule3_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_PstNumber);
		GuiGroupKey ACC_Rule4_PrefKey = new GuiGroupKey(R.string.Rule4_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_PstNumber);
		GuiGroupKey ACC_Rule5_PrefKey = new GuiGroupKey(R.string.Rule5_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_PstNumber);
		GuiGroupKey ACC_Rule6_PrefKey = new GuiGroupKey(R.string.Rule6_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_PstNumber);
		GuiGroupKey ACC_Rule7_PrefKey = new GuiGroupKey(R.string.Rule7_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_PstNumber);
		GuiGroupKey ACC_Rule8_PrefKey = new GuiGroupKey(R.string.Rule8_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_PstNumber);
		
		//Other
		GuiGroupKey ACC_MobileDataNetworkCateg = new GuiGroupKey(R.string.MobileDataNetworkCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountSpecificFeatures);
		// These are listed together but sit at different depths. Mobile data, number display
		// blocking and reachability hang on the features group; SIP miscellaneous hangs on
		// ACC_AccountAdvanced.
		GuiGroupKey ACC_SipMiscellaneousAccCateg = new GuiGroupKey(R.string.SipMiscellaneousAccCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountAdvanced);
		GuiGroupKey ACC_CallNumberDispBlockingCateg = new GuiGroupKey(R.string.CallNumberDispBlockingCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountSpecificFeatures);
		GuiGroupKey ACC_ReachabilityCateg = new GuiGroupKey(R.string.ReachabilityCateg_PrefKey, EGuiKeyType.AccountRelatedGroupKey, ACC_AccountSpecificFeatures);
		
		//Add root and subgroups
		addGuiKey(ACC_RootAccountScreen);
		// Registers the account groups. A group left out here would still be named by its
		// children's getGroup(), but it would get no name, no type-list entry and no attachment to
		// its own parent.
		addGuiKey(ACC_UserDetails);
		addGuiKey(ACC_VoiceMail);
		addGuiKey(ACC_AccountExtras);
		addGuiKey(ACC_AccountAdditional);
		addGuiKey(ACC_AccountAdvanced);
		addGuiKey(ACC_DtmfTypeCateg);
		addGuiKey(ACC_TravStrategy);
		addGuiKey(ACC_MediaTravStrategy);
		addGuiKey(ACC_TransportSecurity);
		addGuiKey(ACC_SipRegistration);
		addGuiKey(ACC_UriFormat);
		addGuiKey(ACC_UdpKeepAlive);
		addGuiKey(ACC_XmppKeepAlive);
		addGuiKey(ACC_AccountSpecificFeatures);
		addGuiKey(ACC_VideoCallsCateg);
		addGuiKey(ACC_ImAndPresenceCateg);
		addGuiKey(ACC_ClientCallControlCateg);
		addGuiKey(ACC_SmsMessaging);
		// ACC_PstNumber is registered alongside its eight rule groups. Each rule group is attached
		// to it as a subgroup in the grouping pass.
		addGuiKey(ACC_PstNumber);
		addGuiKey(ACC_Rule1_PrefKey);
		addGuiKey(ACC_Rule2_PrefKey);
		addGuiKey(ACC_Rule3_PrefKey);
		addGuiKey(ACC_Rule4_PrefKey);
		addGuiKey(ACC_Rule5_PrefKey);
		addGuiKey(ACC_Rule6_PrefKey);
		addGuiKey(ACC_Rule7_PrefKey);
		addGuiKey(ACC_Rule8_PrefKey);
		addGuiKey(ACC_MobileDataNetworkCateg);
		addGuiKey(ACC_SipMiscellaneousAccCateg);
		addGuiKey(ACC_CallNumberDispBlockingCateg);
		addGuiKey(ACC_ReachabilityCateg);
		addGuiKey(ACC_AccountIMAPSyncCateg);
		
		//--------------------- Account Related Settings Section ---------------------//
		// Adding account-related preferences leaf keys
		addGuiKey(new GuiKey(R.string.Nickname_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_RootAccountScreen, EAccSetting.AccountName));
		// The user detail leaves each bind to their own EAccSetting and share ACC_UserDetails as
		// parent.
		addGuiKey(new GuiKey(R.string.DisplayName_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_UserDetails, EAccSetting.DisplayName));
		addGuiKey(new GuiKey(R.string.UserName_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_UserDetails, EAccSetting.UserName));
		addGuiKey(new GuiKey(R.string.Password_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_UserDetails, EAccSetting.Password));
		addGuiKey(new GuiKey(R.string.Domain_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_UserDetails, EAccSetting.Domain));
	    addGuiKey(new GuiKey(R.string.VMNumber_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_VoiceMail, EAccSetting.VMNumber));
		// The outbound proxy and auth name leaves belong to ACC_AccountAdditional, giving the path
		// root, extras, advanced, additional, leaf: five levels.
		addGuiKey(new GuiKey(R.string.OutProxy_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_AccountAdditional, EAccSetting.OutProxy));
		addGuiKey(new GuiKey(R.string.AuthName_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_AccountAdditional, EAccSetting.AuthName));
		// Traversal and media traversal leaves come as a base key and a 3G variant. Each variant
		// is bound to its own EAccSetting, so changing one does not touch the other.
		addGuiKey(new GuiKey(R.string.GlobalIP_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_TravStrategy, EAccSetting.GlobalIP));
		addGuiKey(new GuiKey(R.string.GlobalIP3G_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_TravStrategy, EAccSetting.GlobalIP3G));
		addGuiKey(new GuiKey(R.string.MediaPrivateIP_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_MediaTravStrategy, EAccSetting.MediaPrivateIP));
		addGuiKey(new GuiKey(R.string.MediaPrivateIP3G_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_MediaTravStrategy, EAccSetting.MediaPrivateIP3G));
	    
	    addGuiKey(new GuiKey(R.string.MediaIce_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_MediaTravStrategy, EAccSetting.MediaIce));
	    addGuiKey(new GuiKey(R.string.MediaIce3G_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_MediaTravStrategy, EAccSetting.MediaIce3G));
	    
		// Transport and audio encryption leaves share the transport security group under
		// ACC_AccountAdvanced.
		addGuiKey(new GuiKey(R.string.SipTransport_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_TransportSecurity, EAccSetting.SipTransport));
		addGuiKey(new GuiKey(R.string.EncryptAudio_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_TransportSecurity, EAccSetting.EncryptAudio));
		addGuiKey(new GuiKey(R.string.AllowIncomingCalls_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_SipRegistration, EAccSetting.AllowIncomingCalls));
		// The SIP miscellaneous leaves go to ACC_SipMiscellaneousAccCateg, the account-level
		// group, not to the global SIP miscellaneous category declared later.
		addGuiKey(new GuiKey(R.string.SingleReg_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_SipMiscellaneousAccCateg, EAccSetting.SingleReg));
		addGuiKey(new GuiKey(R.string.EnableIMS_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_SipMiscellaneousAccCateg, EAccSetting.EnableIMS));
	    addGuiKey(new GuiKey(R.string.ConnReuse_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_SipMiscellaneousAccCateg, EAccSetting.ConnReuse));
	    addGuiKey(new GuiKey(R.string.PassiveSessionTimer_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_SipMiscellaneousAccCateg, EAccSetting.PassiveSessionTimer));
	    
	    // The registration interval leaves join the SIP registration group next to the incoming
	    // calls switch: one base value and one mobile value.
	    addGuiKey(new GuiKey(R.string.RegInterval_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_SipRegistration, EAccSetting.RegInterval));
		addGuiKey(new GuiKey(R.string.RegIntervalMobile_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_SipRegistration, EAccSetting.RegIntervalMobile));
	    // The URI format and DTMF groups each receive a single leaf.
	    addGuiKey(new GuiKey(R.string.TelUri_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_UriFormat, EAccSetting.TelUri));
	    addGuiKey(new GuiKey(R.string.Dtmf_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_DtmfTypeCateg, EAccSetting.DtmfType));
		// Both keep-alive leaves sit under ACC_UdpKeepAlive. Their EAccSetting names differ from
		// their resource names, so the binding exists only in these constructor calls.
		addGuiKey(new GuiKey(R.string.UdpKeepaliveWifi_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_UdpKeepAlive, EAccSetting.KeepAliveWifi));
	    addGuiKey(new GuiKey(R.string.UdpKeepalive3G_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_UdpKeepAlive, EAccSetting.KeepAlive3G));
	    
	    // The four video leaves share ACC_VideoCallsCateg under the features group.
	    addGuiKey(new GuiKey(R.string.AccVideoEnabled_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_VideoCallsCateg, EAccSetting.VideoEnabled));
	    addGuiKey(new GuiKey(R.string.AlwaysOfferVideo_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_VideoCallsCateg, EAccSetting.AlwaysOfferVideo));
	    addGuiKey(new GuiKey(R.string.AutoSendVideo_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_VideoCallsCateg, EAccSetting.AutoSendVideo));
	    addGuiKey(new GuiKey(R.string.AutoSpeakerOn_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_VideoCallsCateg, EAccSetting.AutoSpeakerOn));
	    
	    // IM and presence leaves share one group. The last two bind to settings whose enum names
	    // do not follow the resource names.
	    addGuiKey(new GuiKey(R.string.AccountIMPres_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_ImAndPresenceCateg, EAccSetting.IsIMPresence));
	    addGuiKey(new GuiKey(R.string.PresAgent_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_ImAndPresenceCateg, EAccSetting.IsPresenceAgent));
	    addGuiKey(new GuiKey(R.string.PublishRefresh_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_ImAndPresenceCateg, EAccSetting.PublishRefresh));
	    addGuiKey(new GuiKey(R.string.SubscribeRefresh_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_ImAndPresenceCateg, EAccSetting.SubscribeRefresh));
	    addGuiKey(new GuiKey(R.string.PresenceMode_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_ImAndPresenceCateg, EAccSetting.GenbandPresenceMode));
	    addGuiKey(new GuiKey(R.string.PresenceListUri_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_ImAndPresenceCateg, EAccSetting.GenbandPresenceListUri));
	    
	    // The SMS leaves share ACC_SmsMessaging. The account IMAP sync switch has its own group,
	    // separate from the global IMAP sync category declared later.
	    addGuiKey(new GuiKey(R.string.AccountSMS_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_SmsMessaging, EAccSetting.IsSMS));
	    addGuiKey(new GuiKey(R.string.SplitSMS_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_SmsMessaging, EAccSetting.SplitSMS));
	    addGuiKey(new GuiKey(R.string.AccountIMAPSyncEnabled_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_AccountIMAPSyncCateg, EAccSetting.AccountIMAPSyncEnabled));
	    
	    // The call disposition leaf belongs to client call control. The chairperson PIN leaf is
	    // attached through ACC_MeetMeConf, whose registration appears in the global section.
	    addGuiKey(new GuiKey(R.string.CallDisposition_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_ClientCallControlCateg, EAccSetting.CallDisposition));
		addGuiKey(new GuiKey(R.string.ChairmanPin_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_MeetMeConf, EAccSetting.ChairpersonPIN));
		
		// The four XMPP leaves all belong to ACC_XmppKeepAlive under ACC_AccountAdvanced.
		addGuiKey(new GuiKey(R.string.XmppResource_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_XmppKeepAlive, EAccSetting.XmppResource));
		addGuiKey(new GuiKey(R.string.XmppPriority_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_XmppKeepAlive, EAccSetting.XmppPriority));
		addGuiKey(new GuiKey(R.string.XmppKeepalive_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_XmppKeepAlive, EAccSetting.XmppKeepalive));
		addGuiKey(new GuiKey(R.string.XmppKeepAliveUsePing_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_XmppKeepAlive, EAccSetting.XmppKeepAliveUsePing));
        
		// Adding each rule as a separate subgroup here to save the general structure
		addGuiKey(new GuiKey(R.string.MatchNum1_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule1_PrefKey, EAccSetting.DialPlan1));
		addGuiKey(new GuiKey(R.string.RemovePrefix1_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule1_PrefKey, EAccSetting.DialPlan1));
		addGuiKey(new GuiKey(R.string.AddPrefix1_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule1_PrefKey, EAccSetting.DialPlan1));
		addGuiKey(new GuiKey(R.string.DialPlanNumberToTest1_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule1_PrefKey, EAccSetting.DialPlan1));
		// Built without a setting argument, so this result key is bound to no EAccSetting.
		addGuiKey(new GuiKey(R.string.DialPlanResult1_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule1_PrefKey));
		addGuiKey(new GuiKey(R.string.MatchNum2_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule2_PrefKey, EAccSetting.DialPlan2));
		addGuiKey(new GuiKey(R.string.RemovePrefix2_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule2_PrefKey, EAccSetting.DialPlan2));
		addGuiKey(new GuiKey(R.string.AddPrefix2_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule2_PrefKey, EAccSetting.DialPlan2));
		addGuiKey(new GuiKey(R.string.DialPlanNumberToTest2_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule2_PrefKey, EAccSetting.DialPlan2));
		addGuiKey(new GuiKey(R.string.DialPlanResult2_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule2_PrefKey));
		addGuiKey(new GuiKey(R.string.MatchNum3_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule3_PrefKey, EAccSetting.DialPlan3));
		addGuiKey(new GuiKey(R.string.RemovePrefix3_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule3_PrefKey, EAccSetting.DialPlan3));
		addGuiKey(new GuiKey(R.string.AddPrefix3_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule3_PrefKey, EAccSetting.DialPlan3));
		addGuiKey(new GuiKey(R.string.DialPlanNumberToTest3_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule3_PrefKey, EAccSetting.DialPlan3));
		addGuiKey(new GuiKey(R.string.DialPlanResult3_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule3_PrefKey));
		addGuiKey(new GuiKey(R.string.MatchNum4_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule4_PrefKey, EAccSetting.DialPlan4));
		addGuiKey(new GuiKey(R.string.RemovePrefix4_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule4_PrefKey, EAccSetting.DialPlan4));
		addGuiKey(new GuiKey(R.string.AddPrefix4_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule4_PrefKey, EAccSetting.DialPlan4));
		addGuiKey(new GuiKey(R.string.DialPlanNumberToTest4_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule4_PrefKey, EAccSetting.DialPlan4));
		addGuiKey(new GuiKey(R.string.DialPlanResult4_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule4_PrefKey));
		addGuiKey(new GuiKey(R.string.MatchNum5_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule5_PrefKey, EAccSetting.DialPlan5));
		addGuiKey(new GuiKey(R.string.RemovePrefix5_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule5_PrefKey, EAccSetting.DialPlan5));
		addGuiKey(new GuiKey(R.string.AddPrefix5_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule5_PrefKey, EAccSetting.DialPlan5));
		addGuiKey(new GuiKey(R.string.DialPlanNumberToTest5_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule5_PrefKey, EAccSetting.DialPlan5));
		addGuiKey(new GuiKey(R.string.DialPlanResult5_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule5_PrefKey));
		addGuiKey(new GuiKey(R.string.MatchNum6_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule6_PrefKey, EAccSetting.DialPlan6));
		addGuiKey(new GuiKey(R.string.RemovePrefix6_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule6_PrefKey, EAccSetting.DialPlan6));
		addGuiKey(new GuiKey(R.string.AddPrefix6_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule6_PrefKey, EAccSetting.DialPlan6));
		addGuiKey(new GuiKey(R.string.DialPlanNumberToTest6_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule6_PrefKey, EAccSetting.DialPlan6));
		addGuiKey(new GuiKey(R.string.DialPlanResult6_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule6_PrefKey));
		addGuiKey(new GuiKey(R.string.MatchNum7_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule7_PrefKey, EAccSetting.DialPlan7));
		addGuiKey(new GuiKey(R.string.RemovePrefix7_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule7_PrefKey, EAccSetting.DialPlan7));
		addGuiKey(new GuiKey(R.string.AddPrefix7_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule7_PrefKey, EAccSetting.DialPlan7));
		addGuiKey(new GuiKey(R.string.DialPlanNumberToTest7_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule7_PrefKey, EAccSetting.DialPlan7));
		addGuiKey(new GuiKey(R.string.DialPlanResult7_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule7_PrefKey));
		addGuiKey(new GuiKey(R.string.MatchNum8_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule8_PrefKey, EAccSetting.DialPlan8));
		addGuiKey(new GuiKey(R.string.RemovePrefix8_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule8_PrefKey, EAccSetting.DialPlan8));
		addGuiKey(new GuiKey(R.string.AddPrefix8_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule8_PrefKey, EAccSetting.DialPlan8));
		addGuiKey(new GuiKey(R.string.DialPlanNumberToTest8_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule8_PrefKey, EAccSetting.DialPlan8));
		addGuiKey(new GuiKey(R.string.DialPlanResult8_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_Rule8_PrefKey));
		
		//Other
		addGuiKey(new GuiKey(R.string.Allow3gCallsAcc_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_MobileDataNetworkCateg, EAccSetting.Allow3gCallAcc));
	    addGuiKey(new GuiKey(R.string.AllowVoipCallsAcc_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_MobileDataNetworkCateg, EAccSetting.AllowVoipCallsAcc));
	    addGuiKey(new GuiKey(R.string.MobileDN_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_MobileDataNetworkCateg, EAccSetting.GenbandMobileDn));
	    addGuiKey(new GuiKey(R.string.MobileDataCallingMode_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_MobileDataNetworkCateg, EAccSetting.GenbandMobileDataCallingMode));
	    addGuiKey(new GuiKey(R.string.CallBlockingEnable_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_CallNumberDispBlockingCateg, EAccSetting.CallNumberDisplayBlocking));
	    addGuiKey(new GuiKey(R.string.UsePushNotifications_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_ReachabilityCateg, EAccSetting.UsePushNotifications));
	    
	    // These leaves hang directly on the account root screen. Only the first is bound to a
	    // setting; the other three are built without one.
	    addGuiKey(new GuiKey(R.string.PhytterPoints_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_RootAccountScreen, EAccSetting.Points));
	    addGuiKey(new GuiKey(R.string.SignUpForNewAccount_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_RootAccountScreen));
	    addGuiKey(new GuiKey(R.string.PhytterSettings_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_RootAccountScreen));
	    addGuiKey(new GuiKey(R.string.PurchasePhytterPoints_PrefKey, EGuiKeyType.AccountRelatedPrefKey, ACC_RootAccountScreen));
	    
    
	
	    // <-- End Account Related Settings Section -->
	    

	    // <-- Start Global Settings Section -->
		
	    // Root and its children for Global Settings
	    GuiGroupKey GLB_GlobalRootScreen = new GuiGroupKey(R.string.GlobalRootScreen_PrefKey, EGuiKeyType.GlobalGroupKey, null);
	    // GLB_GlobalRootScreen is the only global group built with a null parent, so it is the
	    // single group entry from getGlobalRoots. The user prefs, advanced and reach-me screens
	    // hang on it, and the logging screen is added to it further down.
	    GuiGroupKey GLB_UserPrefsScreen = new GuiGroupKey(R.string.UserPrefsScreen_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_GlobalRootScreen);
	    GuiGroupKey GLB_AdvancedSettingsGlobalScreen = new GuiGroupKey(R.string.AdvancedSettingsGlobalScreen_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_GlobalRootScreen);
	    GuiGroupKey GLB_ReachMeRulesGlobalScreen = new GuiGroupKey(R.string.ReachMeRulesGlobalScreen_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_GlobalRootScreen);
	    
	    // Categories of the user preferences screen
	    GuiGroupKey GLB_VoipOverCellCateg = new GuiGroupKey(R.string.VoipOverCellCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    // Categories of the user preferences screen. Each is a direct child of
	    // GLB_UserPrefsScreen, two levels below the global root.
	    GuiGroupKey GLB_IncomingCallCateg = new GuiGroupKey(R.string.IncomingCallCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    GuiGroupKey GLB_MessagingCateg = new GuiGroupKey(R.string.MessagingCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    GuiGroupKey GLB_AdditionalGlobalCateg = new GuiGroupKey(R.string.AdditionalGlobalCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    GuiGroupKey GLB_CustomColorsCateg = new GuiGroupKey(R.string.CustomColorsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
        GuiGroupKey GLB_CallInProgressCateg = new GuiGroupKey(R.string.CallInProgressCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
        GuiGroupKey GLB_PhoneNumberCateg = new GuiGroupKey(R.string.PhoneNumberCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    GuiGroupKey GLB_CallForwardingCateg = new GuiGroupKey(R.string.CallForwardingCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    GuiGroupKey GLB_CustomPrefixCallingCateg = new GuiGroupKey(R.string.CustomPrefixCallingCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    GuiGroupKey GLB_CallRecordingCateg = new GuiGroupKey(R.string.CallRecordingCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    GuiGroupKey GLB_ChromecastCateg = new GuiGroupKey(R.string.ChromecastCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    GuiGroupKey GLB_AutoLoginCateg = new GuiGroupKey(R.string.AutoLoginCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    GuiGroupKey GLB_VideoSettingsCateg = new GuiGroupKey(R.string.VideoSettingsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    GuiGroupKey GLB_GeneralCateg = new GuiGroupKey(R.string.GeneralCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	    GuiGroupKey GLB_NotificationSettingsCateg = new GuiGroupKey(R.string.NotificationSettingsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
        // These three are also user-prefs categories. They are created here but registered after
        // the logging groups, which has no effect on the tree.
        GuiGroupKey GLB_LdapSettingsCateg = new GuiGroupKey(R.string.LdapSettingsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
        GuiGroupKey GLB_NabSyncCateg = new GuiGroupKey(R.string.NabSyncCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
        GuiGroupKey GLB_IMAPSyncCateg = new GuiGroupKey(R.string.IMAPSyncCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_UserPrefsScreen);
	  
	    // Categories of the advanced, logging and reach-me screens
		GuiGroupKey GLB_NetworkTraversalStrategyCateg = new GuiGroupKey(R.string.NetworkTraversalStrategyCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);
		// Advanced-screen categories. Codec options and video codec options each get two further
		// screens one level deeper: a cell one and a Wi-Fi one.
		GuiGroupKey GLB_StunServerCateg = new GuiGroupKey(R.string.StunServerCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);
		GuiGroupKey GLB_MediaOptionsCateg = new GuiGroupKey(R.string.MediaOptionsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);
		GuiGroupKey GLB_AdvancedMediaOptionsCateg = new GuiGroupKey(R.string.AdvancedMediaOptionsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);
		GuiGroupKey GLB_CodecOptionsCateg = new GuiGroupKey(R.string.CodecOptionsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);
		GuiGroupKey GLB_VpnSupportCateg = new GuiGroupKey(R.string.VpnSupportCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);
		// The cell and Wi-Fi codec screens have GLB_CodecOptionsCateg as parent. Their codec
		// leaves therefore sit four levels below the global root: root, advanced, codec options,
		// screen.
		GuiGroupKey GLB_CellCodecsSreen = new GuiGroupKey(R.string.CellCodecsScreen_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_CodecOptionsCateg);
		GuiGroupKey GLB_WiFiCodecsScreen = new GuiGroupKey(R.string.WiFiCodecsScreen_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_CodecOptionsCateg);
		GuiGroupKey GLB_VideoCodecOptionsCateg = new GuiGroupKey(R.string.VideoCodecOptionsCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);
		GuiGroupKey GLB_CellVideoCodecsScreen = new GuiGroupKey(R.string.CellVideoCodecsScreen_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_VideoCodecOptionsCateg);
		GuiGroupKey GLB_WiFiVideoCodecsScreen = new GuiGroupKey(R.string.WiFiVideoCodecsScreen_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_VideoCodecOptionsCateg);
		GuiGroupKey GLB_DeviceHardwareCateg = new GuiGroupKey(R.string.DeviceHardwareCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);
		GuiGroupKey GLB_AcntRegIssueCateg = new GuiGroupKey(R.string.AcntRegIssueCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);
		GuiGroupKey GLB_SipMiscellaneousCateg = new GuiGroupKey(R.string.SipMiscellaneousCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);
		
		// The logging screen is a direct child of the global root, not of the advanced screen. Its
		// only category is the application logging one.
		GuiGroupKey GLB_LoggingScreen = new GuiGroupKey(R.string.LoggingScreen_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_GlobalRootScreen);
		GuiGroupKey GLB_ApplicationLogginCateg = new GuiGroupKey(R.string.ApplicationLogginCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_LoggingScreen);
		
		// The TLS and TSM categories belong to the advanced screen. The reach-me category is the
		// only child of the reach-me screen.
		GuiGroupKey GLB_TLSCertCateg = new GuiGroupKey(R.string.TLSCertCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);
		GuiGroupKey GLB_TsmCateg = new GuiGroupKey(R.string.TsmCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_AdvancedSettingsGlobalScreen);		
		GuiGroupKey GLB_ReachMeRulesCateg = new GuiGroupKey(R.string.ReachMeRulesCateg_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_ReachMeRulesGlobalScreen);
		
		// The DNS servers group sits one level below the traversal category, giving the path root,
		// advanced, traversal, DNS servers.
		GuiGroupKey GLB_DnsServers = new GuiGroupKey(R.string.DnsServers_PrefKey, EGuiKeyType.GlobalGroupKey, GLB_NetworkTraversalStrategyCateg);
		
		// Add global root and subgroups
		addGuiKey(GLB_GlobalRootScreen);
		// Registers the global groups. As with the account groups, a group missing here keeps its
		// children's references but gets no name, type entry or parent attachment.
		addGuiKey(GLB_UserPrefsScreen);
		addGuiKey(GLB_VoipOverCellCateg );
		addGuiKey(GLB_IncomingCallCateg);
		addGuiKey(GLB_MessagingCateg);
		addGuiKey(GLB_AdditionalGlobalCateg);
		addGuiKey(GLB_CustomColorsCateg);
		addGuiKey(GLB_CallInProgressCateg);
		addGuiKey(GLB_PhoneNumberCateg);
		addGuiKey(GLB_CallForwardingCateg);
		addGuiKey(GLB_CustomPrefixCallingCateg);
		addGuiKey(GLB_CallRecordingCateg);
		addGuiKey(GLB_ChromecastCateg);
		addGuiKey(GLB_AutoLoginCateg);
		// An account group registered among the global ones. Its type and parent come from its
		// construction, so it remains an AccountRelatedGroupKey under the account features group.
		addGuiKey(ACC_MeetMeConf);
		addGuiKey(GLB_AdvancedSettingsGlobalScreen);
		addGuiKey(GLB_ReachMeRulesGlobalScreen);
		addGuiKey(GLB_NetworkTraversalStrategyCateg);
		addGuiKey(GLB_StunServerCateg);
		addGuiKey(GLB_MediaOptionsCateg);
		addGuiKey(GLB_AdvancedMediaOptionsCateg);
		addGuiKey(GLB_CodecOptionsCateg);
		addGuiKey(GLB_VpnSupportCateg);		
		addGuiKey(GLB_CellCodecsSreen);
		addGuiKey(GLB_WiFiCodecsScreen);
		addGuiKey(GLB_VideoCodecOptionsCateg);
		addGuiKey(GLB_CellVideoCodecsScreen);
		addGuiKey(GLB_WiFiVideoCodecsScreen);

		addGuiKey(GLB_DeviceHardwareCateg);
		addGuiKey(GLB_SipMiscellaneousCateg);
		addGuiKey(GLB_AcntRegIssueCateg);
		
		addGuiKey(GLB_LoggingScreen);
		addGuiKey(GLB_ApplicationLogginCateg);
		// These user-prefs categories are registered here, after the logging groups. Position in
		// this sequence does not change their parent or type.
		addGuiKey(GLB_VideoSettingsCateg);
		addGuiKey(GLB_GeneralCateg);
		addGuiKey(GLB_NotificationSettingsCateg);
	    addGuiKey(GLB_LdapSettingsCateg);
		addGuiKey(GLB_TLSCertCateg);
		addGuiKey(GLB_TsmCateg);
		addGuiKey(GLB_ReachMeRulesCateg);
		addGuiKey(GLB_NabSyncCateg);
		addGuiKey(GLB_IMAPSyncCateg);
		
		addGuiKey(GLB_DnsServers);
		// Global leaves pass an ESetting rather than an EAccSetting as the fourth argument. They
		// all use type GlobalPrefKey and a GLB_ group as parent.
		addGuiKey(new GuiKey(R.string.Allow3gCalls_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_VoipOverCellCateg, ESetting.Allow3gCall));
		addGuiKey(new GuiKey(R.string.AllowVoipCalls_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_VoipOverCellCateg, ESetting.AllowVoipCalls));
		// The incoming call leaves all share one category; the messaging leaves that follow share
		// another.
		addGuiKey(new GuiKey(R.string.PlayRingtone_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_IncomingCallCateg, ESetting.PlayRingtone));
		addGuiKey(new GuiKey(R.string.Vibrate_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_IncomingCallCateg, ESetting.Vibrate));
		addGuiKey(new GuiKey(R.string.ContactImage_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_IncomingCallCateg, ESetting.ContactImage));
		addGuiKey(new GuiKey(R.string.Ringtone_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_IncomingCallCateg, ESetting.Ringtone));
		addGuiKey(new GuiKey(R.string.GlobalIMPres_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MessagingCateg, ESetting.ImPresence));
		addGuiKey(new GuiKey(R.string.GlobalSMS_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MessagingCateg, ESetting.Sms));
		addGuiKey(new GuiKey(R.string.ImAlertSound_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MessagingCateg, ESetting.ImAlertSound));
		addGuiKey(new GuiKey(R.string.ImAlertVibration_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MessagingCateg, ESetting.ImAlertVibration));
		addGuiKey(new GuiKey(R.string.ImAlertTextTone_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MessagingCateg, ESetting.ImAlertTextTone));
		addGuiKey(new GuiKey(R.string.ImFocusTab_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MessagingCateg, ESetting.ImFocusTab));
		// Call-in-progress leaves, followed by the first batch of additional global leaves.
		addGuiKey(new GuiKey(R.string.PlayMusicOnHold_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CallInProgressCateg, ESetting.PlayMusicOnHold));
		addGuiKey(new GuiKey(R.string.NativeCallInterruption_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CallInProgressCateg, ESetting.NativeCallInterruption));
		addGuiKey(new GuiKey(R.string.PlayKeypadTone_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdditionalGlobalCateg, ESetting.PlayKeypadTone));
		addGuiKey(new GuiKey(R.string.CallIntercept_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdditionalGlobalCateg, ESetting.CallIntercept));
		addGuiKey(new GuiKey(R.string.WifiLock_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdditionalGlobalCateg, ESetting.WifiLock));
		addGuiKey(new GuiKey(R.string.AutoStartOnBoot_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdditionalGlobalCateg, ESetting.AutoStartOnBoot));
		addGuiKey(new GuiKey(R.string.ShowLossInCall_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdditionalGlobalCateg, ESetting.ShowPacketLoss));
		addGuiKey(new GuiKey(R.string.SingleTouchtoCall_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_PhoneNumberCateg, ESetting.SingleTouchtoCall));
		// Only auto recording carries a setting. The view and delete recording keys are built
		// without one.
		addGuiKey(new GuiKey(R.string.AutoRecordCalls_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CallRecordingCateg, ESetting.AutoRecordCalls));
		addGuiKey(new GuiKey(R.string.ViewRecordings_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CallRecordingCateg));
		addGuiKey(new GuiKey(R.string.DeleteRecordings_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CallRecordingCateg));
		addGuiKey(new GuiKey(R.string.ChromecastEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_ChromecastCateg, ESetting.ChromecastEnabled));
		addGuiKey(new GuiKey(R.string.ChromecastLocalIp_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_ChromecastCateg, ESetting.ChromecastLoacalIp));
		addGuiKey(new GuiKey(R.string.ChromecastRemoteIp_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_ChromecastCateg, ESetting.ChromecastRemoteIp));
		addGuiKey(new GuiKey(R.string.AutoLogin_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AutoLoginCateg, ESetting.ProvisioningAutoLogin));
		// The provisioning logout key is built without a setting, unlike the auto login key beside
		// it in the same category.
		addGuiKey(new GuiKey(R.string.ProvisionLogout_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AutoLoginCateg));
		// More leaves for GLB_AdditionalGlobalCateg. Because the parent is a reference, keys of
		// one group need not be declared next to each other.
		addGuiKey(new GuiKey(R.string.ContactSortOrder_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdditionalGlobalCateg, ESetting.ContactSortOrder));
		addGuiKey(new GuiKey(R.string.ContactDisplayOrder_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdditionalGlobalCateg, ESetting.ContactDisplayOrder));
		addGuiKey(new GuiKey(R.string.UsePhoneticSorting_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdditionalGlobalCateg, ESetting.UsePhoneticSorting));
		addGuiKey(new GuiKey(R.string.UseLEDNotifications_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdditionalGlobalCateg, ESetting.UseLEDNotifications));
		// Call forwarding, custom prefix calling and global IMAP sync leaves, each set under its
		// own user-prefs category.
		addGuiKey(new GuiKey(R.string.ForwardCalls_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CallForwardingCateg, ESetting.ForwardCalls));
		addGuiKey(new GuiKey(R.string.ForwardToNumber_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CallForwardingCateg, ESetting.ForwardToNumber));
	    addGuiKey(new GuiKey(R.string.CustomPrefixCallingEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomPrefixCallingCateg, ESetting.CustomPrefixCallingEnabled));
	    addGuiKey(new GuiKey(R.string.CustomPrefixCallingNumber_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomPrefixCallingCateg, ESetting.CustomPrefixCallingNumber));
	    addGuiKey(new GuiKey(R.string.IMAPSyncEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_IMAPSyncCateg, ESetting.IMAPSyncEnabled));
	    addGuiKey(new GuiKey(R.string.IMAPSyncMailbox_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_IMAPSyncCateg, ESetting.IMAPSyncMailbox));
	    addGuiKey(new GuiKey(R.string.IMAPSyncPassword_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_IMAPSyncCateg, ESetting.IMAPSyncPassword));
	    addGuiKey(new GuiKey(R.string.IMAPSyncHost_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_IMAPSyncCateg, ESetting.IMAPSyncHost));
		// The traversal leaves sit under the traversal category, alongside the DNS servers
		// subgroup declared earlier.
		addGuiKey(new GuiKey(R.string.NetworkTravStrategy_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NetworkTraversalStrategyCateg, ESetting.NetworkTravStrategy));
		addGuiKey(new GuiKey(R.string.Stun_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NetworkTraversalStrategyCateg, ESetting.UseStun));
		addGuiKey(new GuiKey(R.string.Stun3G_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NetworkTraversalStrategyCateg, ESetting.UseStun3G));
		addGuiKey(new GuiKey(R.string.DnsSrv_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NetworkTraversalStrategyCateg, ESetting.DnsSrv));
		// The STUN server leaf and the TSM leaves belong to separate advanced-screen categories.
		addGuiKey(new GuiKey(R.string.StunSrv_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_StunServerCateg, ESetting.StunSrv));
		addGuiKey(new GuiKey(R.string.TsmSrv_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_TsmCateg, ESetting.TsmSrv));
		addGuiKey(new GuiKey(R.string.TsmTransport_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_TsmCateg, ESetting.TsmTransport));
		addGuiKey(new GuiKey(R.string.TscfMedTran_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_TsmCateg, ESetting.TscfMediaTransport));
		addGuiKey(new GuiKey(R.string.TscfMedRedunFact_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_TsmCateg, ESetting.TscfMediaRedundancyFactor));
		addGuiKey(new GuiKey(R.string.TscfMedUseLdBalan_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_TsmCateg, ESetting.TscfMediaUseBalancing));
		addGuiKey(new GuiKey(R.string.TscfUseNagle_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_TsmCateg, ESetting.TscfUseNagle));
		// These leaves hang on GLB_DnsServers, three levels below the global root.
		addGuiKey(new GuiKey(R.string.IncludeSystemDefalutDns_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_DnsServers, ESetting.IncludeSystemDefalutDns));
		addGuiKey(new GuiKey(R.string.DnsServer1_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_DnsServers, ESetting.DnsServer1));
		addGuiKey(new GuiKey(R.string.DnsServer2_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_DnsServers, ESetting.DnsServer2));
		addGuiKey(new GuiKey(R.string.DnsServer3_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_DnsServers, ESetting.DnsServer3));
		addGuiKey(new GuiKey(R.string.DnsServer4_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_DnsServers, ESetting.DnsServer4));
		// Media option leaves. The tail-length key here shares its resource id with a later
		// advanced media key.
		addGuiKey(new GuiKey(R.string.UseBluetooth_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.UseBluetooth));
		addGuiKey(new GuiKey(R.string.Vad_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.Vad));
		addGuiKey(new GuiKey(R.string.Qos_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.Qos));
		addGuiKey(new GuiKey(R.string.QosSipDscpValue_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.QosSipDscpValue));
		addGuiKey(new GuiKey(R.string.QosRtpDscpValue_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.QosRtpDscpValue));
		addGuiKey(new GuiKey(R.string.NoiseReduction_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.NoiseReduction));
		
		addGuiKey(new GuiKey(R.string.NoiseReductionOut_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.NoiseReductionOut));
		
		addGuiKey(new GuiKey(R.string.EchoCancellation_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.EchoCancellation));
		addGuiKey(new GuiKey(R.string.RTPPortStart_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.RTPPortStart));
		addGuiKey(new GuiKey(R.string.ECTailLen_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.ECTailLen));
		addGuiKey(new GuiKey(R.string.MicrophoneGain_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.MicrophoneGain));
		addGuiKey(new GuiKey(R.string.SpeakerGain_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.SpeakerGain));
		addGuiKey(new GuiKey(R.string.ShowAudioMeters_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.ShowAudioMeters));
		addGuiKey(new GuiKey(R.string.VariableBitrate_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_MediaOptionsCateg, ESetting.VariableBitrate));
		addGuiKey(new GuiKey(R.string.AutoGainControl_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdvancedMediaOptionsCateg, ESetting.AutoGainControl));
		addGuiKey(new GuiKey(R.string.AudioApiType_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdvancedMediaOptionsCateg, ESetting.AudioApiType));
		addGuiKey(new GuiKey(R.string.AECMode_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdvancedMediaOptionsCateg, ESetting.AECMode));
		// This key uses the same resource id as the tail-length key registered under media
		// options, so this put replaces that entry. The key that stays has the advanced media
		// options category as parent. The earlier key is never named, typed or attached.
		addGuiKey(new GuiKey(R.string.ECTailLen_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdvancedMediaOptionsCateg, ESetting.ECTailLen));
		addGuiKey(new GuiKey(R.string.LowLatencyControl_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdvancedMediaOptionsCateg, ESetting.LowLatencyControl));

		// Codec leaves come as a set bound to Cell settings under the cell codecs screen and a
		// parallel set bound to Wifi settings under the Wi-Fi screen.
		addGuiKey(new GuiKey(R.string.G711_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellCodecsSreen, ESetting.G711uCell));
		addGuiKey(new GuiKey(R.string.G711a_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellCodecsSreen, ESetting.G711aCell));
		addGuiKey(new GuiKey(R.string.G722_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellCodecsSreen, ESetting.G722Cell));
		addGuiKey(new GuiKey(R.string.GSM_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellCodecsSreen, ESetting.GSMCell));
		addGuiKey(new GuiKey(R.string.ILBC_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellCodecsSreen, ESetting.ILBCCell));
		addGuiKey(new GuiKey(R.string.G729_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellCodecsSreen, ESetting.G729Cell));
		addGuiKey(new GuiKey(R.string.SILK_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellCodecsSreen, ESetting.SILKNBCell));
		addGuiKey(new GuiKey(R.string.SILKWB_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellCodecsSreen, ESetting.SILKWBCell));
	    addGuiKey(new GuiKey(R.string.SILKHD_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellCodecsSreen, ESetting.SILKHDCell));
	    addGuiKey(new GuiKey(R.string.OPUSFB_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellCodecsSreen, ESetting.OPUSFBCell));
        addGuiKey(new GuiKey(R.string.AMRWB_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellCodecsSreen, ESetting.AMRWBCell));
		// The Wi-Fi codec set mirrors the cell set one to one, with each key bound to its Wifi
		// counterpart.
		addGuiKey(new GuiKey(R.string.G711_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiCodecsScreen, ESetting.G711uWifi));
		addGuiKey(new GuiKey(R.string.G711a_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiCodecsScreen, ESetting.G711aWifi));
		addGuiKey(new GuiKey(R.string.G722_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiCodecsScreen, ESetting.G722Wifi));
		addGuiKey(new GuiKey(R.string.GSM_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiCodecsScreen, ESetting.GSMWifi));
		addGuiKey(new GuiKey(R.string.ILBC_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiCodecsScreen, ESetting.ILBCWifi));
		addGuiKey(new GuiKey(R.string.G729_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiCodecsScreen, ESetting.G729Wifi));
		addGuiKey(new GuiKey(R.string.SILK_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiCodecsScreen, ESetting.SILKNBWifi));
		addGuiKey(new GuiKey(R.string.SILKWB_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiCodecsScreen, ESetting.SILKWBWifi));
	    addGuiKey(new GuiKey(R.string.SILKHD_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiCodecsScreen, ESetting.SILKHDWifi));
        addGuiKey(new GuiKey(R.string.AMRWB_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiCodecsScreen, ESetting.AMRWBWifi));
	    addGuiKey(new GuiKey(R.string.OPUSFB_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiCodecsScreen, ESetting.OPUSFBWifi));
		// Device hardware, SIP miscellaneous, registration alert and VPN leaves each go to their
		// own advanced-screen category.
		addGuiKey(new GuiKey(R.string.ForceSpeakerphoneFix_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_DeviceHardwareCateg, ESetting.ForceSpeakerFix));
		addGuiKey(new GuiKey(R.string.AudioInputSource_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_DeviceHardwareCateg, ESetting.AudioSource));
		addGuiKey(new GuiKey(R.string.PlaybackStream_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_DeviceHardwareCateg, ESetting.PlaybackStream));
		addGuiKey(new GuiKey(R.string.ShowMiscellaneous_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_SipMiscellaneousCateg, ESetting.ShowMiscellaneous));
		addGuiKey(new GuiKey(R.string.SupportRport_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_SipMiscellaneousCateg, ESetting.UseRport));
		addGuiKey(new GuiKey(R.string.SupportPrack_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_SipMiscellaneousCateg, ESetting.UsePrack));
		addGuiKey(new GuiKey(R.string.UseHashInUri_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_SipMiscellaneousCateg, ESetting.UseHashInUri));
		addGuiKey(new GuiKey(R.string.AlertInBG_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AcntRegIssueCateg, ESetting.ShowRegIssueAlert));
		addGuiKey(new GuiKey(R.string.UseVpnIfActive_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_VpnSupportCateg, ESetting.UseVpn));
		// Video codec leaves: Wi-Fi ones under the Wi-Fi video screen and cell ones under the cell
		// video screen.
		addGuiKey(new GuiKey(R.string.H264_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiVideoCodecsScreen, ESetting.H264Wifi));
		addGuiKey(new GuiKey(R.string.VP8_Wifi_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_WiFiVideoCodecsScreen, ESetting.VP8Wifi));
		addGuiKey(new GuiKey(R.string.H264_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellVideoCodecsScreen, ESetting.H264Cell));
		addGuiKey(new GuiKey(R.string.VP8_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CellVideoCodecsScreen, ESetting.VP8Cell));
		addGuiKey(new GuiKey(R.string.VerifyTLSCert_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_TLSCertCateg, ESetting.VerifyTlsCert));
		// Only verbose logging carries a setting. Send, delete and call statistics are built
		// without one.
		addGuiKey(new GuiKey(R.string.VerboseLogging_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_ApplicationLogginCateg, ESetting.VerboseLogging));
	    addGuiKey(new GuiKey(R.string.SendLog_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_ApplicationLogginCateg));
	    addGuiKey(new GuiKey(R.string.DeleteLog_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_ApplicationLogginCateg));
	    addGuiKey(new GuiKey(R.string.CallStatistics_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_ApplicationLogginCateg));
		
		// The three reach-me leaves carry no setting; they all sit in GLB_ReachMeRulesCateg.
		addGuiKey(new GuiKey(R.string.DoNotDisturb_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_ReachMeRulesCateg));
		addGuiKey(new GuiKey(R.string.CallForwarding_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_ReachMeRulesCateg));
		addGuiKey(new GuiKey(R.string.RingMyNumbers_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_ReachMeRulesCateg));
	    
	    // Video settings leaves, then the general and notification category leaves.
	    addGuiKey(new GuiKey(R.string.VideoEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_VideoSettingsCateg, ESetting.VideoEnabled));
	    addGuiKey(new GuiKey(R.string.VideoQualityLevel_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_VideoSettingsCateg, ESetting.VideoQualityLevel));
	    addGuiKey(new GuiKey(R.string.DefaultCameraFront_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_VideoSettingsCateg, ESetting.DefaultCameraFront));
	    addGuiKey(new GuiKey(R.string.VideoSendLandscape_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_VideoSettingsCateg, ESetting.SendLandscape));
	    addGuiKey(new GuiKey(R.string.VideoRenderingMode_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_VideoSettingsCateg, ESetting.VideoRenderingMode));

	    addGuiKey(new GuiKey(R.string.BatterySaverMode_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_GeneralCateg, ESetting.BatterySaver));
	    addGuiKey(new GuiKey(R.string.NotificationsEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NotificationSettingsCateg, ESetting.NotificationsEnabled));
	    addGuiKey(new GuiKey(R.string.NotificationsActiveCallEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NotificationSettingsCateg, ESetting.NotificationsActiveCallEnabled));
	    addGuiKey(new GuiKey(R.string.NotificationsMissedCallEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NotificationSettingsCateg, ESetting.NotificationsMissedCallEnabled));
	    addGuiKey(new GuiKey(R.string.NotificationsVoicemailEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NotificationSettingsCateg, ESetting.NotificationsVoicemailEnabled));
	    addGuiKey(new GuiKey(R.string.NotificationsIMEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NotificationSettingsCateg, ESetting.NotificationsIMEnabled));
	    addGuiKey(new GuiKey(R.string.NotificationsSMSEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NotificationSettingsCateg, ESetting.NotificationsSMSEnabled));

        // LDAP leaves all belong to GLB_LdapSettingsCateg, and each binds to its own ESetting.
        addGuiKey(new GuiKey(R.string.LdapEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapEnabled));
        addGuiKey(new GuiKey(R.string.LdapUserName_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapUserName));
        addGuiKey(new GuiKey(R.string.LdapPassword_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapPassword));
        addGuiKey(new GuiKey(R.string.LdapServer_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapServer));
        addGuiKey(new GuiKey(R.string.LdapRootDN_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapRootDN));
        addGuiKey(new GuiKey(R.string.LdapSearchBaseDN_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapSearchBaseDN));
        addGuiKey(new GuiKey(R.string.LdapSearchScope_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapSearchScope));
        addGuiKey(new GuiKey(R.string.LdapUseSSL_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapUseSSL));
        addGuiKey(new GuiKey(R.string.LdapFilters_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilters));
        addGuiKey(new GuiKey(R.string.LdapFilterDisplayName_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterDisplayName));
        addGuiKey(new GuiKey(R.string.LdapFilterFirstName_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterFirstName));
        addGuiKey(new GuiKey(R.string.LdapFilterLastName_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterLastName));
        addGuiKey(new GuiKey(R.string.LdapFilterSoftphone_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterSoftphone));
        addGuiKey(new GuiKey(R.string.LdapFilterJobTitle_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterJobTitle));
        addGuiKey(new GuiKey(R.string.LdapFilterDepartment_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterDepartment));
        addGuiKey(new GuiKey(R.string.LdapFilterCity_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterCity));
        addGuiKey(new GuiKey(R.string.LdapFilterWorkPhone_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterWorkPhone));
        addGuiKey(new GuiKey(R.string.LdapFilterHomePhone_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterHomePhone));
        addGuiKey(new GuiKey(R.string.LdapFilterMobilePhone_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterMobilePhone));
        addGuiKey(new GuiKey(R.string.LdapFilterEmail_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterEmail));
        addGuiKey(new GuiKey(R.string.LdapFilterJabber_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilterJabber));
        // This key uses the same resource id as the filters key registered above, so this put
        // replaces that entry with a key of the same group and setting.
        addGuiKey(new GuiKey(R.string.LdapFilters_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_LdapSettingsCateg, ESetting.LdapFilters));
        
        // The two address-book sync leaves share GLB_NabSyncCateg.
        addGuiKey(new GuiKey(R.string.NabSyncEnabled_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NabSyncCateg, ESetting.NabSyncEnabled));
        addGuiKey(new GuiKey(R.string.NabSyncAllowWifiOnly_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_NabSyncCateg, ESetting.NabSyncAllowWifiOnly));
        
		//--------------------- 1st level preference key section for optional provisioning) ---------------------//
	    addGuiKey(new GuiKey(R.string.ProvServerUrl_GuiKey, EGuiKeyType.Other, null));
	    // These provisioning keys are of type Other with no parent. Like the first-level keys at
	    // the top, they are outside both root queries.
	    addGuiKey(new GuiKey(R.string.ProvSkipButton_GuiKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.ForgotUsername_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.ForgotPassword_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.ProvRegisterAcct_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.ProvRememberMe_PrefKey, EGuiKeyType.Other, null));
	    

	    //--------------------- 1st level preference key section ---------------------//
	    addGuiKey(new GuiKey(R.string.CallControlTransfer_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.AboutAppendAppName_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.AboutCopyRightsLicensors_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.AboutCounterPathCopyRights_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.AboutThirdPartyCredits_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.CoBrandingLogo_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.DeleteSessionMenuItem_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.DeleteMessageMenuItem_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.CallLogDetailsAccountInfo_PrefKey, EGuiKeyType.Other, null));
	    addGuiKey(new GuiKey(R.string.CallStatisticsSystemMenu_PrefKey, EGuiKeyType.Other, null));
        addGuiKey(new GuiKey(R.string.ContactSipAddress_PrefKey, EGuiKeyType.Other, null));

        // The color keys pass null as the setting argument. They belong to the custom colors
        // category but are bound to no setting.
        addGuiKey(new GuiKey(R.string.CustomColor_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorBrandDefault_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorBrandTint_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorSelection_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorTabBar_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorNavBar_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorAuxNavBar_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorSearchBar_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorSegControl_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneCall_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneNumberBackground_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneNumberText_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneBackground_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneBackgroundExt_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneBackgroundDividers_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneText_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorPhoneSelection_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorCallKeypadBackground_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorCallText_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));
        addGuiKey(new GuiKey(R.string.ColorCallBackground_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_CustomColorsCateg, null));

        // This leaf joins the additional global category with a null setting argument.
        addGuiKey(new GuiKey(R.string.AudioGain_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_AdditionalGlobalCateg, null));

        // These two leaves join the phone number category next to the single-touch-to-call key.
        addGuiKey(new GuiKey(R.string.HideDomain_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_PhoneNumberCateg, ESetting.HideDomain));
        addGuiKey(new GuiKey(R.string.ShowUriDomain_PrefKey, EGuiKeyType.GlobalPrefKey, GLB_PhoneNumberCateg, ESetting.ShowUriDomain));

	}
	
	/**
	 * Resolves each key's id to its resource string and stores it as the preference name. It then
	 * derives a short name from the text before the last underscore, using the resource string or,
	 * for eleven listed ids, a fixed literal. Both name maps are filled here, so getGuiKeyByName
	 * and getGuiKeyByPrefName return null for every input until this pass has run.
	 */
	private void initGuiKeysStr()
	{
		// Resources are read once for the whole loop. getString throws Resources.NotFoundException
		// for an id without a string.
		final Resources resources = mContext.getResources();
		for(IGuiKey key : mGuiKeys.values())
		{
			// The cast that follows requires every registered key, group keys included, to be a
			// GuiKey.
			String prefName = resources.getString(key.getId());
			((GuiKey)key).setPrefName(prefName);
			// By default the short name comes from the resource text itself.
			String name = prefName;
			// For these eleven ids the name comes from a literal equal to the resource entry name,
			// so the derived name does not depend on the resource text.
			if(key.getId() == R.string.UserPrefsScreen_PrefKey){
				name = "UserPrefsScreen_PrefKey";
			}
			else if(key.getId() == R.string.AdvancedSettingsGlobalScreen_PrefKey){
				name = "AdvancedSettingsGlobalScreen_PrefKey";
			}
			else if(key.getId() == R.string.ReachMeRulesGlobalScreen_PrefKey){
				name = "ReachMeRulesGlobalScreen_PrefKey";
			}
			else if(key.getId() == R.string.LoggingScreen_PrefKey){
				name = "LoggingScreen_PrefKey";
			}
			else if(key.getId() == R.string.SendLog_PrefKey){
				name = "SendLog_PrefKey";
			}
			else if(key.getId() == R.string.DeleteLog_PrefKey){
				name = "DeleteLog_PrefKey";
			}
			else if(key.getId() == R.string.VoipOverCellCateg_PrefKey){
				name = "VoipOverCellCateg_PrefKey";
			}
			else if(key.getId() == R.string.IncomingCallCateg_PrefKey){
				name = "IncomingCallCateg_PrefKey";
			}
			else if(key.getId() == R.string.DtmfTypeCateg_PrefKey){
				name = "DtmfTypeCateg_PrefKey";
			}
			else if(key.getId() == R.string.AutoStartOnBoot_PrefKey){
				name = "AutoStartOnBoot_PrefKey";
			}
			else if(key.getId() == R.string.AccountExtras_PrefKey){
				name = "AccountExtras_PrefKey";
			}
			
			// Everything from the last underscore on is cut. The literal "AutoStartOnBoot_PrefKey"
			// has its last underscore at index 15, giving "AutoStartOnBoot". A value like "a_b_c"
			// gives "a_b", and a value with no underscore is kept whole.
			int pos = name.lastIndexOf("_");
			if(pos != -1)
			{
				name = name.substring(0, pos);
			}
			((GuiKey)key).setName(name);
			
			// put replaces on equal keys. Two keys whose derived names, or whose resource strings,
			// coincide leave only the one visited later in the map.
			mGuiKeysName.put(name, key);
			mGuiKeysPrefName.put(key.getPrefName(), key);
		}
	}
	
	/**
	 * Builds the account root list: parentless account group keys first, then parentless account
	 * pref keys. With 1 group root and 2 pref roots the array has length 3, with the group at
	 * index 0 and the pref keys at 1 and 2. Both types need at least one registered key, because
	 * getGuiKeysByType requires each requested type to be in the map.
	 */
	@Override
	public IGuiKey[] getAccountRoots() {
		ArrayList<IGuiKey> groupKeys = getRoots(getGuiKeysByType(EGuiKeyType.AccountRelatedGroupKey));
		ArrayList<IGuiKey>  preKeys = getRoots(getGuiKeysByType(EGuiKeyType.AccountRelatedPrefKey));
		IGuiKey []keys = new IGuiKey[groupKeys.size() + preKeys.size()];
		for(int i = 0; i < groupKeys.size(); i++ )
		{
			keys[i+0] = groupKeys.get(i);
		}
		
		for(int i = 0; i < preKeys.size(); i++ )
		{
			// Offsetting by the group count places the pref roots directly after the groups, with
			// no gap and no overlap.
			keys[i+groupKeys.size()] = preKeys.get(i);
		}
		return (keys);
	}

	/**
	 * Same layout as getAccountRoots, for the global group and pref types. A new array is built on
	 * each call, so reordering it does not affect the maps, though its elements are the same key
	 * objects.
	 */
	@Override
	public IGuiKey[] getGlobalRoots() {
		ArrayList<IGuiKey> groupKeys = getRoots(getGuiKeysByType(EGuiKeyType.GlobalGroupKey));
		ArrayList<IGuiKey>  preKeys = getRoots(getGuiKeysByType(EGuiKeyType.GlobalPrefKey));
		IGuiKey []keys = new IGuiKey[groupKeys.size() + preKeys.size()];
		for(int i = 0; i < groupKeys.size(); i++ )
		{
			keys[i+0] = groupKeys.get(i);
		}
		
		for(int i = 0; i < preKeys.size(); i++ )
		{
			// Offsetting by the group count places the pref roots directly after the global
			// groups.
			keys[i+groupKeys.size()] = preKeys.get(i);
		}
		return (keys);
		
	}	
	
	/**
	 * Looks up a key by string resource id. It returns null for an id that was never registered;
	 * for an id registered twice it returns the key put last.
	 */
	@Override
	public IGuiKey  getGuiKey(int id)
	{
		return mGuiKeys.get(id);
	}
	
	/**
	 * Expects the short name derived in initGuiKeysStr, not the resource string. It returns null
	 * when nothing matches.
	 */
	@Override
	public IGuiKey getGuiKeyByName(String name) {
		return mGuiKeysName.get(name);
	}

	/**
	 * Expects the full resolved resource string as stored in initGuiKeysStr. It returns null when
	 * nothing matches.
	 */
	@Override
	public IGuiKey getGuiKeyByPrefName(String prefName) {
		return mGuiKeysPrefName.get(prefName);
	}

	/**
	 * Concatenates the lists of the requested types into a new array, in argument order. Calling
	 * it with no types gives an empty array. Each requested type must have at least one registered
	 * key: for an unseen type get returns null, and addAll(null) throws NullPointerException.
	 */
	@Override
	public IGuiKey [] getGuiKeysByType(EGuiKeyType ... types)
	{
		List<IGuiKey> keys = new ArrayList<IGuiKey>();
		 for(EGuiKeyType type : types)
		 {
			 // Passing the same type twice adds its keys twice; nothing removes duplicates.
			 keys.addAll(mGuiKeysByType.get(type));
		 }

		IGuiKey [] out = null;
		// An empty result becomes a zero-length array, so callers never receive null from this
		// method.
		if(keys != null && keys.size() > 0){
			out =  keys.toArray(new IGuiKey[keys.size()]);
		}else{
			out = new IGuiKey[0];
		}

		return out;
	}

}
