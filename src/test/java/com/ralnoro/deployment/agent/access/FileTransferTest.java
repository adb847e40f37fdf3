/*
 * Checks Control's file transfers in both directions against an agent on the same machine, so
 * "remote" and "local" paths both lie in the temporary folder. makeTree builds a small tree. tree
 * flattens a tree into relative paths mapped to an executable flag plus content, so two trees
 * compare with a single assertEquals. Large files of seeded random bytes span several chunks. A
 * wrapped provider makes later chunk reads fail. Error cases expect status 4 with exact messages,
 * including read-only targets on each side.
 */
package com.ralnoro.deployment.agent.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.deployment.agent.jmx.client.internal.AgentMBeanProvider;
import com.ralnoro.deployment.common.control.AgentMBean;
import com.ralnoro.solstice.platform.core.access.IResults;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.Test;

public class FileTransferTest extends AgentTestCase {
   /** a folder holding two files, one executable, an empty file and a subfolder with a file */
   private String makeTree(String name) throws IOException {
      Path folder = Paths.get(path(name));
      Files.createDirectories(folder.resolve("sub"));
      Files.write(folder.resolve("a.txt"), "a".getBytes());
      Files.write(folder.resolve("run.sh"), "echo run".getBytes());
      folder.resolve("run.sh").toFile().setExecutable(true);
      Files.write(folder.resolve("empty"), new byte[0]);
      Files.write(folder.resolve("sub/b.txt"), "b".getBytes());
      return folder.toString();
   }

   /** each path below a folder with its content and whether it is executable */
   private Map<String, String> tree(String folder) throws IOException {
      // A TreeMap keeps entries sorted, which makes a failed comparison readable.
      Map<String, String> tree = new TreeMap<String, String>();
      try (Stream<Path> paths = Files.walk(Paths.get(folder))) {
         for (Path path : (Iterable<Path>) paths::iterator) {
            File file = path.toFile();
            // For example a.txt maps to "falsea", run.sh to "trueecho run", and a folder to its
            // execute flag followed by "/"; the root itself maps under the empty path.
            tree.put(Paths.get(folder).relativize(path).toString(), file.canExecute()
                     + (file.isFile() ? new String(Files.readAllBytes(path)) : "/"));
         }
      }
      return tree;
   }

   private byte[] writeLargeFile(String name) throws IOException {
      // 200 * 1024 = 204800 bytes; seed 1 gives the same bytes on every run.
      byte[] bytes = new byte[200 * 1024];
      new Random(1).nextBytes(bytes);
      Files.write(Paths.get(path(name)), bytes);
      return bytes;
   }

   @Test
   public void copyFolderCopiesTheTree() throws IOException {
      String source = makeTree("copy-source");
      assertTrue(_control.copyFolder(source, path("copy-remote")).isOk());
      assertEquals(tree(source), tree(path("copy-remote")));
      // The tree comparison already covers the flags, and this names the execute bit of run.sh
      // directly.
      assertTrue(new File(path("copy-remote/run.sh")).canExecute());
   }

   @Test
   public void pullFolderPullsTheTree() throws IOException {
      String remote = makeTree("pull-remote");
      assertTrue(_control.pullFolder(remote, path("pull-local")).isOk());
      // The comparison includes the execute flags, so a pull must carry them too.
      assertEquals(tree(remote), tree(path("pull-local")));
   }

   @Test
   public void copyFileCopiesALargeFile() throws IOException {
      byte[] bytes = writeLargeFile("large");
      assertTrue(_control.copyFile(path("large"), path("copied/large")).isOk());
      assertArrayEquals(bytes, Files.readAllBytes(Paths.get(path("copied/large"))));
   }

   @Test
   public void pullFilePullsALargeFile() throws IOException {
      byte[] bytes = writeLargeFile("remote-large");
      assertTrue(_control.pullFile(path("remote-large"), path("pulled/large")).isOk());
      assertArrayEquals(bytes, Files.readAllBytes(Paths.get(path("pulled/large"))));
   }

   @Test
   public void pullFileAnswersTheErrorOfALaterChunk() throws IOException {
      byte[] bytes = writeLargeFile("remote-broken");
      // The subclass wraps the real proxy in a dynamic proxy, so the first pullFile chunk succeeds
      // and any later one throws.
      Control control = new Control("localhost", _port, new AgentMBeanProvider() {
         @Override
         public AgentMBean startAgent(String host, Properties properties) throws IOException {
            AgentMBean agent = super.startAgent(host, properties);
            return (AgentMBean) Proxy.newProxyInstance(AgentMBean.class.getClassLoader(),
                     new Class<?>[] {AgentMBean.class}, (proxy, method, args) -> {
                        // args[1] is the offset, boxed as a Long; only offset 0 passes through.
                        if (method.getName().equals("pullFile") && (Long) args[1] > 0) {
                           throw new IOException("connection lost");
                        }
                        return method.invoke(agent, args);
                     });
         }
      });
      assertTrue(control.connect());
      assertError("connection lost", control.pullFile(path("remote-broken"), path("broken")));
      // The test expects exactly the first 64 * 1024 = 65536 bytes to have been written before the
      // failure, and that partial file is left in place.
      assertArrayEquals(Arrays.copyOf(bytes, 64 * 1024),
               Files.readAllBytes(Paths.get(path("broken"))));
      control.disconnect();
   }

   @Test
   public void pullFolderFilesPullsTheTopLevelOnly() throws IOException {
      String remote = makeTree("top-remote");
      // Only top-level files are pulled, so sub/b.txt must be absent.
      assertTrue(_control.pullFolderFiles(remote, path("top-local")).isOk());
      assertTrue(new File(path("top-local/a.txt")).isFile());
      assertFalse(new File(path("top-local/sub/b.txt")).exists());
   }

   @Test
   public void extensionsToIgnoreAreLeftOut() throws IOException {
      String remote = makeTree("ignore-remote");
      // "txt" is given without the dot; a.txt and sub/b.txt are left out at any depth, while
      // run.sh is kept.
      assertTrue(_control.pullFolder(remote, path("ignore-local"), Arrays.asList("txt")).isOk());
      assertTrue(new File(path("ignore-local/run.sh")).isFile());
      assertFalse(new File(path("ignore-local/a.txt")).exists());
      assertFalse(new File(path("ignore-local/sub/b.txt")).exists());
   }

   @Test
   public void pullFolderListListsRecursivelyOrNot() throws IOException {
      String remote = makeTree("list-remote");
      // Each path is the folder string as given plus the rest; the folder appears as "sub/" before
      // its contents, and the non-recursive list keeps "sub/" but drops what it holds.
      assertEquals(Arrays.asList(remote + "/a.txt", remote + "/empty", remote + "/run.sh",
               remote + "/sub/", remote + "/sub/b.txt"), _control.pullFolderList(remote, true));
      assertEquals(Arrays.asList(remote + "/a.txt", remote + "/empty", remote + "/run.sh",
               remote + "/sub/"), _control.pullFolderList(remote, false));
   }

   @Test
   public void errorPathsAnswerWithTheirMessages() throws IOException {
      String missing = path("missing");
      assertError(String.format("The local file \"%s\" does not exist.", missing),
               _control.copyFile(missing, path("x")));
      // A folder given to copyFile is refused with a message pointing to copyFolder.
      assertError("This method is for copying files, please use copyFolder instead",
               _control.copyFile(_folder.getRoot().getPath(), path("x")));
      assertError(String.format("The remote file \"%s\" does not exist.", missing),
               _control.pullFile(missing, path("x")));
      assertError(String.format("Remote folder \"%s\" does not exist.", missing),
               _control.pullFolder(missing, path("x")));

      Files.write(Paths.get(path("new")), "new".getBytes());
      // Two read-only files holding "old": one the target of copyFile, the other the target of
      // pullFile.
      for (String readOnly : new String[] {"read-only-remote", "read-only-local"}) {
         Files.write(Paths.get(path(readOnly)), "old".getBytes());
         new File(path(readOnly)).setWritable(false);
      }
      assertError(String.format("The file \"%s\" is read-only.", path("read-only-remote")),
               _control.copyFile(path("new"), path("read-only-remote")));
      assertError(String.format("The file \"%s\" is read-only.", path("read-only-local")),
               _control.pullFile(path("new"), path("read-only-local")));
      // The refused pull must leave the local content unchanged.
      assertEquals("old", new String(Files.readAllBytes(Paths.get(path("read-only-local")))));
      // The extra true argument allows overwriting read-only files, on the remote side and the
      // local side alike.
      assertTrue(_control.copyFile(path("new"), path("read-only-remote"), true).isOk());
      assertTrue(_control.pullFile(path("new"), path("read-only-local"), true).isOk());
      assertEquals("new", new String(Files.readAllBytes(Paths.get(path("read-only-remote")))));
      assertEquals("new", new String(Files.readAllBytes(Paths.get(path("read-only-local")))));
   }

   /**
    * A failure must carry status 4 and exactly the given message.
    */
   private static void assertError(String message, IResults results) {
      assertEquals(4, results.getStatus());
      assertEquals(message, results.getMessage());
   }
}
