/*
 * Unchecked exception that keeps the SyncResult reply it concerns, so handlers can inspect that
 * reply.
 */
package com.jd.jim.cli.exception;

import com.jd.jim.cli.protocol.SyncResult;

public class SyncReplFailException extends RuntimeException {
	private static final long serialVersionUID = 311763746626396951L;
	private SyncResult<?> reply;

	public SyncReplFailException(String msg, SyncResult<?> reply) {
		super(msg);
		this.reply = reply;
	}

	public SyncReplFailException(String msg, Throwable cause, SyncResult<?> reply) {
		super(msg, cause);
		this.reply = reply;
	}

	/**
	 * Unchecked cast: T is whatever the caller asks for, so a wrong choice fails only later, when
	 * an element is used as T.
	 */
	@SuppressWarnings("unchecked")
	public <T> SyncResult<T> getSyncResult() {
		return (SyncResult<T>) reply;
	}
}
