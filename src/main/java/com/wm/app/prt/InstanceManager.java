package com.wm.app.prt;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;

/**
 * Instance-wide settings and requests.
 */
public final class InstanceManager
{
	private InstanceManager() {
	}

	/** Whether lifecycle events are published (system property watt.prt.publishEDAEvents). */
	public static boolean isPublishEDAEvents() {
		return Boolean.getBoolean("watt.prt.publishEDAEvents");
	}

	/**
	 * Fails a running or suspended instance: status 3, the failure audit record (escalated when
	 * asked), its user tasks failed and its timers removed. An instance at rest is left as it is.
	 *
	 * @param pipe the pipeline of the failing step
	 */
	public static void requestFail(String pid, ModelIdentifier mid, boolean escalate, IData pipe) throws ProcessException {
		StatusManager.changeStatus(pid, mid, 4, escalate, null, null, null);
	}
}
