package com.ralnoro.deployment.common.model.generated;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

/**
 * The blueprint document, a blueprint root element. It keeps the document's attributes and
 * content as they are, and crosses JMX to the agent.
 */
@XmlRootElement(name = "blueprint")
@XmlAccessorType(XmlAccessType.FIELD)
public class Blueprint implements IBlueprint, Serializable {
   private static final long serialVersionUID = 1L;

   @XmlAnyAttribute
   private HashMap<QName, String> _attributes = new HashMap<QName, String>();

   @XmlMixed
   @XmlAnyElement
   private ArrayList<Object> _content = new ArrayList<Object>();
}
