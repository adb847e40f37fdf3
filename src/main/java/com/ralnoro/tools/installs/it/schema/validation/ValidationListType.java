package com.ralnoro.tools.installs.it.schema.validation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The validation list of a SAS home (ValidationFileList.xml): a validationList root element of
 * sasfile entries.
 */
@XmlRootElement(name = "validationList")
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidationListType {
   @XmlElement(name = "sasfile")
   private List<ValidationType> _sasfile;

   /**
    * @return the live list of the sasfile entries
    */
   public List<ValidationType> getSasfile() {
      if (_sasfile == null) {
         _sasfile = new ArrayList<ValidationType>();
      }
      return _sasfile;
   }
}
