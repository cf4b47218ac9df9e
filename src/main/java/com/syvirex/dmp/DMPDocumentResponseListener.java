package com.syvirex.dmp;

/**
 * Receives the document body as raw bytes and declares no failure callback.
 */
public interface DMPDocumentResponseListener {

  /** Handle the document success response. */
  void documentWasSuccessful(byte[] data);
}
