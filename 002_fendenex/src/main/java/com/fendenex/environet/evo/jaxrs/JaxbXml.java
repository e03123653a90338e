/*
 * Singleton Jaxb subclass with no context properties, adding a shortcut that marshals without
 * formatted output.
 */
package com.fendenex.environet.evo.jaxrs;

import javax.xml.bind.JAXBException;

public class JaxbXml extends Jaxb {
	private static final JaxbXml instance = new JaxbXml();
	
	private JaxbXml() {
		//Exists to prevent multiple instances
	}
	
	public static JaxbXml getInstance() {
		return instance;
	}
		
	public String marshalData(Object jaxbElement, Class<?>... additionalClassesToBeMarshaled) throws JAXBException {
		return this.marshalData(jaxbElement, false, additionalClassesToBeMarshaled);
	}
}
