package com.hs.doc.gen.consts;

/**
 * Stand-in for the request-method constants of the maker's doc-generation library, which no
 * registry serves; only the value EsController uses.
 */
public enum DocRequestMethod {
    POST
}
