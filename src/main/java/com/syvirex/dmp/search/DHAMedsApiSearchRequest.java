/*
 * Search request variant whose filters map each field name to the values it accepts.
 */
package com.syvirex.dmp.search;

import java.util.Map;

public class DHAMedsApiSearchRequest extends DMPBaseMedsApiSearchRequest {
    public Map<String,String[]> filters;
}
