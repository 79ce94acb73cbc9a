/*
 * Rebuilds UserInfo objects from a Parcel via UserInfo(Parcel), and makes UserInfo arrays of the
 * requested size.
 */
package com.wiyun.game.model;

import android.os.Parcel;
import android.os.Parcelable;

final class UserInfoCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel source) {
		return new UserInfo(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new UserInfo[size];
	}
}
