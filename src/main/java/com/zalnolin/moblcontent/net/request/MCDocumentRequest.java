/*
 * Request body holding one document identifier, sent under the field name ebscoid.
 */
package com.zalnolin.moblcontent.net.request;

import androidx.annotation.Keep;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceRequest;

@Keep
public class MCDocumentRequest extends FMSWebserviceRequest {
	public String ebscoid;
	
	public MCDocumentRequest(String ebscoid) {
		this.ebscoid = ebscoid;
	}
}
