/*
 * Tells the caller whether a password change request succeeded or failed.
 */
package com.evnelor.mochat.core;

public interface ChangePasswordCallback
{
	void onSuccess();
	void onFailure();
}
