package com.torvemex.afplib;

/**
 * 서버 응답용 객체: the /auth answer, a token on success or an error message.
 */
public class AuthResponse {
    public String token;
    public String error;

    public AuthResponse(){}
}
