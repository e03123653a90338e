package com.fendenex.environet.evo.jaxrs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;

/**
 * JSON bodies, with the DTOs' JAXB annotations (web.xml names it). A field that the web app writes
 * but has nothing to set, such as a read-only getter's (DataSetQuery.EntrySelector.isEmpty), is
 * passed over when the body is read back.
 */
public class JsonBodyProvider extends JacksonJaxbJsonProvider
{
   public JsonBodyProvider()
   {
      // Without this, Jackson rejects a body that carries a property with no setter or field to
      // take it.
      configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
   }
}
