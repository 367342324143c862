/*
 * Base class for debug adapters. It creates a DebugAdapterProtocol on the given server socket port
 * and passes itself to it, so subclasses only implement the request methods. The protected send
 * helpers forward outgoing events (initialized, stopped, continued, breakpoint, terminated)
 * unchanged to that protocol. Optional requests get empty defaults, so subclasses override only
 * what they support.
 */
package dap;

import dap.messages.events.BreakpointEvent;
import dap.messages.events.StoppedEvent;
import dap.types.Breakpoint;
import dap.types.SteppingGranularity;

import java.io.IOException;

public abstract class AbstractDebugAdapter implements DebugAdapter {
    private final DebugAdapterProtocol protocol;

    /**
     * An IOException from creating the protocol on this port propagates, so no adapter exists
     * without its protocol.
     */
    protected AbstractDebugAdapter(int serverSocketPort) throws IOException {
        this.protocol = new DebugAdapterProtocol(serverSocketPort, this);
    }

    protected void close() {
        protocol.close();
    }

    protected void sendInitializedEvent() {
        protocol.sendInitializedEvent();
    }

    protected void sendStoppedEvent(StoppedEvent.Reason reason, int threadId) {
        protocol.sendStoppedEvent(reason, threadId);
    }

    /**
     * The Boolean hints are boxed so a null can be passed through to the protocol unchanged.
     */
    protected void sendStoppedEvent(StoppedEvent.Reason reason, String description, int threadId, Boolean preserveFocusHint, String text, Boolean allThreadsStopped) {
        protocol.sendStoppedEvent(reason, description, threadId, preserveFocusHint, text, allThreadsStopped);
    }

    protected void sendContinuedEvent(int threadId) {
        protocol.sendContinuedEvent(threadId);
    }

    protected void sendContinuedEvent(int threadId, Boolean allThreadsContinued) {
        protocol.sendContinuedEvent(threadId, allThreadsContinued);
    }

    protected void sendBreakpointEvent(BreakpointEvent.Reason reason, Breakpoint breakpoint) {
        protocol.sendBreakpointEvent(reason, breakpoint);
    }

    protected void sendTerminatedEvent() {
        protocol.sendTerminatedEvent();
    }

    @Override
    public void disconnect(boolean debuggeeWasRunning, Boolean suspendDebuggee) {
        // Override this if you want to do something when a disconnect request is issued
    }

    @Override
    public String setExceptionBreakpoints(String[] filters) {
        // Returns null unless a subclass overrides it.
        return null;
    }

    @Override
    public void stepBack(int threadId, SteppingGranularity granularity) {

    }

    @Override
    public void reverseContinue(int threadId) {

    }

    @Override
    public void restartFrame(int stackFrameId) {

    }

    @Override
    public void goTo(int threadId, int targetId) {

    }
}
