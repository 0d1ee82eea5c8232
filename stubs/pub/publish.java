// Stand-in for the host server's publishing services: keeps and prints what it is sent.
package pub;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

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
        System.out.println("pub.publish:publish" + render(pipe));
    }

    public static void reply(IData pipe)
    {
        received.add(pipe);
        System.out.println("pub.publish:reply" + render(pipe));
    }

    /** The pipeline's top-level entries as " key=value" pairs. */
    private static String render(IData pipe)
    {
        StringBuilder text = new StringBuilder();
        IDataCursor c = pipe.getCursor();
        while (c.next())
            text.append(' ').append(c.getKey()).append('=').append(c.getValue());
        c.destroy();
        return text.toString();
    }
}
