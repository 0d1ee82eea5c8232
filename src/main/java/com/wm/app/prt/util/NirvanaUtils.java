/*
 * Creates a topic on a Nirvana realm if it does not already exist, binds it in JNDI, and grants
 * the "Everyone" group full privileges on it. createNirvanaDestination opens a client session and
 * looks the channel up. Only when the channel is missing does it create the channel and bind it;
 * on a security error it retries with clustering off. After the session is closed,
 * addChannelACLEntry opens an admin realm node with the same session attributes. searchNodes then
 * walks the namespace recursively and passes each matching channel leaf to configureChannelACL.
 */
package com.wm.app.prt.util;

import com.pcbsys.nirvana.base.nRuntime;
import com.pcbsys.nirvana.client.nChannelAttributes;
import com.pcbsys.nirvana.client.nChannelNotFoundException;
import com.pcbsys.nirvana.client.nSecurityException;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSessionAttributes;
import com.pcbsys.nirvana.client.nSessionFactory;
import com.pcbsys.nirvana.nAdminAPI.nACL;
import com.pcbsys.nirvana.nAdminAPI.nACLEntry;
import com.pcbsys.nirvana.nAdminAPI.nBaseAdminException;
import com.pcbsys.nirvana.nAdminAPI.nContainer;
import com.pcbsys.nirvana.nAdminAPI.nInsufficientPrivilegesException;
import com.pcbsys.nirvana.nAdminAPI.nLeafNode;
import com.pcbsys.nirvana.nAdminAPI.nNodeException;
import com.pcbsys.nirvana.nAdminAPI.nRealmNode;
import com.pcbsys.nirvana.nJMS.TopicImpl;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class NirvanaUtils
{
  public static final String NIRVANA_GROUP_EVERYONE    = "Everyone";
  public static final String NIRVANA_CONTEXT_FACTORY   = "com.pcbsys.nirvana.nSpace.NirvanaContextFactory";
  
  public static void createNirvanaDestination(String destinationName, String providerURL)
  throws Exception
  {
    // Connect to Nirvana server.
    nChannelAttributes nca = null;
    nSession session = null;
    nSessionAttributes sessionAttributes = null;
    try
    {
      sessionAttributes = new nSessionAttributes(providerURL);
      session = nSessionFactory.create(sessionAttributes);
      session.init();
      nca = new nChannelAttributes();
      nca.setName(destinationName);
      nca.setType(3);
      nca.setClusterWide(nRuntime.sEnableClustering);
      nca.useJMSEngine(true);
      try
      {
        // findChannel signals absence by throwing nChannelNotFoundException, so an existing
        // channel is left untouched and is not bound again.
        session.findChannel(nca);
      }
      catch(nChannelNotFoundException ex)
      {
        session.createChannel(nca);
        bindTopic(destinationName, providerURL);
      }
    }
    catch(nSecurityException ex)
    {
      // if clustering is enabled and we don't have enough privileges we
      // should retry as cluster-wide set to false.
      nca.setClusterWide(false);
      // Reached when the cluster-wide attempt is refused; the channel is created locally and bound
      // the same way as in the normal path.
      session.createChannel(nca);
      bindTopic(destinationName, providerURL);
    }
    catch(Exception e)
    {
      throw new Exception("Unable to create topic " + destinationName + ".", e);   
    }
    finally
    {
      if (session != null) session.close();
    }
    // The ACL update runs after the session is closed and also when the channel already existed.
    // It is skipped only when the catch above rethrows.
    addChannelACLEntry(sessionAttributes, destinationName, true);
  }
  
  private static void bindTopic(String destinationName, String providerURL)
  throws NamingException
  {
    // Bind topic in the naming context.
    Hashtable<String,String> env = new Hashtable<String,String>();
    // These are the standard JNDI keys for the initial context factory and the provider URL, so
    // the binding goes into the Nirvana naming space at the same URL.
    env.put("java.naming.factory.initial", NirvanaUtils.NIRVANA_CONTEXT_FACTORY);
    env.put("java.naming.provider.url", providerURL);
    InitialContext ictx = new InitialContext(env);
    ictx.bind(destinationName, new TopicImpl(destinationName));      
  }
  
  private static void searchNodes(Enumeration nodes, String targetChannelName, boolean isTopic)
  throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
  {
    while (nodes.hasMoreElements())
    {
      Object node = nodes.nextElement();
      if (node instanceof nLeafNode)
      {
        nLeafNode leaf = (nLeafNode) node;
        String channelName = leaf.getAttributes().getName();
        if (isTopic)
          channelName = nChannelNameToTopicName(channelName);
        // When isTopic is set, leaf names are converted to topic form before comparing, so
        // targetChannelName must use "::" separators.
        if (leaf.isChannel() && (channelName.equals(targetChannelName)))
        {
          configureChannelACL(leaf);
        }
      }
      else if (node instanceof nRealmNode)
      {
        nRealmNode realmNode = (nRealmNode) node;
        // Realm and container nodes are descended into, so channels inside nested folders are also
        // found.
        searchNodes(realmNode.getNodes(), targetChannelName, isTopic);
      }
      else
      {
        if (node instanceof nContainer)
        {
          nContainer container = (nContainer) node;
          searchNodes(container.getNodes(), targetChannelName, isTopic);
        }
      }
    }
  }
  
  private static void configureChannelACL(nLeafNode leaf)
  throws nInsufficientPrivilegesException, nNodeException, nBaseAdminException
  {
    nACL acl = leaf.getACLs();
    nACLEntry entry = acl.find(NIRVANA_GROUP_EVERYONE);
    entry.setFullPrivileges(true);
    // The modified ACL is written back to the leaf; until then the privilege change exists only on
    // the local copy.
    leaf.setACLs(acl);
  }
  
  private static void addChannelACLEntry(nSessionAttributes sessionAttributes, String targetChannelName, boolean isTopic)
  throws nBaseAdminException
  {
    nRealmNode node = null;
    try
    {
      node = new nRealmNode(sessionAttributes);
      // wait until the entire name space has been loaded.
      node.waitForEntireNameSpace();
      searchNodes(node.getNodes(), targetChannelName, isTopic);
    }
    finally
    {
      // Closed in finally so that the admin connection is released even if the search throws.
      if (node != null) node.close();
    }
  }
  
  private static String nChannelNameToTopicName(String nirvanaChannelName)
  {
    // For example, "/orders/new" drops its leading slash and becomes "orders::new".
    if (nirvanaChannelName.charAt(0) == '/')
      nirvanaChannelName = nirvanaChannelName.substring(1);
    return nirvanaChannelName.replaceAll("/", "::");
  }
}
