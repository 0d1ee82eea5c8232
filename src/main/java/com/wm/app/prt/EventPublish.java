/*
 * Sends process-engine messages through TransportManager: control and test-harness messages go to
 * JMS topics, transitions and published documents go to JMS queues or the local transport, replies
 * go back to received messages, and EDA events describe process and step state. For a JMS send,
 * routing entries are first written into the outgoing IData by insertJMSPubProperties or
 * insertJMSTxProperties: connection alias, destination, destination type and a property document.
 * The message is then handed to tmSend, which logs any failure and rethrows it as
 * ProcessException. Each EDA publisher checks the global EDA switch and the event logging level,
 * builds a nested "ns:"-keyed document from small create*Doc helpers, stamps an eventTypeName and
 * sends it on the "EDA" transport, logging send errors rather than rethrowing them.
 */
package com.wm.app.prt;

import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.InstanceLogger;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.IMessageThrow;
import com.wm.app.prt.model.LoggedDocument;
import com.wm.app.prt.model.LoggedElement;
import com.wm.app.prt.model.LoggedField;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocOutputDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.transport.TransportManager;
import com.wm.app.prt.util.EDAUtils;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.MiscUtils;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSTrigger;
import com.wm.msg.JMSDestinationFilterPair;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class EventPublish
{
  /**
   * Every member is static, and the private constructor blocks instantiation.
   */
  private EventPublish()
  {
  }

  /**
   * Publishes idata to the broadcast topic over JMS. The properties are written into idata before
   * the send so the transport finds the alias, the TOPIC type and the property document. ns
   * becomes the message type, and it also becomes the documentType property unless idata already
   * carries a DocType string. A failure is logged and rethrown as ProcessException.
   */
  public static void broadcastControlEvent(IData idata, String ns)
    throws ProcessException
  {
    insertJMSPubProperties(null, "PEBroadcastTopic", idata, ns, true);
    try {
      TransportManager.send("JMS", "PEBroadcastTopic", ns, idata);
    } catch (Exception ex) {
      MessageLogger.exceptionGeneral(59, ex);
      throw new ProcessException(ex, PRTExceptionConstants.EXC_EP_SENDERR);
    }
  }

  /**
   * Follows the same steps as broadcastControlEvent but targets the restart topic, which is also
   * marked as a topic because destIsTopic is true.
   */
  public static void sendControlEvent(IData idata, String ns)
    throws ProcessException
  {
    insertJMSPubProperties(null, "PERestartTopic", idata, ns, true);
    try {
      TransportManager.send("JMS", "PERestartTopic", ns, idata);
    } catch (Exception ex) {
      MessageLogger.exceptionGeneral(59, ex);
      throw new ProcessException(ex, PRTExceptionConstants.EXC_EP_SENDERR);
    }
  }

  /**
   * Sends to the test-harness topic under a fixed document name. pid, not that document name, is
   * passed to insertJMSPubProperties as ns, so the message type and the fallback documentType
   * property are derived from pid.
   */
  public static void broadcastTestHarnessEvent(String pid, IData idata)
    throws ProcessException
  {
    insertJMSPubProperties(null, "PETestHarnessTopic", idata, pid, true);
    try {
      TransportManager.send("JMS", "PETestHarnessTopic", "wm.prt.debug:ProcessComplete", idata);
    } catch (Exception ex) {
      MessageLogger.exceptionGeneral(59, ex);
      throw new ProcessException(ex, PRTExceptionConstants.EXC_EP_SENDERR);
    }
  }

  /**
   * Sends with no target and no transport name, leaving the choice to TransportManager. No JMS
   * properties are added.
   */
  public static void publishLocalEvent(IData idata, String ns)
    throws ProcessException
  {
    tmSend(null, null, idata, ns);
  }

  /**
   * Collects routing inputs from the fragment and the optional output definition, then delegates.
   * Destination and alias come from output when it is given. A null alias falls back to the alias
   * of the fragment's input trigger. Whether JMS is used always comes from the fragment, never
   * from output.
   */
  public static void publish(IData idata, String modelId, PRTFragmentDef frag, PRTPublishedDocOutputDef output) throws ProcessException
  {
    ModelIdentifier modelIdentifier = frag.getModelIdentifier();
    boolean usesJMS = frag.usesJMS;
    String destination = null;
    String connectionAlias = null;
    if (output != null) {
      destination = output.destination;
      connectionAlias = output.connectionAlias;
    }
    if (connectionAlias == null)
    {
      connectionAlias = JMSUtils.getJMSAliasConnection(frag.inputTriggerName);
    }

    publish(idata, modelId, usesJMS, modelIdentifier, connectionAlias, destination);
  }

  /**
   * Chooses destination and alias from modelId. Without JMS, the document goes to the local
   * transport under modelId with no properties. With JMS, start documents go to the model's
   * subscription queue, transition and return documents go to its transition queue, and any other
   * document uses the given destination. In each of these three branches the alias is set to the
   * non-transactional alias, replacing the value passed in.
   */
  public static void publish(IData idata, String modelId, boolean usesJMS, ModelIdentifier modelIdentifier, String connectionAlias, String destination)
    throws ProcessException
  {
    if (!usesJMS) {
      tmSend(null, null, idata, modelId);
    } else {
      String xport = "JMS";
      String dest = destination;

      // CallActivityStart and SubprocessStart ignore the destination argument and always use the
      // subscription queue derived from the model identifier.
      if ((modelId.equals("wm.prt.dispatch:CallActivityStart")) || (modelId.equals("wm.prt.dispatch:SubprocessStart")))
      {
        dest = JMSUtils.getSubscriptionQueueName(modelIdentifier);
        connectionAlias = "PE_NONTRANSACTIONAL_ALIAS";
      } else if ((modelId.equals("wm.prt.dispatch:ProcessTransition")) || (modelId.equals("wm.prt.dispatch:CallActivityReturn")) || (modelId.equals("wm.prt.dispatch:SubprocessReturn")) || (modelId.equals("wm.prt.dispatch:SubprocessDone")))
      {
        dest = JMSUtils.getTransitionQueueName(modelIdentifier);
        connectionAlias = "PE_NONTRANSACTIONAL_ALIAS";
      } else if (modelId != null) {
        if (dest == null) {
          dest = getJMSDestination(modelIdentifier);
        }
        connectionAlias = "PE_NONTRANSACTIONAL_ALIAS";
      }
      // destIsTopic is false here, so the destination type entry is QUEUE, and ns carries modelId
      // into the type and documentType properties.
      insertJMSPubProperties(connectionAlias, dest, idata, modelId, false);
      tmSend(dest, xport, idata, modelId);
    }
  }

  /**
   * Derives a model's JMS destination from the input trigger of its first fragment. If the
   * namespace node is a JMSTrigger, the loop stops at the first non-null destination/filter pair
   * and takes its destination name. For example, pairs [null, Q1, Q2] give Q1. In every other case
   * the model's subscription queue name is returned: no trigger name, a non-JMS trigger, no pairs,
   * or only null pairs.
   */
  public static String getJMSDestination(ModelIdentifier modelIdentifier)
  {
    String destJMS = null;
    PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
    String inputTriggerName = frag.getInputTriggerName();
    if (inputTriggerName != null) {
      NSTrigger trigger = (NSTrigger)Namespace.current().getNode(inputTriggerName);
      if ((trigger instanceof JMSTrigger)) {
        JMSTrigger jmsTrig = (JMSTrigger)trigger;
        ArrayList<JMSDestinationFilterPair> filterPairs = jmsTrig.getDestinationFilterPairs();
        if (filterPairs.size() > 0) {
          Iterator<JMSDestinationFilterPair> fpIter = filterPairs.iterator();
          JMSDestinationFilterPair fp = null;
          while ((fpIter.hasNext()) && (fp == null)) {
            fp = fpIter.next();
            if (fp != null) {
              destJMS = fp.getDestinationName();
            }
          }
        }
      }
    }
    if (destJMS == null) {
      destJMS = JMSUtils.getSubscriptionQueueName(modelIdentifier);
    }
    return destJMS;
  }

  /**
   * Convenience overload that passes a null alias. On the JMS path the six-argument publish sets
   * the alias itself in each branch.
   */
  public static void publish(IData idata, String modelId, boolean usesJMS, ModelIdentifier modelIdentifier, String destination)
    throws ProcessException
  {
    publish(idata, modelId, usesJMS, modelIdentifier, null, destination);
  }

  /**
   * Replies to the received message src with idata under ns through TransportManager.reply with no
   * transport name. Failures become ProcessException.
   */
  public static void reply(IData src, IData idata, String ns)
    throws ProcessException
  {
    tmReply(src, null, idata, ns);
  }

  /**
   * Overload for a normal transition: it forwards with deadPath set to false.
   */
  public static void sendTx(String pid, ModelIdentifier modelIdentifier, PRTFragmentDef frag, String src, String srcSrv, String dst, String JMSDestination, IData pipeline, boolean txVolatile, boolean inputExec, Integer stepIter)
    throws ProcessException
  {
    sendTx(pid, modelIdentifier, frag, src, srcSrv, dst, JMSDestination, pipeline, txVolatile, false, inputExec, stepIter);
  }

  /**
   * Builds and sends a transition message from step src to step dst of instance pid. The header
   * identifies the instance, model, steps and source server, plus the DeadPath and InputExec
   * flags. The pipeline travels binary-encoded. For a JMS fragment the message is routed to
   * JMSDestination or the model's transition queue; otherwise xport stays null. txVolatile selects
   * the volatile or the regular transition document name.
   */
  public static void sendTx(String pid, ModelIdentifier modelIdentifier, PRTFragmentDef frag, String src, String srcSrv, String dst, String JMSDestination, IData pipeline, boolean txVolatile, boolean deadPath, boolean inputExec, Integer stepIter)
    throws ProcessException
  {
    // Dead-path transitions and normal transitions are logged under different message ids before
    // anything is built.
    if (!deadPath)
      MessageLogger.logExecution(modelIdentifier, pid, 5, 55, pid, src, dst);
    else {
      MessageLogger.logExecution(modelIdentifier, pid, 5, 60, pid, src, dst);
    }

    IData idata = IDataFactory.create();
    IDataCursor cursor = idata.getCursor();
    IDataUtil.put(cursor, "ProcessInstanceID", pid);
    IDataUtil.put(cursor, "ProcessModelID", modelIdentifier.getModelId());
    IDataUtil.put(cursor, "ProcessModelVersion", modelIdentifier.getModelVersion());
    IDataUtil.put(cursor, "SourceStepID", src);
    IDataUtil.put(cursor, "TargetStepID", dst);
    IDataUtil.put(cursor, "SourceServerID", srcSrv);
    IDataUtil.put(cursor, "DeadPath", deadPath);
    IDataUtil.put(cursor, "InputExec", inputExec);
    // StepIteration is added only when performance collection is enabled and an iteration is
    // given, the same condition that guards the timing record after the send.
    if ((PerformanceCollector.isPerfCollectionEnabled()) && (stepIter != null))
      IDataUtil.put(cursor, "StepIteration", stepIter);
    if (pipeline != null) {
      try {
        // If encoding fails, the cursor is destroyed before the exception is thrown, so nothing is
        // sent and the message is dropped.
        IDataUtil.put(cursor, "Pipeline", IDataCodingUtil.binEncode(pipeline));
      } catch (Exception e) {
        // If encoding fails, the error is logged and thrown without sending. The transition is
        // not delivered.
        MessageLogger.exceptionExecutionStep(pid, src, stepIter, 57, e, new Object[] { pid, src, dst });

        cursor.destroy();
        throw new ProcessException(e, PRTExceptionConstants.EXC_EP_SENDERR);
      }
    }
    else {
      // A null pipeline is sent as an empty byte array instead of being omitted, so the Pipeline
      // key is always present for the receiver.
      IDataUtil.put(cursor, "Pipeline", new byte[0]);
    }

    String xport = null;
    if (frag.usesJMS) {
      // When the caller gives no destination, the model's transition queue is used, the same queue
      // that publish uses for ProcessTransition.
      if (JMSDestination == null) {
        JMSDestination = JMSUtils.getTransitionQueueName(modelIdentifier);
      }
      // The JMS entries must be written through this cursor before it is destroyed on the next
      // statement.
      insertJMSTxProperties(dst, JMSDestination, cursor);
      xport = "JMS";
    }
    cursor.destroy();

    if (txVolatile)
      tmSend(dst, xport, idata, "wm.prt.dispatch:ProcessTransitionVol");
    else {
      tmSend(dst, xport, idata, "wm.prt.dispatch:ProcessTransition");
    }

    // This runs only after tmSend returns; a failed send throws first, so no start time is
    // recorded. The transition key joins the step ids, for example src "S1" and dst "S2" give
    // "S1-S2".
    if ((PerformanceCollector.isPerfCollectionEnabled()) && (stepIter != null))
    {
      PerformanceCollector.addTransitionStartTime(pid, src + "-" + dst, stepIter, modelIdentifier, new Date());
    }
  }

  /**
   * Writes the JMS routing entries for a transition. The alias is always the non-transactional
   * alias, followed by the destination and a property document with type "Transition" and the
   * target step id. Unlike insertJMSPubProperties, this method sets no destination type entry. The
   * caller owns the cursor and destroys it.
   */
  private static void insertJMSTxProperties(String tgt, String JMSDestination, IDataCursor cursor)
  {
    String connectionAlias = "PE_NONTRANSACTIONAL_ALIAS";
    IDataUtil.put(cursor, "connectionAliasName", connectionAlias);
    IDataUtil.put(cursor, "_PRT_SUPER_SECRET_JMS_DESTINATION_KEY", JMSDestination);

    IData props = IDataFactory.create();
    IDataCursor propCursor = props.getCursor();
    IDataUtil.put(propCursor, "type", "Transition");
    IDataUtil.put(propCursor, "TargetStepID", tgt);
    propCursor.destroy();
    IDataUtil.put(cursor, "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY", props);
  }

  /**
   * Writes JMS routing entries into idata through a cursor of its own, which it destroys at the
   * end. A null alias becomes the non-transactional alias, and destIsTopic selects TOPIC or QUEUE.
   * The property document carries the type from JMSUtils.convertMessageType(ns) and a
   * documentType. That documentType is an existing DocType string in idata when present, otherwise
   * ns.
   */
  private static void insertJMSPubProperties(String connectionAlias, String destination, IData idata, String ns, boolean destIsTopic)
  {
    IDataCursor cursor = idata.getCursor();
    if (connectionAlias == null)
    {
      connectionAlias = "PE_NONTRANSACTIONAL_ALIAS";
    }
    IDataUtil.put(cursor, "connectionAliasName", connectionAlias);

    IDataUtil.put(cursor, "_PRT_SUPER_SECRET_JMS_DESTINATION_KEY", destination);

    if (destIsTopic)
      IDataUtil.put(cursor, "_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY", "TOPIC");
    else {
      IDataUtil.put(cursor, "_PRT_SUPER_SECRET_JMS_DESTINATION_TYPE_KEY", "QUEUE");
    }

    IData props = IDataFactory.create();
    IDataCursor propCursor = props.getCursor();
    IDataUtil.put(propCursor, "type", JMSUtils.convertMessageType(ns));
    // DocType is read from the same idata being modified, so a caller can override the
    // documentType property by putting DocType into idata before sending.
    String docType = IDataUtil.getString(cursor, "DocType");
    if (docType != null)
      IDataUtil.put(propCursor, "documentType", docType);
    else {
      IDataUtil.put(propCursor, "documentType", ns);
    }
    propCursor.destroy();
    IDataUtil.put(cursor, "_PRT_SUPER_SECRET_JMS_PROPERTIES_KEY", props);
    cursor.destroy();
  }

  /**
   * This is the shared send path for most publishers here. Any exception from
   * TransportManager.send is logged and wrapped in ProcessException with the send-error constant,
   * so callers see only one exception type.
   */
  private static void tmSend(String tgt, String xport, IData idata, String ns)
    throws ProcessException
  {
    try
    {
      TransportManager.send(xport, tgt, ns, idata);
    } catch (Exception ex) {
      MessageLogger.exceptionGeneral(59, ex);
      throw new ProcessException(ex, PRTExceptionConstants.EXC_EP_SENDERR);
    }
  }

  /**
   * Reply counterpart of tmSend, with the same logging and wrapping of failures.
   */
  private static void tmReply(IData src, String xport, IData idata, String ns)
    throws ProcessException
  {
    try
    {
      TransportManager.reply(xport, src, ns, idata);
    } catch (Exception ex) {
      MessageLogger.exceptionGeneral(59, ex);
      throw new ProcessException(ex, PRTExceptionConstants.EXC_EP_SENDERR);
    }
  }

  /**
   * Publishes the pipeline itself as an EDA event for a message-throw step, adding eventTypeName
   * to it in place. EDAUtils splits the step's event name into namespace and local name, and the
   * step's document type becomes the send name. If the step is not an IMessageThrow, all three
   * stay null and are passed on as null. Unlike the other EDA publishers, this one has no
   * enablement check and lets send errors propagate.
   */
  public static void publishEDAEvent(IData pipeline, PRTFragmentDef frag, String stepId)
    throws ProcessException
  {
    String namespaceName = null;
    String localName = null;
    String documentTypeName = null;

    BaseStep step = frag.getStep(stepId);
    if ((step instanceof IMessageThrow)) {
      IMessageThrow msgThrow = (IMessageThrow)step;
      String edaEventName = msgThrow.getEdaEventName();
      namespaceName = EDAUtils.getEDAEventNS(edaEventName);
      localName = EDAUtils.getEDAEventLocalName(edaEventName);
      documentTypeName = msgThrow.getDocType();
    }

    insertEDAPubProperties(pipeline, namespaceName, localName);
    tmSend(null, "EDA", pipeline, documentTypeName);
  }

  /**
   * Publishes a process-instance change event. Nothing is built unless EDA publishing is on
   * globally and the event logging level allows process change events. The event body goes under
   * ns:ProcessInstanceChange next to eventTypeName. Send failures are logged and swallowed, so
   * callers never see them.
   */
  public static void publishEDAProcessInstanceChange(ModelIdentifier modelIdentifier, String pid, int status, ProcessData pdata, int eventLoggingLevel)
  {
    IData idata;
    if ((InstanceManager.isPublishEDAEvents()) && (EDAUtils.isPublishProcessChangeEvents(eventLoggingLevel)))
    {
      idata = IDataFactory.create();
      insertEDAPubProperties(idata, "http://namespaces.softwareag.com/EDA/WebM/Process/1.0", "ProcessInstanceChange");
      IDataCursor iDataCursor = idata.getCursor();
      // The finally block releases the cursor even if building the event throws; that runtime
      // exception still propagates to the caller.
      try {
        IDataUtil.put(iDataCursor, "ns:ProcessInstanceChange", createProcessInstanceChangeEvent(modelIdentifier, pid, status, pdata));
      }
      finally
      {
        iDataCursor.destroy();
      }

      try {
        // The document is formatted only when this execution log level or model logging is
        // enabled, so formatIData is skipped in every other case.
        if ((JL.isLogExecutionEnabled(8)) || (InstanceLogger.isModelLogging(modelIdentifier)))
        {
          MessageLogger.logExecution(modelIdentifier, pid, 8, 62, pid, MiscUtils.formatIData(idata));
        }

        tmSend(null, "EDA", idata, "EventTypes.WebM.Process._1_0:ProcessInstanceChange");
      }
      catch (ProcessException exc)
      {
        MessageLogger.exceptionExecution(pid, 61, exc, new Object[] { pid, null });
      }
    }
  }

  /**
   * Overload with no logged fields and no pipeline, so the event never includes business data.
   */
  public static void publishEDAProcessStepInstanceChange(ModelIdentifier modelIdentifier, String pid, String sid, Integer iteration, int status, int eventLoggingLevel)
  {
    publishEDAProcessStepInstanceChange(modelIdentifier, pid, sid, iteration, status, null, null, eventLoggingLevel);
  }

  /**
   * Publishes a step change event, gated by the step-change level check. The body includes
   * business data only when loggedFields is non-empty and status is 1 or 2, as decided in
   * createProcessStepInstanceChangeEvent. Failures are logged against the step and its iteration
   * and are not rethrown.
   */
  public static void publishEDAProcessStepInstanceChange(ModelIdentifier modelIdentifier, String pid, String sid, Integer iteration, int status, List<LoggedDocument> loggedFields, IData pipeline, int eventLoggingLevel)
  {
    IData idata;
    if ((InstanceManager.isPublishEDAEvents()) && (EDAUtils.isPublishStepChangeEvents(eventLoggingLevel)))
    {
      idata = IDataFactory.create();
      insertEDAPubProperties(idata, "http://namespaces.softwareag.com/EDA/WebM/Process/1.0", "ProcessStepInstanceChange");
      IDataCursor iDataCursor = idata.getCursor();
      try {
        IDataUtil.put(iDataCursor, "ns:ProcessStepInstanceChange", createProcessStepInstanceChangeEvent(modelIdentifier, pid, sid, iteration, status, loggedFields, pipeline));
      }
      finally
      {
        iDataCursor.destroy();
      }

      try {
        if ((JL.isLogExecutionEnabled(8)) || (InstanceLogger.isModelLogging(modelIdentifier)))
        {
          MessageLogger.logExecution(modelIdentifier, pid, 8, 63, pid, sid, MiscUtils.formatIData(idata));
        }

        tmSend(null, "EDA", idata, "EventTypes.WebM.Process._1_0:ProcessStepInstanceChange");
      }
      catch (ProcessException exc)
      {
        MessageLogger.exceptionExecutionStep(pid, sid, iteration, 61, exc, new Object[] { pid, sid });
      }
    }
  }

  /**
   * Same flow as the step change event, gated by the step-loop level check. It adds a
   * loop-instance document carrying loopIteration, while stepIteration goes into the step-instance
   * document.
   */
  public static void publishEDAProcessStepLoopInstanceChange(ModelIdentifier modelIdentifier, String pid, String sid, Integer stepIteration, Integer loopIteration, int status, List<LoggedDocument> loggedFields, IData pipeline, int eventLoggingLevel)
  {
    IData idata;
    if ((InstanceManager.isPublishEDAEvents()) && (EDAUtils.isPublishStepLoopChangeEvents(eventLoggingLevel)))
    {
      idata = IDataFactory.create();
      insertEDAPubProperties(idata, "http://namespaces.softwareag.com/EDA/WebM/Process/1.0", "ProcessStepLoopInstanceChange");
      IDataCursor iDataCursor = idata.getCursor();
      try {
        IDataUtil.put(iDataCursor, "ns:ProcessStepLoopInstanceChange", createProcessStepLoopInstanceChangeEvent(modelIdentifier, pid, sid, stepIteration, loopIteration, status, loggedFields, pipeline));
      }
      finally
      {
        iDataCursor.destroy();
      }

      try {
        if ((JL.isLogExecutionEnabled(8)) || (InstanceLogger.isModelLogging(modelIdentifier)))
        {
          MessageLogger.logExecution(modelIdentifier, pid, 8, 64, pid, sid, MiscUtils.formatIData(idata));
        }

        tmSend(null, "EDA", idata, "EventTypes.WebM.Process._1_0:ProcessStepLoopInstanceChange");
      }
      catch (ProcessException exc)
      {
        MessageLogger.exceptionExecutionStep(pid, sid, stepIteration, 61, exc, new Object[] { pid, sid });
      }
    }
  }

  /**
   * Publishes a transition event that carries the source step's model and instance and the target
   * step's model, with no status. Failures are logged against the source step and its iteration.
   */
  public static void publishEDAProcessStepInstanceTransition(ModelIdentifier modelIdentifier, String pid, String sourceStepId, Integer sourceStepIteration, String targetStepId, int eventLoggingLevel)
  {
    IData idata;
    if ((InstanceManager.isPublishEDAEvents()) && (EDAUtils.isPublishStepTransitionEvents(eventLoggingLevel)))
    {
      idata = IDataFactory.create();
      insertEDAPubProperties(idata, "http://namespaces.softwareag.com/EDA/WebM/Process/1.0", "ProcessStepInstanceTransition");
      IDataCursor iDataCursor = idata.getCursor();
      try {
        IDataUtil.put(iDataCursor, "ns:ProcessStepInstanceTransition", createProcessStepInstanceTransitionEvent(modelIdentifier, pid, sourceStepId, sourceStepIteration, targetStepId));
      }
      finally
      {
        iDataCursor.destroy();
      }
      try {
        if ((JL.isLogExecutionEnabled(8)) || (InstanceLogger.isModelLogging(modelIdentifier)))
        {
          MessageLogger.logExecution(modelIdentifier, pid, 8, 65, pid, sourceStepId, MiscUtils.formatIData(idata));
        }

        tmSend(null, "EDA", idata, "EventTypes.WebM.Process._1_0:ProcessStepInstanceTransition");
      }
      catch (ProcessException exc)
      {
        MessageLogger.exceptionExecutionStep(pid, sourceStepId, sourceStepIteration, 61, exc, new Object[] { pid, sourceStepId });
      }
    }
  }

  /**
   * Publishes a custom-id event. Its process-instance document is built without an Iteration
   * entry, unlike every other event here.
   */
  public static void publishEDAProcessInstanceLogCustomId(ModelIdentifier modelIdentifier, String pid, String customId, int eventLoggingLevel)
  {
    IData idata;
    if ((InstanceManager.isPublishEDAEvents()) && (EDAUtils.isPublishLogCustomIdEvents(eventLoggingLevel)))
    {
      idata = IDataFactory.create();
      insertEDAPubProperties(idata, "http://namespaces.softwareag.com/EDA/WebM/Process/1.0", "ProcessInstanceLogCustomId");
      IDataCursor iDataCursor = idata.getCursor();
      try {
        IDataUtil.put(iDataCursor, "ns:ProcessInstanceLogCustomId", createProcessInstanceLogCustomIdEvent(modelIdentifier, pid, customId));
      }
      finally
      {
        iDataCursor.destroy();
      }
      try {
        if ((JL.isLogExecutionEnabled(8)) || (InstanceLogger.isModelLogging(modelIdentifier)))
        {
          MessageLogger.logExecution(modelIdentifier, pid, 8, 66, pid, MiscUtils.formatIData(idata));
        }

        tmSend(null, "EDA", idata, "EventTypes.WebM.Process._1_0:ProcessInstanceLogCustomId");
      }
      catch (ProcessException exc)
      {
        MessageLogger.exceptionExecution(pid, 61, exc, new Object[] { pid, null });
      }
    }
  }

  /**
   * Publishes a log-message event that carries step model, step instance and the messages. A send
   * failure is logged at instance level with no step id.
   */
  public static void publishEDAProcessInstanceLogMessage(ModelIdentifier modelIdentifier, String pid, String sid, Integer iteration, String briefMessage, String fullMessage, String type, int eventLoggingLevel)
  {
    IData idata;
    if ((InstanceManager.isPublishEDAEvents()) && (EDAUtils.isPublishLogMessageEvents(eventLoggingLevel)))
    {
      idata = IDataFactory.create();
      insertEDAPubProperties(idata, "http://namespaces.softwareag.com/EDA/WebM/Process/1.0", "ProcessInstanceLogMessage");
      IDataCursor iDataCursor = idata.getCursor();
      try {
        IDataUtil.put(iDataCursor, "ns:ProcessInstanceLogMessage", createProcessInstanceLogMessageEvent(modelIdentifier, pid, sid, iteration, briefMessage, fullMessage, type));
      }
      finally
      {
        iDataCursor.destroy();
      }
      try {
        if ((JL.isLogExecutionEnabled(8)) || (InstanceLogger.isModelLogging(modelIdentifier)))
        {
          MessageLogger.logExecution(modelIdentifier, pid, 8, 67, pid, MiscUtils.formatIData(idata));
        }

        tmSend(null, "EDA", idata, "EventTypes.WebM.Process._1_0:ProcessInstanceLogMessage");
      }
      catch (ProcessException exc)
      {
        MessageLogger.exceptionExecution(pid, 61, exc, new Object[] { pid, null });
      }
    }
  }

  /**
   * Publishes an instance error event. On a send failure, exceptionExecution is called with two
   * extra boolean arguments that the non-error publishers do not pass.
   */
  public static void publishEDAProcessInstanceError(ModelIdentifier modelIdentifier, String pid, String errorMessage, String errorStackTrace, String serviceName, int eventLoggingLevel)
  {
    IData idata;
    if ((InstanceManager.isPublishEDAEvents()) && (EDAUtils.isPublishErrorEvents(eventLoggingLevel)))
    {
      idata = IDataFactory.create();
      insertEDAPubProperties(idata, "http://namespaces.softwareag.com/EDA/WebM/Process/1.0", "ProcessInstanceError");
      IDataCursor iDataCursor = idata.getCursor();
      try {
        IDataUtil.put(iDataCursor, "ns:ProcessInstanceError", createProcessInstanceErrorEvent(modelIdentifier, pid, errorMessage, errorStackTrace, serviceName));
      }
      finally
      {
        iDataCursor.destroy();
      }
      try {
        if ((JL.isLogExecutionEnabled(8)) || (InstanceLogger.isModelLogging(modelIdentifier)))
        {
          MessageLogger.logExecution(modelIdentifier, pid, 8, 68, pid, MiscUtils.formatIData(idata));
        }

        tmSend(null, "EDA", idata, "EventTypes.WebM.Process._1_0:ProcessInstanceError");
      }
      catch (ProcessException exc)
      {
        MessageLogger.exceptionExecution(pid, 61, exc, true, false, new Object[] { pid, null });
      }
    }
  }

  /**
   * Step-level error event. It adds step model and instance documents and logs failures with the
   * same two extra boolean arguments as the instance error event.
   */
  public static void publishEDAProcessStepInstanceError(ModelIdentifier modelIdentifier, String pid, String sid, Integer stepIteration, String errorMessage, String errorStackTrace, String serviceName, int eventLoggingLevel)
  {
    IData idata;
    if ((InstanceManager.isPublishEDAEvents()) && (EDAUtils.isPublishStepErrorEvents(eventLoggingLevel)))
    {
      idata = IDataFactory.create();
      insertEDAPubProperties(idata, "http://namespaces.softwareag.com/EDA/WebM/Process/1.0", "ProcessStepInstanceError");
      IDataCursor iDataCursor = idata.getCursor();
      try {
        IDataUtil.put(iDataCursor, "ns:ProcessStepInstanceError", createProcessStepInstanceErrorEvent(modelIdentifier, pid, sid, stepIteration, errorMessage, errorStackTrace, serviceName));
      }
      finally
      {
        iDataCursor.destroy();
      }
      try {
        if ((JL.isLogExecutionEnabled(8)) || (InstanceLogger.isModelLogging(modelIdentifier)))
        {
          MessageLogger.logExecution(modelIdentifier, pid, 8, 69, pid, sid, MiscUtils.formatIData(idata));
        }

        tmSend(null, "EDA", idata, "EventTypes.WebM.Process._1_0:ProcessStepInstanceError");
      }
      catch (ProcessException exc)
      {
        MessageLogger.exceptionExecutionStep(pid, sid, stepIteration, 61, exc, true, false, new Object[] { pid, sid });
      }
    }
  }

  /**
   * Sets eventTypeName to the namespace in braces followed by the local name. For example,
   * namespace "urn:x" and local name "Evt" give "{urn:x}Evt". Null parts are written as the text
   * "null" by string concatenation.
   */
  private static void insertEDAPubProperties(IData idata, String namespace, String localName)
  {
    IDataCursor cursor = idata.getCursor();
    IDataUtil.put(cursor, "eventTypeName", "{" + namespace + "}" + localName);
    cursor.destroy();
  }

  /**
   * Builds the body from ProcessModel, ProcessInstance with Iteration, and Status. A Parent
   * document is added inside the instance only when pdata has a parent instance. The parent
   * document is built with a null fragment and a null step label, so it has no DisplayName
   * entries. Its step type comes from ProcessData.stepTypeToString.
   */
  private static IData createProcessInstanceChangeEvent(ModelIdentifier modelIdentifier, String pid, int status, ProcessData pdata)
  {
    PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

    IData root = IDataFactory.create();
    IDataCursor rootCursor = root.getCursor();
    IDataUtil.put(rootCursor, "ns:ProcessModel", createProcessModelDoc(modelIdentifier, frag));

    IData processInstance = createProcessInstanceDoc(pid, true);
    if ((pdata != null) && (pdata.getParentInstance() != null)) {
      IDataCursor processInstanceCursor = processInstance.getCursor();
      IDataUtil.put(processInstanceCursor, "ns:Parent", createParentDoc(pdata.getParentModelId(), null, pdata.getParentInstance(), pdata.getParentStep(), pdata.getParentSubprocessStepIter(), pdata.getParentSubprocessLoopIter(), null, ProcessData.stepTypeToString(pdata.getParentStepType())));

      processInstanceCursor.destroy();
    }

    IDataUtil.put(rootCursor, "ns:ProcessInstance", processInstance);

    IDataUtil.put(rootCursor, "ns:Status", convertStatusToString(status));

    rootCursor.destroy();

    return root;
  }

  /**
   * Builds the step change body. getStepLabel and getStepType look up sid in the first fragment of
   * the model, so a missing fragment or step only drops the label and defaults the type.
   */
  private static IData createProcessStepInstanceChangeEvent(ModelIdentifier modelIdentifier, String pid, String sid, Integer stepIteration, int status, List<LoggedDocument> loggedFields, IData pipeline)
  {
    PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

    IData root = IDataFactory.create();
    IDataCursor rootCursor = root.getCursor();
    IDataUtil.put(rootCursor, "ns:ProcessModel", createProcessModelDoc(modelIdentifier, frag));

    IDataUtil.put(rootCursor, "ns:ProcessInstance", createProcessInstanceDoc(pid, true));

    IDataUtil.put(rootCursor, "ns:ProcessStepModel", createProcessStepModelDoc(sid, getStepLabel(frag, sid), getStepType(frag, sid)));

    IDataUtil.put(rootCursor, "ns:ProcessStepInstance", createProcessStepInstanceDoc(stepIteration));

    // createBusinessDataDoc can still return null here when pipeline is null, even though
    // loggedFields is non-empty.
    if ((loggedFields != null) && (!loggedFields.isEmpty()) && ((status == 1) || (status == 2)))
    {
      IDataUtil.put(rootCursor, "ns:BusinessData", createBusinessDataDoc(loggedFields, pipeline));
    }

    IDataUtil.put(rootCursor, "ns:Status", convertStatusToString(status));

    rootCursor.destroy();

    return root;
  }

  /**
   * Same layout as the step change body plus a ProcessStepLoopInstance document. The business-data
   * rule is the same: non-empty fields and status 1 or 2.
   */
  private static IData createProcessStepLoopInstanceChangeEvent(ModelIdentifier modelIdentifier, String pid, String sid, Integer stepIteration, Integer loopIteration, int status, List<LoggedDocument> loggedFields, IData pipeline)
  {
    PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

    IData root = IDataFactory.create();
    IDataCursor rootCursor = root.getCursor();
    IDataUtil.put(rootCursor, "ns:ProcessModel", createProcessModelDoc(modelIdentifier, frag));

    IDataUtil.put(rootCursor, "ns:ProcessInstance", createProcessInstanceDoc(pid, true));

    IDataUtil.put(rootCursor, "ns:ProcessStepModel", createProcessStepModelDoc(sid, getStepLabel(frag, sid), getStepType(frag, sid)));

    IDataUtil.put(rootCursor, "ns:ProcessStepInstance", createProcessStepInstanceDoc(stepIteration));

    IDataUtil.put(rootCursor, "ns:ProcessStepLoopInstance", createProcessStepLoopInstanceDoc(loopIteration));

    if ((loggedFields != null) && (!loggedFields.isEmpty()) && ((status == 1) || (status == 2)))
    {
      IDataUtil.put(rootCursor, "ns:BusinessData", createBusinessDataDoc(loggedFields, pipeline));
    }

    IDataUtil.put(rootCursor, "ns:Status", convertStatusToString(status));

    rootCursor.destroy();

    return root;
  }

  /**
   * Both the source and target step models are resolved against the same first fragment. The
   * target has a model document but no instance document.
   */
  private static IData createProcessStepInstanceTransitionEvent(ModelIdentifier modelIdentifier, String pid, String sourceStepId, Integer sourceStepIteration, String targetStepId)
  {
    PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

    IData root = IDataFactory.create();
    IDataCursor rootCursor = root.getCursor();
    IDataUtil.put(rootCursor, "ns:ProcessModel", createProcessModelDoc(modelIdentifier, frag));

    IDataUtil.put(rootCursor, "ns:ProcessInstance", createProcessInstanceDoc(pid, true));

    IDataUtil.put(rootCursor, "ns:ProcessSourceStepModel", createProcessStepModelDoc(sourceStepId, getStepLabel(frag, sourceStepId), getStepType(frag, sourceStepId)));

    IDataUtil.put(rootCursor, "ns:ProcessSourceStepInstance", createProcessStepInstanceDoc(sourceStepIteration));

    IDataUtil.put(rootCursor, "ns:ProcessTargetStepModel", createProcessStepModelDoc(targetStepId, getStepLabel(frag, targetStepId), getStepType(frag, targetStepId)));

    rootCursor.destroy();

    return root;
  }

  /**
   * Builds the custom-id body. includeIter is false, so no instance iteration lookup happens.
   */
  private static IData createProcessInstanceLogCustomIdEvent(ModelIdentifier modelIdentifier, String pid, String customId)
  {
    PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

    IData root = IDataFactory.create();
    IDataCursor rootCursor = root.getCursor();
    IDataUtil.put(rootCursor, "ns:ProcessModel", createProcessModelDoc(modelIdentifier, frag));

    IDataUtil.put(rootCursor, "ns:ProcessInstance", createProcessInstanceDoc(pid, false));

    IDataUtil.put(rootCursor, "ns:ProcessCustomId", createProcessCustomIdDoc(customId));

    rootCursor.destroy();

    return root;
  }

  /**
   * Builds the log-message body: model, instance, step model, step instance and an activity
   * document with the brief and full messages and their type.
   */
  private static IData createProcessInstanceLogMessageEvent(ModelIdentifier modelIdentifier, String pid, String sid, Integer stepIter, String briefMessage, String fullMessage, String type)
  {
    PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

    IData root = IDataFactory.create();
    IDataCursor rootCursor = root.getCursor();
    IDataUtil.put(rootCursor, "ns:ProcessModel", createProcessModelDoc(modelIdentifier, frag));

    IDataUtil.put(rootCursor, "ns:ProcessInstance", createProcessInstanceDoc(pid, true));

    IDataUtil.put(rootCursor, "ns:ProcessStepModel", createProcessStepModelDoc(sid, getStepLabel(frag, sid), getStepType(frag, sid)));

    IDataUtil.put(rootCursor, "ns:ProcessStepInstance", createProcessStepInstanceDoc(stepIter));

    IDataUtil.put(rootCursor, "ns:ProcessActivity", createProcessActivityDoc(briefMessage, fullMessage, type));

    rootCursor.destroy();

    return root;
  }

  /**
   * Builds the instance error body: model, instance and an error document with message, stack
   * trace and service name.
   */
  private static IData createProcessInstanceErrorEvent(ModelIdentifier modelIdentifier, String pid, String errorMessage, String errorStackTrace, String serviceName)
  {
    PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

    IData root = IDataFactory.create();
    IDataCursor rootCursor = root.getCursor();
    IDataUtil.put(rootCursor, "ns:ProcessModel", createProcessModelDoc(modelIdentifier, frag));

    IDataUtil.put(rootCursor, "ns:ProcessInstance", createProcessInstanceDoc(pid, true));

    IDataUtil.put(rootCursor, "ns:ProcessError", createProcessErrorDoc(errorMessage, errorStackTrace, serviceName));

    rootCursor.destroy();

    return root;
  }

  /**
   * Same as the instance error body plus step model and step instance documents for sid and
   * stepIteration.
   */
  private static IData createProcessStepInstanceErrorEvent(ModelIdentifier modelIdentifier, String pid, String sid, Integer stepIteration, String errorMessage, String errorStackTrace, String serviceName)
  {
    PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

    IData root = IDataFactory.create();
    IDataCursor rootCursor = root.getCursor();
    IDataUtil.put(rootCursor, "ns:ProcessModel", createProcessModelDoc(modelIdentifier, frag));

    IDataUtil.put(rootCursor, "ns:ProcessInstance", createProcessInstanceDoc(pid, true));

    IDataUtil.put(rootCursor, "ns:ProcessStepModel", createProcessStepModelDoc(sid, getStepLabel(frag, sid), getStepType(frag, sid)));

    IDataUtil.put(rootCursor, "ns:ProcessStepInstance", createProcessStepInstanceDoc(stepIteration));

    IDataUtil.put(rootCursor, "ns:ProcessError", createProcessErrorDoc(errorMessage, errorStackTrace, serviceName));

    rootCursor.destroy();

    return root;
  }

  /**
   * ID and Version are always set from the identifier. DisplayName is added only when both the
   * fragment and its model name are non-null.
   */
  private static IData createProcessModelDoc(ModelIdentifier modelIdentifier, PRTFragmentDef frag)
  {
    IData data = IDataFactory.create();
    IDataCursor dataCur = data.getCursor();
    IDataUtil.put(dataCur, "ns:ID", modelIdentifier.getModelId());

    if ((frag != null) && (frag.getModelName() != null)) {
      IDataUtil.put(dataCur, "ns:DisplayName", frag.getModelName());
    }
    IDataUtil.put(dataCur, "ns:Version", modelIdentifier.getModelVersion());

    dataCur.destroy();

    return data;
  }

  /**
   * ID and, when includeIter is true, Iteration are both derived from pid through AuditLogging.
   * The instance Iteration is stored as a String, while the step iteration documents store an
   * Integer.
   */
  private static IData createProcessInstanceDoc(String pid, boolean includeIter)
  {
    IData data = IDataFactory.create();
    IDataCursor dataCur = data.getCursor();
    IDataUtil.put(dataCur, "ns:ID", AuditLogging.getProcessID(pid));

    if (includeIter) {
      IDataUtil.put(dataCur, "ns:Iteration", AuditLogging.getIteration(pid).toString());
    }
    dataCur.destroy();

    return data;
  }

  /**
   * The parent document mirrors a step event inside the child's instance document: model, instance
   * with iteration, step model, step instance and loop instance. frag and stepLabel may be null,
   * which only omits the DisplayName entries.
   */
  private static IData createParentDoc(ModelIdentifier modelIdentifier, PRTFragmentDef frag, String pid, String sid, Integer stepIteration, Integer loopIteration, String stepLabel, String stepType)
  {
    IData data = IDataFactory.create();
    IDataCursor dataCur = data.getCursor();

    IDataUtil.put(dataCur, "ns:ProcessModel", createProcessModelDoc(modelIdentifier, frag));
    IDataUtil.put(dataCur, "ns:ProcessInstance", createProcessInstanceDoc(pid, true));
    IDataUtil.put(dataCur, "ns:ProcessStepModel", createProcessStepModelDoc(sid, stepLabel, stepType));
    IDataUtil.put(dataCur, "ns:ProcessStepInstance", createProcessStepInstanceDoc(stepIteration));
    IDataUtil.put(dataCur, "ns:ProcessStepLoopInstance", createProcessStepLoopInstanceDoc(loopIteration));

    dataCur.destroy();

    return data;
  }

  /**
   * ID and StepType are always put. DisplayName is added only for a non-null label, so events for
   * unknown steps carry no DisplayName.
   */
  private static IData createProcessStepModelDoc(String sid, String stepLabel, String stepType)
  {
    IData data = IDataFactory.create();
    IDataCursor dataCur = data.getCursor();
    IDataUtil.put(dataCur, "ns:ID", sid);

    if (stepLabel != null) {
      IDataUtil.put(dataCur, "ns:DisplayName", stepLabel);
    }
    IDataUtil.put(dataCur, "ns:StepType", stepType);

    dataCur.destroy();

    return data;
  }

  /**
   * Stores the iteration as an Integer under ns:Iteration, exactly as given, including null.
   */
  private static IData createProcessStepInstanceDoc(Integer iteration)
  {
    IData data = IDataFactory.create();
    IDataCursor dataCur = data.getCursor();
    IDataUtil.put(dataCur, "ns:Iteration", iteration);
    dataCur.destroy();

    return data;
  }

  /**
   * Same shape as the step-instance document, used for loop iterations.
   */
  private static IData createProcessStepLoopInstanceDoc(Integer iteration)
  {
    IData data = IDataFactory.create();
    IDataCursor dataCur = data.getCursor();
    IDataUtil.put(dataCur, "ns:Iteration", iteration);
    dataCur.destroy();

    return data;
  }

  /**
   * Builds the BusinessData document from the logged-document definitions. It returns null when
   * there are no definitions or no pipeline. Each definition reads the pipeline entry of the same
   * name, or the whole pipeline for the name "ScalarData". An IData source yields one filtered
   * document, and an IData[] yields an array of the same length. Any other value is skipped,
   * whether missing, a string or another type. Results are keyed by the definition's local event
   * type id.
   */
  private static IData createBusinessDataDoc(List<LoggedDocument> loggedFields, IData pipeline)
  {
    if ((loggedFields == null) || (loggedFields.isEmpty()) || (pipeline == null)) {
      return null;
    }
    IData businessDataIData = IDataFactory.create();
    IDataCursor businessDataCursor = businessDataIData.getCursor();

    IDataCursor pipelineCursor = pipeline.getCursor();

    for (LoggedDocument loggedDocument : loggedFields)
    {
      Object pipelineElement;
      if ("ScalarData".equals(loggedDocument.getName()))
      {
        pipelineElement = pipeline;
      }
      else {
        pipelineElement = IDataUtil.get(pipelineCursor, loggedDocument.getName());
      }
      if ((pipelineElement instanceof IData))
      {
        IData logDoc = getRootLevelLoggedDoc((IData)pipelineElement, loggedDocument);
        if (logDoc != null) {
          // insertAfter adds a new entry instead of replacing one, so definitions that share a
          // local event type id each contribute their own entry.
          businessDataCursor.insertAfter(loggedDocument.getEventTypeIdLocal(), logDoc);
        }
      }
      else if ((pipelineElement instanceof IData[]))
      {
        // getRootLevelLoggedDoc returns null only for a null element, so null slots in the source
        // stay null in the result. For example, [d1, null] becomes [filtered d1, null].
        IData[] logDocArray = new IData[((IData[])pipelineElement).length];
        for (int i = 0; i < ((IData[])pipelineElement).length; i++) {
          IData logDoc = getRootLevelLoggedDoc(((IData[])pipelineElement)[i], loggedDocument);
          if (logDoc != null) {
            logDocArray[i] = logDoc;
          }
        }
        businessDataCursor.insertAfter(loggedDocument.getEventTypeIdLocal(), logDocArray);
      }
    }

    pipelineCursor.destroy();
    businessDataCursor.destroy();

    return businessDataIData;
  }

  /**
   * Maps a status code through AuditStatus. A code with no mapping falls back to its decimal text,
   * so 42 with no mapping becomes "42".
   */
  private static String convertStatusToString(int status)
  {
    String statusStr = AuditStatus.codeToString(status);
    if (statusStr == null) {
      statusStr = String.valueOf(status);
    }
    return statusStr;
  }

  private static IData getRootLevelLoggedDoc(IData doc, LoggedDocument loggedDocument)
  {
    IData logDoc = getLoggedDoc(doc, loggedDocument);
    if (logDoc != null)
    {
      IDataCursor logDocCur = logDoc.getCursor();
      String namespaceTag = loggedDocument.getEventTypeIdPrefix() != null ? "@xmlns:" + loggedDocument.getEventTypeIdPrefix() : "@xmlns";

      IDataUtil.put(logDocCur, namespaceTag, loggedDocument.getEventTypeIdNamespace());
      IDataUtil.put(logDocCur, "@name", loggedDocument.getName());
      logDocCur.destroy();
      return logDoc;
    }
    return null;
  }

  /**
   * Copies only the logged elements of doc, recursing into nested definitions. Each element name
   * is resolved as a path with PRTExpressionEval.getFieldUsingPath and stored under that same
   * name. A nested LoggedDocument recurses only when the value is an IData; otherwise it is left
   * out. A LoggedField value is copied only when it is non-null.
   */
  private static IData getLoggedDoc(IData doc, LoggedDocument loggedDocument)
  {
    if (doc == null)
    {
      return null;
    }

    IData logDoc = IDataFactory.create();
    IDataCursor logDocCur = logDoc.getCursor();
    for (LoggedElement loggedElement : loggedDocument.getFields()) {
      Object fieldValue = PRTExpressionEval.getFieldUsingPath(doc, loggedElement.getName());

      if ((loggedElement instanceof LoggedDocument))
      {
        if ((fieldValue instanceof IData)) {
          IData subDoc = getLoggedDoc((IData)fieldValue, (LoggedDocument)loggedElement);

          if (subDoc != null)
            IDataUtil.put(logDocCur, loggedElement.getName(), subDoc);
        }
      }
      else if (((loggedElement instanceof LoggedField)) && 
        (fieldValue != null)) {
        IDataUtil.put(logDocCur, loggedElement.getName(), fieldValue);
      }

    }

    logDocCur.destroy();
    return logDoc;
  }

  private static IData createProcessCustomIdDoc(String customId)
  {
    IData data = IDataFactory.create();
    IDataCursor dataCur = data.getCursor();
    IDataUtil.put(dataCur, "ns:CustomId", customId);
    dataCur.destroy();

    return data;
  }

  /**
   * Puts the three activity values side by side. The caller's type string is stored as given,
   * without any mapping.
   */
  private static IData createProcessActivityDoc(String briefMessage, String fullMessage, String type)
  {
    IData data = IDataFactory.create();
    IDataCursor dataCur = data.getCursor();
    IDataUtil.put(dataCur, "ns:BriefMessage", briefMessage);
    IDataUtil.put(dataCur, "ns:FullMessage", fullMessage);
    IDataUtil.put(dataCur, "ns:Type", type);
    dataCur.destroy();

    return data;
  }

  /**
   * Packs the error details under fixed ns: keys. It is shared by the instance and step error
   * events.
   */
  private static IData createProcessErrorDoc(String errorMessage, String errorStackTrace, String serviceName)
  {
    IData data = IDataFactory.create();
    IDataCursor dataCur = data.getCursor();
    IDataUtil.put(dataCur, "ns:ErrorMessage", errorMessage);
    IDataUtil.put(dataCur, "ns:ErrorStackTrace", errorStackTrace);
    IDataUtil.put(dataCur, "ns:ServiceName", serviceName);
    dataCur.destroy();

    return data;
  }

  /**
   * Returns null when the fragment or the step is missing, which makes createProcessStepModelDoc
   * leave out DisplayName.
   */
  private static String getStepLabel(PRTFragmentDef frag, String sid)
  {
    String stepLabel = null;
    if (frag != null)
    {
      BaseStep stepDef = frag.getStep(sid);
      if (stepDef != null) {
        stepLabel = stepDef.getStepLabel();
      }
    }
    return stepLabel;
  }

  /**
   * Defaults to "Step" when the fragment or the step is missing, so the StepType entry is filled
   * even for steps that cannot be resolved.
   */
  private static String getStepType(PRTFragmentDef frag, String sid)
  {
    String stepType = "Step";
    if (frag != null)
    {
      BaseStep stepDef = frag.getStep(sid);
      if (stepDef != null) {
        stepType = stepDef.getStepType();
      }
    }
    return stepType;
  }
}
