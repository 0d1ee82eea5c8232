// Stand-in for the host server's publishing services: keeps and prints what it is sent.
package pub;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The services pub.publish:publish (documentTypeName, document) and pub.publish:reply (also receivedDocument).
 * Each call's pipeline is kept in {@link #received}.
 */
public final class publish
{
    /** Every pipeline received, in order. */
    public static final List<IData> received = Collections.synchronizedList(new ArrayList<IData>());

    public static void publish(IData pipe)
    {
        received.add(pipe);
        System.out.println("pub.publish:publish " + pipe);
    }

    public static void reply(IData pipe)
    {
        received.add(pipe);
        System.out.println("pub.publish:reply " + pipe);
    }
}
