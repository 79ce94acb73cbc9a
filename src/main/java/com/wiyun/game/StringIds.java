package com.wiyun.game;

/**
 * The SDK's texts and settings.
 */
public final class StringIds {
	public static final int DEFAULT_ERROR = R.string.default_error;
	static final int serverUrl = R.string.wiyun_server_url;
	static final int emptyName = R.string.empty_name;
	static final int nameTakenTitle = R.string.name_taken_title;
	static final int nameTakenMessage = R.string.name_taken_message;
	static final int noUserHint = R.string.no_user_hint;
}
