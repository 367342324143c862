/*
 * Connects a DAP client to a DebugAdapter implementation. The base protocol is built with the port
 * and the anonymous message handler, and it passes each incoming message to that handler. The
 * handler turns the message into a typed ProtocolMessage and sends each known request type to the
 * matching DebugAdapter method. It then sends back a response built from the request and the
 * adapter's result, or an error response if handling threw. All outgoing traffic, both these
 * responses and the events built by the send methods, goes through sendMessage. The connection
 * ends either through close or when the client sends a disconnect request.
 */
package dap;

import dap.base.DebugAdapterBaseProtocol;
import dap.base.DebugAdapterProtocolMessage;
import dap.base.DebugAdapterProtocolMessageHandler;
import dap.messages.Event;
import dap.messages.ProtocolMessage;
import dap.messages.Request;
import dap.messages.Response;
import dap.messages.events.BreakpointEvent;
import dap.messages.events.ContinuedEvent;
import dap.messages.events.InitializedEvent;
import dap.messages.events.StoppedEvent;
import dap.messages.events.TerminatedEvent;
import dap.messages.requests.AttachRequest;
import dap.messages.requests.ContinueRequest;
import dap.messages.requests.DisconnectRequest;
import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.GoToRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.LaunchRequest;
import dap.messages.requests.NextRequest;
import dap.messages.requests.PauseRequest;
import dap.messages.requests.RestartFrameRequest;
import dap.messages.requests.ReverseContinueRequest;
import dap.messages.requests.ScopesRequest;
import dap.messages.requests.SetBreakpointsRequest;
import dap.messages.requests.SetExceptionBreakpoints;
import dap.messages.requests.SourceRequest;
import dap.messages.requests.StackTraceRequest;
import dap.messages.requests.StepBackRequest;
import dap.messages.requests.StepInRequest;
import dap.messages.requests.StepOutRequest;
import dap.messages.requests.ThreadsRequest;
import dap.messages.requests.VariablesRequest;
import dap.messages.responses.AttachResponse;
import dap.messages.responses.ContinueResponse;
import dap.messages.responses.DisconnectResponse;
import dap.messages.responses.ErrorResponse;
import dap.messages.responses.EvaluateResponse;
import dap.messages.responses.InitializeResponse;
import dap.messages.responses.LaunchResponse;
import dap.messages.responses.NextResponse;
import dap.messages.responses.PauseResponse;
import dap.messages.responses.RestartFrameResponse;
import dap.messages.responses.ReverseContinueResponse;
import dap.messages.responses.ScopesResponse;
import dap.messages.responses.SetBreakpointsResponse;
import dap.messages.responses.SetExceptionBreakpointsResponse;
import dap.messages.responses.SourceResponse;
import dap.messages.responses.StackTraceResponse;
import dap.messages.responses.StepBackResponse;
import dap.messages.responses.StepInResponse;
import dap.messages.responses.StepOutResponse;
import dap.messages.responses.ThreadsResponse;
import dap.messages.responses.VariablesResponse;
import dap.types.Breakpoint;
import dap.types.DebugThread;
import dap.types.EvaluateResult;
import dap.types.Message;
import dap.types.Scope;
import dap.types.SourceResult;
import dap.types.StackFrame;
import dap.types.Variable;

import java.io.IOException;

/**
 * Implements the Debug Adapter Protocol (DAP).
 */
class DebugAdapterProtocol {
    
    private static final boolean DEBUG = false;
    
    private final DebugAdapterBaseProtocol baseProtocol;
    /**
     * The constructor rejects null here, so every request branch below can call into the adapter
     * without a null check.
     */
    private final DebugAdapter debugAdapter;
    /**
     * When true, a disconnect always closes with the restart flag set, whatever the client's own
     * restart flag says; the two-argument constructor defaults it to true.
     */
    private final boolean alwaysRestart;
    
    /**
     * This instance field initializer runs before the constructor body, so the handler already
     * exists when it is passed to the base protocol at construction. As an inner class it reads
     * the enclosing debugAdapter, baseProtocol and alwaysRestart fields.
     */
    private final DebugAdapterProtocolMessageHandler messageHandler = new DebugAdapterProtocolMessageHandler() {
        @Override
        public void handleMessage(DebugAdapterProtocolMessage message) {
            // The raw message becomes a typed subclass here, and the instanceof chain below
            // depends on that subclass to pick a branch.
            ProtocolMessage protocolMessage = ProtocolMessage.from(message);
            // Only requests get an answer; responses and events from the client are just printed.
            if(protocolMessage instanceof Request) {
                try {
                    // A request type that matches none of these branches falls through, and the
                    // client gets neither a response nor an error.
                    if(protocolMessage instanceof InitializeRequest) {
                        InitializeRequest request = (InitializeRequest)protocolMessage;
                        DebugAdapter.Capabilities capabilities = debugAdapter.initialize(request);
                        sendMessage(new InitializeResponse(request, null, capabilities));
                    }
                    else if(protocolMessage instanceof DisconnectRequest) {
                        DisconnectRequest request = (DisconnectRequest)protocolMessage;
                        // The order matters: the adapter disconnects first, then the response is
                        // sent, then the connection closes. Closing earlier would drop the
                        // response. The close flag is alwaysRestart || request.isRestart(); for
                        // example, false with a restart request gives close(true).
                        debugAdapter.disconnect(request.isRestart(), request.getTerminateDebuggee());
                        sendMessage(new DisconnectResponse(request, null));
                        baseProtocol.close(alwaysRestart || request.isRestart());
                    }
                    else if(protocolMessage instanceof SetExceptionBreakpoints) {
                        SetExceptionBreakpoints request = (SetExceptionBreakpoints)protocolMessage;
                        // The string the adapter returns becomes the response's second constructor
                        // argument, where most other branches pass null.
                        String message2 = debugAdapter.setExceptionBreakpoints(request.getFilters());
                        sendMessage(new SetExceptionBreakpointsResponse(request, message2));
                    }
                    else if(protocolMessage instanceof LaunchRequest) {
                        LaunchRequest request = (LaunchRequest)protocolMessage;
                        // As with exception breakpoints, the adapter's returned string is passed
                        // into the response rather than null.
                        String message2 = debugAdapter.launch(request.isNoDebug(), request.getArguments());
                        sendMessage(new LaunchResponse(request, message2));
                    }
                    else if(protocolMessage instanceof ThreadsRequest) {
                        ThreadsRequest request = (ThreadsRequest)protocolMessage;
                        DebugThread[] threads = debugAdapter.getThreads();
                        sendMessage(new ThreadsResponse(request, null, threads));
                    }
                    else if(protocolMessage instanceof SetBreakpointsRequest) {
                        SetBreakpointsRequest request = (SetBreakpointsRequest)protocolMessage;
                        // The source, breakpoint list, lines and sourceModified flag are forwarded
                        // unchanged, and the adapter's array becomes the response body.
                        Breakpoint[] breakpoints = debugAdapter.setBreakpoints(
                            request.getSource(), request.getBreakpoints(), request.getLines(), request.isSourceModified());
                        sendMessage(new SetBreakpointsResponse(request, null, breakpoints));
                    }
                    else if(protocolMessage instanceof ContinueRequest) {
                        ContinueRequest request = (ContinueRequest)protocolMessage;
                        // The adapter's boolean result is carried in the ContinueResponse.
                        boolean resume = debugAdapter.resume(request.getThreadId());
                        sendMessage(new ContinueResponse(request, null, resume));
                    }
                    else if(protocolMessage instanceof PauseRequest) {
                        PauseRequest request = (PauseRequest)protocolMessage;
                        debugAdapter.pause(request.getThreadId());
                        sendMessage(new PauseResponse(request, null));
                    }
                    else if(protocolMessage instanceof NextRequest) {
                        NextRequest request = (NextRequest)protocolMessage;
                        debugAdapter.next(request.getThreadId(), request.getGranularity());
                        sendMessage(new NextResponse(request, null));
                    }
                    else if(protocolMessage instanceof StepInRequest) {
                        StepInRequest request = (StepInRequest)protocolMessage;
                        debugAdapter.stepIn(request.getThreadId(), request.getGranularity());
                        sendMessage(new StepInResponse(request, null));
                    }
                    else if(protocolMessage instanceof StepOutRequest) {
                        StepOutRequest request = (StepOutRequest)protocolMessage;
                        debugAdapter.stepOut(request.getThreadId(), request.getGranularity());
                        sendMessage(new StepOutResponse(request, null));
                    }
                    else if(protocolMessage instanceof StepBackRequest) {
                        StepBackRequest request = (StepBackRequest)protocolMessage;
                        debugAdapter.stepBack(request.getThreadId(), request.getGranularity());
                        sendMessage(new StepBackResponse(request, null));
                    }
                    else if(protocolMessage instanceof ReverseContinueRequest) {
                        ReverseContinueRequest request = (ReverseContinueRequest)protocolMessage;
                        debugAdapter.reverseContinue(request.getThreadId());
                        sendMessage(new ReverseContinueResponse(request, null));
                    }
                    else if(protocolMessage instanceof RestartFrameRequest) {
                        RestartFrameRequest request = (RestartFrameRequest)protocolMessage;
                        debugAdapter.restartFrame(request.getFrameId());
                        sendMessage(new RestartFrameResponse(request, null));
                    }
                    else if(protocolMessage instanceof GoToRequest) {
                        GoToRequest request = (GoToRequest)protocolMessage;
                        debugAdapter.goTo(request.getThreadId(), request.getTargetId());
                        sendMessage(new RestartFrameResponse(request, null));
                    }
                    else if(protocolMessage instanceof StackTraceRequest) {
                        StackTraceRequest request = (StackTraceRequest)protocolMessage;
                        // The start frame, levels and format are forwarded as given, so any paging
                        // or limiting of the stack is left to the adapter.
                        StackFrame[] stackFrames = debugAdapter.getStackFrames(
                            request.getThreadId(), request.getStartFrame(), request.getLevels(), request.getStackFrameFormat());
                        sendMessage(new StackTraceResponse(request, null, stackFrames));
                    }
                    else if(protocolMessage instanceof ScopesRequest) {
                        ScopesRequest request = (ScopesRequest)protocolMessage;
                        Scope[] scopes = debugAdapter.getScopes(request.getFrameId());
                        sendMessage(new ScopesResponse(request, null, scopes));
                    }
                    else if(protocolMessage instanceof VariablesRequest) {
                        VariablesRequest request = (VariablesRequest)protocolMessage;
                        // The reference, filter, start, count and format go straight to the
                        // adapter, which decides which slice of variables to return.
                        Variable[] variables = debugAdapter.getVariables(
                            request.getVariablesReference(), request.getFilter(), request.getStart(), request.getCount(), request.getFormat());
                        sendMessage(new VariablesResponse(request, null, variables));
                    }
                    else if(protocolMessage instanceof AttachRequest) {
                        AttachRequest request = (AttachRequest)protocolMessage;
                        debugAdapter.attach(request.getArguments());
                        sendMessage(new AttachResponse(request, null));
                    }
                    else if(protocolMessage instanceof SourceRequest) {
                        SourceRequest request = (SourceRequest)protocolMessage;
                        SourceResult source = debugAdapter.getSource(request.getSource(), request.getSourceReference());
                        sendMessage(new SourceResponse(request, null, source));
                    }
                    else if(protocolMessage instanceof EvaluateRequest) {
                        EvaluateRequest request = (EvaluateRequest)protocolMessage;
                        // The expression is evaluated in the given frame and context, and the
                        // adapter's result object becomes the response body.
                        EvaluateResult result = debugAdapter.evaluate(
                            request.getExpression(), request.getFrameId(), request.getContext(), request.getFormat());
                        sendMessage(new EvaluateResponse(request, null, result));
                    }
                }
                catch(Exception e) {
                    // Any exception thrown while handling the request, by the adapter or while
                    // building or sending the response, becomes an error response tied to the
                    // request. The cast holds because this catch only sits in the Request branch.
                    // For example, a LaunchRequest failing with an IOException whose message is
                    // "refused" yields "Error handling request LaunchRequest: IOException :
                    // refused". A null message drops the trailing " : ..." part.
                    sendMessage(
                        new ErrorResponse((Request)protocolMessage, "exception", new Message(1,
                            "Error handling request " + protocolMessage.getClass().getSimpleName() + ": " + e.getClass().getSimpleName()
                                + (e.getLocalizedMessage() != null? (" : " + e.getLocalizedMessage()) : ""), true)));
                    // The stack trace is printed as well, so the failure also shows up locally
                    // beyond the text sent to the client.
                    e.printStackTrace();
                }
            }
            else if(protocolMessage instanceof Response) {
                // Responses from the client are not matched to any pending request; they are only
                // logged.
                System.out.println("Response received: " + protocolMessage);
            }
            else if(protocolMessage instanceof Event) {
                System.out.println("Event received: " + protocolMessage);
            }
        }
    };

    /**
     * @param port The port used for the DAP client connection.
     * @param debugAdapter Implements the debugger functionality (without having to know the DAP messages).
     */
    public DebugAdapterProtocol(int port, DebugAdapter debugAdapter) throws IOException {
        // Delegates with alwaysRestart set to true, so a client disconnect always closes with
        // restart.
        this(port, debugAdapter, true);
    }

    /**
     * @param port The port used for the DAP client connection.
     * @param debugAdapter Implements the debugger functionality (without having to know the DAP messages).
     * @param alwaysRestart If <tt>true</tt>, the connection is closed with restart whenever the DAP client disconnects.
     */
    public DebugAdapterProtocol(int port, DebugAdapter debugAdapter, boolean alwaysRestart) throws IOException {
        // The adapter is checked before the base protocol is built, so an invalid argument fails
        // before any connection object exists.
        if(debugAdapter == null)
            throw new IllegalArgumentException("debugAdapter must not be null");
        this.baseProtocol = new DebugAdapterBaseProtocol(port, messageHandler);
        this.debugAdapter = debugAdapter;
        this.alwaysRestart = alwaysRestart;
    }

    /**
     * Closes with restart false, unlike the disconnect path, which may pass true.
     */
    void close() {
        baseProtocol.close(false);
    }
    
    /**
     * Send a message to the DAP client.
     */
    void sendMessage(ProtocolMessage message) {
        // Every outgoing response and event passes through this single method to the base
        // protocol.
        baseProtocol.sendMessage(message);
    }
    
    /**
     * @see dap.messages.events.InitializedEvent
     */
    void sendInitializedEvent() {
        // The event is built with no arguments; the adapter decides when to send it.
        sendMessage(new InitializedEvent());
    }
    
    /**
     * @see dap.messages.events.StoppedEvent
     */
    void sendStoppedEvent(StoppedEvent.Reason reason, int threadId) {
        // A short form with only the stop reason and thread; the overload below also sets the
        // optional fields.
        sendMessage(new StoppedEvent(reason, threadId));
    }
    
    /**
     * @see dap.messages.events.StoppedEvent
     */
    void sendStoppedEvent(
        StoppedEvent.Reason reason, String description, int threadId, Boolean preserveFocusHint, String text, Boolean allThreadsStopped)
    {
        // The optional fields are boxed Booleans and Strings, so callers can pass null for any of
        // them.
        sendMessage(new StoppedEvent(reason, description, threadId, preserveFocusHint, text, allThreadsStopped));
    }
    
    /**
     * @see dap.messages.events.ContinuedEvent
     */
    void sendContinuedEvent(int threadId) {
        // Reports that only the given thread id resumed, with no all-threads flag.
        sendMessage(new ContinuedEvent(threadId));
    }
    
    /**
     * @see dap.messages.events.ContinuedEvent
     */
    void sendContinuedEvent(int threadId, Boolean allThreadsContinued) {
        // The boxed allThreadsContinued may be null when the adapter has nothing to say about the
        // other threads.
        sendMessage(new ContinuedEvent(threadId, allThreadsContinued));
    }
    
    /**
     * @see dap.messages.events.BreakpointEvent
     */
    void sendBreakpointEvent(BreakpointEvent.Reason reason, Breakpoint breakpoint) {
        // The reason and the breakpoint are passed straight into the event.
        sendMessage(new BreakpointEvent(reason, breakpoint));
    }
    
    /**
     * @see dap.messages.events.TerminatedEvent
     */
    void sendTerminatedEvent() {
        // The event is built with no arguments and does not close the connection.
        sendMessage(new TerminatedEvent());
    }

}
