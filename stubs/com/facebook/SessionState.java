package com.facebook;

/**
 * Stand-in for Facebook sign-in (the state of a com.facebook.Session); see Session.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
