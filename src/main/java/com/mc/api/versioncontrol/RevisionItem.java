/*
 * Immutable record of one revision: id, author, comment, deleted flag, relative ID and a
 * millisecond timestamp, built either from epoch milliseconds or from a formatted date string.
 * matched compares it with an AFSFileHistory entry. They match when the deleted flags are equal,
 * the check-in date is within two seconds of the timestamp and the authors are equal as strings.
 */
package com.mc.api.versioncontrol;

import com.mc.common.Log;
import com.mc.netobjects.AFSFileHistory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RevisionItem  {
	private final String m_id;
	private final long m_timestamp;
	private final String m_author;
	private final String m_comment;
	private final boolean m_deleted;
	private final int m_relativeID;

	/**
	 * One pattern serves three jobs: parsing the constructor's string, parsing history dates in
	 * matched, and formatting toString. Changing it changes all three together.
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
	
	
	public RevisionItem(String id, String timestamp, String author, boolean deleted, String comment, int relativeID) {
		m_id = id;
		m_relativeID = relativeID;
		// Any parse failure, including a null string, is only logged and leaves the timestamp at 0
		// (the epoch), so the object is still built.
		long time = 0;
		try {
			time = dateFormat.parse(timestamp).getTime();
		}
		catch(Exception e) {
			Log.error("Error in parsing string"+e);
		}
		m_timestamp = time;
		m_author = author;
		m_comment = comment;
		m_deleted = deleted;
		
	}

	public RevisionItem(String id, long timestamp, String author, boolean deleted, String comment, int relativeID) {
		m_id = id;
		m_timestamp = timestamp;
		m_author = author;
		m_comment = comment;
		m_deleted = deleted;
		m_relativeID = relativeID;
		
	}
	
	public String getId() {
		return m_id;
	}
	
	public String getAuthor() {
		return m_author;
	}

	public String getComment() {
		return m_comment;
	}
	
	public long getTimestamp() {
		return m_timestamp;
	}

	public boolean isDeleted() {
		return m_deleted;
	}

	public boolean matched(AFSFileHistory afsFileHistory) throws ParseException {
		// Example: history date 12:00:01 and m_timestamp 12:00:00.500 differ by 500 ms, which is
		// under 2000, so the time test passes. Prefixing "" turns null into "null", so two null
		// authors count as equal. A parse failure of the history date is thrown to the caller, not
		// caught.
		boolean out = ((m_deleted == afsFileHistory.getIsFileDeleted()) 
				&& (Math.abs(dateFormat.parse(afsFileHistory.getCheckinFileDate()).getTime()-m_timestamp) <2000)
				&& ((""+m_author).equals(""+afsFileHistory.getCheckinUser())
				));
		// Parses the history date a second time only to log the signed time shift in milliseconds.
		Log.trace(this.getClass(), "Revision", "Compare: " + out + " " + this +" " + afsFileHistory+" time shift:"+(dateFormat.parse(afsFileHistory.getCheckinFileDate()).getTime()-m_timestamp));
		return out;
				
	}
	@Override
	public String toString() {
		return "RevisionItem [m_id=" + m_id + ", m_timestamp=" + dateFormat.format(new Date(m_timestamp)) + ", m_author="
				+ m_author + ", m_comment=" + m_comment + ", m_deleted=" + m_deleted + "]";
	}

	public int getRelativeID() {
		return m_relativeID;
	}

}
