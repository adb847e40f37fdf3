/*
 * Stand-in for the deployment agent, the server that runs on a target machine and that these
 * machines lack. It serves one AgentMBean over a JMX RMI connector on loopback and does the work
 * on the machine it runs on; an install only lays down the blueprint it was given, and commands
 * run as its own user.
 */
package com.ralnoro.deployment.agent.stub;

import com.ralnoro.deployment.agent.jmx.client.internal.AgentMBeanProvider;
import com.ralnoro.deployment.common.control.AgentMBean;
import com.ralnoro.deployment.common.model.generated.IBlueprint;
import com.ralnoro.solstice.platform.core.dao.Results;
import com.ralnoro.solstice.platform.utilities.FileUtilities;
import com.ralnoro.tools.installs.it.schema.validation.ValidationType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.bind.JAXBContext;

/**
 * The stand-in agent: <code>StandInAgent port sasHome</code> serves it until it is stopped.
 */
public class StandInAgent implements AgentMBean {
   private static final int CHUNK_SIZE = 64 * 1024;
   private static final String PLUGINS = "SASVersionedJarRepository/eclipse/plugins";

   private final File _sasHome;

   public StandInAgent(File sasHome) {
      _sasHome = sasHome;
   }

   public static void main(String[] args) throws Exception {
      start(Integer.parseInt(args[0]), new File(args[1]));
      System.out.println("Stand-in agent serving " + args[1] + " on port " + args[0]);
      Thread.currentThread().join();
   }

   /**
    * Serves a stand-in agent at a port of this machine.
    * 
    * @return the connector server, to stop it
    */
   public static JMXConnectorServer start(int port, File sasHome) throws Exception {
      System.setProperty("java.rmi.server.hostname", "localhost");
      LocateRegistry.createRegistry(port);
      MBeanServer server = MBeanServerFactory.newMBeanServer();
      server.registerMBean(new StandardMBean(new StandInAgent(sasHome), AgentMBean.class),
               new ObjectName(AgentMBeanProvider.OBJECT_NAME));
      JMXServiceURL url = new JMXServiceURL(
               String.format(AgentMBeanProvider.SERVICE_URL, "localhost", port));
      JMXConnectorServer connectorServer =
               JMXConnectorServerFactory.newJMXConnectorServer(url, null, server);
      connectorServer.start();
      return connectorServer;
   }

   @Override
   public Results saveFile(byte[] bytes, String filePath, boolean deleteExisting) {
      return saveFile(bytes, filePath, deleteExisting, false);
   }

   @Override
   public Results saveFile(byte[] bytes, String filePath, boolean deleteExisting,
            boolean overwriteReadOnly) {
      return FileUtilities.saveFile(bytes, filePath, deleteExisting, overwriteReadOnly);
   }

   @Override
   public boolean setPosixFilePerms(String filePath, int perms) {
      try {
         FileUtilities.setPosixFilePermissions(filePath, perms);
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   @Override
   public int getPosixFilePerms(String filePath) {
      return FileUtilities.getPosixFilePermissions(filePath);
   }

   @Override
   public boolean createDirectory(String folderPath) {
      File folder = new File(folderPath);
      return folder.mkdirs() || folder.isDirectory();
   }

   @Override
   public byte[] pullFile(String filePath, long offset) throws IOException {
      if (!new File(filePath).isFile()) {
         return null;
      }
      try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
         byte[] chunk = new byte[(int) Math.max(0, Math.min(CHUNK_SIZE, file.length() - offset))];
         file.seek(offset);
         file.readFully(chunk);
         return chunk;
      }
   }

   @Override
   public List<String> pullFolderList(String folderPath, boolean recursive,
            List<String> extensionsToIgnore) {
      File folder = new File(folderPath);
      if (!folder.isDirectory()) {
         return null;
      }
      List<String> paths = new ArrayList<String>();
      String prefix = folderPath.endsWith("/") ? folderPath : folderPath + "/";
      list(folder, prefix, recursive, extensionsToIgnore, paths);
      return paths;
   }

   private void list(File folder, String prefix, boolean recursive,
            List<String> extensionsToIgnore, List<String> paths) {
      File[] children = folder.listFiles();
      Arrays.sort(children);
      for (File child : children) {
         String name = child.getName();
         if (child.isDirectory()) {
            paths.add(prefix + name + "/");
            if (recursive) {
               list(child, prefix + name + "/", true, extensionsToIgnore, paths);
            }
         } else if (extensionsToIgnore == null || name.lastIndexOf('.') < 0
                  || !extensionsToIgnore.contains(name.substring(name.lastIndexOf('.') + 1))) {
            paths.add(prefix + name);
         }
      }
   }

   @Override
   public Results doExec(String[] args) {
      return FileUtilities.doExec(args, 0);
   }

   @Override
   public Results doExec(String[] args, int timeOut) {
      return FileUtilities.doExec(args, timeOut);
   }

   /**
    * The stand-in cannot decrypt the product's user credentials: it runs the command as its own
    * user.
    */
   @Override
   public Results doExecAsUser(String encryptedUserName, String encryptedPassword, String domain,
            String[] args) {
      return doExec(args);
   }

   /**
    * The stand-in cannot decrypt the product's user credentials: it runs the command as its own
    * user.
    */
   @Override
   public Results doExecAsUser(String encryptedUserName, String encryptedPassword, String domain,
            String[] args, int timeOut) {
      return doExec(args, timeOut);
   }

   /**
    * Installs nothing: makes both roots and writes the blueprint into artifactRoot as
    * blueprint.xml.
    */
   @Override
   public Results install(IBlueprint blueprint, String metadataRoot, String artifactRoot,
            boolean option) {
      Results results = new Results();
      try {
         Files.createDirectories(new File(metadataRoot).toPath());
         Files.createDirectories(new File(artifactRoot).toPath());
         JAXBContext.newInstance(blueprint.getClass()).createMarshaller()
                  .marshal(blueprint, new File(artifactRoot, "blueprint.xml"));
      } catch (Exception e) {
         results.setStatus(4);
         results.setMessage(e.getMessage());
         results.setException(e);
      }
      return results;
   }

   @Override
   public Map<String, Set<ValidationType>> getInstallQualInfo() {
      Map<String, Set<ValidationType>> info = new HashMap<String, Set<ValidationType>>();
      File[] plugins = new File(_sasHome, PLUGINS).listFiles();
      for (File plugin : plugins == null ? new File[0] : plugins) {
         Set<ValidationType> entries = new HashSet<ValidationType>();
         try (Stream<Path> files = Files.walk(plugin.toPath())) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
               String md5 = String.format("%032x", new BigInteger(1,
                        MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))));
               entries.add(new ValidationType(
                        _sasHome.toPath().relativize(file).toString(), md5));
            }
         } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
         }
         info.put(plugin.getName(), entries);
      }
      return info;
   }

   @Override
   public String getSASHome() {
      return _sasHome.getPath();
   }
}
