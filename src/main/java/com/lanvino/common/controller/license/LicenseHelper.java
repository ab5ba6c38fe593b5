package com.lanvino.common.controller.license;

import android.os.AsyncTask;

import com.lanvino.common.util.Log;

/**
 * Runs one license validation on the AsyncTask background thread and hands the response to the
 * listener on the UI thread.
 */
class LicenseHelper extends AsyncTask<LicenseRequestParams, Integer, LicenseResponse> 
{
	private ILicenseValidator mLicenseValidator;
	private ILicenseValidatorListener mLicenseValidatorListener;
	
	public LicenseHelper(ILicenseValidator licenseValidator, ILicenseValidatorListener listener)
	{
		mLicenseValidator = licenseValidator;
		mLicenseValidatorListener = listener;
	}
	
	@Override
	protected LicenseResponse doInBackground(LicenseRequestParams... params) 
	{			    		    		    	
    	// Only the first element is used, so execute must be given at least one request.
    	LicenseRequestParams requestParams = params[0];
    	 
		LicenseResponse result = mLicenseValidator.validateLicense(requestParams.mLicenseType, requestParams.mLicenseRequest, requestParams.mLicenseResponse, requestParams.mCpLicenseServerUrl);
		return result;
	}
	
	 @Override
     protected void onCancelled() 
	 {
		 Log.d("lcn", "LicenseHelper::onCancelled() called, threadId="+Thread.currentThread().getId());
		 // AsyncTask runs onCancelled only after doInBackground has finished,
		 // so the task is not guaranteed to be cancelled until its thread finishes
     }	

	@Override
    protected void onPostExecute(LicenseResponse result) 
    {    		
		// A null response is still passed on, so the listener must handle null. After a cancel,
		// onPostExecute is not run and the listener is not notified.
		if(result == null)
		{
			Log.e("lcn", "licenseResponse==null , request is probably cancelled");
		}
		
		mLicenseValidatorListener.onLicenseValidationFinished(result);
    }
}
