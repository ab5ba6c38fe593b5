package com.lanvino.common.uicf;

/**
 * Implemented by the enums that name the states of a UI controller.
 */
public interface IUIStateEnum {
}
