package com.lanvino.common.controller.presence;

/**
 * The presence controller only passes remote presence changes on; it offers no actions.
 */
public interface IPresenceCtrlEvents {
}
