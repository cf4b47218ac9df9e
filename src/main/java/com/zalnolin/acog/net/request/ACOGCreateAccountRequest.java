package com.zalnolin.acog.net.request;

/**
 * Body of the ACOG create account request (sent as JSON).
 */
public class ACOGCreateAccountRequest {
    public String firstname;
    public String lastname;
    public String email;
    public String password;
}
