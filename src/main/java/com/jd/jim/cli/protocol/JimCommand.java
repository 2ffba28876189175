/*
 * Represents one command and its pending result. It encodes itself as a multi-bulk request,
 * collects the reply through a CommandOutput, and lets callers wait on a one-shot latch. complete
 * or interruptTask releases the latch. get then throws if an exception was recorded or the output
 * reports an error, and otherwise returns the output's value. complete also sets the Guava future,
 * so listeners registered through it are notified. mirror builds a new command with its own output
 * and argument copies. The moved count, matrix label, start time, channel and timer handle hold
 * per-send state.
 */
package com.jd.jim.cli.protocol;

import com.google.common.util.concurrent.AbstractFuture;
import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.JimFuture;
import com.jd.jim.cli.UserParam;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.exception.CommandInterruptedException;
import com.jd.jim.cli.util.SafeEncoder;
import com.jd.jim.cli.util.SystemClock;
import com.jd.mlaas.jimdb.profiler.CallerInfo;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.util.Timeout;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 描述：Jim Client 发送的命令
 * <br>
 */
public class JimCommand<K, V, T> extends AbstractFuture<T> implements JimFuture<T> {

    /**
     * Written after the argument count, the name length and the command name.
     */
    private static final byte[] CRLF = "\r\n".getBytes(SafeEncoder.UTF8);

    /**
     * 用户参数
     */
    protected final UserParam userParam;

    /**
     * 操作类型
     */
    protected final CommandType type;

    /**
     *  命令其他参数
     */
    protected final CommandArgs<K, V> args;

    /**
     * Collects the reply. It may be null, in which case complete sets the future to null.
     */
    protected CommandOutput<K, V, T> output;


    public enum ReadOrWrite {
        Read,
        Write
    }

    /**
     * 读操作还是写操作
     */
    protected JimCommand.ReadOrWrite readOrWrite = JimCommand.ReadOrWrite.Write;

    /**
     *  执行命令是否完成同步标志
     */
    protected volatile CountDownLatch latch = new CountDownLatch(1);

    /**
     * 异常对象
     */
    protected Throwable exception;

    /**
     * 任务是否被中断
     */
    protected boolean cancelled = false;

    /**
     * 重试次数
     */
    protected AtomicInteger movedTimes = new AtomicInteger(0);

    /**
     * 矩阵号
     */
    protected volatile String matrix;

    /**
     * Set at construction and by resetStartTime. runTime measures from it.
     */
    protected volatile long startTime = SystemClock.now();

    protected Channel channel;

    protected CallerInfo callerInfo;

    /**
     * Null args are allowed and encode as a command with no arguments. Non-null args are marked
     * read-only here.
     */
    public JimCommand(UserParam userParam, CommandType type, CommandOutput<K, V, T> output, CommandArgs<K, V> args) {
        this.userParam = userParam;
        this.type = type;
        this.output = output;
        this.args = args;
        if(args != null) {
            this.args.setReadOnly();
        }
    }

    /**
     * 供停止任务时使用
     */
    public void interruptTask(){
        // The flag is set before the latch is released, so a waiter woken here sees isCancelled as
        // true.
        cancelled = true;
        if(latch.getCount() == 1){
            latch.countDown();
        }
    }

    public boolean isCancelled() {
        // Requires both a released latch and the flag set by interruptTask.
        return latch.getCount() == 0 && cancelled;
    }

    public boolean isDone() {
        // True once the latch is released, whether by complete or by interruptTask.
        return latch.getCount() == 0;
    }

    public T get() throws InterruptedException, CommandExecutionException {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers further up still see it.
            Thread.currentThread().interrupt();
            throw e;
        }
        // A recorded exception takes priority over an error reply held by the output.
        if(exception != null){
            throw new CommandExecutionException(exception);
        }
        if(output.hasError()){
            throw new CommandExecutionException(output.getError());
        }
        return output.get();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException,
            CommandExecutionException {
        try {
            // A false result from await means the latch was not released within the timeout.
            if(!latch.await(timeout, unit)){
                throw new TimeoutException("Command timed out");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        }
        if(exception != null){
            throw new CommandExecutionException(exception);
        }
        if(output.hasError()){
            throw new CommandExecutionException(output.getError());
        }
        return output.get();
    }

    @Override
    public boolean await(long timeout, TimeUnit unit) {
        try {
            // Returns false on timeout instead of throwing. An interrupt restores the flag and is
            // wrapped in the unchecked CommandInterruptedException.
            return latch.await(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CommandInterruptedException(e);
        }
    }

    public CommandOutput<K, V, T> getOutput() {
        return output;
    }

    /**
     * 完成命令
     */
    public void complete() {
        // Releases latch waiters first, then completes the Guava future with the output value,
        // then cancels any pending timer so it does not fire after completion.
        latch.countDown();
        if(output == null){
            this.set(null);
        }else {
            this.set(output.get());
        }
        if(timeout != null) {
            timeout.cancel();
        }
    }

    /**
     * 命令编码
     * @param buf bytebuf
     */
    public void encode(ByteBuf buf) {
        // Example: a command named GET with one argument writes *2\r\n$3\r\nGET\r\n and then the
        // argument bytes from args.buffer(). The count is 1 for the name plus each argument.
        buf.writeByte('*');
        writeInt(buf,(1 + (args != null ? args.count() : 0)));
        buf.writeBytes(CRLF);
        buf.writeByte('$');
        writeInt(buf, type.getBytes().length);
        buf.writeBytes(CRLF);
        buf.writeBytes(type.getBytes());
        buf.writeBytes(CRLF);
        if(args != null){
            buf.writeBytes(args.buffer());
        }
    }

    private void writeInt(ByteBuf buf, int value) {
        // Single digits are written as one ASCII byte: '0' is 0x30, so 7 becomes 0x37. Larger
        // values go through their decimal string.
        if(value < 10){
            buf.writeByte((byte) (0x30 + value));
            return;
        }
        String asString = Integer.toString(value);
        for(int i=0;i<asString.length();i++){
            buf.writeByte((byte) asString.charAt(i));
        }
    }

    @Override
    public String getError() {
        return output.getError();
    }

    public CommandArgs<K, V> getArgs(){
        return args;
    }

    public Throwable getException() {
        return exception;
    }

    /**
     * 设置异常信息，覆盖原有的异常信息
     * @param exception 异常信息
     * @return 总是返回true
     */
    public boolean setException(Throwable exception) {
        // Does not release the latch, so complete or interruptTask is still needed to wake
        // waiters.
        this.exception = exception;
        return true;
    }

    public CommandType getType() {
        return type;
    }

    public K getKey(){
        // Returns the first key of the arguments, or null when args is null.
        return args == null?null:args.getFirstKey();
    }

    public JimCommand.ReadOrWrite getReadOrWrite() {
        return readOrWrite;
    }

    public void setReadOrWrite(JimCommand.ReadOrWrite readOrWrite) {
        this.readOrWrite = readOrWrite;
    }

    /**
     * Clears only the matrix label. The moved count and start time have their own reset methods.
     */
    public void reset(){
        this.matrix = null;
    }

    /**
     * Returned live, so callers update the counter in place. A mirror starts at zero.
     */
    public AtomicInteger getMovedTimes() {
        return movedTimes;
    }

    public void resetMovedTimes(){
        this.movedTimes.set(0);
    }

    public UserParam getUserParam() {
        return userParam;
    }

    @Override
    public String getMatrix() {
        return matrix;
    }

    /**
     *
     * @param matrix Matrix
     */
    public void setMatrix(String matrix) {
        // Example: matrix m1 with a DefaultUserParam whose space id is 5 is stored as [5/m1]. Any
        // other UserParam gives [m1].
        StringBuilder sb = new StringBuilder("[");
        if(userParam instanceof DefaultUserParam){
            this.matrix = sb.append(((DefaultUserParam) userParam).getSpaceId()).append("/").append(matrix).append("]").toString();
        }else{
            this.matrix = sb.append(matrix).append("]").toString();
        }
    }

    public long runTime() {
        return SystemClock.now()-startTime;
    }

    public void resetStartTime(){
        this.startTime = SystemClock.now();
    }

    public JimCommand<K, V, T> mirror(){
        // Shares userParam and type. Output and args are mirrored, and latch, exception, moved
        // count, matrix, channel, timer and start time begin fresh.
        return new JimCommand<K, V, T>(userParam,type,(output == null)?output:output.mirror(), (args == null)?args:args.mirror());
    }

    public String visualKey(){
        try{
            // Strings are returned as they are, and byte arrays are decoded with the platform
            // default charset. Any other key, or any failure, gives an empty string.
            if(getKey() instanceof String){
                return (String)getKey();
            } else if(getKey() instanceof byte[]){
                return new String((byte[])getKey());
            }
            return "";
        }catch (Throwable t){
            return "";
        }
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public CallerInfo getCallerInfo() {
        return callerInfo;
    }

    public void setCallerInfo(CallerInfo callerInfo) {
        this.callerInfo = callerInfo;
    }

    /**
     * Timer handle that complete cancels. It is null when none was set.
     */
    private Timeout timeout;

    public Timeout getTimeout() {
        return timeout;
    }

    public void setTimeout(Timeout timeout) {
        this.timeout = timeout;
    }

    public void setOutput(CommandOutput<K, V, T> output) {
        this.output = output;
    }
}
