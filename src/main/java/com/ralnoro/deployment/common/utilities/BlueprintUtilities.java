package com.ralnoro.deployment.common.utilities;

import com.ralnoro.deployment.common.model.generated.Blueprint;
import com.ralnoro.deployment.common.model.generated.IBlueprint;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Reads blueprints.
 */
public final class BlueprintUtilities {
   private BlueprintUtilities() {
   }

   /**
    * Reads the blueprint document at a URI.
    * 
    * @param uriString
    *           the URI of the document, such as file:/path/blueprint.xml
    * @return the blueprint
    * @throws URISyntaxException
    *            if uriString is not a URI
    * @throws MalformedURLException
    *            if the URI is not an absolute URL
    * @throws JAXBException
    *            if the document cannot be read or is not a blueprint
    */
   public static IBlueprint getBlueprintFromURIString(String uriString)
            throws MalformedURLException, JAXBException, URISyntaxException {
      URL url;
      try {
         url = new URI(uriString).toURL();
      } catch (IllegalArgumentException e) {
         throw new MalformedURLException(e.getMessage());
      }
      return (IBlueprint) JAXBContext.newInstance(Blueprint.class).createUnmarshaller()
               .unmarshal(url);
   }
}
