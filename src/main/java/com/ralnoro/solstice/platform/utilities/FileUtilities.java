package com.ralnoro.solstice.platform.utilities;

import com.ralnoro.solstice.platform.core.dao.Results;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * File and process helpers of the platform, used alike on the caller's machine and by the agent.
 */
public final class FileUtilities {
   private static final int ERROR_STATUS = 4;
   private static final int OWNER_WRITE = 0200;

   /** the permissions in the order of their bits, from 0400 (owner read) down to 01 */
   private static final PosixFilePermission[] PERMISSIONS = PosixFilePermission.values();

   private FileUtilities() {
   }

   /**
    * Gets the POSIX permission bits of a file, 0755 for rwxr-xr-x.
    * 
    * @param path
    *           the path of the file
    * @return the permission bits, or 0 where the file does not exist or its file system has none
    */
   public static int getPosixFilePermissions(String path) {
      Set<PosixFilePermission> permissions;
      try {
         permissions = Files.getPosixFilePermissions(new File(path).toPath());
      } catch (IOException | UnsupportedOperationException e) {
         return 0;
      }
      int perms = 0;
      for (PosixFilePermission permission : permissions) {
         perms |= bit(permission);
      }
      return perms;
   }

   /**
    * Sets the POSIX permission bits of a file.
    * 
    * @param path
    *           the path of the file
    * @param perms
    *           the permission bits, 0755 for rwxr-xr-x
    * @throws IOException
    *            if the permissions cannot be set
    */
   public static void setPosixFilePermissions(String path, int perms) throws IOException {
      Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
      for (PosixFilePermission permission : PERMISSIONS) {
         if ((perms & bit(permission)) != 0) {
            permissions.add(permission);
         }
      }
      Files.setPosixFilePermissions(new File(path).toPath(), permissions);
   }

   private static int bit(PosixFilePermission permission) {
      return 1 << (PERMISSIONS.length - 1 - permission.ordinal());
   }

   /**
    * Writes bytes to a file, making the file and its missing parent folders. A read-only file is
    * written only when overwriteReadOnly is set.
    * 
    * @param bytes
    *           the bytes to write, possibly none
    * @param path
    *           the path of the file
    * @param deleteExisting
    *           true to replace a file already there, false to append the bytes to it
    * @param overwriteReadOnly
    *           true to write a read-only file too
    * @return status 0, or 4 with the message and exception of the failure
    */
   public static Results saveFile(byte[] bytes, String path, boolean deleteExisting,
            boolean overwriteReadOnly) {
      File file = new File(path);
      try {
         if (file.exists() && isReadOnly(file)) {
            if (!overwriteReadOnly) {
               return createErrorResults(String.format("The file \"%s\" is read-only.", path),
                        null);
            }
            file.setWritable(true);
         }
         File parent = file.getAbsoluteFile().getParentFile();
         if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException(String.format("Unable to create the folder \"%s\".", parent));
         }
         try (OutputStream out = new FileOutputStream(file, !deleteExisting)) {
            out.write(bytes);
         }
      } catch (IOException | RuntimeException e) {
         return createErrorResults(e.getMessage(), e);
      }
      return new Results();
   }

   private static boolean isReadOnly(File file) {
      int perms = getPosixFilePermissions(file.getPath());
      if (perms == 0) {
         return !file.canWrite();
      }
      return (perms & OWNER_WRITE) == 0;
   }

   /**
    * Runs a command and waits for its end.
    * 
    * @param command
    *           the executable and its arguments
    * @param timeoutSeconds
    *           the seconds after which the command is ended; 0 or less waits for its end
    * @return the exit code as status and what the command printed, output and errors, as message;
    *         status 4 where the command cannot start or outlives the timeout
    */
   public static Results doExec(String[] command, int timeoutSeconds) {
      Path output = null;
      Process process = null;
      try {
         output = Files.createTempFile("exec", ".out");
         process = new ProcessBuilder(command).redirectErrorStream(true)
                  .redirectOutput(output.toFile()).start();
         if (timeoutSeconds > 0 && !process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            String message = String.format("The command \"%s\" timed out after %d seconds.%n%s",
                     String.join(" ", command), timeoutSeconds, read(output));
            return createErrorResults(message, null);
         }
         Results results = new Results();
         results.setStatus(process.waitFor());
         results.setMessage(read(output));
         return results;
      } catch (IOException | RuntimeException e) {
         return createErrorResults(e.getMessage(), e);
      } catch (InterruptedException e) {
         process.destroyForcibly();
         Thread.currentThread().interrupt();
         return createErrorResults(e.getMessage(), e);
      } finally {
         if (output != null) {
            output.toFile().delete();
         }
      }
   }

   private static String read(Path file) throws IOException {
      return new String(Files.readAllBytes(file), Charset.defaultCharset());
   }

   private static Results createErrorResults(String message, Exception exception) {
      Results results = new Results();
      results.setStatus(ERROR_STATUS);
      results.setMessage(message);
      results.setException(exception);
      return results;
   }
}
