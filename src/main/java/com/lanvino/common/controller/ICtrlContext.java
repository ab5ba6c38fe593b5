package com.lanvino.common.controller;

/**
 * Context object a controller keeps about its own state.
 */
public interface ICtrlContext {
}
