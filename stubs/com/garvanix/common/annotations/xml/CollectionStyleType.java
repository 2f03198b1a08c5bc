package com.garvanix.common.annotations.xml;

/**
 * Stands in for the platform library's enum: FLAT puts a collection's items straight under the
 * owner's tag.
 */
public enum CollectionStyleType {
    FLAT
}
