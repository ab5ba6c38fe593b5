/*
 * Holds one parsed provisioning result as plain mutable containers: a login response, core data
 * with settings, codecs and DNS servers, a list of accounts, app data keyed by name, GUI
 * behaviours, GUI data and views, and LDAP data. The getters return the live fields, not copies,
 * so callers fill and read the same collections in place. The inner classes are non-static, so
 * Data, Codec and the others need an enclosing ProvisioningData instance, and Rule and
 * CustomSipHeader need an enclosing AccountData.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvisioningData {
	public class Data {
		public String name;
		public SimpleSettingValue value;
		public Data(String name, SimpleSettingValue value) { this.name = name; this.value = value; }
	}
	
	/**
	 * Natural order is ascending priority, so sorting a codec list puts the smallest priority
	 * number first.
	 */
	public class Codec implements Comparable<Codec> {
		public String name;
		public boolean enabled;
		public int priority;
		public Codec(String name, boolean enabled, int priority) { 
			this.name = name; this.enabled = enabled; this.priority = priority; 
		}
		public int compareTo(Codec codec) {
			// The difference is negative when this codec's priority is lower, for example 1
			// against 3 gives -2, so this codec sorts first.
			return priority - codec.priority;
		}
	}
	
	public class GuiElement {
		public String name = "";
		public Boolean hidden = false;
		public Boolean readonly = false;
		
		public GuiElement(String name, Boolean hidden, Boolean readonly) {
			this.name = name;
			this.hidden = hidden;
			this.readonly = readonly;
		}
	}

	public class DnsServer {
		public String name;
		public String value;
		public DnsServer(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
	
	public class GuiView {
		public String name = "";
		public String mapName = "";
		/**
		 * Null when the view does not give "hide".
		 */
		public Boolean hidden = null;
		
		/**
		 * Starts empty; the constructor does not take elements, so they are added to this list
		 * afterwards.
		 */
		public ArrayList<GuiElement> elements = new ArrayList<GuiElement>();
		public GuiView(String name, String mapName, Boolean hidden) {
			this.name = name;
			this.mapName = mapName;
			this.hidden = hidden;
		}
	}
	
	public class CoreData {
		public ArrayList<Data> data = new ArrayList<Data>();
		public ArrayList<Codec> codecs = new ArrayList<Codec>();
		
		public ArrayList<DnsServer> dnsServers = new ArrayList<DnsServer>();
	}

	public class LoginResponse {
		public Boolean success = false;
		public String licenseKey = "";
		public String errorText = "";
		/**
		 * These values stay in place until a parsed response overwrites the fields, while the
		 * fields set to null stay null unless something assigns them.
		 */
		public int maximumSubscribers = 7;
		public String refreshTimeValue = null;
		public String refreshUrl = null;
		public Boolean logoutOnRefreshFailure = null;
		public String loginExpirationGracePeriod = null;
		public String additionalFromParam = new String("");
	}
	
	public class AccountData {
		public ArrayList<Data> data = new ArrayList<Data>();
		public ArrayList<Rule> rules = new ArrayList<Rule>();
		/**
		 * Kept apart from rules, so an account can record that a rule list was present even when
		 * rules stays empty.
		 */
		public boolean rulesListExist = false;
		
		public List<CustomSipHeader> customSipHeaderList = new ArrayList<CustomSipHeader>();
		
		/**
		 * Calls getData twice, each a linear scan, and converts the stored value; an account with
		 * no Account/type entry is treated as Sip.
		 */
		public EAccountType getAccountType() {
			return getData("Account/type") != null 
					? (EAccountType) getData("Account/type").value.convert(null, EAccountType.class) 
					: EAccountType.Sip;
		}

		/**
		 * Same lookup pattern as getAccountType, but a missing entry gives an empty string;
		 * getUsername and getDomain below behave the same way.
		 */
		public String getAccountName() {
			return getData("Account/accountName") != null 
					? (String) getData("Account/accountName").value.convert(null, String.class) 
					: "";
		}
		
		public String getUsername() {
			return getData("Account/username") != null 
					? (String) getData("Account/username").value.convert(null, String.class) 
					: "";
		}
		
		public String getDomain() {
			return getData("Account/domain") != null 
					? (String) getData("Account/domain").value.convert(null, String.class) 
					: "";
		}
		
		/**
		 * Returns the first entry whose name equals the argument, so any later entries with the
		 * same name are never returned; null means no match. A null argument just matches nothing,
		 * because equals is called on the stored name.
		 */
		public Data getData(String name) {
			// The loop variable shadows the data field, but the collection being iterated is still
			// the field, since the variable is only in scope inside the loop body.
			for(Data data : data) {
				if(data.name.equals(name)) {
					return data;
				}
			}
			return null;
		}
		
		public class Rule {
			public String name = "";
			public String dispName = "";
			public EnumMap<EDialPlanElem, String> value = new EnumMap<EDialPlanElem, String>(EDialPlanElem.class);
			/**
			 * Null match, remove or add values are stored as empty strings, so all three dial plan
			 * keys are always present in value.
			 */
			public Rule(String name, String dispName, String match, String remove, String add) {
				this.name = name;
				this.dispName = dispName;
				this.value.put(EDialPlanElem.Match, (match==null ? "" : match));
				this.value.put(EDialPlanElem.Remove, (remove==null ? "" : remove));
				this.value.put(EDialPlanElem.Add, (add==null ? "" : add));
			}
			
		}

		public class CustomSipHeader {
			String sipHeader;
			String sipHeaderAction;
			String sipMethod;
			String headerName;
			String headerValue;
			public CustomSipHeader(
					String sipHeader, 
					String sipHeaderAction, 
					String sipMethod, 
					String headerName, 
					String headerValue)
			{
				this.sipHeader = sipHeader;
				this.sipHeaderAction = sipHeaderAction;
				this.sipMethod = sipMethod;
				this.headerName = headerName;
				this.headerValue = headerValue;
			}
			/**
			 * Builds a new map on each call holding all five header elements; values passed as
			 * null to the constructor stay null here.
			 */
			public Map<ESipHeaderElem, String> getMap() {
				Map<ESipHeaderElem, String> map = new EnumMap<ESipHeaderElem, String>(ESipHeaderElem.class);
				map.put(ESipHeaderElem.Headers, sipHeader);
				map.put(ESipHeaderElem.Action, sipHeaderAction);
				map.put(ESipHeaderElem.Methods, sipMethod);
				map.put(ESipHeaderElem.Name, headerName);
				map.put(ESipHeaderElem.Value, headerValue);
				return map;
			}
		}
	}
	
	/**
	 * One response object per ProvisioningData, read and changed in place through
	 * getLoginResponse.
	 */
	private LoginResponse mLoginResponse = new LoginResponse();
	
	public LoginResponse getLoginResponse() {
		return mLoginResponse;
	}
	
	private CoreData mCoreData = new CoreData();
	private boolean mRemoveNonProvisionedAccounts = false;
	private ArrayList<AccountData> mAccounts = new ArrayList<AccountData>(); 
	private Map<String, Data> mAppData = new HashMap<String, Data>();
	private ArrayList<Data> mGuiBehaviours = new ArrayList<Data>();

	private ArrayList<Data> mGuiData = new ArrayList<Data>();
	private ArrayList<GuiView> mGuiViews = new ArrayList<GuiView>();
	private ArrayList<Data> mLdapData = new ArrayList<Data>();
	
	public ProvisioningData() {
		super();
	}

	
	public ArrayList<AccountData> getAccounts() {
		return mAccounts;
	}

	public Map<String, Data> getAppData() {
		return mAppData;
	}

	public CoreData getCoreData() {
		return mCoreData;
	}

	public ArrayList<Data> getGuiBehaviours() {
		return mGuiBehaviours;
	}

	public ArrayList<Data> getGuiData() {
		return mGuiData;
	}
	
	/**
	 * Linear search that returns the first view with an exactly equal name, or null when none
	 * matches.
	 */
	public GuiView getGuiView(String name) {
		for(GuiView view : mGuiViews) {
			if(view.name.equals(name))
				return view;
		}
		return null;
	}
	public ArrayList<GuiView> getGuiViews() {
		return mGuiViews;
	}

	public ArrayList<Data> getLdapData() {
		return mLdapData;
	}

	public boolean getRemoveNonProvisionedAccounts() {
		return mRemoveNonProvisionedAccounts;
	}

	public void setRemoveNonProvisionedAccounts(boolean removeNonProvisionedAccounts) {
		this.mRemoveNonProvisionedAccounts = removeNonProvisionedAccounts;
	}


}
