/*
 * Search request variant that sends filters as an array of field-and-values objects.
 */
package com.syvirex.dmp.search;

public class DMPMedsApiSearchRequest extends DMPBaseMedsApiSearchRequest {
    public static class Filter {
        public String field;
        public String[] values;
    }

    public Filter[] filters;
}
