package com.ralnoro.deployment.agent.access;

import com.ralnoro.deployment.agent.jmx.client.api.IAgentMBeanProvider;
import com.ralnoro.deployment.agent.jmx.client.internal.AgentMBeanProvider;
import com.ralnoro.deployment.common.control.AgentMBean;
import com.ralnoro.deployment.common.model.generated.IBlueprint;
import com.ralnoro.deployment.common.utilities.BlueprintUtilities;
import com.ralnoro.solstice.platform.core.access.IResults;
import com.ralnoro.solstice.platform.core.dao.Results;
import com.ralnoro.solstice.platform.utilities.FileUtilities;
import com.ralnoro.tools.installs.it.schema.validation.ValidationListType;
import com.ralnoro.tools.installs.it.schema.validation.ValidationType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

/**
 * The use of this class is the recommended usage for accessing the functionality of the agent.
 * 
 * Example usage :
 * 
 * <pre>
 * Control control = new Control(hostname);
 * control.connect();
 * 
 * control.installBlueprint(blueprintURI, metadataRoot, artifactRoot);
 * 
 * control.disconnect();
 * </pre>
 */
public class Control {
   private static final String FAILED_TO_EXECUTE_COMMAND = "Failed to execute command.";
   private static final String FAILED_TO_GET_AGENT_CONTROL = "Unable to connect to agent.";
   private static final String ERROR_UNMARSHALLING_BLUEPRINT = "Failed to unmarshal blueprint from the location \"%s\".";
   private static final String LOCAL_FILE_DOES_NOT_EXIST = "The local file \"%s\" does not exist.";
   private static final String REMOTE_FILE_DOES_NOT_EXIST = "The remote file \"%s\" does not exist.";
   private static final String REMOTE_FOLDER_DOESNT_EXIST =
            "Remote folder \"%s\" does not exist.";
   private static final String UNABLE_TO_CREATE_LOCAL_FOLDER =
            "Unable to create the local folder \"%s\".";
   private static final String UNABLE_TO_CREATE_REMOTE_FOLDER =
            "Unable to create the remote folder \"%s\".";

   private static final long HUNDRED = 100L;

   private static final String COPY_BUFFER_PROPERTY = "COPY_BUFFER";
   private static final int BUFFER_SIZE = getBufferSize();
   private static final String BACKSLASH = "\\";
   private static final String FRONTSLASH = "/";

   private static final Logger LOGGER = Logger.getLogger(Control.class);

   private AgentMBean _agentControl;
   private String _host;
   private String _port;
   private Properties _securityProperties;
   private IAgentMBeanProvider _agentProvider;

   private static IAgentMBeanProvider createAgentProvider() {
      return new AgentMBeanProvider();
   }

   /**
    * Returns the buffer size, taken from system property COPY_BUFFER if set; otherwise uses default
    * value of 20000
    * 
    * @return Buffer size used for file copy buffering
    */
   private static int getBufferSize() {
      String defaultValue = "20000";
      String value = System.getProperty(COPY_BUFFER_PROPERTY, defaultValue);
      return Integer.parseInt(value);
   }

   public Control() {
      this(null);
   }

   /**
    * Creates a new control object to the argumented host machine.
    * 
    * @param host
    *           Host name to connect to
    */
   public Control(String host) {
      this(host, null, createAgentProvider());
   }

   public Control(String host, String port) {
      this(host, port, createAgentProvider());
   }

   /**
    * Constructs a new {@link Control} object using the given agentProvider, host name, and port
    * number. The port number defaults to the value of the system property,
    * "solstice.agent.jmx.port". If the port parameter is not null, then it replaces the value of
    * "solstice.agent.jmx.port" for the current JVM process.
    * 
    * @param host
    *           the host name of the agent
    * @param port
    *           the port number to use to communicate with to the agent
    * @param agentProvider
    *           the {@link IAgentMBeanProvider} to use when making connections
    */
   Control(String host, String port, IAgentMBeanProvider agentProvider) {
      if (agentProvider == null) {
         throw new IllegalArgumentException("agentProvider must not be null");
      }
      setHost(host);
      setPort(port);
      if (port != null) {
         System.setProperty("solstice.agent.jmx.port", port);
      }
      setAgentProvider(agentProvider);
   }

   private boolean ableToCreate(File localFolderFile) {
      if (localFolderFile.exists() && localFolderFile.isDirectory() || localFolderFile.mkdirs()) {
         return true;
      }
      return false;
   }

   @Deprecated
   public void changeHost(String host) throws IOException {
      if (isSameHost(host)) {
         return;
      }
      stopAgent();
      setHost(host);
   }

   private void checkSourceAndDestinationFilePaths(String sourceFilePath,
            String destinationFilePath) {
      if (sourceFilePath == null) {
         throw new IllegalArgumentException("sourceFilePath must not be null");
      }
      if (destinationFilePath == null) {
         throw new IllegalArgumentException("destinationFilePath must not be null");
      }
   }

   public boolean connect() {
      try {
         startAgent();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   private Results copyFile(File sourceFile, String destinationFilePath) {
      return copyFile(sourceFile, destinationFilePath, false);
   }

   private Results copyFile(File sourceFile, String destinationFilePath,
            boolean overwriteReadOnlyDestinationFile) {
      if (!sourceFile.exists()) {
         String message = String.format(LOCAL_FILE_DOES_NOT_EXIST, sourceFile.getAbsolutePath());
         return createErrorResults(message);
      }
      boolean directory = sourceFile.isDirectory();
      if (directory) {
         String message = "This method is for copying files, please use copyFolder instead";
         return createErrorResults(message);
      }

      AgentMBean agent = null;
      try {
         agent = getAgentControl();

         String destination = destinationFilePath.replace(BACKSLASH, FRONTSLASH);
         if (directory || sourceFile.length() == 0) {
            return agent.saveFile(new byte[] {}, destination, true);
         }

         // always get the file permissions
         int perms = FileUtilities.getPosixFilePermissions(sourceFile.getAbsolutePath());

         Results r = pushBytes(sourceFile, destination, agent, overwriteReadOnlyDestinationFile);

         // always set file perms
         if (r.isOk() && perms != 0) {
            agent.setPosixFilePerms(destination, perms);
         }

         return r;

      } catch (IOException exception) {
         return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
      } catch (Exception e) {
         return createErrorResults(e);
      }
   }

   /**
    * Copies a local file to a location on the machine that the agent resides on.
    * 
    * @param sourceFilePath
    *           The full path of the file to be copied locally.
    * @param destinationFilePath
    *           The full path of where to copy the file remotely (on the host agent machine).
    */
   public IResults copyFile(String sourceFilePath, String destinationFilePath) {
      return copyFile(sourceFilePath, destinationFilePath, false);
   }

   public IResults copyFile(String sourceFilePath, String destinationFilePath,
            boolean overwriteReadOnlyDestinationFile) {
      checkSourceAndDestinationFilePaths(sourceFilePath, destinationFilePath);

      File sourceFile = new File(sourceFilePath);
      return copyFile(sourceFile, destinationFilePath, overwriteReadOnlyDestinationFile);
   }

   private Results copyFilesWithin(File folder, final String remotePath, final String originalPath) {
      for (File file : folder.listFiles()) {
         if (file.isDirectory()) {
            Results results = copyFolder(file, remotePath, originalPath);
            if (results.getStatus() == 4) {
               return results;
            }
         } else {
            String tempRemotePath = remotePath
                     + file.getAbsolutePath().substring(originalPath.length(),
                              file.getAbsolutePath().length());
            Results results = copyFile(file, tempRemotePath);
            if (results.getStatus() == 4) {
               return results;
            }
         }
      }
      Results results = new Results();
      results.setStatus(0);
      return results;
   }

   private Results copyFolder(File folder, String remotePath) {
      return copyFolder(folder, remotePath, folder.getAbsolutePath());
   }

   private Results copyFolder(File folder, String remotePath, final String originalPath) {
      if (folder.isFile()) {
         Results results = new Results();
         String message = "This method is for copying folders, please use copyFile instead";
         results.setMessage(message);
         results.setStatus(4);
         return results;
      }
      String currentFolderRemotePath = remotePath
               + folder.getAbsolutePath().substring(originalPath.length(),
                        folder.getAbsolutePath().length()) + FRONTSLASH;

      Results folderCreationResults = createRemoteDirectory(currentFolderRemotePath);
      if (folderCreationResults.getStatus() == 4) {
         return folderCreationResults;
      }
      AgentMBean agentControl = null;
      try {
         agentControl = getAgentControl();
         // always get the file permissions
         int perms = FileUtilities.getPosixFilePermissions(folder.getAbsolutePath());
         Results r = copyFilesWithin(folder, remotePath, originalPath);
         if (!r.isOk()) {
            return r;
         }
         // always set the file permissions
         if (perms != 0) {
            agentControl.setPosixFilePerms(currentFolderRemotePath, perms);
         }
         return r;
      } catch (IOException exception) {
         return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
      } catch (Exception e) {
         return createErrorResults(e);
      }
   }

   /**
    * Copies the argumented local folder recursively to a location on the machine that the agent
    * resides on
    * 
    * 
    * @param sourceFolderPath
    *           The folder to be copied locally
    * @param destinationFolderPath
    *           The full path of where to copy remotely (on the host agent machine). The destination
    *           folder will be created, if it doesn't exist
    */
   public IResults copyFolder(String sourceFolderPath, String destinationFolderPath) {
      if (sourceFolderPath == null) {
         throw new IllegalArgumentException("folder must not be null");
      }
      if (destinationFolderPath == null) {
         throw new IllegalArgumentException("remotePath must not be null");
      }
      return copyFolder(new File(sourceFolderPath), destinationFolderPath);
   }

   private Results createErrorResults(Exception exception) {
      String message = exception.getMessage();
      return createErrorResults(message, exception);
   }

   private Results createErrorResults(String message) {
      Results results = new Results();
      results.setMessage(message);
      results.setStatus(4);
      return results;
   }

   private Results createErrorResults(String message, Exception exception) {
      Results results = new Results();
      results.setMessage(message);
      results.setException(exception);
      results.setStatus(4);
      return results;
   }

   private Results createPulledFile(String remoteFolder, String localFolder, String remoteFile) {
      String newPath = getNewPath(localFolder, remoteFolder, remoteFile);
      if (!isInsideFolder(localFolder, newPath)) {
         String message = String.format("The path \"%s\" is outside the local folder \"%s\".",
                  newPath, localFolder);
         return createErrorResults(message);
      }
      return (Results) pullFile(remoteFile, newPath);
   }

   private Results createRemoteDirectory(String dirPath) {
      AgentMBean agentControl = null;
      try {
         agentControl = getAgentControl();
      } catch (IOException exception) {
         return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
      }
      String remoteDir = dirPath.replace(BACKSLASH, FRONTSLASH);
      if (!agentControl.createDirectory(remoteDir)) {
         String message = String.format(UNABLE_TO_CREATE_REMOTE_FOLDER, remoteDir);
         return createErrorResults(message);
      }
      Results results = new Results();
      results.setStatus(0);
      return results;
   }

   private Results createResultsForErrorUnmarshallingBlueprint(String uri, Exception exception) {
      String message = String.format(ERROR_UNMARSHALLING_BLUEPRINT, uri);
      return createErrorResults(message, exception);
   }

   public boolean disconnect() {
      return stopAgent();
   }

   /**
    * Executes a command on the system in which the agent is running.
    * 
    * @param args
    *           The array of arguments that the executable will be run with.
    * 
    * @return a Results; <code>status</code> is the result of the command executed, message is the
    *         contents of the output of the executable
    */
   public IResults doExec(String[] args) {
      AgentMBean agentControl;
      try {
         agentControl = getAgentControl();
      } catch (IOException exception) {
         return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
      }
      try {
         return agentControl.doExec(args);
      } catch (Exception exception) {
         return createErrorResults(FAILED_TO_EXECUTE_COMMAND, exception);
      }
   }

   /**
    * Executes a command on the system in which the agent is running.
    * 
    * @param args
    *           The array of arguments that the executable will be run with.
    * @param timeOut
    *           An upper bound time that this command should take to complete.
    * 
    * @return a Results; <code>getStatus()</code> is the result of the command executed,
    *         <code>getMessage()</code> is the contents of the output of the executable.
    */
   public IResults doExec(String[] args, int timeOut) {
      AgentMBean agentControl;
      try {
         agentControl = getAgentControl();
      } catch (IOException exception) {
         return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
      }
      try {
         return agentControl.doExec(args, timeOut);
      } catch (Exception exception) {
         return createErrorResults(FAILED_TO_EXECUTE_COMMAND, exception);
      }
   }

   /**
    * Executes a command as another user on the system in which the agent is running.
    * 
    * @param encryptedUserName
    *           The encrypted name of the user to run the command as.
    * @param encryptedPassword
    *           The encrypted password of that user.
    * @param domain
    *           The domain of that user.
    * @param args
    *           The array of arguments that the executable will be run with.
    * 
    * @return a Results; <code>status</code> is the result of the command executed, message is the
    *         contents of the output of the executable
    */
   public IResults doExecAsUser(String encryptedUserName, String encryptedPassword, String domain,
            String[] args) {
      AgentMBean agentControl = null;
      try {
         agentControl = getAgentControl();
      } catch (IOException exception) {
         return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
      }
      return agentControl.doExecAsUser(encryptedUserName, encryptedPassword, domain, args);
   }

   /**
    * Executes a command as another user on the system in which the agent is running.
    * 
    * @param encryptedUserName
    *           The encrypted name of the user to run the command as.
    * @param encryptedPassword
    *           The encrypted password of that user.
    * @param domain
    *           The domain of that user.
    * @param args
    *           The array of arguments that the executable will be run with.
    * @param timeOut
    *           An upper bound time that this command should take to complete.
    * 
    * @return a Results; <code>getStatus()</code> is the result of the command executed,
    *         <code>getMessage()</code> is the contents of the output of the executable.
    */
   public IResults doExecAsUser(String encryptedUserName, String encryptedPassword, String domain,
            String[] args, int timeOut) {
      AgentMBean agentControl = null;
      try {
         agentControl = getAgentControl();
      } catch (IOException exception) {
         return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
      }
      return agentControl.doExecAsUser(encryptedUserName, encryptedPassword, domain, args, timeOut);
   }

   @Override
   protected void finalize() throws Throwable {
      disconnect();
      super.finalize();
   }

   private AgentMBean getAgentControl() throws IOException {
      synchronized (this) {
         if (_agentControl == null) {
            startAgent();
         }
         return _agentControl;
      }
   }

   private IAgentMBeanProvider getAgentProvider() {
      return _agentProvider;
   }

   /**
    * Gets the name of the host the agent runs on
    * 
    * @return The host name
    */
   public String getHost() {
      return _host;
   }

   /**
    * Gets the JMX port used in communicating with the remote agent
    * 
    * @return The JMX port number
    */
   public String getPort() {
      if (_port != null) {
         return _port;
      }
      return System.getProperty("solstice.agent.jmx.port", "5660");
   }

   private String getNewPath(String localFolderBase, String remotePathBase, String remotePath) {
      int remotePathBaseLength = remotePathBase.length();
      int remotePathLength = remotePath.length();
      CharSequence path = remotePath.subSequence(remotePathBaseLength, remotePathLength);
      return String.format("%s%s", localFolderBase, path);
   }

   Properties getSecurityProperties() {
      return _securityProperties;
   }

   /**
    * Loads the blueprint from the given URI and requests that the agent perform an install based
    * on it.
    * 
    * @param blueprintURI
    *           a {@link String}-based URI that specifies the location of the Blueprint
    * @param metadataRoot
    *           the metadataRoot path of the target SAS installation
    * @param artifactRoot
    *           the artifactRoot path of the target SAS installation
    * 
    * @return a {@link IResults} that detail whether or not the install was successfully executed on
    *         the remote host
    * 
    * @throws IllegalArgumentException
    *            if the blueprintURI is null
    */
   public IResults installBlueprint(final String blueprintURI, final String metadataRoot,
            final String artifactRoot) {
      if (blueprintURI == null) {
         throw new IllegalArgumentException("blueprintURI must not be null");
      }
      AgentMBean agentControl = null;
      try {
         agentControl = getAgentControl();
      } catch (IOException exception) {
         return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
      }
      return installBlueprint(blueprintURI, metadataRoot, artifactRoot, agentControl);
   }

   private Results installBlueprint(String blueprintURI, String metadataRoot, String artifactRoot,
            AgentMBean agentControl) {
      IBlueprint blueprint = null;
      try {
         blueprint = BlueprintUtilities.getBlueprintFromURIString(blueprintURI);
      } catch (MalformedURLException e) {
         return createResultsForErrorUnmarshallingBlueprint(blueprintURI, e);
      } catch (JAXBException e) {
         return createResultsForErrorUnmarshallingBlueprint(blueprintURI, e);
      } catch (URISyntaxException e) {
         return createResultsForErrorUnmarshallingBlueprint(blueprintURI, e);
      }
      return agentControl.install(blueprint, metadataRoot, artifactRoot, false);
   }

   /**
    * Checks whether the agent specified in this {@link Control} object is available
    * 
    * @return whether the agent is available
    */
   public boolean isHostAvailable() {
      IAgentMBeanProvider provider = getAgentProvider();
      String host = getHost();
      Properties properties = getSecurityProperties();
      return provider.isAgentAvailable(host, properties);
   }

   private boolean isInsideFolder(String folder, String path) {
      Path base = new File(folder).getAbsoluteFile().toPath().normalize();
      Path target = new File(path).getAbsoluteFile().toPath().normalize();
      return target.startsWith(base);
   }

   private boolean isSameHost(String host) {
      String currentHost = getHost();
      if (host == null) {
         if (currentHost == null) {
            return true;
         }
         return false;
      }
      return host.equalsIgnoreCase(currentHost);
   }

   private Results pushBytes(File sourceFile, final String destinationFile, AgentMBean agent,
            boolean overwriteReadOnlyDestinationFile) {
      Results results = new Results();
      results.setStatus(0);
      InputStream in = null;

      long totalSize = sourceFile.length();
      long totalCopied = 0;

      try {
         in = new BufferedInputStream(new FileInputStream(sourceFile));
         try {
            int bufLen = BUFFER_SIZE * 1024;
            byte[] buf = new byte[bufLen];
            int len = 0;
            boolean deleteExisting = true;
            while ((len = in.read(buf, 0, bufLen)) != -1) {
               byte[] chunk = new byte[len];
               System.arraycopy(buf, 0, chunk, 0, len);
               results =
                        agent.saveFile(chunk, destinationFile, deleteExisting,
                                 overwriteReadOnlyDestinationFile);
               if (results.getStatus() != 0) {
                  LOGGER.error("Error encountered, retrying");
                  results =
                           agent.saveFile(chunk, destinationFile, deleteExisting,
                                    overwriteReadOnlyDestinationFile);
               }
               // now if its still bad return
               if (results.getStatus() != 0) {
                  return results;
               }
               deleteExisting = false;

               // determine percent done
               totalCopied += len;
               long percentDone = (totalCopied * HUNDRED) / totalSize;

               String message = String.format("%s: %d%% done", destinationFile, percentDone);
               LOGGER.info(message);

            }
         } finally {
            in.close();
         }
      } catch (IOException exception) {
         return createErrorResults(exception);
      }
      return results;
   }

   /**
    * Pulls a file from the remote system to a location on the local system.
    * 
    * @param sourceFilePath
    *           The full path of the file to be pulled from the remote system.
    * @param destinationFilePath
    *           The local path that the file is pulled to.
    * 
    */
   public IResults pullFile(String sourceFilePath, String destinationFilePath) {
      return pullFile(sourceFilePath, destinationFilePath, false);
   }

   /**
    * Pulls the jars named in a given picklist from the remote system to the local SAS Home, adds
    * their validation entries to the local validation file list and runs the launcher install.
    * 
    * @param picklist
    *           path to the local picklist file
    * @param localSASHome
    *           local SAS Home. The jars are pulled from the remote
    *           SAS Home/SASVersionedJarRepository/eclipse/plugins to
    *           the same location below this directory.
    * 
    */
   public IResults pullPicklistJars(String picklist, String localSASHome) {
      AgentMBean agentControl = null;
      Map<String, Set<ValidationType>> iqMap = null;
      String remoteSASHome;
      try {
         agentControl = getAgentControl();
         iqMap = agentControl.getInstallQualInfo();
         remoteSASHome = agentControl.getSASHome();
      } catch (IOException exception) {
         return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
      }

      String vjr = localSASHome + "/SASVersionedJarRepository/eclipse/plugins/";
      BufferedReader br = null;
      List<String> jarFolders = new ArrayList<>();

      try {
         br = new BufferedReader(new FileReader(picklist));
         String line;
         while ((line = br.readLine()) != null) {
            if (line.startsWith("name")) {
               String pluginName = line.substring(line.indexOf("=") + 1);
               line = br.readLine();
               String version = line.substring(line.indexOf("=") + 1);
               String folderName = pluginName + "_" + version;
               jarFolders.add(folderName);
            }
         }

      } catch (IOException e) {
         return createErrorResults(FAILED_TO_EXECUTE_COMMAND, e);
      } finally {
         if (br != null) {
            try {
               br.close();
            } catch (IOException e) {
               return createErrorResults("Failed to close picklist file", e);
            }
         }
      }

      Set<ValidationType> linesToAdd = new HashSet<>();
      for (String folder : jarFolders) {
         String localFolder = vjr + folder;
         String remoteFolder = localFolder.replace(localSASHome, remoteSASHome);
         File localFolderFile = new File(localFolder);
         if (!localFolderFile.exists()) {
            IResults r = pullFolder(remoteFolder, localFolder);
            if (!r.isOk() && !r.getMessage().contains("not exist")) {
               return r;
            }
            if (!r.isOk() && r.getMessage().contains("not exist")) {
               localFolder = localFolder + ".jar";
               folder = folder + ".jar";
               remoteFolder = remoteFolder + ".jar";
               localFolderFile = new File(localFolder);
               if (!localFolderFile.exists()) {
                  r = pullFile(remoteFolder, localFolder);
                  if (!r.isOk() && !r.getMessage().contains("not exist")) {
                     return r;
                  }
               }
            }

            if (iqMap.get(folder) != null) {
               linesToAdd.addAll(iqMap.get(folder));
            }
         }
      }

      // add the validation entries of the pulled jars to the local ValidationFileList.xml
      try {
         String iqInfo = localSASHome + "/InstallMisc/InstallLogs/ValidationFileList.xml";
         JAXBContext jaxbContext = JAXBContext.newInstance(ValidationListType.class);
         Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
         XMLInputFactory inputFactory = XMLInputFactory.newInstance();
         inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
         inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
         XMLStreamReader reader = inputFactory.createXMLStreamReader(new StreamSource(iqInfo));
         JAXBElement<ValidationListType> installJax =
                  jaxbUnmarshaller.unmarshal(reader, ValidationListType.class);
         ValidationListType iqList = installJax.getValue();
         iqList.getSasfile().addAll(linesToAdd);
         Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
         jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
         try (FileOutputStream output = new FileOutputStream(iqInfo)) {
            jaxbMarshaller.marshal(iqList, output);
         }

      } catch (JAXBException e) {
         return createErrorResults(e);
      } catch (XMLStreamException e) {
         return createErrorResults(e);
      } catch (IOException e) {
         return createErrorResults(e);
      }

      String javaBin =
               localSASHome + "/SASPrivateJavaRuntimeEnvironment/9.4/jre/bin/java";
      String sasLauncherJar = vjr + "sas.launcher.jar";
      String[] command = {javaBin, "-cp", sasLauncherJar, "com.ralnoro.app.NonAPI", "-install"};

      return FileUtilities.doExec(command, 180);
   }

   private Results pullFile(String sourceFilePath, String destinationFilePath, AgentMBean agent,
            boolean overwriteReadOnlyDestinationFile) {
      int perms = 0;
      String source = sourceFilePath.replace(BACKSLASH, FRONTSLASH);
      byte[] bytes;
      try {
         // always get the file permission
         perms = agent.getPosixFilePerms(source);
         bytes = agent.pullFile(source, 0);
         if (bytes == null) {
            String message = String.format(REMOTE_FILE_DOES_NOT_EXIST, source);
            return createErrorResults(message);
         }
      } catch (IOException exception) {
         String message = exception.getMessage();
         return createErrorResults(message, exception);
      } catch (Exception e) {
         return createErrorResults(e);
      }
      String destination = destinationFilePath.replace(BACKSLASH, FRONTSLASH);
      Results r = saveFileBytesFromAgent(bytes, agent, destination, source, true,
               overwriteReadOnlyDestinationFile);
      if (!r.isOk()) {
         return r;
      }
      if (perms != 0) {
         try {
            FileUtilities.setPosixFilePermissions(destination, perms);
         } catch (Exception e) {
            return createErrorResults(e);
         }
      }

      Results result = new Results();
      result.setStatus(0);
      return result;

   }

   /**
    * Pulls a file from the remote system to a location on the local system.
    * 
    * @param sourceFilePath
    *           The full path of the file to be pulled from the remote system.
    * @param destinationFilePath
    *           The local path that the file is pulled to.
    * @param overwriteReadOnlyDestinationFile
    *           True to allow for the read only flag to be overwritten on the destination file in
    *           the event that it already exists. False otherwise.
    */
   public IResults pullFile(String sourceFilePath, String destinationFilePath,
            boolean overwriteReadOnlyDestinationFile) {
      checkSourceAndDestinationFilePaths(sourceFilePath, destinationFilePath);
      AgentMBean agentControl = null;
      try {
         agentControl = getAgentControl();
      } catch (IOException exception) {
         return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
      }

      return pullFile(sourceFilePath, destinationFilePath, agentControl,
               overwriteReadOnlyDestinationFile);
   }

   /**
    * Pulls the contents of the argumented remote folder from the agent's machine, recursively to
    * the local machine, creating the contents on the local machine This method will also pull the
    * file permissions for every thing pulled down.
    * 
    * @param sourceFolderPath
    *           the remote folder to be pulled down
    * @param destinationFolderPath
    *           the local folder where the contents of the remote folder will be created
    * @return the results of the pull
    */
   public IResults pullFolder(String sourceFolderPath, String destinationFolderPath) {
      return pullFolder(sourceFolderPath, destinationFolderPath, true, null);
   }

   /**
    * Pulls the contents of the argumented remote folder from the agent's machine, recursively to
    * the local machine, creating the contents on the local machine This method will also pull the
    * file permissions for every thing pulled down, as well as ignore any files that have an
    * extension listed in the extensionsToIgnore List<String>.
    * 
    * @param sourceFolderPath
    *           the remote folder to be pulled down
    * @param destinationFolderPath
    *           the local folder where the contents of the remote folder will be created
    * @param extensionsToIgnore
    *           a List<String> of any file extensions that may be ignored (not pulled down). Do not
    *           include the dot "." as part of the extension, i.e. use "java" instead of ".java".
    * 
    * @return the results of the pull
    */
   public IResults pullFolder(String sourceFolderPath, String destinationFolderPath,
            List<String> extensionsToIgnore) {
      return pullFolder(sourceFolderPath, destinationFolderPath, true, extensionsToIgnore);
   }

   private Results pullFolder(String remoteFolder, String localFolder, boolean recursive,
            List<String> extensionsToIgnore) {
      if (remoteFolder == null) {
         throw new IllegalArgumentException("remoteFolder must not be null");
      }
      if (localFolder == null) {
         throw new IllegalArgumentException("localFolder must not be null");
      }
      AgentMBean agentControl = null;
      try {
         agentControl = getAgentControl();
      } catch (IOException exception) {
         return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
      }
      List<String> children = agentControl.pullFolderList(remoteFolder, recursive, extensionsToIgnore);
      if (children == null) {
         String message = String.format(REMOTE_FOLDER_DOESNT_EXIST, remoteFolder);
         return createErrorResults(message);
      }

      return pullFoldersChildren(remoteFolder, localFolder, children);
   }

   private Results pullFoldersChildren(String remoteFolder, String localFolder,
            List<String> children) {
      Results results = new Results();
      // map of the folder path -> permission int
      HashMap<String, Integer> permsToChange = new HashMap<String, Integer>();
      for (Iterator<String> iterator = children.iterator(); results.isOk() && iterator.hasNext();) {
         String child = iterator.next();
         // if the child ends with a slash, it is a folder
         if (child.endsWith(FRONTSLASH)) {
            String slashRemoved = child.substring(0, child.length() - 1);
            String newPath = getNewPath(localFolder, remoteFolder, slashRemoved);
            String newPathSlashesReplaced = newPath.replace(BACKSLASH, FRONTSLASH);
            if (!isInsideFolder(localFolder, newPathSlashesReplaced)) {
               String message = String.format(
                        "The path \"%s\" is outside the local folder \"%s\".",
                        newPathSlashesReplaced, localFolder);
               return createErrorResults(message);
            }
            File localFolderFile = new File(newPathSlashesReplaced);
            AgentMBean agentControl = null;
            try {
               agentControl = getAgentControl();
               // get the folder perms
               int perms = agentControl.getPosixFilePerms(slashRemoved);
               if (ableToCreate(localFolderFile)) {
                  if (perms != 0) {
                     // set the folder perms, but set them last
                     permsToChange.put(newPathSlashesReplaced, perms);
                  }
                  continue;
               }
               String message = String.format(UNABLE_TO_CREATE_LOCAL_FOLDER, newPathSlashesReplaced);
               return createErrorResults(message);
            } catch (IOException exception) {
               return createErrorResults(FAILED_TO_GET_AGENT_CONTROL, exception);
            } catch (Exception e) {
               return createErrorResults(e);
            }
         }
         // this will do the file permissions
         results = createPulledFile(remoteFolder, localFolder, child);
      }
      for (String path : permsToChange.keySet()) {
         int perms = permsToChange.get(path);

         try {
            FileUtilities.setPosixFilePermissions(path, perms);
         } catch (Exception e) {
            return createErrorResults(e);
         }
      }
      return results;
   }

   /**
    * Pulls the contents of the argumented remote folder from the agent's machine, to the local
    * machine, creating the contents on the local machine This method will also pull the file
    * permissions for every thing pulled down.
    * 
    * @param sourceFolderPath
    *           the remote folder to be pulled down
    * @param destinationFolderPath
    *           the local folder where the contents of the remote folder will be created
    * @return the results of the pull
    */
   public IResults pullFolderFiles(String sourceFolderPath, String destinationFolderPath) {
      return pullFolder(sourceFolderPath, destinationFolderPath, false, null);
   }

   /**
    * Pulls the contents of the argumented remote folder from the agent's machine, without
    * descending into subfolders, to the local machine, creating the contents on the local machine
    * This method will also pull the file permissions for every thing pulled down, as well as
    * ignore any files that have an extension listed in the extensionsToIgnore List<String>.
    * 
    * @param sourceFolderPath
    *           the remote folder to be pulled down
    * @param destinationFolderPath
    *           the local folder where the contents of the remote folder will be created
    * @param extensionsToIgnore
    *           a List<String> of any file extensions that may be ignored (not pulled down). Do not
    *           include the dot "." as part of the extension, i.e. use "java" instead of ".java".
    * 
    * @return the results of the pull
    */

   public IResults pullFolderFiles(String sourceFolderPath, String destinationFolderPath,
            List<String> extensionsToIgnore) {
      return pullFolder(sourceFolderPath, destinationFolderPath, false, extensionsToIgnore);
   }

   /**
    * 
    * @param folderPath
    *           Specifies the path to a folder on the agent machine
    * @param recursive
    *           Boolean flag to specify whether inclusive, recursive set of files and folders should
    *           be returned starting at folderPath (true) or just one level deep (false). If any of
    *           the resulting items is a folder, a trailing "/" will indicate this to the consumer.
    * @return A list of the files and folders starting with folderPath
    */
   public List<String> pullFolderList(String folderPath, boolean recursive) throws IOException {
      AgentMBean agentControl = getAgentControl();
      return agentControl.pullFolderList(folderPath, recursive, null);
   }

   private Results saveFileBytesFromAgent(byte[] startBytes, AgentMBean agent,
            String destinationFilePath, String sourceFilePath, boolean deleteExisting,
            boolean overwriteReadOnlyDestinationFile) {
      boolean done = false;
      byte[] bytes = startBytes;
      long offset = 0;
      Results results = FileUtilities.saveFile(bytes, destinationFilePath, deleteExisting,
               overwriteReadOnlyDestinationFile);
      while (!done) {
         if (bytes.length != 0 && results.isOk()) {
            offset += bytes.length;
            try {
               bytes = agent.pullFile(sourceFilePath, offset);
               results = FileUtilities.saveFile(bytes, destinationFilePath, false, false);
            } catch (IOException e) {
               results = createErrorResults(e.getMessage(), e);
               done = true;
            }
         } else {
            done = true;
         }
      }
      return results;
   }

   private void setAgentControl(AgentMBean agentControl) {
      synchronized (this) {
         _agentControl = agentControl;
      }
   }

   private void setAgentProvider(IAgentMBeanProvider agentProvider) {
      _agentProvider = agentProvider;
   }

   public void setConnectionProperties(Properties connectionProperties) {
      if (_port == null) {
         String port = connectionProperties.getProperty("solstice.agent.jmx.port");
         if (port != null) {
            System.setProperty("solstice.agent.jmx.port", port);
         }
      }
      _securityProperties = connectionProperties;
   }

   private void setHost(String host) {
      _host = host;
   }

   private void setPort(String port) {
      _port = port;
   }

   /**
    * Sets the {@link Properties} with which a connection will be established with the host named.
    * 
    * @param securityProperties
    *           the properties to use
    */
   @Deprecated
   public void setSecurityProperties(Properties securityProperties) {
      _securityProperties = securityProperties;
   }

   private void startAgent() throws IOException {
      IAgentMBeanProvider provider = getAgentProvider();
      String host = getHost();
      Properties properties = getSecurityProperties();
      AgentMBean agent = provider.startAgent(host, properties);
      setAgentControl(agent);
   }

   private boolean stopAgent() {
      IAgentMBeanProvider provider = getAgentProvider();
      String host = getHost();
      boolean stopped = provider.stopAgent(host);
      if (!stopped) {
         return false;
      }
      setAgentControl(null);
      return true;
   }

   /**
    * Retrieves the SAS home directory of the remote system.
    * 
    * @return  The installation root directory
    */
   public String getSASHome() throws IOException {
      AgentMBean agentControl = getAgentControl();
      return agentControl.getSASHome();
   }
}
