/*
 * Base class for the agent tests. Once per test class it makes an agent home in a temporary
 * folder, picks a free port and starts StandInAgent on it. Each test then gets a fresh Control for
 * localhost at that port, and that Control is disconnected after the test.
 */
package com.ralnoro.deployment.agent.access;

import com.ralnoro.deployment.agent.stub.StandInAgent;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

import javax.management.remote.JMXConnectorServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a stand-in agent for a test class, and connects a {@link Control} to it for each test.
 */
public abstract class AgentTestCase {
   @ClassRule
   public static TemporaryFolder _folder = new TemporaryFolder();

   protected static File _sasHome;
   protected static String _port;
   private static JMXConnectorServer _agent;

   protected Control _control;

   @BeforeClass
   public static void startAgent() throws Exception {
      _sasHome = _folder.newFolder("agent-home");
      _port = freePort();
      _agent = StandInAgent.start(Integer.parseInt(_port), _sasHome);
   }

   @AfterClass
   public static void stopAgent() throws IOException {
      _agent.stop();
   }

   /**
    * Binding port 0 lets the system choose an unused port; it is released on close so the agent
    * can bind it.
    */
   protected static String freePort() throws IOException {
      try (ServerSocket socket = new ServerSocket(0)) {
         return String.valueOf(socket.getLocalPort());
      }
   }

   @Before
   public void connect() {
      _control = new Control("localhost", _port);
   }

   @After
   public void disconnect() {
      _control.disconnect();
   }

   /**
    * All tests of a class share one temporary root, so they must use distinct names.
    */
   protected String path(String name) {
      return new File(_folder.getRoot(), name).getPath();
   }
}
