package com.lanvino.common.controller;

/**
 * Events of the life time of the real controllers.
 */
public interface IRealCtrlCtorEvents {
}
