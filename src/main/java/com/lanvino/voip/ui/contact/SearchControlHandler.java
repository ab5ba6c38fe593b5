/*
 * Slides a search bar in and out above an ObservableListView as the list scrolls: moving to later
 * rows hides it, and moving back shows it. Two translate animations move the bar by its own
 * height. The animation callbacks, not the show and hide methods, set its visibility, focus and
 * clickability. An animating flag shared by those callbacks blocks a new animation until the
 * current one ends. Bar movement and touches on the list also hide the keyboard, and a jump of
 * more than ten rows asks the all-contacts screen to reload photos.
 */
package com.lanvino.voip.ui.contact;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;

import com.lanvino.common.customelements.ObservableListView;
import com.lanvino.common.customelements.ScrollCallback;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

public class SearchControlHandler implements Animation.AnimationListener, AbsListView.OnScrollListener, ScrollCallback
{
   /**
    * First visible row from the last onScroll where it changed. It starts at 0, matching a list at
    * its top.
    */
   private int lastFirstVisibleIndex;
   private ViewGroup searchView;
   private ObservableListView list;
   private Animation showAnimation;
   private Animation hideAnimation;
   private final int ANIM_DURATION = 200;
   private MainActivity mainActivity;
   /**
    * True from onAnimationStart to onAnimationEnd of either animation; show and hide do nothing
    * while it is set.
    */
   private boolean animating;
   
   public SearchControlHandler(ViewGroup searchView, ObservableListView list, MainActivity mainActivity)
   {
      // Each null argument is logged separately before the single exception, so the log shows
      // which ones were missing.
      if( searchView == null || list == null || mainActivity == null ) 
      {
         if( searchView == null )
            Log.d("SearchControlHandler","searchView is null");
         
         if( list == null )
            Log.d("SearchControlHandler","list is null");
         
         if( mainActivity == null )
            Log.d("SearchControlHandler","mainActivity is null");
         
         throw new IllegalArgumentException("All params must be non-null values!");
      }
      
      this.searchView = searchView;
      this.list = list;
      this.mainActivity = mainActivity;
      
      // Registers for finger events and scroll events; this replaces any OnScrollListener the list
      // had before.
      this.list.addCallback(this);
      this.list.setOnScrollListener(this);

      
      // Y moves from -1.0 to 0.0 of the bar's own height, so the bar starts fully above its slot
      // and slides down into place.
      showAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
      showAnimation.setDuration(ANIM_DURATION);
      showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
      showAnimation.setAnimationListener(this);
      
      // The reverse: Y moves from 0.0 to -1.0, sliding the bar up out of view. It is set to GONE
      // only when this animation ends.
      hideAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f);
      hideAnimation.setDuration(ANIM_DURATION);
      hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
      hideAnimation.setAnimationListener(this);
      
      // The bar is shown at start only when the list already has rows. An empty or unset adapter
      // leaves the bar as the layout set it.
      if( list.getAdapter() != null && list.getAdapter().getCount() > 0 )
         showSearchBar();
   }
   
   private void hideSearchBar()
   {
      // Runs only when idle and while the bar is visible. Both animations are cancelled and reset
      // so the hide starts from its first frame.
      if( nothingIsAnimating() )
      {
         if( isSearchVisible() )
         {
            if( hideAnimation != null )
            {
               hideAnimation.cancel();
               hideAnimation.reset();
               
               showAnimation.cancel();
               showAnimation.reset();
               
               searchView.startAnimation(hideAnimation);
            }
         }
      }
   }
   
   private boolean nothingIsAnimating()
   {
      return !animating;
   }
   
   private void showSearchBar()
   {
      if( nothingIsAnimating() )
      {
         // Skipped while the bar is already visible, so repeated upward scrolls start no new
         // animation.
         if( !isSearchVisible() )
         {
            if( showAnimation != null )
            {
               hideAnimation.cancel();
               hideAnimation.reset();
               
               showAnimation.cancel();
               showAnimation.reset();
               
               searchView.startAnimation(showAnimation);
            }
         }
      }
   }
   
   public void forceShowSearchBar(boolean show)
   {
      if( show )
         showSearchBar();
      else
         hideSearchBar();
   }
   
   public boolean isSearchVisible()
   {
      return searchView.getVisibility() == View.VISIBLE;
   }

   @Override
   public void onAnimationEnd(Animation animation)
   {
      // Clears the gate so the next show or hide can run.
      animating = false;
      
      if( animation == hideAnimation )
      {
         // GONE frees the bar's layout space and makes isSearchVisible false, so the next upward
         // scroll can show it again.
         searchView.setVisibility(View.GONE);
         searchView.setFocusable(false);
         searchView.setClickable(false);
      }
      else if( animation == showAnimation )
      {
         searchView.setFocusable(true);
         searchView.setClickable(true);
      }
   }
   
   @Override
   public void onAnimationRepeat(Animation animation)
   {

   }
   
   @Override
   public void onAnimationStart(Animation animation)
   {
      // The bar is made visible when either animation starts, which lets the show animation be
      // seen; during a hide it is already visible.
      animating = true;

      searchView.setVisibility(View.VISIBLE);
      
      // Any movement of the bar also hides the keyboard.
      mainActivity.forceHideKeyboard();
   }
   
   @Override
   public void onCancel()
   {

   }
   
   @Override
   public void onFingerDown()
   {
      // Touching the list hides the keyboard even when the bar does not move.
      mainActivity.forceHideKeyboard();
   }
   
   @Override
   public void onFingerUp()
   {
      
   }
   
   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
   {
      if( lastFirstVisibleIndex != firstVisibleItem )
      {
         // The indices differ here, so this branch means the list moved to later rows. For
         // example, 3 to 4 hides the bar and 4 to 3 shows it.
         if( lastFirstVisibleIndex <= firstVisibleItem )
               hideSearchBar();
         else
               showSearchBar();
         
         // A jump of more than ten rows, for example 3 to 15 (a difference of 12), flags a photo
         // reload. That happens only when the details container currently shows the all-contacts
         // screen.
         if( Math.abs( lastFirstVisibleIndex - firstVisibleItem ) > 10 )
         {
            BaseScreen baseScreen = mainActivity.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
            if( baseScreen != null )
            {
               if( baseScreen.getScreen() == EScreen.AllContacts )
               {
                  // signal that photo loading queue should be cleared
                  ((ContactScreen)baseScreen).setReloadPhotos(true);
               }               
            }
         }
         
         // Updated only when the index changes, so repeated callbacks for the same first row do
         // nothing.
         lastFirstVisibleIndex = firstVisibleItem;
      }
   }
   
   @Override
   public void onScrollChanged(float amount)
   {
     
   }
   
   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState)
   {
      // Only logs when scrolling starts and stops; the bar reacts in onScroll instead.
      if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE )
      {
         Log.i("SearchControlHandler", "Stopped scrolling");
      }
      else
      {
         Log.i("SearchControlHandler", "Started scrolling");
      }
   }
}
