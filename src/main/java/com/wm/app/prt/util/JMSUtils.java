package com.wm.app.prt.util;

import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * JMS naming and message building for the JMS transport and the publishers.
 */
public final class JMSUtils
{
    private JMSUtils()
    {
    }

    /**
     * The connection alias of the JMS trigger of that name, or null when there is no such trigger.
     */
    public static String getJMSAliasConnection(String triggerName)
    {
        Object trigger = triggerName == null ? null : Namespace.current().getNode(triggerName);
        return trigger instanceof JMSTrigger ? ((JMSTrigger) trigger).getConnectionAliasName() : null;
    }

    /**
     * Queue on which a model's instances are started: "PE_&lt;modelId&gt;_&lt;version&gt;_SUBQUEUE".
     */
    public static String getSubscriptionQueueName(ModelIdentifier modelIdentifier)
    {
        return queuePrefix(modelIdentifier) + "_SUBQUEUE";
    }

    /**
     * Queue that carries a model's transitions: "PE_&lt;modelId&gt;_&lt;version&gt;_TRANSQUEUE".
     */
    public static String getTransitionQueueName(ModelIdentifier modelIdentifier)
    {
        return queuePrefix(modelIdentifier) + "_TRANSQUEUE";
    }

    /**
     * JMS message type of a document type name: '.' and ':' become '_' (for example
     * "wm.prt.status:ChangeCommand" becomes "wm_prt_status_ChangeCommand"). Null stays null.
     */
    public static String convertMessageType(String ns)
    {
        return ns == null ? null : ns.replace('.', '_').replace(':', '_');
    }

    /**
     * The JMS message document: "header" with JMSType = type, "properties" with the given
     * properties (plus documentType = type when they have none) and "body" with data = doc.
     */
    public static IData constructMessage(IData doc, String type, IData props)
    {
        IData header = IDataFactory.create();
        IDataCursor c = header.getCursor();
        IDataUtil.put(c, "JMSType", type);
        c.destroy();

        IData properties = IDataFactory.create();
        c = properties.getCursor();
        if (props != null) {
            IDataCursor pc = props.getCursor();
            if (pc.first()) {
                do {
                    IDataUtil.put(c, pc.getKey(), pc.getValue());
                } while (pc.next());
            }
            pc.destroy();
        }
        if (IDataUtil.get(c, "documentType") == null) {
            IDataUtil.put(c, "documentType", type);
        }
        c.destroy();

        IData body = IDataFactory.create();
        c = body.getCursor();
        IDataUtil.put(c, "data", doc);
        c.destroy();

        IData msg = IDataFactory.create();
        c = msg.getCursor();
        IDataUtil.put(c, "header", header);
        IDataUtil.put(c, "properties", properties);
        IDataUtil.put(c, "body", body);
        c.destroy();
        return msg;
    }

    private static String queuePrefix(ModelIdentifier modelIdentifier)
    {
        return "PE_" + modelIdentifier.getModelId() + "_" + modelIdentifier.getModelVersion();
    }
}
