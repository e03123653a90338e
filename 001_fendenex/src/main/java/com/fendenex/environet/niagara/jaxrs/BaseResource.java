package com.fendenex.environet.niagara.jaxrs;

/**
 * Marker interface for classes which contain REST resources.
 *
 * Implementations in the environetCore module whose class name contains com.fendenex.environet.niagara
 * are loaded and registered at start by BaseResourceLoader.
 * Classes which do not implement this interface are ignored.
 */
public interface BaseResource {

}
