package com.wiyun.game.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * User information.
 */
public class UserInfo implements Parcelable {
	private String userId;
	private String username;
	private String remark;
	private String signature;
	private String bio;
	private String avatar;
	private String lastAppId;
	private String lastAppName;
	private int point;
	private int appPoint;
	private int appCount;
	private int friendsCount;
	private int status;
	private boolean isMyFriend;
	/**
	 * Both sharing flags default to true, here and in fromJson when the key is absent. Every other
	 * flag defaults to false.
	 */
	private boolean shareLocation = true;
	private boolean shareStatus = true;
	private int pendingFriendCount;
	private int pendingSharingCount;
	private int unreadMessageCount;
	private int noticeCount;
	private boolean hasUsablePassword;
	private double lat;
	private double lon;
	private String platform;
	private int score;

	/**
	 * Parse a user information from JSON.
	 * 
	 * @param json
	 */
	public static UserInfo fromJson(JSONObject json) {
		// Returns null when "user_id" is missing or empty. Remark, signature and bio are never
		// read from JSON, so after parsing they stay null until a setter fills them.
		UserInfo ret = new UserInfo();
		String userId = json.optString("user_id");
		if (TextUtils.isEmpty(userId)) {
			ret = null;
		} else {
			ret.userId = userId;
			ret.username = json.optString("username");
			ret.point = json.optInt("point");
			ret.appPoint = json.optInt("app_point");
			ret.avatar = json.optString("avatar");
			ret.shareLocation = json.optBoolean("share_location", true);
			ret.shareStatus = json.optBoolean("share_status", true);
			ret.appCount = json.optInt("app_count");
			ret.friendsCount = json.optInt("friends_count");
			ret.isMyFriend = json.optBoolean("is_my_friend");
			ret.lastAppName = json.optString("last_app_name");
			ret.lastAppId = json.optString("last_app_id");
			ret.status = json.optInt("status");
			ret.pendingFriendCount = json.optInt("pending_friend_count");
			ret.pendingSharingCount = json.optInt("pending_sharing_count");
			ret.unreadMessageCount = json.optInt("unread_message_count");
			ret.noticeCount = json.optInt("notice_count");
			ret.hasUsablePassword = json.optBoolean("has_usable_password");
			// A missing coordinate becomes 0, and hasLocation treats 0 as "unknown".
			ret.lat = json.optDouble("lat", 0);
			ret.lon = json.optDouble("lon", 0);
			ret.score = json.optInt("score");
			ret.platform = json.optString("platform");
		}
		return ret;
	}

	/**
	 * True only when both coordinates are nonzero. A real position on the equator or the prime
	 * meridian reports no location. For example, (0.0, 12.5) gives false.
	 */
	public final boolean hasLocation() {
		return lat != 0 && lon != 0;
	}

	/**
	 * Get the user ID.
	 * 
	 * @return
	 */
	public final String getUserId() {
		return userId;
	}

	/**
	 * Get the username.
	 * 
	 * @return
	 */
	public final String getUsername() {
		return username;
	}

	/**
	 * Get the user's remark.
	 * 
	 * @return
	 */
	public final String getRemark() {
		return remark;
	}

	/**
	 * Get the signature message.
	 * 
	 * @return
	 */
	public final String getSignature() {
		return signature;
	}

	/**
	 * Get the bio.
	 * 
	 * @return
	 */
	public final String getBio() {
		return bio;
	}

	/**
	 * Get the user's point.
	 * 
	 * @return
	 */
	public final int getPoint() {
		return point;
	}

	/**
	 * Get the avatar URL.
	 * 
	 * @return
	 */
	public final String getAvatar() {
		return avatar;
	}

	/**
	 * Get the game count.
	 * 
	 * @return
	 */
	public final int getAppCount() {
		return appCount;
	}

	/**
	 * If this user is one of my friends.
	 * 
	 * @return
	 */
	public final boolean isMyFriend() {
		return isMyFriend;
	}

	/**
	 * Whether to share the location with me.
	 * 
	 * @return
	 */
	public final boolean isShareLocation() {
		return shareLocation;
	}

	/**
	 * If the status shared to me.
	 * 
	 * @return
	 */
	public final boolean isShareStatus() {
		return shareStatus;
	}

	/**
	 * Get the user's present status.
	 * 
	 * @return
	 */
	public final int getStatus() {
		return status;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Android finds the Parcelable creator through this static field named CREATOR. Renaming it
	 * breaks unparcelling.
	 */
	public static final Parcelable.Creator CREATOR = new UserInfoCreator();

	/**
	 * @hide
	 * 
	 * @param userId
	 */
	public final void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @hide
	 * 
	 * @param remark
	 */
	public final void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @hide
	 * 
	 * @param signature
	 */
	public final void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * @hide
	 * 
	 * @param bio
	 */
	public final void setBio(String bio) {
		this.bio = bio;
	}

	/**
	 * @hide
	 * 
	 * @param lastAppId
	 */
	public final void setLastAppId(String lastAppId) {
		this.lastAppId = lastAppId;
	}

	/**
	 * @hide
	 * 
	 * @param lastAppName
	 */
	public final void setLastAppName(String lastAppName) {
		this.lastAppName = lastAppName;
	}

	/**
	 * @hide
	 * 
	 * @param point
	 */
	public final void setPoint(int point) {
		this.point = point;
	}

	/**
	 * @hide
	 * 
	 * @param isMyFriend
	 */
	public final void setMyFriend(boolean isMyFriend) {
		this.isMyFriend = isMyFriend;
	}

	/**
	 * @hide
	 * 
	 * @param shareLocation
	 */
	public final void setShareLocation(boolean shareLocation) {
		this.shareLocation = shareLocation;
	}

	/**
	 * @hide
	 * 
	 * @param shareStatus
	 */
	public final void setShareStatus(boolean shareStatus) {
		this.shareStatus = shareStatus;
	}

	/**
	 * @hide
	 * 
	 * @param username
	 */
	public final void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @hide
	 * 
	 * @param avatar
	 */
	public final void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	/**
	 * @hide
	 * 
	 * @param status
	 */
	public final void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Get my friends count.
	 * 
	 * @return
	 */
	public final int getFriendsCount() {
		return friendsCount;
	}

	/**
	 * Get the last game's name.
	 * 
	 * @return
	 */
	public final String getLastAppName() {
		return lastAppName;
	}

	/**
	 * Get the last game's ID.
	 * 
	 * @return
	 */
	public final String getLastAppId() {
		return lastAppId;
	}

	/**
	 * @hide
	 * 
	 * @param friendsCount
	 */
	public final void setFriendsCount(int friendsCount) {
		this.friendsCount = friendsCount;
	}

	/**
	 * @hide
	 * 
	 * @param appCount
	 */
	public final void setAppCount(int appCount) {
		this.appCount = appCount;
	}

	/**
	 * @hide
	 * 
	 * @param pendingSharingCount
	 */
	public final void setPendingSharingCount(int pendingSharingCount) {
		this.pendingSharingCount = pendingSharingCount;
	}

	/**
	 * @hide
	 * 
	 * @param unreadMessageCount
	 */
	public final void setUnreadMessageCount(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}

	/**
	 * @hide
	 */
	public UserInfo() {
	}

	/**
	 * @hide
	 * 
	 * @param in
	 */
	public UserInfo(Parcel in) {
		// The reads must follow writeToParcel exactly, field for field and type for type. One
		// shifted read corrupts every later field. Booleans travel as ints, and any value other
		// than 1 reads as false. Signature and bio are not in the parcel, so they come back null.
		userId = in.readString();
		username = in.readString();
		point = in.readInt();
		appPoint = in.readInt();
		avatar = in.readString();
		shareLocation = in.readInt() == 1;
		shareStatus = in.readInt() == 1;
		hasUsablePassword = in.readInt() == 1;
		friendsCount = in.readInt();
		appCount = in.readInt();
		isMyFriend = in.readInt() == 1;
		lastAppName = in.readString();
		lastAppId = in.readString();
		status = in.readInt();
		remark = in.readString();
		pendingFriendCount = in.readInt();
		pendingSharingCount = in.readInt();
		unreadMessageCount = in.readInt();
		noticeCount = in.readInt();
		lat = in.readDouble();
		lon = in.readDouble();
		score = in.readInt();
		platform = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the parcel format. A new field must be added at the same position
		// here and in the Parcel constructor.
		dest.writeString(userId);
		dest.writeString(username);
		dest.writeInt(point);
		dest.writeInt(appPoint);
		dest.writeString(avatar);
		dest.writeInt(shareLocation ? 1 : 0);
		dest.writeInt(shareStatus ? 1 : 0);
		dest.writeInt(hasUsablePassword ? 1 : 0);
		dest.writeInt(friendsCount);
		dest.writeInt(appCount);
		dest.writeInt(isMyFriend ? 1 : 0);
		dest.writeString(lastAppName);
		dest.writeString(lastAppId);
		dest.writeInt(status);
		dest.writeString(remark);
		dest.writeInt(pendingFriendCount);
		dest.writeInt(pendingSharingCount);
		dest.writeInt(unreadMessageCount);
		dest.writeInt(noticeCount);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		dest.writeInt(score);
		dest.writeString(platform);
	}

	/**
	 * Get the friend request count.
	 * 
	 * @return
	 */
	public final int getPendingFriendCount() {
		return pendingFriendCount;
	}

	/**
	 * @hide
	 * 
	 * @param pendingFriendCount
	 */
	public final void setPendingFriendCount(int pendingFriendCount) {
		this.pendingFriendCount = pendingFriendCount;
	}

	/**
	 * Return the latitude of this user.
	 * 
	 * @return
	 */
	public final double getLat() {
		return lat;
	}

	/**
	 * @hide
	 * 
	 * @param lat
	 */
	public final void setLat(double lat) {
		this.lat = lat;
	}

	/**
	 * Return the longitude of this user.
	 * 
	 * @return
	 */
	public final double getLon() {
		return lon;
	}

	/**
	 * @hide
	 * 
	 * @param lon
	 */
	public final void setLon(double lon) {
		this.lon = lon;
	}

	/**
	 * Get the number of app sharing request.
	 * 
	 * @return
	 */
	public final int getPendingSharingCount() {
		return pendingSharingCount;
	}

	/**
	 * Get the number of unread messages.
	 * 
	 * @return
	 */
	public final int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	/**
	 * Get the notice count.
	 * 
	 * @return
	 */
	public final int getNoticeCount() {
		return noticeCount;
	}

	/**
	 * @hide
	 * 
	 * @param noticeCount
	 */
	public final void setNoticeCount(int noticeCount) {
		this.noticeCount = noticeCount;
	}

	/**
	 * @hide
	 * 
	 * @param hasUsablePassword
	 */
	public final void setHasUsablePassword(boolean hasUsablePassword) {
		this.hasUsablePassword = hasUsablePassword;
	}

	/**
	 * Tell if the user has a password.
	 * 
	 * @return
	 */
	public final boolean hasUsablePassword() {
		return hasUsablePassword;
	}

	/**
	 * @hide
	 * 
	 * @return
	 */
	public final int getScore() {
		return score;
	}

	/**
	 * Get the platform.
	 * 
	 * @return
	 */
	public final String getPlatform() {
		return platform;
	}

	/**
	 * The level, which the server's profile does not carry: the one set (copied from another
	 * profile), else worked out from the points, one level per 100 points from level 1.
	 */
	private int level;

	public final int getLevel() {
		return level > 0 ? level : point / 100 + 1;
	}

	/**
	 * @hide
	 * 
	 * @param level
	 */
	public final void setLevel(int level) {
		this.level = level;
	}
}
