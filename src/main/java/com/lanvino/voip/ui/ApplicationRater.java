/*
 * Builds a rating prompt entirely in code: a plain Dialog holding a vertical LinearLayout with a
 * message and buttons. The happy flag picks the title, message and rate-button text, and when
 * false it also adds a support button. Rating or declining stores the full app version under
 * ESetting.AppVersionRated through the settings controller, while remind-me-later only dismisses.
 * The dialog is shown through the dialog UI controller, and only when that controller and the main
 * activity exist.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

public class ApplicationRater
{

   /**
    * controller is dereferenced at once, so it must not be null; mContext is kept by the click
    * listeners and used for startActivity when a button is tapped.
    */
   public static void showRateDialog(final Context mContext, final IUIController controller, boolean happy)
   {
      final ISettingsUiCtrlActions settings = controller.getSettingsUICBase().getUICtrlEvents();

      final Dialog dialog = new Dialog(mContext);

      // The package name is appended to the title and the message and also serves as the id in the
      // market link.
      final String appName = Utils.getPackageName();//current app 
      final IDialogUiCtrlActions dialogEvents = controller.getDialogUICBase().getUICtrlEvents();

      // Title is the chosen prompt, a space, the package name and a question mark, e.g.
      // "<tHappyWith> com.x.y?".
      dialog.setTitle((happy
            ? mContext.getResources().getString(R.string.tHappyWith) : mContext.getResources().getString(R.string.tAreYouEnjoying)) + " " + appName + "?");

      LinearLayout layout = new LinearLayout(mContext);
      layout.setOrientation(LinearLayout.VERTICAL);

      TextView txtMessage = new TextView(mContext);
      txtMessage.setText((happy
            ? mContext.getResources().getString(R.string.tRaterMessage) : mContext.getResources().getString(R.string.tRaterMessage2)) + " " + appName + ".");
      // setWidth takes pixels, so the message is a fixed 350 pixels wide whatever the screen
      // density.
      txtMessage.setWidth(350);
      txtMessage.setGravity(Gravity.CENTER_HORIZONTAL);

      txtMessage.setPadding(4, 0, 4, 10);
      layout.addView(txtMessage);

      Button btnRate = new Button(mContext);
      btnRate.setText((happy
            ? mContext.getResources().getString(R.string.tRateItNow) : mContext.getResources().getString(R.string.tEnjoyingApp)));
      btnRate.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            // If no app handles the market: scheme, startActivity throws; it is logged and the
            // dismiss and the version record below still run.
            try
            {
               mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
            }
            catch (ActivityNotFoundException e)
            {
               Log.w("AppRater", "No app handles the market link.");
            }
            dialog.dismiss();
            // The version is stored only when a settings controller was available; the dialog is
            // dismissed either way.
            if (settings != null)
            {
               // don't rate the current version again
               String currentVersion = Utils.getFullVersion();
               settings.set(ESetting.AppVersionRated, currentVersion);
               Log.i("AppRater", "The version " + currentVersion + " of " + appName + " is to be rated by user.");
            }
         }
      });
      layout.addView(btnRate);

      if (!happy)
      {
         Button btnSupport = new Button(mContext);
         btnSupport.setText(mContext.getResources().getString(R.string.tNotEnjoyingApp));
         btnSupport.setOnClickListener(new View.OnClickListener()
         {
            public void onClick(View v)
            {
               // Opens a fixed web page with ACTION_VIEW, then closes the prompt; no setting is
               // stored on this path.
               mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forums.example/viewforum.php?f=32")));
               dialog.dismiss();

            }
         });
         layout.addView(btnSupport);
      }

      Button btnRemindMeLater = new Button(mContext);
      btnRemindMeLater.setText(mContext.getResources().getString(R.string.tRemindMeLater));
      btnRemindMeLater.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            dialog.dismiss();
         }
      });

      Button btnNoThanks = new Button(mContext);
      btnNoThanks.setText(mContext.getResources().getString(R.string.tDontAskMeAgain));
      // Declining writes the same setting and value as rating does, so the two paths leave
      // identical state; only remind-me-later leaves it untouched.
      btnNoThanks.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            if (settings != null)
            {
               // don't rate the current version again
               String currentVersion = Utils.getFullVersion();
               settings.set(ESetting.AppVersionRated, currentVersion);
               Log.i("AppRater", "User decided not rate this version " + currentVersion + " of " + appName + ".");
            }
            dialog.dismiss();
         }
      });
      // Display order is rate, support (only when not happy), don't ask again, then remind me
      // later, which differs from the order the buttons were created above.
      layout.addView(btnNoThanks);

      layout.addView(btnRemindMeLater);

      dialog.setContentView(layout);

      // If either check fails, the dialog is built but never shown.
      if (dialogEvents != null && controller.getMainActivity() != null)
      {
         // Any exception from show is caught and logged here, so the caller never sees a failure
         // to display.
         try
         {
            dialogEvents.show(dialog);
         }
         catch (Exception e)
         {
            Log.w("ApplicationRater", "There was a problem with showing the dialog. Controller = null or MainActivity = null");
         }
      }
   }
}
