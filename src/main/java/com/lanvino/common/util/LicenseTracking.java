/*
 * Reports the signed-in account to a license tracking server by HTTP POST and remembers, for each
 * address of record, when the next report is due. trackLicense takes the first account's
 * user@domain as that address, summarises every account, and calls performLicenseTracking on a new
 * thread. performLicenseTracking returns early while the address's refresh time lies in the
 * future. Otherwise it posts an XML request from prepareRequest, follows redirects by hand, parses
 * a duration from a 200 response and stores a clamped refresh time. Every scan and update of the
 * shared list synchronizes on that list.
 */
package com.lanvino.common.util;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.license.xml.LicenseParser;
import com.lanvino.common.controller.license.xml.element.Hardware;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;
import com.lanvino.common.controller.license.xml.element.MachineInformation;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LicenseTracking {
	private static final String TAG = "LicTracking";
	
	/**
	 * Holds one address with its next refresh time in epoch seconds.
	 */
	static class TrackedAor {
		String aor;
		long nextRefresh;
	}
	
	static List<TrackedAor> mTrackedAors = Collections.synchronizedList(new ArrayList<TrackedAor>());
	
	public static boolean performLicenseTracking(String ltsKey, ISettings<ESetting> settings, String aor, List<LicenseRequest.AccountInfo> accounts) {
		boolean bOk = false;
		
		String stringUrl = settings.getStr(ESetting.CpLicenseServerUrl);
		long now = System.currentTimeMillis() / 1000;
		Log.d(TAG, "performLicenseTracking() url = " + stringUrl + ", now = " + now);
		
		StringBuffer response = new StringBuffer();
		String requestStr;
		int respCode = 0;
		int nRetries = 0;
		
		// Caution: we lock the tracked AOR list 
		synchronized (mTrackedAors) {
			try {
				
				Iterator<TrackedAor> aors = mTrackedAors.iterator();
				while(aors.hasNext()) {
					TrackedAor trackedAor = aors.next();
					// A refresh time still in the future means the server was reached recently, so
					// the method returns true without sending a request.
					if(trackedAor.aor.equals(aor) && now < trackedAor.nextRefresh) {
						Log.d(TAG, "Skipping LTS for aor " + trackedAor.aor);
						return true;
					}
				}
				
			} catch (Exception e) {
				Log.e(TAG, "Tracked aor error " + e);
			}
		}
			
		// Redirects are followed for at most 5 requests in total
		while(++nRetries <= 5) {
			try {
				boolean readResponse = true;
				
				Log.d(TAG, "License tracking request to " + stringUrl);
				URL url = new URL(stringUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml");
				HttpURLConnection.setFollowRedirects(true);
				
				// With no key passed in, the demo key is used when the URL contains a fixed
				// substring and the production key otherwise. Once a key is set, later passes
				// reuse it.
				if(TextUtils.isEmpty(ltsKey)) {
					if(!stringUrl.contains("alphacels")) {
						ltsKey = settings.getStr(ESetting.LtsProductionKey);
					} else {
						ltsKey = settings.getStr(ESetting.LtsDemoKey);
					}
				}
				
				requestStr = prepareRequest(aor, ltsKey, settings.getStr(ESetting.BaseLicenseBrand), accounts);
				Log.d(TAG, "Request length: " + requestStr.length());
				// The length is the byte count of the default-charset encoding, the same bytes
				// written below, not the character count logged above.
				conn.setFixedLengthStreamingMode(requestStr.getBytes().length);
									
				OutputStream httpOs = new BufferedOutputStream(conn.getOutputStream(), 4096); //TODO: possible optimization to use one instance
				httpOs.write(requestStr.getBytes());
				httpOs.flush();
				httpOs.close();
				
				respCode = conn.getResponseCode();
				if(respCode == 200) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()), 4096);
					String line;
					while((line = reader.readLine()) != null) {
						response.append(line);
					}
					reader.close();
				} else if (respCode >= 300 && respCode < 400) {
					// If the Location header is absent, stringUrl becomes null, the next new URL
					// throws, and the method returns false.
					readResponse = false;						
					String newLoc = conn.getHeaderField("Location");
					Log.d(TAG, "Got redirection to " + newLoc);
					stringUrl = newLoc;
				}
				
				conn.disconnect();
				
				if(readResponse) {
					break;
				}
				
			} catch(Exception e) {
				Log.e(TAG, "Error performing LTS request " + e);
				return false; // Not retrying if we can't even create a request
			}
	    }
		
		if(respCode == 200) {
			try {
				int duration = LicenseParser.parseResponse(response.toString()).getDuration();

				Log.d(TAG, "duration " + duration);
				// The duration is clamped to between 600 seconds and 72 hours. For example, 30
				// gives 600, 300000 gives 259200, and 3600 stays 3600.
				int refresh = (duration < 600) ? 600 : ((duration > 72*60*60) ? 72*60*60 : duration);
				
				synchronized (mTrackedAors) {
					try {
						// Old entries for this address are removed first, so this path leaves at
						// most one entry per address.
						Iterator<TrackedAor> trackedAors = mTrackedAors.iterator();
						while(trackedAors.hasNext()) {
							TrackedAor trackedAor = trackedAors.next();
							if(trackedAor.aor.equals(aor)) {
								trackedAors.remove();
								Log.i(TAG, "Removed trackedAor, size = " + mTrackedAors.size());
							}
						}
						
						// The time is read again after the request so that the refresh interval
						// counts from now.
						now = System.currentTimeMillis() / 1000;
						TrackedAor ta = new TrackedAor();
						ta.aor = aor;
						ta.nextRefresh = now + refresh;
						mTrackedAors.add(ta);
						Log.i(TAG, ta.aor + " LTS refresh " + ta.nextRefresh);
						
					} catch (Exception e) {
						Log.e(TAG, "trackedAor error " + e);
					}
										
					bOk = true;
				}
							
			} catch (Exception e) {
				Log.e(TAG, "Error parsing LTS response " + e);
			}
			
		} else {
			Log.e(TAG, "Bad LTS response " + respCode);
		}
		
		return bOk;
	}

	/**
	 * The address goes into the user-portion field. The device id is used unchanged as the machine
	 * name and, once digested, as the machine hash, disk serial and MAC fields.
	 */
	private static String prepareRequest( String loginDomain, 
			 							  String brandLicKey, 
			  						      String brandName,
			  						      List<LicenseRequest.AccountInfo> accounts ) {		
		
		LicenseRequest req = new LicenseRequest();
		req.setCertificateId(2);
		req.setInstanceKey("");
		req.setLanguage("en-US");
		req.setLicenseMode("StandAlone");
		
		String deviceId = Utils.getDeviceId();
		String digDeviceId = LicenseUtil.digestMessageAndEncode(deviceId);
			   
		req.setMachineHash(digDeviceId);
		
		MachineInformation mi = new MachineInformation()
			.setHarddiskPnpId    ( "" )
			.setHarddiskSn       ( digDeviceId )
			.setHardware         ( new Hardware() )
			.setMacAddress       ( digDeviceId )
			.setMotherboard      ( "" );
		
		req.setMachineInformation ( mi );
		
		req.setMachineName(deviceId);
		
		req.setUserPortionAor(loginDomain);
		req.setVersion(4);
		req.setBrand(brandName);		
		req.setClientVersion(Utils.getFullVersion());
		req.setClientTime(System.currentTimeMillis()/1000);
		req.setKey(brandLicKey);		
		req.setAccounts(accounts);
		
		
		// If serialization throws, the empty string is returned and sent as the request body.
		String reqStr = new String("");
		try {
			reqStr = LicenseParser.serializeRequest (req);
		} catch (Exception e) {
			Log.e(TAG, "Unable to build license tracking request", e);
		} 
		
		return reqStr;
	}
	
	public static void trackLicense(ISettings<ESetting> settings, IAccountsCtrlActions accCtrl) {
		trackLicense(null, settings, accCtrl);
	}
	
	public static void trackLicense(String ltsKey, final ISettings<ESetting> settings, IAccountsCtrlActions accCtrl) {
		Account account = null;		
		// Only the first account decides whether tracking runs, and it supplies the address.
		if(accCtrl.getAccountsSize() > 0) {
			account = accCtrl.getAccounts().get(0);
		}
		
		if(account == null) {
			Log.d("LicTracking", "Skipping LTS: no account information");
			return;
		}
		
		if(TextUtils.isEmpty(account.getUserName()) || TextUtils.isEmpty(account.getDomain())) {
			Log.d("LicTracking", "Skipping LTS: no username or domain information");
			return;			
		}
				
		final String aor = account.getUserName() + "@" + account.getDomain();
		final String ltsKey2 = ltsKey;		
		
		List<Account> accounts = accCtrl.getAccounts();
		final List<LicenseRequest.AccountInfo> accountInfos = new ArrayList<LicenseRequest.AccountInfo>();
		if(accounts != null) {
			for(Account acc : accounts) {
				// Every account is listed, disabled ones included, and any type other than Sip is
				// labelled XMPP.
				accountInfos.add(new LicenseRequest.AccountInfo(
						acc.getType() == EAccountType.Sip ? "SIP" : "XMPP", 
						acc.isEnabled() ? "Enabled" : "Disabled", 
						acc.getUserName() + "@" + acc.getDomain()));
			}
		}		
		
		// The network work runs off the calling thread, and the result of performLicenseTracking
		// is discarded.
		new Thread(new Runnable() {
			public void run() {
				LicenseTracking.performLicenseTracking(ltsKey2, settings, aor, accountInfos);
			}
		}).start();
	}
}
