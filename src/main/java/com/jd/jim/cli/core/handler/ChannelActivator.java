package com.jd.jim.cli.core.handler;

import io.netty.channel.ChannelDuplexHandler;

/**
 * <P>
 * 在连接激活之前发送初始化命令，初始化命令完成之后，激活连接。
 * 链接被关闭时重置初始化状态。
 * 认证是初始化命令。
 * </P>
 */
public abstract class ChannelActivator extends ChannelDuplexHandler implements IClientInitializer  {
}
