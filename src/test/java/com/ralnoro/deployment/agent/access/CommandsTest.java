/*
 * Checks the command and install calls of Control against the agent. It covers exit codes and
 * output of doExec and doExecAsUser, and status 4 for commands that cannot start or that time out.
 * It also covers blueprint installs, blueprint refusals, and pulling picklist jars into a local
 * home.
 */
package com.ralnoro.deployment.agent.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.solstice.platform.core.access.IResults;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class CommandsTest extends AgentTestCase {
   @Test
   public void doExecAnswersTheOutput() {
      IResults results = _control.doExec(new String[] {"echo", "hello", "world"});
      assertEquals(0, results.getStatus());
      // trim drops the newline that echo prints.
      assertEquals("hello world", results.getMessage().trim());
   }

   @Test
   public void doExecAsUserRunsTheCommand() {
      String[] command = {"echo", "as", "user"};
      // Only the command's output is checked here, not which user ran it.
      assertEquals("as user", _control.doExecAsUser("user", "password", "domain", command)
               .getMessage().trim());
      assertEquals("as user", _control.doExecAsUser("user", "password", "domain", command, 5)
               .getMessage().trim());
   }

   @Test
   public void failingCommandsAnswerTheirStatus() {
      // A command's exit code comes back as the status, 3 here.
      assertEquals(3, _control.doExec(new String[] {"sh", "-c", "exit 3"}).getStatus());
      // A program that cannot start gives status 4 rather than an exit code.
      assertEquals(4, _control.doExec(new String[] {path("no-such-program")}).getStatus());

      // With a 2 second timeout, the 30 second sleep must be ended early; the 10 second bound
      // proves it did not run its course.
      long start = System.currentTimeMillis();
      IResults results = _control.doExec(new String[] {"sleep", "30"}, 2);
      assertTrue(System.currentTimeMillis() - start < 10000);
      assertEquals(4, results.getStatus());
      assertTrue(results.getMessage().contains("timed out"));
   }

   @Test
   public void installBlueprintHandsTheBlueprintToTheAgent() throws IOException {
      Path blueprint = Paths.get(path("blueprint.xml"));
      // The blueprint has an attribute and a child element, and both are expected in the installed
      // copy.
      Files.write(blueprint, "<blueprint id=\"b1\"><product>base</product></blueprint>".getBytes());
      IResults results = _control.installBlueprint(blueprint.toUri().toString(), path("metadata"),
               path("artifacts"));
      assertEquals(0, results.getStatus());
      // The agent is expected to create the metadata folder and write the blueprint into the
      // artifact folder as blueprint.xml.
      assertTrue(new File(path("metadata")).isDirectory());
      String installed = new String(Files.readAllBytes(Paths.get(path("artifacts/blueprint.xml"))));
      assertTrue(installed, installed.contains("<blueprint id=\"b1\"><product>base</product>"));
   }

   @Test
   public void installBlueprintRefusesWhatIsNoBlueprint() throws IOException {
      Path other = Paths.get(path("other.xml"));
      Files.write(other, "<other/>".getBytes());
      // One is well-formed XML whose root is not blueprint, the other is not a valid URI; both
      // must answer the same message naming the location.
      for (String uri : new String[] {other.toUri().toString(), "file:/no such[uri"}) {
         IResults results = _control.installBlueprint(uri, path("m"), path("a"));
         assertEquals(4, results.getStatus());
         assertEquals(String.format("Failed to unmarshal blueprint from the location \"%s\".", uri),
                  results.getMessage());
      }
      // Neither refusal may create the artifact folder.
      assertFalse(new File(path("a")).exists());
   }

   @Test
   public void pullPicklistJarsPullsThePluginsAndRunsTheLauncher() throws IOException {
      // The agent's home gets two plugins: a folder foo_1.0 holding a nested file, and a jar
      // bar_2.0.jar.
      Path plugins = _sasHome.toPath().resolve("SASVersionedJarRepository/eclipse/plugins");
      Files.createDirectories(plugins.resolve("foo_1.0/lib"));
      Files.write(plugins.resolve("foo_1.0/lib/x.txt"), "x".getBytes());
      Files.write(plugins.resolve("bar_2.0.jar"), "jar".getBytes());

      Path local = Paths.get(path("local-home"));
      Path java = local.resolve("SASPrivateJavaRuntimeEnvironment/9.4/jre/bin/java");
      Files.createDirectories(java.getParent());
      // COPY_ATTRIBUTES keeps the script's permissions, so the copied java in the local home can
      // still be run.
      Files.copy(Paths.get("stubs/sas-private-jre-java"), java, StandardCopyOption.COPY_ATTRIBUTES);
      Path validation = local.resolve("InstallMisc/InstallLogs/ValidationFileList.xml");
      Files.createDirectories(validation.getParent());
      Files.write(validation, "<validationList/>".getBytes());
      Path picklist = Paths.get(path("picklist"));
      // Lines pair a name with a version; foo 1.0 and bar 2.0 match plugins, while baz 3.0 matches
      // none and must not make the call fail.
      Files.write(picklist,
               "name=foo\nversion=1.0\nname=bar\nversion=2.0\nname=baz\nversion=3.0\n".getBytes());

      IResults results = _control.pullPicklistJars(picklist.toString(), local.toString());
      assertEquals(0, results.getStatus());
      // The message is expected to carry what the launcher printed.
      assertTrue(results.getMessage().contains("com.ralnoro.app.NonAPI -install"));
      Path localPlugins = local.resolve("SASVersionedJarRepository/eclipse/plugins");
      assertEquals("x", new String(Files.readAllBytes(localPlugins.resolve("foo_1.0/lib/x.txt"))));
      assertEquals("jar", new String(Files.readAllBytes(localPlugins.resolve("bar_2.0.jar"))));
      // The local validation list must gain entries for the pulled files and none for baz.
      String entries = new String(Files.readAllBytes(validation));
      assertTrue(entries, entries.contains("plugins/foo_1.0/lib/x.txt</path>"));
      assertTrue(entries, entries.contains("plugins/bar_2.0.jar</path>"));
      assertFalse(entries, entries.contains("baz"));

      // Without the validation list the same call answers status 4.
      Files.delete(validation);
      assertEquals(4, _control.pullPicklistJars(picklist.toString(), local.toString()).getStatus());
   }
}
