// Stand-in for the host server's JMS services: keeps and prints what it is sent.
package pub;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The services pub.jms:send and pub.jms:reply. Each call's pipeline is kept in {@link #received}.
 */
public final class jms
{
    /** Every pipeline received, in order. */
    public static final List<IData> received = Collections.synchronizedList(new ArrayList<IData>());

    public static void send(IData pipe)
    {
        received.add(pipe);
        System.out.println("pub.jms:send " + pipe);
    }

    public static void reply(IData pipe)
    {
        received.add(pipe);
        System.out.println("pub.jms:reply " + pipe);
    }
}
