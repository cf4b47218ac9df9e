/*
 * Empty abstract supertype that lets search response types be handled through one common type.
 */
package com.syvirex.dmp.search;

public abstract class DMPBaseMedsApiSearchResponse {}
