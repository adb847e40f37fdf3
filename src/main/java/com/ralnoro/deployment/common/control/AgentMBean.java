package com.ralnoro.deployment.common.control;

import com.ralnoro.deployment.common.model.generated.IBlueprint;
import com.ralnoro.solstice.platform.core.dao.Results;
import com.ralnoro.tools.installs.it.schema.validation.ValidationType;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The JMX interface of the deployment agent that runs on a target machine. Paths are paths on
 * that machine.
 */
public interface AgentMBean {
   /**
    * Writes bytes to a file, as {@link #saveFile(byte[], String, boolean, boolean)} does without
    * overwriting a read-only file.
    */
   Results saveFile(byte[] bytes, String filePath, boolean deleteExisting);

   /**
    * Writes bytes to a file, making the file and its missing parent folders.
    * 
    * @param bytes
    *           the bytes to write, possibly none
    * @param filePath
    *           the path of the file
    * @param deleteExisting
    *           true to replace a file already there, false to append the bytes to it
    * @param overwriteReadOnly
    *           true to write a read-only file too
    * @return the results of the write
    */
   Results saveFile(byte[] bytes, String filePath, boolean deleteExisting,
            boolean overwriteReadOnly);

   /**
    * Sets the POSIX permission bits of a file, 0755 for rwxr-xr-x.
    * 
    * @return whether they were set
    */
   boolean setPosixFilePerms(String filePath, int perms);

   /**
    * @return the POSIX permission bits of a file, 0 where there is no such file or no such bits
    */
   int getPosixFilePerms(String filePath);

   /**
    * Creates a folder and its missing parent folders.
    * 
    * @return whether the folder exists now
    */
   boolean createDirectory(String folderPath);

   /**
    * Reads the next chunk of a file.
    * 
    * @param filePath
    *           the path of the file
    * @param offset
    *           where the chunk starts in the file
    * @return the chunk, empty at the end of the file, or null where there is no such file
    * @throws IOException
    *            if the file cannot be read
    */
   byte[] pullFile(String filePath, long offset) throws IOException;

   /**
    * Lists what lies below a folder, each path the folder's path as given followed by the rest.
    * 
    * @param folderPath
    *           the folder
    * @param recursive
    *           true to descend into subfolders, false for one level only
    * @param extensionsToIgnore
    *           extensions, without the dot, of files to leave out; null for none
    * @return the paths, a folder's with a trailing "/" and before what it holds; null where there
    *         is no such folder
    */
   List<String> pullFolderList(String folderPath, boolean recursive,
            List<String> extensionsToIgnore);

   /**
    * Runs a command and waits for its end.
    * 
    * @return the exit code as status, what the command printed as message
    */
   Results doExec(String[] args);

   /**
    * Runs a command, ending it after timeOut seconds.
    * 
    * @return the exit code as status, what the command printed as message
    */
   Results doExec(String[] args, int timeOut);

   /**
    * Runs a command as another user and waits for its end.
    * 
    * @return the exit code as status, what the command printed as message
    */
   Results doExecAsUser(String encryptedUserName, String encryptedPassword, String domain,
            String[] args);

   /**
    * Runs a command as another user, ending it after timeOut seconds.
    * 
    * @return the exit code as status, what the command printed as message
    */
   Results doExecAsUser(String encryptedUserName, String encryptedPassword, String domain,
            String[] args, int timeOut);

   /**
    * Installs the software that a blueprint describes.
    * 
    * @param blueprint
    *           the blueprint
    * @param metadataRoot
    *           the metadataRoot path of the SAS installation
    * @param artifactRoot
    *           the artifactRoot path of the SAS installation
    * @param option
    *           an install option of the agent; {@link com.ralnoro.deployment.agent.access.Control}
    *           passes false
    * @return the results of the install
    */
   Results install(IBlueprint blueprint, String metadataRoot, String artifactRoot, boolean option);

   /**
    * @return for each plug-in of the SAS home's versioned jar repository, keyed by its file name,
    *         the validation entries of its files
    */
   Map<String, Set<ValidationType>> getInstallQualInfo();

   /**
    * @return the SAS home folder of the agent's machine
    */
   String getSASHome();
}
