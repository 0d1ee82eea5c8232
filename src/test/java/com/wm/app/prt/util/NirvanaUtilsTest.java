/*
 * Tests NirvanaUtils.createNirvanaDestination, inspecting the realm, JNDI binding and session maps
 * the test classes expose as static fields. A destination name such as "PE::Orders" becomes the
 * channel "/PE/Orders", gets a TopicImpl bound under its own name, and gives Everyone full
 * privileges. Each test uses a fresh realm URL made from a random UUID so that realms and bindings
 * never mix between tests, and each checks that no session to the realm is left open, even when
 * creation fails.
 */
package com.wm.app.prt.util;

import static org.junit.jupiter.api.Assertions.*;

import com.pcbsys.nirvana.base.nRuntime;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.pcbsys.nirvana.nJMS.TopicImpl;
import com.pcbsys.nirvana.nSpace.NirvanaContextFactory;
import com.wm.app.prt.PrtTestBase;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.naming.NamingException;

import org.junit.jupiter.api.Test;

class NirvanaUtilsTest extends PrtTestBase
{
    private static void assertOpenToEveryone(Map<String, nLeafNode> channels, String path)
    {
        // The channel's ACL entry for Everyone must print with fullPrivileges=true.
        assertEquals("Everyone(fullPrivileges=true)", channels.get(path).getACLs().find("Everyone").toString());
    }

    @Test
    void createsBindsAndOpensTheTopic() throws Exception
    {
        String url = "nsp://t3-" + UUID.randomUUID();
        NirvanaUtils.createNirvanaDestination("PE::Orders", url);
        Map<String, nLeafNode> channels = nRealmNode.realms.get(url);
        assertEquals(Set.of("/PE/Orders"), channels.keySet());
        assertInstanceOf(TopicImpl.class, NirvanaContextFactory.bindings.get(url).get("PE::Orders"));
        assertOpenToEveryone(channels, "/PE/Orders");

        // a channel that is already there is kept, not bound again, and still opened
        nChannelAttributes attrs = new nChannelAttributes();
        attrs.setName("PE::Existing");
        // This channel is made directly through a session, so it exists in the realm but has no
        // JNDI binding.
        nSessionFactory.create(new nSessionAttributes(url)).createChannel(attrs);
        NirvanaUtils.createNirvanaDestination("PE::Existing", url);
        NirvanaUtils.createNirvanaDestination("PE::Orders", url);
        assertEquals(Set.of("/PE/Orders", "/PE/Existing"), channels.keySet());
        // Neither the existing channel nor the repeated Orders call adds a binding, so Orders
        // remains the only one.
        assertEquals(Set.of("PE::Orders"), NirvanaContextFactory.bindings.get(url).keySet());
        assertOpenToEveryone(channels, "/PE/Existing");
        assertFalse(nSession.open.containsValue(url), "a session to the realm was left open");
    }

    @Test
    void refusedClusterChannelIsMadeLocallyAndFailuresNameTheTopic() throws Exception
    {
        String url = "nsp://t3-" + UUID.randomUUID();
        // With clustering switched on, the topic must still end up as a channel open to everyone
        // with a bound TopicImpl; the flag is reset in finally so other tests run without it.
        nRuntime.sEnableClustering = true;
        try {
            NirvanaUtils.createNirvanaDestination("PE::Clustered", url);
        } finally {
            nRuntime.sEnableClustering = false;
        }
        assertOpenToEveryone(nRealmNode.realms.get(url), "/PE/Clustered");
        assertInstanceOf(TopicImpl.class, NirvanaContextFactory.bindings.get(url).get("PE::Clustered"));

        // A name already bound to something that is not a topic makes the call fail with the
        // message "Unable to create topic PE::Taken." and a NamingException as its cause.
        NirvanaContextFactory.bindings.get(url).put("PE::Taken", "something else");
        Exception e = assertThrows(Exception.class, () -> NirvanaUtils.createNirvanaDestination("PE::Taken", url));
        assertEquals("Unable to create topic PE::Taken.", e.getMessage());
        assertInstanceOf(NamingException.class, e.getCause());
        assertFalse(nSession.open.containsValue(url), "a session to the realm was left open");
    }
}
