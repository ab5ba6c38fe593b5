/*
 * Owns the stack-level managers and hands them out through ISipStackManager as a lazily created
 * singleton. init stores the controller, settings and accounts references and creates the call,
 * registration, MWI and sound managers, each only when its field is still null. Calling init again
 * therefore keeps the existing managers but replaces the stored controller references. shutdown
 * tears down only the registration manager and drops the controller reference, and destroyInstance
 * runs shutdown before clearing the singleton.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class SipStackManager implements ISipStackManager  {

    private static SipStackManager mInstance;
    private IController mController;

    // manager class
    private RegistrationManager mRegManager = null;
    private CallManager mCallManager = null; 
    private MwiManager mMwiManager = null;
    private SoundManager mSoundManager = null;
    
    // controllers
    private ISettingsCtrlActions mSettingsCtrl;
    private IAccountsCtrlActions mAccountsCtrl; 
    
    static {
        Utils.loadCPLibraries();
    }
    
    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private SipStackManager() {}
    
    /**
     * Shuts down the stack manager, clears singleton.
     */
    public static void destroyInstance()
    {
        if (mInstance != null)
        {
            mInstance.shutdown();
            mInstance = null;
        }
    }
    
    /**
     * Get singleton instance
     */
    public static ISipStackManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new SipStackManager();
        }
        return mInstance;
    }


    @Override
    public ICallManager getCallManger() {
        if (mCallManager == null) {
            mCallManager = CallManager.getInstance();
        }
        return mCallManager;
    }
    
    @Override
    public SoundManager getSoundMgr() {
        // Builds the SoundManager from the stored settings and controller; before init runs, those
        // fields are still null.
        if (mSoundManager == null) {
            mSoundManager = new SoundManager(mSettingsCtrl,mController);
        }
        return mSoundManager;
    }

    @Override
    public void init(IController controller, ISettingsCtrlActions settingsCtrl,
            IAccountsCtrlActions accountsCtrl) throws StackInitException {
        Log.i("SipStackManager", "init()" );
        mController = controller;
        mSettingsCtrl = settingsCtrl;     
        mAccountsCtrl = accountsCtrl;
        if (mCallManager == null) 
            mCallManager = CallManager.getInstance();       
        
        if (mRegManager == null)
            mRegManager = RegistrationManager.getInstance(controller, settingsCtrl, accountsCtrl);

        // If this is the first MwiManager.getInstance call, the MWI handler gets bound to the
        // Looper of the thread running init.
        if (mMwiManager == null)
            mMwiManager = MwiManager.getInstance(); 

        if(mSoundManager == null)
            mSoundManager = new SoundManager(mSettingsCtrl, mController);
    }
    
    /**
     * Always returns true; the call, MWI and sound managers and the settings and accounts
     * references are kept.
     */
    public boolean shutdown()
    {
        Log.i("SipStackManager", "shutdown()" );
        // sua shutdown
        if (mRegManager != null) {
            mRegManager.shutDown();
            mRegManager.destroy();
            mRegManager = null;
        }
        mController = null;
        return true;
    }
}
