package com.lanvino.common.controller.im;

/**
 * The file-based IM session history.
 */
public interface IImSessionHistory {

	/**
	 * Which way the history file is used; it decides the file name.
	 */
	enum EFileAction {
		Load,
		Save
	}
}
