/*
 * Serializable callback for update events and for a starting position.
 */
package com.ralvinor.glance.util;

import java.io.Serializable;

public interface CallBackHori extends Serializable {
	public void onUpdate();
	public void onStart(int lastVisiblePosition);
}
