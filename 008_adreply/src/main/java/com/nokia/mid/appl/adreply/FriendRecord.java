/*
 * Holds one phone number both as a long and as its text, built from either form; status and rank
 * stay zero until callers set them.
 */
package com.nokia.mid.appl.adreply;

class FriendRecord {

	public long number;

	public String numberText;

	public short status;

	public short rank;

	public FriendRecord(String phone) {
		try {
			this.number = Long.parseLong(phone);
		} catch (NumberFormatException exception) {
			this.number = 0L;
			StringUtil
					.log("error in friendrecord-FriendRecordItem:wrong numberformat");
			StringUtil.logError(exception);
		}

		this.numberText = phone;
	}

	public FriendRecord(long n) {
		this.number = n;

		this.numberText = new StringBuffer().append("").append(n).toString();
	}
}
