/*
 * Draws a horizontal tab bar from a data model's list of tab descriptors. setDataModel registers
 * this view as the model's observer and inflates one button per descriptor, using the layout and
 * child-view ids read from XML attributes, and splits the display width evenly among the visible
 * tabs. A click selects a tab and reports it through onTabSelected. The model pushes changes back
 * through onSelectedTabChanged and onTabDescriptorChanged. _buttons[i] belongs to descriptor i, so
 * setDataModel must be called before any selection or refresh, because _buttons is null until
 * createChildren runs.
 */
package com.lanvino.voip.ui.customcontrols.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.briaccs.voip.R;

public class NavigationControlView extends LinearLayout implements INavigationControlDataModelObserver
{
	private int _tabButtonLayoutId;
	private int _tabButtonButtonId;
	private int _tabButtonIndicatorId;
	private int _tabButtonHeight;
	private View[] _buttons;
	/**
	 * -1 means that no tab is selected yet; setSelectedTab ignores -1.
	 */
	private int _selectedTabIndex = -1;
	private INavigationControlDataModel _dataModel;
	/**
	 * Keeps createChildren from rebuilding the buttons; setDataModel clears it so that each new
	 * model gets fresh buttons.
	 */
	private boolean initialized;
	/**
	 * The display width in pixels, read once at construction and used for every button width.
	 */
	private int _width;
	
	
	public NavigationControlView( Context context )
	{
		super (context);
	}
	
	public NavigationControlView( Context context, AttributeSet attrs)
	{
		super( context, attrs );
		if( attrs != null )
		{
			TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.tab );
	
			// The indexes 0, 1 and 2 are positions within R.styleable.tab, so they depend on the
			// order of the attributes declared in that styleable.
			_tabButtonLayoutId = typedArray.getResourceId( 0, 0 );
			_tabButtonButtonId = typedArray.getResourceId( 1, 0 );
			_tabButtonIndicatorId = typedArray.getResourceId( 2, 0);
			
			typedArray.recycle();
			
			//Read android:layout_height attribute
			typedArray = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_height });
			// The height falls back to FILL_PARENT when layout_height is absent, and it may also
			// be one of the MATCH_PARENT or WRAP_CONTENT constants.
			_tabButtonHeight = typedArray.getLayoutDimension( 0, LayoutParams.FILL_PARENT );
			typedArray.recycle();
			
			
			// Each of the three ids is required; an XML declaration without one of them fails to
			// inflate with this exception.
			if( _tabButtonLayoutId == 0 )
			{
				throw new IllegalArgumentException( "Please set tab_button_layout_id attribute to side tab control." );
			}
			
			if( _tabButtonButtonId == 0 )
			{
				throw new IllegalArgumentException( "Please set tab_button_button_id attribute to side tab control." );
			}
			
			if( _tabButtonIndicatorId == 0 )
			{
				throw new IllegalArgumentException( "Please set sidetab_tab_button_indicator_id attribute to side tab control." );
			}
			
		}
		
		setOrientation( HORIZONTAL );
        WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
        _width = d.getWidth();
	}
	
	private void createChildren()
	{
		// Nothing is built when the buttons already exist or when there is no model or descriptor
		// list.
		if(!initialized && _dataModel != null && _dataModel.getTabDescriptors() != null)
		{
			removeAllViews();
			
			// The array size is fixed here, so the indexes in _buttons stay in step with the
			// descriptors only while the list length does not change.
			int nTabs = _dataModel.getTabDescriptors().size();
			_buttons = new View[nTabs];			
			LayoutInflater  layoutInflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			for( int i = 0; i < nTabs; i++ )
			{
				_buttons[i] = createTabButton( layoutInflater, i );
				addView( _buttons[i]);
			}
			
			initialized = true;
			invalidate();
		}
	}
	
	private View createTabButton( LayoutInflater layoutInflater, final int index )
	{
		INavigationDescriptor tabDescriptor = _dataModel.getTabDescriptors().get( index );
		// Width is computed when each button is created; hidden tabs get the same width but are
		// set to GONE below.
		LayoutParams layoutParams = new LayoutParams( getBtnWidth(), _tabButtonHeight);
		// Inflating without a parent gives the view no layout params, so they are set explicitly
		// on the next line.
		View tabButton = layoutInflater.inflate( _tabButtonLayoutId, null);
		
		tabButton.setLayoutParams( layoutParams );
		View button = tabButton.findViewById( _tabButtonButtonId );
		TextView indicator = (TextView)tabButton.findViewById( _tabButtonIndicatorId );

		if(tabDescriptor.isVisible())
			tabButton.setVisibility(View.VISIBLE);
		else
			tabButton.setVisibility(View.GONE);
		
		// The notification badge always starts hidden; only refreshTabButton shows it, when a
		// notification is present.
		indicator.setVisibility( View.GONE );	
		
		if( button instanceof ImageButton )
		{
			((ImageButton)button).setImageDrawable( tabDescriptor.getIcon() );
		}
		
		// The listener captures index, so a click always selects the tab at its creation position
		// and notifies the model.
		button.setOnClickListener( new OnClickListener()
		{
			public void onClick( View v )
			{
				setSelectedTab( index );
			}
		});
		
		return tabButton;
	}
	
	private int getBtnWidth()
	{
		int btnWidth = 0;

		int numVisibleTabs = 0;
		// Counts the visible tabs. For example, with 4 descriptors of which 3 are visible and a
		// width of 1080, each button is 360 wide. With 7 visible tabs the result is 1080/7 = 154,
		// and the 2-pixel remainder is dropped. With no visible tabs the width is 0.
		for(INavigationDescriptor descriptor : _dataModel.getTabDescriptors())
			numVisibleTabs = descriptor.isVisible() ? ++numVisibleTabs : numVisibleTabs;
		
		if(numVisibleTabs != 0)
			btnWidth = _width / numVisibleTabs; 
		
		return btnWidth;
	}
	
	private void refreshTabButton( int tabIndex )
	{
		// Guards against a negative or out-of-range index and a missing model before _buttons is
		// indexed.
		if( ( tabIndex >= 0 )&& ( _dataModel != null ) && ( _dataModel.getTabDescriptors() != null )
				&& (_dataModel.getTabDescriptors().size() > tabIndex))
		{
			INavigationDescriptor tabDescriptor = _dataModel.getTabDescriptors().get( tabIndex );	
			View tabButton = _buttons[tabIndex];
			View button = tabButton.findViewById( _tabButtonButtonId );
			
			if(tabDescriptor.isVisible())
				tabButton.setVisibility(View.VISIBLE);
			else
				tabButton.setVisibility(View.GONE);
			
			if( button instanceof ImageButton )
			{
				((ImageButton)button).setImageDrawable( tabDescriptor.getIcon() );
			}
			
			TextView indicator = (TextView)tabButton.findViewById( _tabButtonIndicatorId );
			if(tabDescriptor.getNotification() != null)
			{
				indicator.setVisibility(View.VISIBLE);
				indicator.setText(tabDescriptor.getNotification());
			}
			else
			{
				indicator.setVisibility(View.GONE);
			}
			
			// Map keys are child view ids inside the tab button, and the values are visibility
			// constants applied to those children.
			if(tabDescriptor.getCustomViews() != null)
			{
				for(Integer key : tabDescriptor.getCustomViews().keySet())
				{
					tabButton.findViewById(key).setVisibility(
							tabDescriptor.getCustomViews().get(key));
				}
			}
		}
	}
	
	/**
	 * Descriptors are matched by identity (==), not equals, and only the first match is refreshed.
	 */
	private void refreshTabButton( INavigationDescriptor desctiptor )
	{
		if( _dataModel != null )
		{
			for( int i = 0; i < _dataModel.getTabDescriptors().size(); i++ )
			{
				if( desctiptor == _dataModel.getTabDescriptors().get( i ) )
				{
					refreshTabButton( i );
					break;
				}
			}
		}			
	}
	
	private void setSelectedTab( int aTabIndex, boolean notifyClients )
	{
		if( aTabIndex == -1 )
			return;
		
		// Reselecting the current tab with notification on only re-checks a ToggleButton; the
		// model is not told again.
		if( ( _selectedTabIndex == aTabIndex ) && notifyClients )
		{
			View button = _buttons[aTabIndex].findViewById( _tabButtonButtonId);
			if( button != null && ( button instanceof ToggleButton ) )
			{
				((ToggleButton) button).setChecked( true );
			}
		}
		else
		{
			// The previously selected ImageButton is deselected and re-enabled so it can be
			// clicked again.
			if(_selectedTabIndex != -1)
			{
				View button = _buttons[_selectedTabIndex].findViewById( _tabButtonButtonId );
				if( button != null && ( button instanceof ImageButton ) )
				{
					((ImageButton)button).setSelected( false );
					((ImageButton)button).setEnabled( true );
				}
			}
			
			_selectedTabIndex = aTabIndex;
			View button = _buttons[aTabIndex].findViewById( _tabButtonButtonId );
			// The newly selected ImageButton is disabled, so clicking it again does nothing.
			if( button != null && ( button instanceof ImageButton ) )
			{
                ((ImageButton)button).setSelected( true );
                ((ImageButton)button).setEnabled( false );
			}
			// Model-driven calls can pass false so that a selection made by the model is not
			// reported back to it.
			if(notifyClients)
				_dataModel.onTabSelected( _dataModel.getTabDescriptors().get( _selectedTabIndex ) );					
		}
	}
	
	private void setSelectedTab( int aTabIndex )
	{
		setSelectedTab(aTabIndex, true);
	}
	
	public void onSelectedTabChanged(INavigationDescriptor desctiptor, boolean notifyClients)
	{
		if( _dataModel != null )
		{
			// There is no break here, so if one descriptor sits at several positions, each is
			// selected in turn and the last one wins.
			for( int i = 0; i < _dataModel.getTabDescriptors().size(); i++ )
			{
				if( desctiptor == _dataModel.getTabDescriptors().get( i ) )
				{
					setSelectedTab( i, notifyClients );
				}
			}
		}	
	}
	
	public void onTabDescriptorChanged( INavigationDescriptor desctiptor )
	{
		refreshTabButton( desctiptor );
	}
	
	/**
	 * Only visibility, icon, badge and custom views are updated; button widths keep the values
	 * computed at creation.
	 */
	public void refreshTabs()
	{
		if( _dataModel != null )
		{
			for( int i = 0; i < _dataModel.getTabDescriptors().size(); i++ )
			{

                // Only visible tabs are fully refreshed. A tab that has become hidden only has its
                // button hidden by this call.
                if(_dataModel.getTabDescriptors().get(i).isVisible()) {
                    refreshTabButton(i);
                } else {
                    _buttons[i].setVisibility(View.GONE);
                }
			}
		}
	}

	public void setDataModel(INavigationControlDataModel aDataModel)
	{
	    _dataModel = aDataModel;
	    // The observer is attached before the children are built; initialized is then reset so
	    // that createChildren rebuilds the buttons for this model.
	    _dataModel.attachDataModelObserver( this );
	    initialized = false;
	    createChildren();
	}
}
