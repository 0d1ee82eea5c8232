// Stand-in for the host server's event services: keeps and prints what it is sent.
package pub.event;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The service pub.event.nerv:send (documentTypeName, event). Each call's pipeline is kept in {@link #received}.
 */
public final class nerv
{
    /** Every pipeline received, in order. */
    public static final List<IData> received = Collections.synchronizedList(new ArrayList<IData>());

    public static void send(IData pipe)
    {
        received.add(pipe);
        System.out.println("pub.event.nerv:send " + pipe);
    }
}
