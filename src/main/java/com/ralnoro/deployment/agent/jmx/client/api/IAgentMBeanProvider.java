package com.ralnoro.deployment.agent.jmx.client.api;

import com.ralnoro.deployment.common.control.AgentMBean;

import java.io.IOException;
import java.util.Properties;

/**
 * Connects to the deployment agents of hosts.
 */
public interface IAgentMBeanProvider {
   /**
    * Connects to the agent of a host.
    * 
    * @param host
    *           the host name; null for this machine
    * @param connectionProperties
    *           the properties of the connection, such as its credentials; may be null
    * @return the agent
    * @throws IOException
    *            if the agent cannot be reached
    */
   AgentMBean startAgent(String host, Properties connectionProperties) throws IOException;

   /**
    * Closes the connection to the agent of a host.
    * 
    * @return true when it closed or none was open
    */
   boolean stopAgent(String host);

   /**
    * @return whether the agent of a host can be reached
    */
   boolean isAgentAvailable(String host, Properties connectionProperties);
}
