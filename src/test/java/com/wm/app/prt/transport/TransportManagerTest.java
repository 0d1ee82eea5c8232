/*
 * Tests how TransportManager sends and replies over the BROKER, JMS and EDA transports, how JMS
 * broadcasts, how the default transport comes from watt.prt.transport.default, and how unknown
 * transports and failed services are refused. Each transport's output is read from its recorder,
 * pub.publish, pub.jms or pub.event.nerv, so a test can check what was sent and also that the
 * other transports got nothing.
 */
package com.wm.app.prt.transport;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.PrtTestBase;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class TransportManagerTest extends PrtTestBase
{


    @Test
    void sendsAndRepliesOverEachTransport() throws Exception
    {
        IData note = doc("id", "n1");
        // BROKER ignores the destination argument and publishes the document under its type name.
        TransportManager.send("BROKER", "ignored", "x.docs:Order", doc("n", "1"));
        // The reply carries the received document itself under receivedDocument, as assertSame
        // shows.
        TransportManager.reply("BROKER", note, "x.docs:Ack", doc("ok", "y"));
        IData sent = pub.publish.received.get(0), replied = pub.publish.received.get(1);
        assertEquals("x.docs:Order", at(sent, "documentTypeName"));
        assertEquals("1", at(sent, "document", "n"));
        assertNull(at(sent, "receivedDocument"));
        assertSame(note, at(replied, "receivedDocument"));
        assertEquals("x.docs:Ack", at(replied, "documentTypeName"));
        assertEquals("y", at(replied, "document", "ok"));

        // JMS: the control keys of the document become the send's alias, destination and properties
        TransportManager.send("JMS", null, "x.docs:Order", doc("n", "1", "connectionAliasName", "A1",
            "_PRT_SUPER_SECRET_JMS_DESTINATION_KEY", "Q1", "_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY", "QUEUE",
            "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY", doc("prio", "5"), "_PRT_SUPER_SECRET_USE_CSQ_KEY", "true"));
        // Without an alias key in the document, the send uses PE_NONTRANSACTIONAL_ALIAS, as
        // checked further down.
        TransportManager.send("JMS", "", "x.docs:Order", doc());
        TransportManager.reply("JMS", note, "x.docs:Ack", doc("ok", "y"));
        IData jms = pub.jms.received.get(0);
        assertEquals("A1", at(jms, "connectionAliasName"));
        assertEquals("Q1", at(jms, "destinationName"));
        assertEquals("QUEUE", at(jms, "destinationType"));
        assertEquals("x.docs:Order", at(jms, "JMSMessage", "header", "JMSType"));
        assertEquals("5", at(jms, "JMSMessage", "properties", "prio"));
        assertEquals("x.docs:Order", at(jms, "JMSMessage", "properties", "documentType"));
        IDataCursor body = ((IData) at(jms, "JMSMessage", "body", "data")).getCursor();
        // The body must hold only n: the control keys are taken out of the document before it is
        // sent.
        assertTrue(body.first());
        assertEquals("n", body.getKey());
        assertFalse(body.next(), "control keys left in the message body");
        assertEquals("PE_NONTRANSACTIONAL_ALIAS", at(pub.jms.received.get(1), "connectionAliasName"));
        IData jmsReply = pub.jms.received.get(2);
        // A JMS reply passes the received note itself as JMSReceivedMessage.
        assertSame(note, at(jmsReply, "JMSReceivedMessage"));
        assertEquals("x.docs:Ack", at(jmsReply, "JMSMessage", "header", "JMSType"));
        assertEquals("y", at(jmsReply, "JMSMessage", "body", "data", "ok"));

        // EDA: the event type name moves from the document into the envelope's header; no reply
        TransportManager.send("EDA", null, "x.docs:Evt", doc("n", "1", "eventTypeName", "{urn:x}Evt"));
        TransportManager.reply("EDA", note, "x.docs:Evt", doc());
        // EDA sends no reply, so only the send produced an event.
        assertEquals(1, pub.event.nerv.received.size());
        IData evt = pub.event.nerv.received.get(0);
        assertEquals("x.docs:Evt", at(evt, "documentTypeName"));
        assertEquals("{urn:x}Evt", at(evt, "event", "header", "Type"));
        assertEquals("1", at(evt, "event", "body", "n"));
        assertNull(at(evt, "event", "body", "eventTypeName"));
        // The totals show that the EDA calls did not fall through to the broker or JMS.
        assertEquals(2, pub.publish.received.size());
        assertEquals(3, pub.jms.received.size());
    }

    @Test
    void jmsBroadcastSendsToEachDestination() throws Exception
    {
        // Alias, destination type and properties apply to every destination; only destinationName
        // differs.
        new Transport_JMS().broadcast(new String[]{"T1", "T2"}, "x.docs:Evt", doc("n", "1", "connectionAliasName", "A1",
            "_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY", "TOPIC", "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY", doc("prio", "5")));
        for (int i = 0; i < 2; i++) {
            IData sent = pub.jms.received.get(i);
            assertEquals("T" + (i + 1), at(sent, "destinationName"));
            assertEquals("A1", at(sent, "connectionAliasName"));
            assertEquals("TOPIC", at(sent, "destinationType"));
            assertEquals("5", at(sent, "JMSMessage", "properties", "prio"));
        }
    }

    @Test
    void defaultTransportComesFromTheSetting() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("watt.prt.transport.default", "JMS");
        try {
            // Once the setting is read, a null transport name sends both the send and the reply
            // over JMS.
            TransportManager.init(props);
            TransportManager.send(null, "d", "x.docs:Order", doc());
            TransportManager.reply(null, doc(), "x.docs:Ack", doc());
            assertEquals(2, pub.jms.received.size());
            assertEquals(0, pub.publish.received.size());

            // an unregistered name is only recorded; the default stays
            props.setProperty("watt.prt.transport.default", "SMTP");
            TransportManager.init(props);
            // SMTP is not registered, so defaultTransport keeps JMS and requestedDefault only
            // records the request.
            assertEquals("JMS", TransportManager.defaultTransport);
            assertEquals("SMTP", TransportManager.requestedDefault);

            TransportManager.init(new Properties());
            // With no setting, the default is BROKER.
            assertEquals("BROKER", TransportManager.defaultTransport);
        } finally {
            // Re-reading the system properties gives later tests the usual default again.
            TransportManager.init(System.getProperties());
        }
    }

    @Test
    void unknownTransportAndFailedServiceAreRefused()
    {
        NoSuchTransportException e = assertThrows(NoSuchTransportException.class,
            () -> TransportManager.send("SMTP", "d", "x.docs:Order", doc()));
        // The exception message is the requested transport name, and nothing is sent.
        assertEquals("SMTP", e.getMessage());
        assertThrows(NoSuchTransportException.class, () -> TransportManager.reply("SMTP", doc(), "x.docs:Ack", doc()));
        assertEquals(0, pub.jms.received.size() + pub.publish.received.size() + pub.event.nerv.received.size());

        ProcessException f = assertThrows(ProcessException.class,
            () -> TransportManager.invoke(NSName.create("pub.none:send"), doc()));
        // Invoking a missing service throws ProcessException whose message is EXC_SVCERR, then ":
        // ", then the service name.
        assertEquals(PRTExceptionConstants.EXC_SVCERR + ": pub.none:send", f.getMessage());
    }
}
