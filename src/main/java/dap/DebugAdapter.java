package dap;

import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.VariablesRequest;
import dap.types.Breakpoint;
import dap.types.Checksum;
import dap.types.DebugThread;
import dap.types.EvaluateResult;
import dap.types.Scope;
import dap.types.Source;
import dap.types.SourceBreakpoint;
import dap.types.SourceResult;
import dap.types.StackFrame;
import dap.types.StackFrameFormat;
import dap.types.SteppingGranularity;
import dap.types.ValueFormat;
import dap.types.Variable;

import java.util.Map;

/**
 * Requests from a debug client that an adapter must handle; each method stands for one protocol
 * request.
 */
public interface DebugAdapter {
    /**
     * The capabilities returned here tell the client which optional requests it may send.
     */
    Capabilities initialize(InitializeRequest initializeRequest);

    /**
     * The filters name the exception breakpoints the client wants on; the result is the adapter's
     * reply text.
     */
    String setExceptionBreakpoints(String[] filters);

    /**
     * suspendDebuggee may be null when the client does not give it.
     */
    void disconnect(boolean debuggeeWasRunning, Boolean suspendDebuggee);

    /**
     * Launches the debugger session.
     * @param noDebug         If true, the launch request should launch the program without enabling debugging.
     * @param customProperties Object containing custom launch properties. Most of the time the field is empty.
     * @return The system id of the debugged application.
     */
    String launch(boolean noDebug, Map<String, String> customProperties);

    /**
     * Attaches to an application that is already running, rather than starting one.
     */
    void attach(Map<String, String> customProperties);

    /**
     * Returns the threads the client can pause, step and inspect.
     */
    DebugThread[] getThreads();

    /*
     * Clears existing breakpoints for the given 'source' and sets the given 'breakpoints'.
     * If the given list of breakpoints is empty, all breakpoints for the source are removed.
     *
     * The array of the returned breakpoints must preserve the order of the breakpoints given
     * in the breakpoints argument. I.e. the returned breakpoints[i] must correlate to
     * breakpoints[i].
     */
    Breakpoint[] setBreakpoints(Source source, SourceBreakpoint[] breakpoints, int[] breakpointIds, boolean sourceModified);

    /**
     * Resumes the debugged application.
     * @param threadId Continues the given thread. Can be ignored depending on capabilities.
     * @return true if all threads were continued.
     */
    boolean resume(int threadId);

    /**
     * Asks the given thread to stop; the stop itself is reported with a stopped event.
     */
    void pause(int threadId);

    /**
     * Interpreter should step over a line of code.
     * @param threadId    Interpreter should step over a line of code for this thread.
     * @param granularity Stepping granularity. Can be ignored depending on capabilities.
     */
    void next(int threadId, SteppingGranularity granularity);

    /**
     * Steps into the call on the current line for the given thread.
     */
    void stepIn(int threadId, SteppingGranularity style);

    /**
     * Runs until the current function returns on the given thread.
     */
    void stepOut(int threadId, SteppingGranularity style);

    /**
     * Optional: stepBack, reverseContinue, restartFrame and goTo are called only if the matching
     * capability is reported.
     */
    void stepBack(int threadId, SteppingGranularity style);

    void reverseContinue(int threadId);

    void restartFrame(int stackFrameId);

    void goTo(int threadId, int targetId);

    /**
     * Fetches the stack frame of a suspended thread.
     * @param threadId       Fetches frames for the given thread.
     * @param startFrame     First frame to return. If omitted starts at frame 0.
     * @param numberOfFrames Max number of frames to return.
     * @param format         Describes the format of a stack frame.
     * @return the stackframes for a suspended thread
     */
    StackFrame[] getStackFrames(int threadId, int startFrame, int numberOfFrames, StackFrameFormat format);

    /**
     * Returns the scopes for a suspended stack frame.
     * @param frameId The id of the stack frame.
     * @return all the scopes
     */
    Scope[] getScopes(int frameId);

    /**
     * Returns variables for the given variablesReference.
     * @param variablesReference The variablesReference that identifies a variable container (i.e. scope, local
     *                           variables, global variables, etc.) This can be obtained via a scope.
     * @param filter             Optional filter to limit the child variables to either named or indexed.
     *                           If omitted, both types are fetched.
     * @param start              The index of the first variable to return; if omitted, children start at 0.
     * @param count              The number of variables to return. If omitted or 0, all children are retrieved.
     * @return the requested variables
     */
    Variable[] getVariables(int variablesReference, VariablesRequest.Filter filter, int start, int count, ValueFormat format);

    /**
     * Retrieves the source code of the application.
     * @param source          The source object to be retrieved. If this is null frontend will send sourceReference
     * @param sourceReference The reference that identifies a source code container.
     *                        This can be obtained via a StackFrame.
     * @return the source
     */
    SourceResult getSource(Source source, int sourceReference);

    /**
     * Evaluates an expression in the context of the given frame, with the context telling where
     * the request came from, such as a hover.
     */
    EvaluateResult evaluate(String expression, int frameId, EvaluateRequest.Context context, ValueFormat format);


    /**
     * Feature flags sent back to the client after initialize; anything reported false is not
     * requested by the client.
     */
    interface Capabilities {
        /**
         * If true the initialize request MUST wait for the DebugAdapter to send a initialized event,
         * to signal that the threads and sources are ready; only then can configuration-requests
         * be received.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsConfigurationDoneRequest();

        /**
         * If true the adapter supports function breakpoints.
         */
        boolean supportsFunctionBreakpoints();

        /**
         * If true the adapter supports conditional breakpoints.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsConditionalBreakpoints();

        /**
         * If true the adapter supports breakpoints that break execution after a specified number of hits.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsHitConditionalBreakpoints();

        /**
         * If true the adapter supports a (side effect free) evaluate request for data hovers.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsEvaluateForHovers();

        /**
         * If true the adapter supports stepping back via the stepBack and reverseContinue requests.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsStepBack();

        /**
         * If true the adapter supports setting a variable to a value.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsSetVariable();

        /**
         * If true the adapter supports restarting a frame.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsRestartFrame();

        /**
         * If true the adapter supports the gotoTargets request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsGotoTargetsRequest();

        /**
         * If true the adapter supports the stepInTargets request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsStepInTargetsRequest();

        /**
         * If true the adapter supports the completions request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsCompletionsRequest();

        /**
         * The set of characters that should trigger completion in a REPL. If not specified, the UI should assume
         * the '.' character.
         * @return Returns completion triggers
         */
        String[] getCompletionTriggerCharacters();

        /**
         * If true the adapter supports the modules request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsModulesRequest();

        /**
         * Checksum algorithms supported by the debug adapter.
         * @return List of the checksumalgorithms supported
         */
        Checksum.ChecksumAlgorithm[] getSupportedChecksumAlgorithms();

        /**
         * If true the adapter supports the restart request.
         * In this case a client should not implement `restart` by terminating and relaunching the adapter
         * but by calling the RestartRequest.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsRestartRequest();

        /**
         * If true the adapter supports 'exceptionOptions' on the setExceptionBreakpoints request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsExceptionOptions();

        /**
         * If true the adapter supports a 'format' attribute on the stackTraceRequest, variablesRequest,
         * and evaluateRequest.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsValueFormattingOptions();

        /**
         * If true the adapter supports the exceptionInfo request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsExceptionInfoRequest();

        /**
         * If true the adapter supports the 'terminateDebuggee' attribute on the disconnect request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportTerminateDebuggee();
        /**
         * If true the adapter supports delayed loading of stacktraces frames using the
         * stackTrace request with startFrame and levels arguments.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsDelayedStackTraceLoading();

        /**
         * If true the adapter supports returning the loaded sources in the loadedSources-request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsLoadedSourcesRequest();

        /**
         * If true the adapter supports logpoints by interpreting the 'logMessage' attribute of the SourceBreakpoint.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsLogPoints();

        /**
         * If true the adapter supports the terminateThreads request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsTerminateThreadsRequest();

        /**
         * If true the adapter supports the SetExpression-request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsSetExpression();

        /**
         * If true the adapter supports the TerminateRequest. If this is the case the DebugAdapter needs to have a
         * way to terminate the debugged application within the DebugAdapter itself.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsTerminateRequest();

        /**
         * If true the adapter supports data breakpoints.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsDataBreakpoints();

        /**
         * If true the adapter supports the readMemoryRequest.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsReadMemoryRequest();

        /**
         * If true the adapter supports the disassembleRequest.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsDisassembleRequest();

        /**
         * If true the adapter supports the CancelRequest.
         * The CancelRequest is intended for cases where a long running requests should be cancelled before it has
         * finished. See CancelRequest for more details.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsCancelRequest();

        /**
         * If true the adapter supports the breakpointLocations request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsBreakpointLocationsRequest();

        /**
         * If true the adapter handles the `clipboard` context on the evaluate request.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsClipboardContext();

        /**
         * The debug adapter supports stepping granularities (argument `granularity`) for stepping requests.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsSteppingGranularity();

        /**
         * The debug adapter supports adding breakpoints based on instruction references.
         * @return Indicates whether or not this feature is supported.
         */
        boolean supportsInstructionBreakpoints();
    }

    /**
     * Gives a default of false for every flag and null for the trigger characters and checksum
     * algorithms, so a subclass only overrides the features it supports.
     */
    public abstract class AbstractCapabilities implements Capabilities {
        @Override
        public boolean supportsConfigurationDoneRequest() {
            return false;
        }

        @Override
        public boolean supportsFunctionBreakpoints() {
            return false;
        }

        @Override
        public boolean supportsConditionalBreakpoints() {
            return false;
        }

        @Override
        public boolean supportsHitConditionalBreakpoints() {
            return false;
        }

        @Override
        public boolean supportsEvaluateForHovers() {
            return false;
        }

        @Override
        public boolean supportsStepBack() {
            return false;
        }

        @Override
        public boolean supportsSetVariable() {
            return false;
        }

        @Override
        public boolean supportsRestartFrame() {
            return false;
        }

        @Override
        public boolean supportsGotoTargetsRequest() {
            return false;
        }

        @Override
        public boolean supportsStepInTargetsRequest() {
            return false;
        }

        @Override
        public boolean supportsCompletionsRequest() {
            return false;
        }

        @Override
        public String[] getCompletionTriggerCharacters() {
            // Null means no trigger characters are given, and the client falls back to the '.'
            // character described for this capability.
            return null;
        }

        @Override
        public boolean supportsModulesRequest() {
            return false;
        }

        @Override
        public Checksum.ChecksumAlgorithm[] getSupportedChecksumAlgorithms() {
            // Null means no checksum algorithms are reported.
            return null;
        }

        @Override
        public boolean supportsRestartRequest() {
            return false;
        }

        @Override
        public boolean supportsExceptionOptions() {
            return false;
        }

        @Override
        public boolean supportsValueFormattingOptions() {
            return false;
        }

        @Override
        public boolean supportsExceptionInfoRequest() {
            return false;
        }

        @Override
        public boolean supportTerminateDebuggee() {
            return false;
        }

        @Override
        public boolean supportsDelayedStackTraceLoading() {
            return false;
        }

        @Override
        public boolean supportsLoadedSourcesRequest() {
            return false;
        }

        @Override
        public boolean supportsLogPoints() {
            return false;
        }

        @Override
        public boolean supportsTerminateThreadsRequest() {
            return false;
        }

        @Override
        public boolean supportsSetExpression() {
            return false;
        }

        @Override
        public boolean supportsTerminateRequest() {
            return false;
        }

        @Override
        public boolean supportsDataBreakpoints() {
            return false;
        }

        @Override
        public boolean supportsReadMemoryRequest() {
            return false;
        }

        @Override
        public boolean supportsDisassembleRequest() {
            return false;
        }

        @Override
        public boolean supportsCancelRequest() {
            return false;
        }

        @Override
        public boolean supportsBreakpointLocationsRequest() {
            return false;
        }

        @Override
        public boolean supportsClipboardContext() {
            return false;
        }

        @Override
        public boolean supportsSteppingGranularity() {
            return false;
        }

        @Override
        public boolean supportsInstructionBreakpoints() {
            return false;
        }


    }
}
