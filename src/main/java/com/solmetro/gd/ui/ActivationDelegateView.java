/*
 * Shows a screen where the user picks an application group to activate through, with an access-key
 * link and a Learn More footer, and turns a delegate's reply into the start of provisioning. The
 * constructor builds the views and registers this view with ActivationDelegationManager, so
 * replies arrive in onActivationDelegationResponse. DelegateCallbacks fills the list each time the
 * screen is shown, or opens the provision UI when there are no groups. It also keeps the nonce
 * across saved state, so the nonce can travel with the credentials a delegate returns.
 */
package com.solmetro.gd.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.solmetro.gd.R;
import com.solmetro.gd.branding.BrandingSettings;
import com.solmetro.gd.icc.delegation.ActivationDelegationListener;
import com.solmetro.gd.icc.delegation.ActivationDelegationManager;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.enterprise.GDEActivationManager;
import com.solmetro.gd.ndkproxy.enterprise.GDEProvisionManager;
import com.solmetro.gd.ndkproxy.ui.GDLibraryUI;
import com.solmetro.gd.ndkproxy.ui.learnmore.LearnMoreScreen;
import com.solmetro.gd.service.activation.ActivationCredentials;
import com.solmetro.gd.utils.ErrorMessages;
import com.solmetro.gd.utils.Localizer;
import com.solmetro.gd.utils.MessageFactory;
import com.solmetro.gd.utils.instruction.OpenInstruction;

import java.util.List;

public class ActivationDelegateView extends BaseDelegateView implements ActivationDelegationListener
{
    Context context;
    /**
     * Sent along with the delegate's credentials when provisioning starts; DelegateCallbacks saves
     * and restores it under the key "nnce".
     */
    String nonce;
    /**
     * Created once in the constructor and attached to the list each time onShow builds it.
     */
    AdapterView.OnItemClickListener itemClickListener;
    private TextView activationKeyLink;
    
    public ActivationDelegateView(final Context context, final DelegateConfig delegateConfig) {
        super(context, delegateConfig);
        this.itemClickListener = new ApplicationItemClickListener(this);
        this.context = null;
        this.nonce = null;
        this.context = context;
        this.callbacks = new DelegateCallbacks();
        this.inflateLayout(R.layout.gd_activation_delegate_view, this);
        // Registers this view for delegation replies, which then arrive in
        // onActivationDelegationResponse.
        ActivationDelegationManager.getInstance(context).setListener(this);
        this.activationKeyLink = (TextView)this.findViewById(R.id.activationKeyLink);
        this.activationKeyLink.setText(Localizer.localize("Setup using your Access Key"));
        this.activationKeyLink.setOnClickListener(new AccessKeyClickListener(this));
        this.initViews();
        this.addFooterButton(Localizer.localize("Learn More"), new LearnMoreClickListener(this));
        // Runs last because applyTheme recolours activationKeyLink, which is only looked up above.
        this.applyTheme();
    }
    
    /**
     * Opens the learn-more screen for the activation-delegation variant.
     */
    static void openLearnMore() {
        GDLibraryUI.getInstance().openLearnMoreScreen(LearnMoreScreen.LEARN_MORE_ACTIVATION_DELEGATION_VIEW);
    }
    
    @Override
    protected final void applyTheme() {
        super.applyTheme();
        final BrandingSettings branding = BrandingSettings.getInstance();
        // Without an accent colour the link keeps the colour set by the layout.
        if (branding.hasAccentColor()) {
            this.activationKeyLink.setTextColor(branding.getAccentColor().intValue());
        }
    }
    
    @Override
    public final void onActivationDelegationResponse(final int resultCode, final String userId, final String accessKey, final boolean success) {
        GDLog.log(16, "GDActivationDelegateView.: Start provisioning via activation delegate\n");
        // A successful reply with any code other than 200 does nothing; only 200 starts
        // provisioning.
        if (success) {
            if (resultCode == 200) {
                // The controller is reset before the credentials message is posted, then
                // provisioning is begun and started with the same user ID, access key and nonce.
                ProvisionController.getInstance().reset();
                GDEProvisionManager.getInstance().setOpenInstruction(new OpenInstruction(false, false, true));
                this.postMessage(MessageFactory.create(1004, new ActivationCredentials(userId, accessKey, this.nonce)));
                ProvisionController.getInstance().beginProvisioning();
                ProvisionController.getInstance().startProvisioning(userId, accessKey, this.nonce);
            }
        }
        else {
            GDLog.log(16, "GDActivationDelegateView.onActivationDelegationResponse() call failed.\n");
            // The alert text comes from ErrorMessages for the reply's result code, with a single
            // OK button and no button listener.
            this.showAlert(Localizer.localize("Error"), ErrorMessages.forCode(resultCode), Localizer.localize("OK"), null);
        }
    }
    
    @Override
    final void handleBack() {
        this.dismiss();
    }
    
    final class DelegateCallbacks extends BaseDelegateCallbacks
    {
        DelegateCallbacks() {
            super();
        }
        
        @Override
        public final void onRestoreState(final Bundle bundle) {
            // A null bundle or a missing "nnce" key leaves the nonce the view already holds.
            if (bundle != null) {
                final String nonce = bundle.getString("nnce");
                if (nonce != null) {
                    ActivationDelegateView.this.nonce = nonce;
                }
            }
        }
        
        @Override
        public final void onSaveState(final Bundle bundle) {
            super.onSaveState(bundle);
            final String nonce = ActivationDelegateView.this.nonce;
            // Null and empty nonces are not written, so a later restore keeps whatever nonce the
            // view already holds.
            if (nonce != null && nonce.length() > 0) {
                bundle.putString("nnce", nonce);
            }
        }
        
        @Override
        public final void onShow() {
            super.onShow();
            final List<List<GDEActivationManager.Application>> applicationGroups = GDEActivationManager.getInstance().getApplicationGroups(ActivationDelegateView.this.context);
            // With no groups there is nothing to pick, so the provision UI opens instead and no
            // list is built.
            if (applicationGroups.size() == 0) {
                GDLibraryUI.getInstance().openProvisionUI(false);
            }
            else {
                final ApplicationListAdapter applicationListAdapter = new ApplicationListAdapter(ActivationDelegateView.this.context);
                for (int i = 0; i < applicationGroups.size(); ++i) {
                    final ApplicationItem applicationItem = new ApplicationItem(applicationGroups.get(i), ActivationDelegateView.this.context);
                    // Each group must hold at least one application, because its first entry
                    // supplies the section's enterprise name.
                    final String enterpriseName = applicationGroups.get(i).get(0).getEnterpriseName();
                    final String titleFormat = Localizer.localize("Application for %s:");
                    // An empty enterprise name gives an empty section title; otherwise, with the
                    // name Sales and the unlocalized format, the title is "Application for
                    // Sales:".
                    applicationListAdapter.addSection(TextUtils.isEmpty(enterpriseName) ? "" : String.format(titleFormat, enterpriseName), applicationItem);
                }
                final ListView listView = (ListView)ActivationDelegateView.this.findViewById(R.id.List);
                listView.setOnItemClickListener(ActivationDelegateView.this.itemClickListener);
                listView.setAdapter(applicationListAdapter);
            }
        }
    }
}
