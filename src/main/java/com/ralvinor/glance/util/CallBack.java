/*
 * Serializable callback that passes one untyped result to onSuccess.
 */
package com.ralvinor.glance.util;

import java.io.Serializable;

public interface CallBack extends Serializable {
	public void onSuccess(Object result);
}
