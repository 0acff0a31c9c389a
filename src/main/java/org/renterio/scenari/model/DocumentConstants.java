/*
 * Shared Dublin Core property keys for a document's title and modification date.
 */
package org.renterio.scenari.model;

public interface DocumentConstants {
    
    final static String DUBLINCORE_TITLE_PROPERTY_NAME = "dc:title";
    final static String DUBLINCORE_MODIFIED_PROPERTY_NAME = "dc:modified";

}
