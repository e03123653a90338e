/*
 * Converts objects to XML strings and XML strings or streams back to objects with JAXB, caching
 * one JAXBContext per set of classes involved. Both directions append the main type to the
 * caller's extra classes, fetch or build the matching context, and run a marshaller or
 * unmarshaller created from it. Unmarshalling reads through a StAX reader with DTD and external
 * entity support turned off. Each context is built with the properties current at that moment and
 * then reused, so subclasses must set properties before the first call.
 */
package com.fendenex.environet.evo.jaxrs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class Jaxb {
	/**
	 * Keyed by the fully qualified class names joined in argument order, so the same classes in a
	 * different order get a separate context. Read and written only inside the synchronized
	 * getContext.
	 */
	private final Map<String, JAXBContext> jaxbContextMap = new HashMap<>();
	
	/**
	 * Passed as-is to JAXBContext.newInstance when a new context is built.
	 */
	protected Map<String, Object> properties = null;
	
	/**
	 * A null element gives an empty string, and a String element is returned unchanged without
	 * marshalling. Otherwise the element's runtime class goes last in the class list; for example,
	 * an element of class Foo with extra class Bar uses the context key made of Bar's name
	 * followed by Foo's name.
	 */
	public String marshalData(Object jaxbElement, boolean jaxbFormattedOutput, Class<?>... additionalClassesToBeMarshaled) throws JAXBException {
		StringWriter sw = new StringWriter();
		
		if (jaxbElement == null) {
			return sw.toString();
		}
		
		// payload is already String, return as it is
		if (jaxbElement instanceof String) {
			return (String)jaxbElement;
		}
		
		//Add the runtime type of jaxbElement to the array of classes to marshal if necessary
		List<Class<?>> classes = new ArrayList<>(Arrays.asList(additionalClassesToBeMarshaled));
		classes.add(jaxbElement.getClass());
		additionalClassesToBeMarshaled = classes.toArray(new Class[classes.size()]);
		
		Marshaller marshaller = createMarshaller(jaxbFormattedOutput, additionalClassesToBeMarshaled);
		marshaller.marshal(jaxbElement, sw);
		
		return sw.toString();
	}
	
	/**
	 * A null string returns null. When clazz is String the text is returned as is, with no XML
	 * parsing. Otherwise the text is encoded as UTF-8 bytes and handed to the stream overload.
	 */
	public <T> T unmarshalData(String string, Class<T> clazz, Class<?>... additionalClassesToUnmarshal) throws JAXBException {
		
		if (string != null) {
			// payload is already of that type, return as it is
			if (String.class.equals(clazz)) {
				return (T)string;
			}
			
			InputStream inputStream = new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
			return unmarshalData(inputStream, clazz, additionalClassesToUnmarshal);
		}
		
		return null;
	}
	
	/**
	 * A null stream returns null. Unmarshalling against the declared clazz, through the
	 * JAXBElement overload, binds the root element to clazz even when its name doesn't match, and
	 * the element's value is returned.
	 */
	public <T> T unmarshalData(InputStream inputStream, Class<T> clazz, Class<?>... additionalClassesToUnmarshal) throws JAXBException {
		
		if (inputStream != null) {
			//Add clazz to the array of classes to unmarshal
			List<Class<?>> classes = new ArrayList<>(Arrays.asList(additionalClassesToUnmarshal));
			classes.add(clazz);
			additionalClassesToUnmarshal = classes.toArray(new Class[classes.size()]);
			
			Unmarshaller unmarshaller = createUnmarshaller(additionalClassesToUnmarshal);
			//Reader without DTD or external entity support
			XMLInputFactory inputFactory = XMLInputFactory.newFactory();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader;
			try {
				reader = inputFactory.createXMLStreamReader(inputStream);
			} catch (XMLStreamException e) {
				// Wrapped so callers handle only JAXBException.
				throw new JAXBException(e);
			}
			JAXBElement<T> obj = unmarshaller.unmarshal(reader, clazz);
			return obj.getValue();
		}
		
		return null;
	}
	
	private Marshaller createMarshaller(boolean jaxbFormattedOutput, Class<?>... entityClasses) throws JAXBException {
        JAXBContext context = getContext(entityClasses);
        Marshaller marshaller = context.createMarshaller();
        // When false the property is left at the JAXB default, which is unformatted output.
        if (jaxbFormattedOutput) {
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        }
        return marshaller;
    }
    
    private Unmarshaller createUnmarshaller(Class<?>... entityClasses) throws JAXBException {
        JAXBContext context = getContext(entityClasses);
        return context.createUnmarshaller();
    }
	
	/**
	 * Synchronized so concurrent callers can't race on the plain HashMap. A context is created
	 * once per key and kept for the life of this object.
	 */
	private synchronized JAXBContext getContext(Class<?>... entityClasses) throws JAXBException {
		String key = getMapKey(entityClasses);
		
		if (!jaxbContextMap.containsKey(key)) {
			JAXBContext context = JAXBContext.newInstance(getJaxbClasses(entityClasses), properties);
			jaxbContextMap.put(key, context);
		}
		
		return jaxbContextMap.get(key);
	}
	
	/**
	 * Null entries are skipped, as in getJaxbClasses, so the key names exactly the classes the
	 * context is built from.
	 */
	private String getMapKey(Class<?>...entityClasses) {
		String dataKey = "";
		
		if (entityClasses != null) {
			for (Class<?> clazz : entityClasses) {
				if (clazz != null) {
					dataKey += clazz.getName();
				}
			}
		}
		
		return dataKey;
	}
	
	private Class<?>[] getJaxbClasses(Class<?>... entityClasses) {
		ArrayList<Class<?>> jaxbClasses = new ArrayList<>();
		
		if (entityClasses != null) {
			for (Class<?> clazz : entityClasses) {
				if (clazz != null) {
					jaxbClasses.add(clazz);
				}
			}
		}
		
		return jaxbClasses.toArray(new Class[jaxbClasses.size()]);
	}
}
