package com.ralnoro.tools.installs.it.schema.validation;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The validation entry of one file of a SAS home: its path relative to the SAS home and its MD5
 * checksum.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidationType implements Serializable {
   private static final long serialVersionUID = 1L;

   @XmlElement(name = "path")
   private String _path;
   @XmlElement(name = "md5")
   private String _md5;

   protected ValidationType() {
   }

   /**
    * @param path
    *           the file's path relative to the SAS home
    * @param md5
    *           the file's MD5 checksum, in hexadecimal
    */
   public ValidationType(String path, String md5) {
      _path = path;
      _md5 = md5;
   }
}
