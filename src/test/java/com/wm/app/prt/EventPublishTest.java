/*
 * Checks how EventPublish routes what it sends. It covers control and harness events to topics,
 * documents and transitions to JMS queues or the default transport, send failures, message-throw
 * events and lifecycle events gated by a setting and a bit mask. Each test loads small fragment
 * models through a package scan, then calls EventPublish. It reads back what was sent from the
 * pub.jms, pub.publish and pub.event.nerv received lists, which fill in the order of the sends.
 */
package com.wm.app.prt;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.transport.NoSuchTransportException;
import com.wm.app.prt.transport.TransportManager;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.function.IntConsumer;

import org.junit.jupiter.api.Test;

class EventPublishTest extends PrtTestBase
{


    /**
     * A single start step, enough for a fragment to load.
     */
    private static final String S1 = "<step id='S1' start='true'/>";

    /** Writes a one-fragment model into its own package and loads it as the package scan does. */
    private static PRTFragmentDef load(ModelIdentifier mid, boolean usesJMS, String trigger, String steps) throws Exception
    {
        // Each model gets its own package named after its id, so fragments of different tests do
        // not collide.
        String pkg = "P" + mid.getModelId();
        writeFragment(pkg, "f.xml", "<fragment id='F1' modelId='" + mid.getModelId() + "' modelVersion='1' modelName='Orders'"
            + " usesJMS='" + usesJMS + "'" + (trigger == null ? "" : " inputTrigger='" + trigger + "'") + ">" + steps + "</fragment>");
        // The scan registers the fragment, and only after that can ModelIndexer return it.
        invoke("pub.prt.admin:scanPackage", "Package", pkg);
        return ModelIndexer.getFirstFragforMid(mid);
    }

    private static IData lastJms()
    {
        // The most recent JMS send; calling it before any send fails on index -1.
        return pub.jms.received.get(pub.jms.received.size() - 1);
    }

    @Test
    void controlEventsGoToTheirTopics() throws Exception
    {
        EventPublish.broadcastControlEvent(doc("Action", "10"), "wm.prt.status:ChangeCommand");
        EventPublish.sendControlEvent(doc("DocType", "wm.prt.x:Restart"), "wm.prt.status:Restart");
        EventPublish.broadcastTestHarnessEvent("pid-1", doc());
        // The three sends above are recorded in call order, hence indices 0, 1 and 2.
        IData b = pub.jms.received.get(0), r = pub.jms.received.get(1), t = pub.jms.received.get(2);
        assertEquals("PEBroadcastTopic", at(b, "destinationName"));
        assertEquals("TOPIC", at(b, "destinationType"));
        assertEquals("PE_NONTRANSACTIONAL_ALIAS", at(b, "connectionAliasName"));
        assertEquals("wm.prt.status:ChangeCommand", at(b, "JMSMessage", "header", "JMSType"));
        // The header keeps the colon form, while the type property holds the underscore form that
        // convertMessageType produces.
        assertEquals("wm_prt_status_ChangeCommand", at(b, "JMSMessage", "properties", "type"));
        assertEquals("wm.prt.status:ChangeCommand", at(b, "JMSMessage", "properties", "documentType"));
        assertEquals("10", at(b, "JMSMessage", "body", "data", "Action"));
        assertEquals("PERestartTopic", at(r, "destinationName"));
        assertEquals("TOPIC", at(r, "destinationType"));
        // A DocType field in the sent document overrides the documentType the call passes.
        assertEquals("wm.prt.x:Restart", at(r, "JMSMessage", "properties", "documentType"), "DocType wins");
        assertEquals("PETestHarnessTopic", at(t, "destinationName"));
        // The harness event carries a fixed JMSType whatever document it is given.
        assertEquals("wm.prt.debug:ProcessComplete", at(t, "JMSMessage", "header", "JMSType"));
    }

    @Test
    void publishRoutesJmsDocumentsByName() throws Exception
    {
        ModelIdentifier mid = newModel();
        PRTFragmentDef frag = load(mid, true, null, S1);
        PRTPublishedDocOutputDef out = new PRTPublishedDocOutputDef();
        out.destination = "OrdersQ";
        out.connectionAlias = "MyAlias";
        EventPublish.publish(doc(), "wm.prt.dispatch:SubprocessStart", frag, out);
        EventPublish.publish(doc(), "wm.prt.dispatch:CallActivityReturn", frag, out);
        EventPublish.publish(doc(), "x.docs:Order", frag, out);
        EventPublish.publish(doc(), "x.docs:Order", frag, null);
        // Built as JMSUtils does, from "PE_", the model id and version 1, giving for example
        // "PE_<id>_1_SUBQUEUE".
        String q = "PE_" + mid.getModelId() + "_1_";
        // SubprocessStart goes to the subscription queue and CallActivityReturn to the transition
        // queue. Another document goes to the output's destination, or to the subscription queue
        // when there is no output.
        String[] dests = { q + "SUBQUEUE", q + "TRANSQUEUE", "OrdersQ", q + "SUBQUEUE" };
        for (int i = 0; i < dests.length; i++) {
            IData m = pub.jms.received.get(i);
            assertEquals(dests[i], at(m, "destinationName"));
            assertEquals("QUEUE", at(m, "destinationType"));
            // The output's "MyAlias" is not what is sent; every one of these sends uses the
            // non-transactional alias.
            assertEquals("PE_NONTRANSACTIONAL_ALIAS", at(m, "connectionAliasName"));
        }

        // no destination given: the first destination of the input trigger's file; no such file: the subscription queue
        ModelIdentifier mid2 = newModel();
        // The trigger file lists two destinations; only the first, TrigQ, should be used.
        writeFragment("P" + mid2.getModelId(), "t3.orders:trigger.trigger", "connectionAliasName=TrigAlias\ndestinations=TrigQ,OtherQ\n");
        PRTFragmentDef withTrigger = load(mid2, true, "t3.orders:trigger", S1);
        EventPublish.publish(doc(), "x.docs:Order", withTrigger, null);
        assertEquals("TrigQ", at(lastJms(), "destinationName"));
        // publish takes the trigger's alias; its document branch then sends with the non-transactional alias
        assertEquals("TrigAlias", JMSUtils.getJMSAliasConnection(withTrigger.inputTriggerName));
        assertEquals("PE_NONTRANSACTIONAL_ALIAS", at(lastJms(), "connectionAliasName"));
        ModelIdentifier mid3 = newModel();
        // A trigger name with no file behind it falls back to the subscription queue.
        EventPublish.publish(doc(), "x.docs:Order", load(mid3, true, "t3.none:trigger", S1), null);
        assertEquals("PE_" + mid3.getModelId() + "_1_SUBQUEUE", at(lastJms(), "destinationName"));

        // a fragment without JMS publishes through the default transport
        ModelIdentifier mid4 = newModel();
        EventPublish.publish(doc("n", "1"), "x.docs:Order", load(mid4, false, null, S1), out);
        assertEquals("x.docs:Order", at(pub.publish.received.get(0), "documentTypeName"));
        assertEquals("1", at(pub.publish.received.get(0), "document", "n"));
        // Six JMS sends: four from the first model plus one each for mid2 and mid3. The non-JMS
        // fragment added none.
        assertEquals(6, pub.jms.received.size());
    }

    @Test
    void localEventAndReplySendFailuresSurface() throws Exception
    {
        IData src = doc("id", "1");
        String saved = TransportManager.defaultTransport;
        // No transport is registered under this name, so sending through the default transport
        // fails. The finally block restores the old value for later tests.
        TransportManager.defaultTransport = "SMTP";
        try {
            ProcessException e = assertThrows(ProcessException.class, () -> EventPublish.publishLocalEvent(doc(), "x.docs:Local"));
            // The exception message is the send-error code itself, with the transport error kept
            // as its cause.
            assertEquals(PRTExceptionConstants.EXC_EP_SENDERR, e.getMessage());
            assertInstanceOf(NoSuchTransportException.class, e.getCause());
            // A reply also goes through the default transport and fails the same way.
            assertThrows(ProcessException.class, () -> EventPublish.reply(src, doc(), "x.docs:Reply"));
        } finally {
            TransportManager.defaultTransport = saved;
        }
    }

    @Test
    void sendTxSendsLiveVolatileAndDeadPathTransitions() throws Exception
    {
        ModelIdentifier mid = newModel();
        PRTFragmentDef jms = load(mid, true, null, S1);
        String pid = newPid();
        // No destination is given, so the transition goes to the model's transition queue. The two
        // flags produce DeadPath false and InputExec true below.
        EventPublish.sendTx(pid, mid, jms, "S1", "F1", "S2", null, doc("order", "7"), false, true, 1);
        IData m = lastJms();
        assertEquals("PE_" + mid.getModelId() + "_1_TRANSQUEUE", at(m, "destinationName"));
        assertEquals("PE_NONTRANSACTIONAL_ALIAS", at(m, "connectionAliasName"));
        assertEquals("wm.prt.dispatch:ProcessTransition", at(m, "JMSMessage", "header", "JMSType"));
        assertEquals("Transition", at(m, "JMSMessage", "properties", "type"));
        assertEquals("S2", at(m, "JMSMessage", "properties", "TargetStepID"));
        IData tx = (IData) at(m, "JMSMessage", "body", "data");
        assertEquals(pid, at(tx, "ProcessInstanceID"));
        assertEquals(mid.getModelId(), at(tx, "ProcessModelID"));
        assertEquals("1", at(tx, "ProcessModelVersion"));
        assertEquals("S1", at(tx, "SourceStepID"));
        assertEquals("S2", at(tx, "TargetStepID"));
        assertEquals("F1", at(tx, "SourceServerID"));
        assertEquals(Boolean.FALSE, at(tx, "DeadPath"));
        assertEquals(Boolean.TRUE, at(tx, "InputExec"));
        // The pipeline travels as serialized bytes; decoding them gives back the original
        // document.
        assertEquals("7", at(IDataCodingUtil.wrappedBinDecode((byte[]) at(tx, "Pipeline")), "order"));

        // With the first flag set, the transition is sent as the volatile type to the named queue,
        // TxQ.
        EventPublish.sendTx(pid, mid, jms, "S1", "F1", "S3", "TxQ", null, true, false, 1);
        assertEquals("TxQ", at(lastJms(), "destinationName"));
        assertEquals("wm.prt.dispatch:ProcessTransitionVol", at(lastJms(), "JMSMessage", "header", "JMSType"));
        // A null pipeline is sent as an empty byte array, not as a serialized null.
        assertEquals(0, ((byte[]) at(lastJms(), "JMSMessage", "body", "data", "Pipeline")).length);

        // dead path of a fragment without JMS: the default transport, no JMS keys
        ModelIdentifier mid2 = newModel();
        PRTFragmentDef plain = load(mid2, false, null, S1);
        // This overload's extra flag turns the transition into a dead path, sent as a plain
        // published document.
        EventPublish.sendTx(pid, mid2, plain, "S1", "F1", "S4", null, doc(), false, true, false, 1);
        IData dead = pub.publish.received.get(0);
        assertEquals("wm.prt.dispatch:ProcessTransition", at(dead, "documentTypeName"));
        assertEquals(Boolean.TRUE, at(dead, "document", "DeadPath"));
        assertNull(at(dead, "document", "connectionAliasName"));

        // a pipeline that cannot be encoded: nothing is sent and the caller is told
        assertThrows(ProcessException.class,
            () -> EventPublish.sendTx(pid, mid, jms, "S1", "F1", "S5", null, doc("x", new Object()), false, false, 1));
        // Still only the two JMS sends from this test, so the failed transition sent nothing.
        assertEquals(2, pub.jms.received.size());
    }

    @Test
    void messageThrowStepSendsItsEvent() throws Exception
    {
        ModelIdentifier mid = newModel();
        PRTFragmentDef frag = load(mid, false, null,
            "<step id='S1' start='true' eventName='urn:x/Orders/OrderPlaced' docType='x.docs:Order'/>");
        EventPublish.publishEDAEvent(doc("order", "7"), frag, "S1");
        IData e = pub.event.nerv.received.get(0);
        assertEquals("x.docs:Order", at(e, "documentTypeName"));
        // The event name is split at its last '/': "urn:x/Orders/OrderPlaced" becomes namespace
        // "urn:x/Orders" and local name "OrderPlaced".
        assertEquals("{urn:x/Orders}OrderPlaced", at(e, "event", "header", "Type"));
        assertEquals("7", at(e, "event", "body", "order"));
    }

    @Test
    void lifecycleEventsFollowTheSettingAndTheirBit() throws Exception
    {
        ModelIdentifier mid = newModel();
        load(mid, false, null, "<step id='S1' start='true' label='Place' type='Task'/>");
        String pid = newPid();
        // Each entry calls one lifecycle publisher with the mask it is given; publisher i answers
        // to bit i.
        List<IntConsumer> publishers = List.of(
            l -> EventPublish.publishEDAProcessInstanceChange(mid, pid, 1, null, l),
            l -> EventPublish.publishEDAProcessStepInstanceChange(mid, pid, "S1", 1, 2, l),
            l -> EventPublish.publishEDAProcessStepLoopInstanceChange(mid, pid, "S1", 1, 2, 42, null, null, l),
            l -> EventPublish.publishEDAProcessStepInstanceTransition(mid, pid, "S1", 1, "S2", l),
            l -> EventPublish.publishEDAProcessInstanceLogCustomId(mid, pid, "c-1", l),
            l -> EventPublish.publishEDAProcessInstanceLogMessage(mid, pid, "S1", 1, "brief", "full", "INFO", l),
            l -> EventPublish.publishEDAProcessInstanceError(mid, pid, "msg", "trace", "svc", l),
            l -> EventPublish.publishEDAProcessStepInstanceError(mid, pid, "S1", 1, "msg", "trace", "svc", l));
        String[] names = { "ProcessInstanceChange", "ProcessStepInstanceChange", "ProcessStepLoopInstanceChange",
            "ProcessStepInstanceTransition", "ProcessInstanceLogCustomId", "ProcessInstanceLogMessage",
            "ProcessInstanceError", "ProcessStepInstanceError" };
        // The setting is saved so that the finally block can put it back or clear it.
        String saved = System.getProperty("watt.prt.publishEDAEvents");
        try {
            System.setProperty("watt.prt.publishEDAEvents", "false");
            // With the setting off, not even the all-bits mask 0xFF sends an event.
            publishers.forEach(p -> p.accept(0xFF));
            assertEquals(0, pub.event.nerv.received.size());

            System.setProperty("watt.prt.publishEDAEvents", "true");
            for (int i = 0; i < names.length; i++) {
                // Every bit but this publisher's must send nothing. For i = 2 the mask is 0xFB,
                // and then 0x04 alone must send.
                publishers.get(i).accept(0xFF & ~(1 << i));
                // So far exactly one event per earlier publisher, so the count equals i.
                assertEquals(i, pub.event.nerv.received.size(), names[i] + " sent without its bit");
                publishers.get(i).accept(1 << i);
                assertEquals(i + 1, pub.event.nerv.received.size(), names[i] + " not sent with its bit");
                IData e = pub.event.nerv.received.get(i);
                String type = (String) at(e, "event", "header", "Type");
                assertTrue(type.endsWith("}" + names[i]), type);
                assertTrue(((String) at(e, "documentTypeName")).endsWith(":" + names[i]));
                assertNotNull(at(e, "event", "body", "ns:" + names[i]));
            }
        } finally {
            if (saved == null) System.clearProperty("watt.prt.publishEDAEvents");
            else System.setProperty("watt.prt.publishEDAEvents", saved);
        }
        IData change = (IData) at(pub.event.nerv.received.get(0), "event", "body", "ns:ProcessInstanceChange");
        assertEquals("Orders", at(change, "ns:ProcessModel", "ns:DisplayName"));
        // The first 36 characters of the pid are the instance ID; the iteration is reported
        // separately.
        assertEquals(pid.substring(0, 36), at(change, "ns:ProcessInstance", "ns:ID"));
        assertEquals("1", at(change, "ns:ProcessInstance", "ns:Iteration"));
        assertEquals("STARTED", at(change, "ns:Status"));
        IData step = (IData) at(pub.event.nerv.received.get(1), "event", "body", "ns:ProcessStepInstanceChange");
        assertEquals("Place", at(step, "ns:ProcessStepModel", "ns:DisplayName"));
        assertEquals("Task", at(step, "ns:ProcessStepModel", "ns:StepType"));
        assertEquals("COMPLETED", at(step, "ns:Status"));
        IData loop = (IData) at(pub.event.nerv.received.get(2), "event", "body", "ns:ProcessStepLoopInstanceChange");
        // The loop iteration is an Integer, while the instance iteration above is the string "1".
        assertEquals(2, at(loop, "ns:ProcessStepLoopInstance", "ns:Iteration"));
        assertEquals("42", at(loop, "ns:Status"), "an unnamed status is sent as its number");
        IData custom = (IData) at(pub.event.nerv.received.get(4), "event", "body", "ns:ProcessInstanceLogCustomId");
        // The custom-id event carries no iteration.
        assertNull(at(custom, "ns:ProcessInstance", "ns:Iteration"));
        assertEquals("c-1", at(custom, "ns:ProcessCustomId", "ns:CustomId"));
    }
}
