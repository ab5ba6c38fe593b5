/*
 * Gesture notifications that ObservableListView sends to listeners during touch handling.
 */
package com.lanvino.common.customelements;

public interface ScrollCallback {
    
    public void onFingerDown();
    
    public void onCancel();
    
    public void onFingerUp();
    
    public void onScrollChanged(float delta);

}
