/*
 * Checks connecting, host changes and disconnecting of Control. It also checks the failure where
 * no agent listens, and that a port given in the connection properties wins over the port system
 * property.
 */
package com.ralnoro.deployment.agent.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class ConnectTest extends AgentTestCase {
   @Test
   public void connectsChangesHostAndDisconnects() throws Exception {
      assertTrue(_control.connect());
      assertTrue(_control.isHostAvailable());
      assertEquals(_sasHome.getPath(), _control.getSASHome());
      _control.changeHost("127.0.0.1");
      assertEquals(_sasHome.getPath(), _control.getSASHome());
      _control.changeHost("localhost");
      assertEquals(_sasHome.getPath(), _control.getSASHome());
      assertTrue(_control.disconnect());
   }

   @Test
   public void failsWhereNoAgentListens() throws Exception {
      // No agent listens on a newly freed port, so connect and isHostAvailable answer false
      // instead of throwing.
      Control control = new Control("localhost", freePort());
      assertFalse(control.connect());
      assertFalse(control.isHostAvailable());
   }

   @Test
   public void takesThePortFromTheConnectionProperties() throws Exception {
      // The system property points at a port with no agent, so connect succeeds only if the port
      // from the properties is used instead; the property stays set for the rest of the JVM.
      System.setProperty("solstice.agent.jmx.port", freePort());
      Control control = new Control("localhost");
      Properties properties = new Properties();
      properties.setProperty("solstice.agent.jmx.port", _port);
      control.setConnectionProperties(properties);
      assertTrue(control.connect());
      assertEquals(_sasHome.getPath(), control.getSASHome());
      control.disconnect();
   }
}
