/*
 * Possible results of checking a contact: OK, a missing field, or an unknown error.
 */
package com.lanvino.voip.ui.contact;

enum EValidationResult {
	OK,
	NoName,
	NoExtension,
	UnknownError,
	NoPhoneNumber,
	NoNickname
}
