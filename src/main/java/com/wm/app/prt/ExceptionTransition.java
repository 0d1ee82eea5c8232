package com.wm.app.prt;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Adds the error a step ran into to the pipeline that its error or timeout transition carries.
 */
public final class ExceptionTransition
{
	private ExceptionTransition() {
	}

	/**
	 * Adds the document "lastError" to the pipeline: the error kind ("error"), the step ("stepId"),
	 * its iteration ("stepIteration") and, with a cause, its text ("message").
	 *
	 * @return the pipeline (a new one when null was given)
	 */
	public static IData addExceptionInfoToPipe(IData pipe, String errorKind, String sid, Integer stepIteration, Throwable cause) {
		if (pipe == null) {
			pipe = IDataFactory.create();
		}
		IData error = IDataFactory.create();
		IDataCursor ec = error.getCursor();
		IDataUtil.put(ec, "error", errorKind);
		IDataUtil.put(ec, "stepId", sid);
		IDataUtil.put(ec, "stepIteration", stepIteration);
		if (cause != null) {
			IDataUtil.put(ec, "message", cause.toString());
		}
		ec.destroy();
		IDataCursor pc = pipe.getCursor();
		IDataUtil.put(pc, "lastError", error);
		pc.destroy();
		return pipe;
	}
}
