/*
 * Wraps ServerManagedPolicy and passes each call through to it. Before handing on a server
 * response, it fills in default validity and retry limits when the response carries no extra data.
 */
package com.lanvino.common.controller.license.aml;

import android.content.Context;

import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;
import com.android.vending.licensing.ServerManagedPolicy;
import com.lanvino.common.util.Log;

public class ServerManagedPolicyWrapper implements Policy {
	private ServerManagedPolicy policy = null;

	public ServerManagedPolicyWrapper(Context ctx, Obfuscator obfuscator) {
		policy = new ServerManagedPolicy(ctx, obfuscator);
	}

	@Override
	public boolean allowAccess() {
		// Calls the wrapped policy twice, once for the log and once for the result.
		Log.d("ServerManagedPolicyWrapper", "allowAccess = " + policy.allowAccess());
		return policy.allowAccess();
	}

	@Override
	public void processServerResponse(LicenseResponse response,
			ResponseData rawData) {
		// Applies only when extra data is absent or empty; a response that supplies its own values
		// passes through unchanged.
		if (rawData != null && (rawData.extra == null || rawData.extra.equals(""))) {
			long currentTime = System.currentTimeMillis();

			long SECOND = 1000;
			long MINUTE = SECOND * 60;
			long HOUR = MINUTE * 60;
			long DAY = HOUR * 24;

			long twentyDays = DAY * 20;
			long twentyFiveDays = DAY * 25;

			// At time t the license stays valid until t + 1728000000 ms (20 days) and retries are
			// allowed until t + 2160000000 ms (25 days), with a count of 20.
			long validity = currentTime + twentyDays;
			long retry = currentTime + twentyFiveDays;
			long lastRetryCount = 20;

			// Writes the values as a query-style string into rawData.extra so the wrapped policy
			// reads them as if the server had sent them.
			rawData.extra = "VT=" + String.valueOf(validity) + "&GT=" + String.valueOf(retry) + "&GR=" + String.valueOf(lastRetryCount);
		}

		policy.processServerResponse(response, rawData);
	}
}
