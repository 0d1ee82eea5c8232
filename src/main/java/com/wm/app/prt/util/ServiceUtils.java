package com.wm.app.prt.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Helpers shared by the public services: required inputs and error reporting.
 */
public final class ServiceUtils
{
    private ServiceUtils()
    {
    }

    /**
     * The string value of a pipeline input; a missing or empty input throws ServiceException.
     */
    public static String getRequiredParam(IData pipe, String name) throws ServiceException
    {
        IDataCursor c = pipe.getCursor();
        String value = IDataUtil.getString(c, name);
        c.destroy();
        if (value == null || value.length() == 0) {
            throw new ServiceException("Missing required input " + name);
        }
        return value;
    }

    /**
     * Rethrows a ServiceException as it is; anything else is wrapped in a ServiceException whose
     * message names the service ifc:svc and the cause's message.
     */
    public static void rethrow(Exception e, String ifc, String svc) throws ServiceException
    {
        if (e instanceof ServiceException) {
            throw (ServiceException) e;
        }
        throw new ServiceException(ifc + ":" + svc + ": " + e.getMessage(), e);
    }
}
