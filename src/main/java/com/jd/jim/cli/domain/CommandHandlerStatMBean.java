/*
 * Management interface for CommandHandlerStat: under the JMX standard MBean rules each get/set
 * pair defines one read-write attribute, such as EffectiveFlushNums, so renaming a method renames
 * the attribute that monitoring tools see.
 */
package com.jd.jim.cli.domain;

public interface CommandHandlerStatMBean {
	public long getCommandHandlerId();

	public void setCommandHandlerId(long commandHandlerId);

	public String getRemoteAddress();

	public void setRemoteAddress(String remoteAddress);

	public long getCasInvalidFlushNums();

	public void setCasInvalidFlushNums(long casInvalidFlushNums);

	public long getEmptyInvalidFlushNums();

	public void setEmptyInvalidFlushNums(long emptyInvalidFlushNums);

	public long getEffectiveFlushNums();

	public void setEffectiveFlushNums(long effectiveFlushNums);

	public String getEventLoopName();

	public void setEventLoopName(String eventLoopName);
}
