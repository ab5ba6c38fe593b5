/*
 * Carries a contact photo from a gallery pick or camera shot through an optional crop step to UI
 * observers. Activity results arrive in respondToIntent: a pick (210) or photo (211) starts a crop
 * activity through callCropApplication, and the crop result (212) is decoded from the crop output
 * URI. If no crop app can be launched, a scaled-down image is delivered at once instead. The image
 * controller holds the source and crop URIs and the temporary resources, and this class only
 * delegates to it. Several methods here are one-line wrappers around those controller calls.
 */
package com.lanvino.voip.uicontroller.image;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.CropOption;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.contact.ImageCropOptionAdapter;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.solmetro.gd.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ImageUICtrl extends
        SpecUICtrl<IImageUICtrlObserver, IImageUICtrlActions, IImageUICtrlActions.EImageUIState> implements
        IImageCtrlObserver,
        IUIBaseType.ImageInterface,
        IImageUICtrlActions
{
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;
    private UIController mUIController;
    private IImageCtrlActions mImageCtrl;
    /**
     * Edge length passed as outputX and outputY to the crop app and as the size for the uncropped
     * fallback image.
     */
    private int imgSize = 350;

    public ImageUICtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
        mUIController = uiCtrl;
        mCtrl = ctrl;
        mImageCtrl = mCtrl.getEvents().getImageCtrl().getEvents();
        mCtrl.getEvents().getImageCtrl().getObservable().attachObserver(this);
    }


    /**
     * Returns true once a crop activity is started or a chooser dialog is shown. It returns false
     * after a toast when no crop handler is found, and the caller then falls back to the uncropped
     * image. Request code 212 routes the result to the cropped branch of respondToIntent.
     */
    @SuppressLint("NewApi")
    private boolean callCropApplication(final Activity activity) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        List<ResolveInfo> list = null;
        try
        {
            // The CROP action is an implicit intent that may have no handlers, so matching
            // activities are queried before launching.
            list = activity.getPackageManager().queryIntentActivities(intent, 0);
        }
        catch (Exception exception)
        {
            // Any failure of the query is handled like finding no crop app.
            CustomToast.makeCustText(activity, activity.getResources().getString(R.string.tCantFindCropApp), Toast.LENGTH_SHORT).show();
            return false;
        }
        
        int size = list.size();

        if (size == 0) {
            CustomToast.makeCustText(activity, activity.getResources().getString(R.string.tCantFindCropApp), Toast.LENGTH_SHORT).show();
            return false;
        }
        else {
            // The source is the URI stored in the image controller, set from the picked file in
            // case 210 or already held for a camera photo.
            intent.setData(getImageCaptureUri());

            intent.putExtra("outputX", imgSize);
            intent.putExtra("outputY", imgSize);
            // A 1:1 aspect with outputX = outputY = 350 asks for a 350 x 350 square.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("scale", true);
            // With return-data false, the crop result is written to the EXTRA_OUTPUT URI instead
            // of being returned in the result intent, and case 212 reads it from there.
            intent.putExtra("return-data", false);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropImageCaptureUri());
            
            intent.putExtra("crop", "true");
            intent.putExtra("scaleUpIfNeeded", true);

            // On KitKat and later, placing the output URI in ClipData lets the read and write
            // grant flags cover that URI as well as the data URI.
            if (Utils.getApiLevel() >= Build.VERSION_CODES.KITKAT) {
                ClipData clip = ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, getCropImageCaptureUri());
                intent.setClipData(clip);
            }
           
            // A single handler is launched directly with an explicit component, so no chooser
            // appears.
            if (size == 1) {

                Intent i = new Intent(intent);
                ResolveInfo res = list.get(0);
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                // 212: crop request code
                activity.startActivityForResult(i, 212);

                return true;
            }
            else {
                
                // With several handlers, each option gets its own copy of the intent bound to one
                // component, plus a label and icon for the chooser list.
                final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
                
                Iterator<ResolveInfo> ii = list.iterator();
                while (ii.hasNext())
                {
                    ResolveInfo res = ii.next();
                    CropOption co = new CropOption();
                    
                    co.title = activity.getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                    co.icon = activity.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                    co.appIntent = new Intent(intent);
                    co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                    cropOptions.add(co);
                }

                ImageCropOptionAdapter adapter = new ImageCropOptionAdapter(activity, cropOptions);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.tChooseCropApp));
                builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int item )
                    {
                        // The clicked position indexes cropOptions in the same order the adapter
                        // was built from.
                        activity.startActivityForResult(cropOptions.get(item).appIntent, 212);
                    }
                } );

                // Cancelling starts no crop activity and no 212 result follows, so both sets of
                // resources are released here.
                builder.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        clearResources();
                        clearCropResources();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        }
    }

    private void clearCropResources() {
        mImageCtrl.clearCropResources();
    }

    private void clearResources() {
        mImageCtrl.clearResources();
    }

    private void fireOnContactImageSelected(final Bitmap photo) {
        notifyObserver(new INotificationAction<IImageUICtrlObserver>() {
            @Override
            public void execute(IImageUICtrlObserver observer) {
                observer.onContactImageSelected(photo);
            }});
    }

    private Uri getCropImageCaptureUri() {
        return mImageCtrl.getCropImageCaptureUri();
    }

    private Bitmap getSmallerImage() {
        return mImageCtrl.getSmallerImage(imgSize);
    }

    private void setImageCaptureUri(Uri uri) {
        mImageCtrl.setImageCaptureUri(uri);
    }

    public Bitmap cropToCircle(Bitmap bitmap) {
        return mImageCtrl.cropToCircle(bitmap);
    }

    public Uri getImageCaptureUri() {
        return mImageCtrl.getImageCaptureUri();
    }
    
    public Bitmap getTransparentCircle() {
        // The circle is sized to the list item height; the theme is null when no main activity
        // exists.
        final float thumbSize = mUIController.getContext().getResources().getDimension(R.dimen.listItemHeight);
        Resources.Theme theme = mUIController.getMainActivity() != null ? mUIController.getMainActivity().getTheme() : null;
        return mImageCtrl.getTransparentCircle(thumbSize, theme);
    }
    
    public IImageUICtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> RCtrl) {
    }

    @Override
    public void onUiCtrlShutDown() {
        mCtrl.getEvents().getImageCtrl().getObservable().detachObserver(this);
    }

    @SuppressLint("NewApi")
    @Override
    public void respondToIntent(final MainActivity activity, final int requestCode, final int resultCode, Intent data) {
        Log.d("ImageUICtrl", "respondToIntent, requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only codes 210, 211 and 212 are handled; any other request code is ignored.
        switch (requestCode) {
        case 210: // picked from file
            if (resultCode == Activity.RESULT_OK) {
                // Only a picked file sets the source URI; the photo case uses the URI the image
                // controller already holds.
                setImageCaptureUri(data.getData());
                // When cropping cannot start, the smaller image is delivered and resources are
                // freed at once; otherwise they stay until the crop result or a dialog cancel.
                if (!callCropApplication(activity)) {
                    fireOnContactImageSelected(getSmallerImage());
                    clearResources();
                }
            }
            else {
                clearResources();
            }
            break;
        case 211: // photo taken
            if (resultCode == Activity.RESULT_OK) {
                if (!callCropApplication(activity)) {
                    fireOnContactImageSelected(getSmallerImage());
                    clearResources();
                }
            }
            else {
                clearResources();
            }
            break;
        case 212: // cropped
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Reads the file the crop app wrote to the crop output URI.
                    InputStream in = mUIController.getContext().getContentResolver().openInputStream(getCropImageCaptureUri());
                    final Bitmap photo;
                    try {
                        photo = BitmapFactory.decodeStream(in, null, new BitmapFactory.Options());
                    }
                    finally {
                        // The stream is closed whether decoding succeeds or throws.
                        Utils.closeQuietly(in);
                    }
                    // A null bitmap from decoding delivers nothing to observers.
                    if(photo!=null){
                        // Delivery happens 700 ms later on the main thread, using the bitmap
                        // already decoded into memory.
                        Threading.executeOnMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                fireOnContactImageSelected(photo);
                            }
                        }, 700); 
                    }
                    
                }
                catch (FileNotFoundException e) {
                    // A missing crop output is only logged, and observers get no callback.
                    Log.e("ImageUICtrl", "Unexpected case: image not found at "+ getCropImageCaptureUri());
                }
            }
            // Runs for every 212 result, OK or not; cleanup happens before the delayed delivery,
            // which only needs the decoded bitmap.
            clearCropResources();
            clearResources();
            break;
        }
    }
}
