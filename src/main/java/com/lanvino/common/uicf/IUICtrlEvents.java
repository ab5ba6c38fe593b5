package com.lanvino.common.uicf;

/**
 * Base of every interface a UI controller is driven through.
 */
public interface IUICtrlEvents {
}
