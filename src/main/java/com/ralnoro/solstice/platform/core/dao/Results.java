package com.ralnoro.solstice.platform.core.dao;

import com.ralnoro.solstice.platform.core.access.IResults;

import java.io.Serializable;

/**
 * The {@link IResults} of a job, which may cross JMX. A new one has status 0 and is ok.
 */
public class Results implements IResults, Serializable {
   private static final long serialVersionUID = 1L;

   private int _status;
   private String _message;
   private Exception _exception;

   @Override
   public boolean isOk() {
      return _status == 0;
   }

   @Override
   public int getStatus() {
      return _status;
   }

   @Override
   public String getMessage() {
      return _message;
   }

   public void setStatus(int status) {
      _status = status;
   }

   public void setMessage(String message) {
      _message = message;
   }

   /**
    * Sets the exception that made the job fail.
    * 
    * @param exception
    *           the exception
    */
   public void setException(Exception exception) {
      _exception = exception;
   }
}
