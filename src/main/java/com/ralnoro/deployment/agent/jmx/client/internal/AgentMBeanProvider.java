/*
 * Opens JMX RMI connections to the agents of hosts and hands out typed AgentMBean proxies over
 * them. startAgent connects through connect and keeps the connector in _connectors under the host
 * key, closing any earlier connector for that key. It then builds the proxy on the new connector.
 * stopAgent removes and closes that kept connector. isAgentAvailable opens a separate connection
 * only to check that the agent's object name is registered, then closes it. connect builds the URL
 * from the host and the port system property, and turns the connection properties into the JMX
 * environment.
 */
package com.ralnoro.deployment.agent.jmx.client.internal;

import com.ralnoro.deployment.agent.jmx.client.api.IAgentMBeanProvider;
import com.ralnoro.deployment.common.control.AgentMBean;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.management.JMX;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Reaches the deployment agents of hosts over a JMX RMI connector, at the port in the system
 * property "solstice.agent.jmx.port" (5660 by default).
 */
public class AgentMBeanProvider implements IAgentMBeanProvider {
   /** The object name under which the agent serves its {@link AgentMBean}. */
   public static final String OBJECT_NAME = "com.ralnoro.deployment.agent:type=Agent";
   /** The JMX service URL of the agent, given its host and port. */
   public static final String SERVICE_URL = "service:jmx:rmi:///jndi/rmi://%s:%s/jmxrmi";

   /**
    * A null host connects here, yet null and "localhost" remain different keys in _connectors.
    */
   private static final String LOCAL_HOST = "localhost";

   /**
    * Open connectors keyed by host exactly as passed, null included; each stays open until
    * stopAgent or a later startAgent for the same key closes it.
    */
   private final Map<String, JMXConnector> _connectors = new HashMap<String, JMXConnector>();

   @Override
   public AgentMBean startAgent(String host, Properties connectionProperties) throws IOException {
      JMXConnector connector = connect(host, connectionProperties);
      // The connect comes first, so a failed connect throws before the map changes and leaves the
      // earlier connector open and kept.
      JMXConnector previous = _connectors.put(host, connector);
      if (previous != null) {
         // Proxies built on the replaced connector stop working once it is closed here.
         previous.close();
      }
      // The proxy calls the agent through this connector, so it works only while the connector
      // stays open.
      return JMX.newMBeanProxy(connector.getMBeanServerConnection(), getObjectName(),
               AgentMBean.class);
   }

   @Override
   public boolean stopAgent(String host) {
      // The host is removed before closing, so it is forgotten even when close fails and false is
      // returned.
      JMXConnector connector = _connectors.remove(host);
      if (connector == null) {
         // No open connector counts as success, so stopAgent can be called repeatedly.
         return true;
      }
      try {
         connector.close();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public boolean isAgentAvailable(String host, Properties connectionProperties) {
      // try-with-resources closes this probe connection, and _connectors is never touched here.
      try (JMXConnector connector = connect(host, connectionProperties)) {
         // A reachable server that lacks the agent's object name answers false; an unreachable one
         // ends in the IOException branch.
         return connector.getMBeanServerConnection().isRegistered(getObjectName());
      } catch (IOException e) {
         return false;
      }
   }

   private JMXConnector connect(String host, Properties connectionProperties) throws IOException {
      String port = System.getProperty("solstice.agent.jmx.port", "5660");
      JMXServiceURL url = new JMXServiceURL(
               String.format(SERVICE_URL, host == null ? LOCAL_HOST : host, port));
      // A null environment is passed when there are no properties; otherwise keys become strings
      // and values pass unchanged.
      Map<String, Object> environment = null;
      if (connectionProperties != null) {
         environment = new HashMap<String, Object>();
         for (Map.Entry<Object, Object> entry : connectionProperties.entrySet()) {
            environment.put(String.valueOf(entry.getKey()), entry.getValue());
         }
      }
      return JMXConnectorFactory.connect(url, environment);
   }

   /**
    * OBJECT_NAME is a well-formed object name, so the catch only satisfies the checked exception.
    */
   private static ObjectName getObjectName() {
      try {
         return new ObjectName(OBJECT_NAME);
      } catch (MalformedObjectNameException e) {
         throw new IllegalStateException(e);
      }
   }
}
