package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for Facebook sign-in (com.facebook.Session). There is no Facebook here: a session
 * signs in at once, with an access token that it makes and keeps for its app id in the app's
 * preferences, until closeAndClearTokenInformation forgets it.
 */
public class Session implements Serializable {

	private static final String TOKENS = "com.facebook.Session";
	private static final String SESSION_KEY = "com.facebook.Session.saveSessionKey";
	private static Session activeSession;

	private transient Context context;
	private final String applicationId;
	private SessionState state;
	private String accessToken;

	public static interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private Session(Context context, String applicationId) {
		this.context = context.getApplicationContext();
		this.applicationId = applicationId;
		accessToken = tokens().getString(applicationId, null);
		state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	private SharedPreferences tokens() {
		return context.getSharedPreferences(TOKENS, Context.MODE_PRIVATE);
	}

	/** The session that the bundle holds, or null */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		Session session = (Session) bundle.getSerializable(SESSION_KEY);
		if (session != null) {
			session.context = context.getApplicationContext();
		}
		return session;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public void openForRead(OpenRequest request) {
		// Opens at once with no login screen and calls back before returning, unlike the Facebook
		// SDK, whose openForRead signs in through a login activity and calls back later.
		open(request.callback);
	}

	/** Make a session for the active session's app id, make it active and open it */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// Takes the app id from the active session and ignores allowLoginUI, so it always opens;
		// the Facebook SDK reads the app id from the manifest and, without login UI and a cached
		// token, returns null.
		Session session = new Session(activity, activeSession == null ? null : activeSession.applicationId);
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	private void open(StatusCallback callback) {
		if (accessToken == null) {
			accessToken = UUID.randomUUID().toString();
			tokens().edit().putString(applicationId, accessToken).commit();
		}
		state = SessionState.OPENED;
		if (callback != null) {
			callback.call(this, state, null);
		}
	}

	public void closeAndClearTokenInformation() {
		tokens().edit().remove(applicationId).commit();
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
