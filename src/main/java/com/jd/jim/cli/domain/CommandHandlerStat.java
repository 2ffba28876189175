/*
 * Holds statistics for one command handler as plain fields: its id, remote address and event loop
 * name, plus three flush counters. The fields are read and written through the
 * CommandHandlerStatMBean interface. Under the JMX standard MBean naming rule, where class X
 * implements XMBean, every getter becomes a readable attribute and every setter a writable one
 * once an instance is registered. Values change only when a caller invokes a setter; nothing here
 * counts or resets them.
 */
package com.jd.jim.cli.domain;

public class CommandHandlerStat implements CommandHandlerStatMBean {

	private long commandHandlerId;

	private String remoteAddress;

	private long casInvalidFlushNums;

	private long emptyInvalidFlushNums;

	private long effectiveFlushNums;

	private String eventLoopName;

	@Override
	public long getCommandHandlerId() {
		return commandHandlerId;
	}

	@Override
	public void setCommandHandlerId(long commandHandlerId) {
		this.commandHandlerId = commandHandlerId;
	}

	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}

	@Override
	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	@Override
	public long getCasInvalidFlushNums() {
		return casInvalidFlushNums;
	}

	@Override
	public void setCasInvalidFlushNums(long casInvalidFlushNums) {
		this.casInvalidFlushNums = casInvalidFlushNums;
	}

	@Override
	public long getEmptyInvalidFlushNums() {
		return emptyInvalidFlushNums;
	}

	@Override
	public void setEmptyInvalidFlushNums(long emptyInvalidFlushNums) {
		this.emptyInvalidFlushNums = emptyInvalidFlushNums;
	}

	@Override
	public long getEffectiveFlushNums() {
		return effectiveFlushNums;
	}

	@Override
	public void setEffectiveFlushNums(long effectiveFlushNums) {
		this.effectiveFlushNums = effectiveFlushNums;
	}

	@Override
	public String getEventLoopName() {
		return eventLoopName;
	}

	@Override
	public void setEventLoopName(String eventLoopName) {
		this.eventLoopName = eventLoopName;
	}
}
