package com.wm.app.prt.timer;

import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;

import java.util.Date;

/**
 * Helpers of the join timeouts: the expiry of a join timer and the audit of the transition a
 * timeout takes.
 */
public final class TimeoutUtils
{
	private TimeoutUtils() {
	}

	/**
	 * Now plus the step's join timeout in milliseconds. A dynamic timeout reads the milliseconds
	 * from the step's pipeline field (a number or numeric text); when the pipeline lacks a usable
	 * value, the step's static timeout applies.
	 */
	public static Date computeJoinExpiration(IData pipe, BaseStep step) {
		long timeout = step.getJoinTimeout();
		String field = step.getJoinTimeoutField();
		if (field != null && pipe != null) {
			Object value = PRTExpressionEval.getFieldUsingPath(pipe, field);
			if (value instanceof Number) {
				timeout = ((Number) value).longValue();
			} else if (value instanceof String) {
				try {
					timeout = Long.parseLong(((String) value).trim());
				} catch (NumberFormatException e) {
					// not a number: the static timeout stays
				}
			}
		}
		return new Date(System.currentTimeMillis() + timeout);
	}

	/**
	 * Audits the transition a timeout takes, from the logged step to the transition's target.
	 */
	public static void handleLogTransition(ModelIdentifier modelIdentifier, String pid, QualityOfService qos,
			Integer tryCount, String logSid, PRTTransitionOutputDef transition) {
		AuditLogging.logTransition(qos, modelIdentifier, pid, logSid, transition.targetStepId, tryCount);
	}
}
