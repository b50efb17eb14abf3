package com.prinelio.sipstack;

/** One media channel handed out by IRtpFactory.Open; the stack only stores it and passes it back. */
public interface IRtp {
}
