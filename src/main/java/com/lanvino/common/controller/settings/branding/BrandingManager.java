/*
 * Loads branding data from bundled raw resources into one Branding object through a SAX handler,
 * and keeps the runtime list of account templates, each linked to the generic template of its
 * account type. The constructor parses local data. initGuiKeys must then be called to supply the
 * GUI key map and settings controller, run an overlay parse, and load templates either from
 * settings or, when none are stored or a new build revision is detected, from the branding. Each
 * added template without an icon is queued, and a single background task fetches the icons;
 * results are applied on the main thread and reported to the observer. Changes to non-Itsp
 * templates are written back to settings.
 */
package com.lanvino.common.controller.settings.branding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.KeyValuePair;
import com.lanvino.common.controller.settings.types.SettingsStringEncoder;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class BrandingManager implements IObjectChangedObserver {

    private static final String LOG_TAG = "BrandingManager";
    // Suffix of the encrypted variant of a raw branding resource
    private static final String SET_ENCRYPTED_SUFFIX = "_secure";
    private IAccountTemplatesObserver mAccTemplatesObserver;
    private IGuiKeyMap mGuiKeyMap;
    private ISettingsCtrlActions mSettingsCtrl;
    private SettingsUpgradeManager mUpgradeManager;
    /**
     * One entry per account type; adding a second generic template of the same type replaces the
     * first for templates added afterwards.
     */
    private HashMap<EAccountType, AccTemplate> mGenericTemplates = new HashMap<EAccountType, AccTemplate>();

    private Branding mBranding;
    private ArrayList<AccTemplate> mAccountTemplates = new ArrayList<AccTemplate>();
    /**
     * Holds the running icon task, or null; it is reassigned only while the lock on this is held,
     * so at most one task is started at a time.
     */
    private LoadIconsAsyncTask mLoadIconsAsyncTask = null;
    /**
     * FIFO queue of templates still waiting for an icon, shared between the main thread and the
     * background task and only touched under the lock on this.
     */
    private ArrayList<AccTemplate> mScheduledTemplates = new ArrayList<AccTemplate>();

    /**
     * The first parse runs before initGuiKeys, so the handler gets a null key map here; any parse
     * failure surfaces as a RuntimeException from the constructor.
     */
    public BrandingManager(IAccountTemplatesObserver observer) {
        mAccTemplatesObserver = observer;
        mBranding = new Branding();
        parseBranding(true, false);
    }

    /**
     * Reads the whole stream into memory in 32 KB chunks, decrypts the bytes and returns them as a
     * new in-memory stream. The source stream is closed in every case. Any failure is rethrown as
     * a RuntimeException, and parseBranding relies on that exception to fall back to the
     * unencrypted resource.
     */
    private InputStream decryptInputStream (InputStream is) {
        InputStream setIs = null;

        try {
            ByteArrayOutputStream bous = new ByteArrayOutputStream();
            byte[] buffer = new byte[32 * 1024];
            int read = 0;
            while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                bous.write(buffer, 0, read);
            }
            bous.flush();
            byte[] temp = SettingsStringEncoder.decrypt(bous.toByteArray());
            setIs = new ByteArrayInputStream(temp);
        } catch (Exception e) {
            Log.e (LOG_TAG, "Error while decrypting input stream.", e);
            throw new RuntimeException("Error while decrypting input stream.");
        } finally {
            Utils.closeQuietly(is);
        }

        return setIs;
    }

    /**
     * The same reader and handler are reused for every file, so the data of all parsed files
     * accumulates in the same Branding object.
     */
    private void parseAndClose(XMLReader xr, InputStream is) throws Exception {
        try {
            xr.parse(new InputSource(is));
        } finally {
            Utils.closeQuietly(is);
        }
    }

    /**
     * Removes and returns the oldest queued template; the null result when the queue is empty ends
     * the background loop.
     */
    private AccTemplate getScheduledAccTemplate() {
        synchronized (this) {
            if (mScheduledTemplates.size() > 0) {
                return mScheduledTemplates.remove(0);
            }
            return null;
        }
    }

    /**
     * Templates that already have an icon are not queued. The start call is still made, but it
     * does nothing when the queue is empty.
     */
    private void loadAccTemplateIcon(AccTemplate accTemplate) {
        synchronized (this) {
            if (accTemplate.getIcon() == null) {
                mScheduledTemplates.add(accTemplate);
            }
        }
        startLoadIconsAssyncTask();
    }

    /**
     * Parses three resources in a fixed order: generic, then branding, then subbranding. bLocal
     * and bOverlay are only passed through to the handler.
     */
    private void parseBranding(boolean bLocal, boolean bOverlay) {
        try {
            // Create a JAXP SAX Parser
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true); // the handler reads localName, which SAX fills only with namespace processing on

            // Get the encapsulated SAX XML reader
            SAXParser sp = spf.newSAXParser();

            // Get the XML Reader of the SAXParser we created.
            XMLReader xr = sp.getXMLReader();

            // Create a new ContentHandler from our implementation of the code, to assign to the parser
            BrandingXmlHandler myDocHandler = new BrandingXmlHandler(mBranding, bLocal, bOverlay, mGuiKeyMap);

            // Apply our custom ContentHandler to the parser
            xr.setContentHandler(myDocHandler);

            InputStream is = null;
            
            // Parse generic file
            try {
                is = decryptInputStream(Utils.getResourceRaw("generic" + SET_ENCRYPTED_SUFFIX));
            } catch (Exception e) {
                is = Utils.getResourceRaw("generic");
            }
          	// If the encrypted resource can't be read or decrypted, the plain resource is parsed
          	// instead; a failure there aborts the remaining files and is rethrown by the outer
          	// catch.
          	parseAndClose(xr, is);

            // Parse branding file
            try {
            		is = decryptInputStream(Utils.getResourceRaw("branding" + SET_ENCRYPTED_SUFFIX));
            } catch (Exception e) {
            		is = Utils.getResourceRaw("branding");
            }
          	parseAndClose(xr, is);

            // Parse ITSP branding file
            try {
            		is = decryptInputStream(Utils.getResourceRaw("subbranding" + SET_ENCRYPTED_SUFFIX));
            } catch (Exception e) {
            		is = Utils.getResourceRaw("subbranding");
            }
          	parseAndClose(xr, is);

        } catch (Exception e) {
            Log.e(LOG_TAG, "parseBranding() - exception while parsing XML", e);
            throw new RuntimeException("parseBranding() - exception while parsing XML");
        }
    }

    /**
     * Persists every template except Itsp ones, so Itsp templates never reach the AccountTemplates
     * setting through this method.
     */
    private void saveTemplates() {
        List<AccTemplate> temp = new ArrayList<AccTemplate>();

        for (AccTemplate accTemplate : mAccountTemplates) {
            if (accTemplate.getTemplateType() != EAccTemplateType.Itsp) {
                temp.add(accTemplate);
            }
        }

        mSettingsCtrl.set(ESetting.AccountTemplates, temp);
    }

    private void setGenericTemplate(AccTemplate accTemplate) {
        mGenericTemplates.put(accTemplate.getAccountType(), accTemplate);
    }
    
    private void startLoadIconsAssyncTask() {
        synchronized (this) {
            // The emptiness check and the task check happen under one lock, so two callers can't
            // both start a task; a finished task is replaced rather than re-executed, because an
            // AsyncTask instance can run only once.
            if ((mScheduledTemplates.size() > 0) && ((mLoadIconsAsyncTask == null) ||
                    (mLoadIconsAsyncTask.getStatus()==AsyncTask.Status.FINISHED))) {
                mLoadIconsAsyncTask = new LoadIconsAsyncTask();
                mLoadIconsAsyncTask.execute();
            }
        }
    }
    
    private void validateBranding() {
    }

    // public action
    public void addAccountTemplate(AccTemplate accTemplate) {
        // A generic template registers itself for its account type and gets no parent. Any other
        // template takes the generic template currently registered for its type. That parent may
        // be null if no generic template was added yet, which is only logged. Since initGuiKeys
        // adds templates in list order, a generic template must come before the templates that
        // depend on it.
        if (accTemplate.getTemplateType() == EAccTemplateType.Generic) {
            setGenericTemplate(accTemplate);
            accTemplate.setGenericTemplate(null);
        } else {
            AccTemplate genericTemplate = getGenericTemplate(accTemplate.getAccountType());
            if (genericTemplate == null) {
                Log.e(LOG_TAG, "addAccountTemplates - generic template not defined for account type: " + accTemplate.getAccountType().toString());
            }
            accTemplate.setGenericTemplate(genericTemplate);
        }
        accTemplate.initGuiKeyMap(mGuiKeyMap);
        mAccountTemplates.add(accTemplate);
        // Registering this manager as the observer makes later changes to the template call
        // onObjectChanged, which saves and notifies.
        accTemplate.setObjectChangedObserver(this);
        fireOnAccTemplateAdded(accTemplate);
    }

    // public action
    public BitmapDrawable fetchAccTemplateIcon(String iconPath) {
        BitmapDrawable icon = null;
        Log.d(LOG_TAG, "fetchAccTemplateIcon - Icon load start.");
        if (iconPath.startsWith("http://") || iconPath.startsWith("https://")) {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5000);
            HttpClient client = MdmUtils.getAppropriateHttpUtils().getHttpClient(httpParameters);
            // When this build check is true, the same timeouts are also written into the client's
            // own parameters, in addition to those passed when creating it.
            if (Utils.isGoodDynamicsBuild()) {
            	client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
            	client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
            }

            HttpRequestBase request = new HttpGet(iconPath);

            InputStream is = null;
            HttpResponse response;

            // Attempt to open server connection
            try {
                response = client.execute(request);
                // Get InputStream
                is = response.getEntity().getContent();

                // Check response status code
                StatusLine status = response.getStatusLine();
                if (status.getStatusCode() != HttpStatus.SC_OK) {
                    Log.e(LOG_TAG, "fetchAccTemplateIcon - Unable to retrieve account template icon, server status code = " + status.getStatusCode());
                    Utils.closeQuietly(is);
                    return icon;
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "fetchAccTemplateIcon - Error performing HTTP post request", e);
                Utils.closeQuietly(is);
                return icon;
            }

            // Convert InputStream to BitmapDrawable
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            Utils.closeQuietly(is);
            icon = new BitmapDrawable(bitmap);
        } else {
            try {
                icon = Utils.getResourceBitmapDrawable(iconPath);
            } catch (Exception e) {
                Log.e(LOG_TAG, "fetchAccTemplateIcon - Icon resource not found.");
            }
        }

        return icon;
    }

    // public event caller
    public void fireOnAccTemplateAdded(AccTemplate accTemplate) {
        // The icon is queued before the observer hears about the new template, so the icon arrives
        // later through an onAccTemplateChanged call.
        loadAccTemplateIcon(accTemplate);
        mAccTemplatesObserver.onAccTemplateAdded(accTemplate);
    }

    // public event caller
    public void fireOnAccTemplateChanged(AccTemplate accTemplate) {
        mAccTemplatesObserver.onAccTemplateChanged(accTemplate);
    }

    // public event caller
    public void fireOnAccTemplateRemoved(AccTemplate accTemplate) {
        mAccTemplatesObserver.onAccTemplateRemoved(accTemplate);
    }

    // public getter
    public ArrayList<AccTemplate> getAccountTemplates() {
        return mAccountTemplates;
    }

    // public getter
    public ArrayList<AccTemplate> getAccountTemplates(EAccTemplateType accTemplateType) {
        ArrayList<AccTemplate> templates = new ArrayList<AccTemplate>();

        for (AccTemplate accTemplate : mAccountTemplates) {
            if (accTemplate.getTemplateType() == accTemplateType) {
                templates.add(accTemplate);
            }
        }

        return templates;
    }

    // public getter
    public ArrayList<AccTemplate> getAccountTemplates(EAccountType accountType, EAccTemplateType accTemplateType) {
        ArrayList<AccTemplate> templates = new ArrayList<AccTemplate>();

        for (AccTemplate accTemplate : mAccountTemplates) {
            if (accTemplate.getAccountType() == accountType && accTemplate.getTemplateType() == accTemplateType) {
                templates.add(accTemplate);
            }
        }

        return templates;
    }

    // public getter
    public Branding getBranding() {
        return mBranding;
    }

    // public getter (generic template by account type)
    public AccTemplate getGenericTemplate(EAccountType accountType) {
        return mGenericTemplates.get(accountType);
    }

    // public action
    public void initGuiKeys(IGuiKeyMap guiKeyMap, ISettingsCtrlActions settingsCtrl, SettingsUpgradeManager upgradeManager) {
        mGuiKeyMap = guiKeyMap;
        mSettingsCtrl = settingsCtrl;
        mUpgradeManager = upgradeManager;
        mBranding.setGuiKeyMap(mGuiKeyMap);
        parseBranding(false, true);
        validateBranding();
        List<AccTemplate> accTemplates = mSettingsCtrl.getList(ESetting.AccountTemplates, AccTemplate.class);
        if (accTemplates == null || mUpgradeManager.isNewBuildRevision()) {
            accTemplates = mBranding.getAccountTemplates();
            mSettingsCtrl.set(ESetting.AccountTemplates, accTemplates);
        }
        for (AccTemplate accTemplate : accTemplates) {
        	addAccountTemplate(accTemplate);
        }
    }

    // public event listener
    @Override
    public void onObjectChanged(Object item) {
        // The item is cast to AccTemplate, so any other type throws. Itsp changes are not
        // persisted but are still reported to the observer.
        if (((AccTemplate)item).getTemplateType() != EAccTemplateType.Itsp) {
            saveTemplates();
        }
        fireOnAccTemplateChanged((AccTemplate)item);
    }

    // public action
    public void removeAccountTemplates(AccTemplate accTemplate) {
        // Notifies the observer only when the template was actually in the list, as decided by
        // remove's equals check.
        if (mAccountTemplates.remove(accTemplate)) {
            fireOnAccTemplateRemoved(accTemplate);
        }
    }

    /**
     * doInBackground runs on a worker thread; onProgressUpdate and onPostExecute run on the main
     * thread, so icons are set and observers notified there.
     */
    private class LoadIconsAsyncTask extends AsyncTask<Void, KeyValuePair<AccTemplate, BitmapDrawable>, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clearing the task and then trying to start a new one picks up templates queued after
            // the background loop had already found the queue empty.
            mLoadIconsAsyncTask = null;
            startLoadIconsAssyncTask();
        }

        @Override
        protected void onProgressUpdate(KeyValuePair<AccTemplate, BitmapDrawable>... values) {
            for (KeyValuePair<AccTemplate, BitmapDrawable> value : values) {
                // The value may be null when the fetch failed; the template is still reported as
                // changed.
                value.getKey().setIcon(value.getValue());
                fireOnAccTemplateChanged(value.getKey());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Drains the shared queue one template at a time until it is empty, so templates
            // queued while the loop runs are handled by the same task.
            AccTemplate accTemplate = getScheduledAccTemplate();

            while (accTemplate != null) {
                BitmapDrawable icon = fetchAccTemplateIcon(accTemplate.getIconUrl());

                publishProgress(new KeyValuePair<AccTemplate, BitmapDrawable>(accTemplate, icon));

                accTemplate = getScheduledAccTemplate();
            }

            return null;
        }
    }
}
