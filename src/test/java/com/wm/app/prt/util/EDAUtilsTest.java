/*
 * Tests EDAUtils: reading the event type and message from a JMS pipeline, mapping event type names
 * to document type names and splitting them, building and opening event envelopes, and the bit
 * checks that decide which event kinds are published.
 */
package com.wm.app.prt.util;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.prt.PrtTestBase;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.List;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;

class EDAUtilsTest extends PrtTestBase
{

    @Test
    void readsTheEventOfAJmsPipeline()
    {
        IData pipe = doc("JMSMessage", doc("properties", doc("$Event$Type", "{urn:x}Evt"),
            "body", doc("string", "<?xml version='1.0'?><eda:Event xmlns:eda='urn:e'/>")));
        // The type comes from the $Event$Type property of JMSMessage.
        assertEquals("{urn:x}Evt", EDAUtils.getEventType(pipe));
        // checkIfEDA accepts the namespaced eda:Event root read from the body string but not a
        // bare Event element.
        assertTrue(EDAUtils.checkIfEDA(EDAUtils.getEventMessage(pipe)));
        assertFalse(EDAUtils.checkIfEDA("<Event/>"));
        IData bare = doc("JMSMessage", doc());
        // Missing properties, a missing body or a missing JMSMessage give null instead of an
        // exception.
        assertNull(EDAUtils.getEventType(bare));
        assertNull(EDAUtils.getEventMessage(bare));
        assertNull(EDAUtils.getEventType(doc()));
    }

    @Test
    void namesAndDocumentTypesOfEvents()
    {
        // dots become underscores before slashes become dots
        assertEquals("urn:a.b_c:Evt", EDAUtils.getDocTypeFromEventType("{urn:a/b.c}Evt"));
        // Null in gives null out.
        assertNull(EDAUtils.getDocTypeFromEventType(null));
        // The namespace is everything before the last slash and the local name is what follows it;
        // a name without a slash is its own local name.
        assertEquals("urn:x/Orders", EDAUtils.getEDAEventNS("urn:x/Orders/Placed"));
        assertEquals("Placed", EDAUtils.getEDAEventLocalName("urn:x/Orders/Placed"));
        assertEquals("Placed", EDAUtils.getEDAEventLocalName("Placed"));
    }

    @Test
    void envelopeIsBuiltAndOpened()
    {
        IData body = doc("n", "1");
        // The type goes into header.Type, and the given body object itself is placed under body,
        // as assertSame shows.
        IData env = EDAUtils.constructMessage(body, "{urn:x}Evt");
        assertEquals("{urn:x}Evt", IDataUtil.getString(IDataUtil.getIData(env.getCursor(), "header").getCursor(), "Type"));
        assertSame(body, IDataUtil.get(env.getCursor(), "body"));

        // getData returns what is under evt:Event then evt:Body, and null when the body, the event
        // or the whole key is missing.
        assertSame(body, EDAUtils.getData(doc("evt:Event", doc("evt:Header", doc(), "evt:Body", body))));
        assertNull(EDAUtils.getData(doc("evt:Event", doc("evt:Header", doc()))));
        assertNull(EDAUtils.getData(doc("evt:Event", null)));
        assertNull(EDAUtils.getData(doc()));
    }

    @Test
    void eachEventKindHasItsOwnBit()
    {
        // Check i must be true for 1 << i alone among bits 0 to 8, and for -1, where every bit is
        // set; for example isPublishStepErrorEvents, at index 7, is true for 128 and false for
        // 256.
        List<IntPredicate> checks = List.of(EDAUtils::isPublishProcessChangeEvents, EDAUtils::isPublishStepChangeEvents,
            EDAUtils::isPublishStepLoopChangeEvents, EDAUtils::isPublishStepTransitionEvents,
            EDAUtils::isPublishLogCustomIdEvents, EDAUtils::isPublishLogMessageEvents, EDAUtils::isPublishErrorEvents,
            EDAUtils::isPublishStepErrorEvents);
        for (int i = 0; i < checks.size(); i++) {
            for (int bit = 0; bit < 9; bit++)
                assertEquals(i == bit, checks.get(i).test(1 << bit), "check " + i + ", bit " + bit);
            assertTrue(checks.get(i).test(-1), "check " + i + ", every bit");
        }
    }
}
