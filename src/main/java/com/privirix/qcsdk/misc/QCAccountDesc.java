/*
 * Holds one user's login state, token, age, verification status, and payment and play limits, with
 * a shared instance returned by getCurrAcct. Most accessors lock on the instance, so threads
 * reading and writing it see whole values. copy overwrites every field from another instance, and
 * reset restores the defaults by copying a fresh one. toJson turns the state into a JSON object
 * with fixed key names.
 */
package com.privirix.qcsdk.misc;

import android.text.TextUtils;

import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.task.QCTask;

import org.json.JSONObject;

/**
 * Bag class to represent an account
 */
public class QCAccountDesc {
	/**
	 * Single shared account; reset and copy change it in place, so references already held by
	 * callers stay valid.
	 */
	private static QCAccountDesc sCurrAcct = new QCAccountDesc();

	private int loginType = 0;		// Login type
	private int acctType = 0;		// Account type

	private String acctName = "-";	// Account displayed name, used to identify user in UI display
	private String jwt = "";		// Json Web Token, used to identify user in server communication
	/**
	 * Seconds since the epoch; isJwtExpired compares it with the current time in seconds.
	 */
	private long jwtExpire = 0;		// Expiration time of Json Web Token
	private long loginTime = 0;		// Login time
	private int age = 0;			// Age
	private boolean isRealName = false;			// Identity verified
	private String pubToken = "";	// Public token used to identify user

	private String userLv = "";
	private int vipLevel = 0;		// VipLevel
	/**
	 * Function that created the account; None until set.
	 */
	private QCTask.Func srcFunc = QCTask.Func.None;	// The function that created account

	private long guestCreateTime = 0;	// Guest create time

	private long payLimitOnce = 0;		// Pay limit once
	private long payLimitMonth = 0;		// Pay limit per month
	private long payLimitLeft = 0;		// Pay limit remainder
	private long playLimitQuota = 0;		// Play duration quota

	public static QCAccountDesc getCurrAcct() {
		return sCurrAcct;
	}

	/**
	 * Copies all fields one by one under this instance's lock; copying an instance onto itself is
	 * skipped.
	 */
	public synchronized void copy(QCAccountDesc acct) {
		// Copy self, stop
		if (this == acct) {
			return;
		}

		loginType = acct.loginType;
		acctType = acct.acctType;
		acctName = acct.acctName;
		jwt = acct.jwt;
		jwtExpire = acct.jwtExpire;
		loginTime = acct.loginTime;
		age = acct.age;
		isRealName = acct.isRealName;
		pubToken = acct.pubToken;
		userLv = acct.userLv;
		vipLevel = acct.vipLevel;
		srcFunc = acct.srcFunc;
		guestCreateTime = acct.guestCreateTime;
		payLimitOnce = acct.payLimitOnce;
		payLimitMonth = acct.payLimitMonth;
		payLimitLeft = acct.payLimitLeft;
		playLimitQuota = acct.playLimitQuota;
	}

	/**
	 * Reset current account
	 */
	public synchronized void reset() {
		// A new instance carries every default, so copying it empties the token, sets the name
		// back to "-" and zeroes all limits and times.
		copy(new QCAccountDesc());
	}

	public synchronized void setAcctName(String name) {
		// Null or empty names become "-", so this setter never stores a null or empty name.
		this.acctName = TextUtils.isEmpty(name) ? "-" : name;
	}

	public synchronized String getAcctName() {
		return this.acctName;
	}

	public synchronized void setLoginType(int type) {
		this.loginType = type;
	}

	public synchronized int getLoginType() {
		return this.loginType;
	}

	public synchronized void setAcctType(int acctType) {
		this.acctType = acctType;
	}

	public synchronized int getAcctType() {
		return this.acctType;
	}

	public synchronized String getJwt() {
		return this.jwt;
	}

	public synchronized String getAuthString() {
		// Builds an HTTP Authorization value; an empty token gives just "Bearer ".
		return String.format("Bearer %s", jwt);
	}

	public synchronized long getJwtExpire() {
		return this.jwtExpire;
	}

	public synchronized boolean isJwtExpired() {
		// Compares in whole seconds. An expiry of 1000 with the clock at 1,001,000 ms gives 1000 <
		// 1001, so the token is expired; the default expiry of 0 also reads as expired.
		return (this.jwtExpire < (System.currentTimeMillis() / 1000));
	}

	public synchronized void setJwtAndExpire(String jwt, long expire) {
		this.jwt = jwt;
		jwtExpire = expire;
	}

	public synchronized long getLoginTime() {
		return this.loginTime;
	}

	public synchronized long incLoginTime(long inc) {
		// Adds to the stored value instead of replacing it: starting at 0, incLoginTime(30) then
		// incLoginTime(15) returns 30 and then 45.
		loginTime += inc;
		return this.loginTime;
	}

	public synchronized void resetLoginTime() {
		this.loginTime = 0;
	}

	public synchronized void setAge(int age) {
		this.age = age;
	}

	public synchronized int getAge() {
		return this.age;
	}

	public synchronized void setRealName(boolean realName) {
		this.isRealName = realName;
	}

	public synchronized boolean isRealName() {
		return this.isRealName;
	}

	public synchronized void setPubToken(String pubToken) {
		this.pubToken = pubToken;
	}

	public synchronized String getPubToken() {
		// The setter accepts null, so a null token is returned as an empty string.
		return this.pubToken == null ? "" : this.pubToken;
	}

	public synchronized void setUserLv(String userLv) {
		this.userLv = userLv;
	}

	public synchronized String getUserLv() {
		return this.userLv;
	}

	public void setVipLevel(int vipLevel)
	{
		this.vipLevel = vipLevel;
	}

	public int getVipLevel()
	{
		return vipLevel;
	}

	public synchronized void setSrcFunc(QCTask.Func srcFunc) {
		this.srcFunc = srcFunc;
	}

	public synchronized QCTask.Func getSrcFunc() {
		return this.srcFunc;
	}

	public synchronized void setGuestCreateTime(long guestCreateTime) {
		this.guestCreateTime = guestCreateTime;
	}

	public synchronized long getGuestCreateTime() {
		return this.guestCreateTime;
	}
	
	public synchronized void setPayLimitOnce(long payLimitOnce) {
		this.payLimitOnce = payLimitOnce;
	}

	public synchronized long getPayLimitOnce() {
		return this.payLimitOnce;
	}
	
	public synchronized void setPayLimitMonth(long payLimitMonth) {
		this.payLimitMonth = payLimitMonth;
	}

	public synchronized long getPayLimitMonth() {
		return this.payLimitMonth;
	}
	
	public synchronized void setPayLimitLeft(long payLimitLeft) {
		this.payLimitLeft = payLimitLeft;
	}

	public synchronized long getPayLimitLeft() {
		return this.payLimitLeft;
	}
	
	public synchronized void setPlayLimitQuota(long playLimitQuota) {
		this.playLimitQuota = playLimitQuota;
	}

	public synchronized long getPlayLimitQuota() {
		return this.playLimitQuota;
	}

	public synchronized JSONObject toJson() {
		try {
			JSONObject jo = new JSONObject();
			jo.put("access_token", jwt);
			jo.put("token_expire", jwtExpire);
			jo.put("user_id", pubToken);
			jo.put("age", age);

			// Any account type other than guest or normal is reported as "none".
			String typeName = "none";
			if (acctType == QCAccountManager.ACCT_TYPE_GUEST) {
				typeName = "guest";
			} else if (acctType == QCAccountManager.ACCT_TYPE_NORMAL) {
				typeName = "account";
			}
			jo.put("type", typeName);
			jo.put("single_pay", payLimitOnce);
			jo.put("month_pay", payLimitMonth);
			jo.put("remainder_pay", payLimitLeft);
			jo.put("play_duration", playLimitQuota);
			return jo;
		} catch (Exception ex) {
			// Any failure while building the object gives null, so callers must check the result.
			ex.printStackTrace();
			return null;
		}
	}
}
