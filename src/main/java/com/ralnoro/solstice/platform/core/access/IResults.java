package com.ralnoro.solstice.platform.core.access;

/**
 * The outcome of a job: a status, 0 when the job went well, and a message telling what came of
 * it.
 */
public interface IResults {
   /**
    * @return whether the job went well, i.e. whether the status is 0
    */
   boolean isOk();

   /**
    * @return the status of the job: 0 when it went well, for a command its exit code
    */
   int getStatus();

   /**
    * @return the message of the job, for a command what it printed
    */
   String getMessage();
}
