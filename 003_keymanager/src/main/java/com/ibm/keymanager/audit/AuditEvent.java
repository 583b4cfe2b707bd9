/*
 * Holds one audit record, fixed at construction apart from the details appended later, and renders
 * it as the single line that Audit writes with println. The time is captured when the event is
 * created, not when it is recorded.
 */
package com.ibm.keymanager.audit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One audit record: when, who raised it, its type, its message, whether the action succeeded,
 * and any details added.
 */
public class AuditEvent {

	private final Date time = new Date();
	private final String source;
	private final String type;
	private final String message;
	private final boolean success;
	private final List details = new ArrayList();

	public AuditEvent(Object source, String type, String message, boolean success) {
		// Only the source's class name is kept, and a null source throws NullPointerException
		// here.
		this.source = source.getClass().getName();
		this.type = type;
		this.message = message;
		this.success = success;
	}

	public void addDetail(String detail) {
		details.add(detail);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Produces lines such as "2024-01-02 03:04:05.006 a.B type success msg ; d1".
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(time));
		sb.append(' ').append(source).append(' ').append(type);
		sb.append(success ? " success " : " failure ").append(message);
		for (int i = 0; i < details.size(); i++) {
			sb.append(" ; ").append(details.get(i));
		}
		return sb.toString();
	}
}
