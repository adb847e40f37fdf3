package com.ralnoro.deployment.agent.example;

import com.ralnoro.deployment.agent.access.Control;
import com.ralnoro.solstice.platform.core.access.IResults;

/**
 * Example usage of {@link Control}:
 * <code>Example host port localFolder remoteFolder newLocalFolder</code> copies localFolder to
 * remoteFolder on host, lists it there, and pulls it back into newLocalFolder.
 */
public class Example {
   public static void main(String[] args) {
      Control control = new Control(args[0], args[1]);
      if (!control.connect()) {
         System.out.println("Unable to connect to the agent on " + args[0] + ":" + args[1]);
         return;
      }
      print("copyFolder", control.copyFolder(args[2], args[3]));
      print("doExec", control.doExec(new String[] {"ls", "-lR", args[3]}));
      print("pullFolder", control.pullFolder(args[3], args[4]));
      System.out.println("disconnect: " + control.disconnect());
   }

   private static void print(String job, IResults results) {
      System.out.printf("%s: status %d%n%s%n", job, results.getStatus(), results.getMessage());
   }
}
