/*
 * Handles a click on any view by resetting the blocks through the static GDBlockView.resetBlocks
 * call.
 */
package com.solmetro.gd.ui;

import android.view.View;

final class BlockViewClickListener implements View.OnClickListener 
{
    BlockViewClickListener(final GDBlockView blockView) 
    {
    	_blockView = blockView;
    }

    @Override
    public final void onClick( final View v) 
    {
		GDBlockView.resetBlocks();
    }
    
    final GDBlockView _blockView;    
}
