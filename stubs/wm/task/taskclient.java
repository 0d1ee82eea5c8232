// Stand-in for the task engine's client service: keeps and prints what it is sent.
package wm.task;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The service wm.task.taskclient:controlTasks (ProcessInstanceID, Control). Each call's pipeline is kept in
 * {@link #received}.
 */
public final class taskclient
{
    /** Every pipeline received, in order. */
    public static final List<IData> received = Collections.synchronizedList(new ArrayList<IData>());

    public static void controlTasks(IData pipe)
    {
        received.add(pipe);
        System.out.println("wm.task.taskclient:controlTasks " + pipe);
    }
}
