/*
 * Answers the initialize request by turning the adapter's capabilities into the body JSON. getBody
 * asks the Capabilities object for each boolean flag and writes it under its fixed protocol key.
 * It then adds the completion trigger characters and the checksum algorithms as arrays, but only
 * when their getters return non-null. Nothing is read at construction; every getBody call reads
 * the capabilities again.
 */
package dap.messages.responses;

import dap.DebugAdapter;
import dap.messages.Request;
import dap.messages.Response;
import dap.types.Checksum;

import json.JSONArray;
import json.JSONObject;

/**
 * Tells the client which features the adapter supports.
 */
public class InitializeResponse extends Response {
	/**
	 * Must be non-null: the constructor stores it unchecked and getBody calls it at once, so a
	 * null fails there rather than here.
	 */
	private final DebugAdapter.Capabilities capabilities;
	
	public InitializeResponse(Request request, String message, DebugAdapter.Capabilities capabilities) {
		super(request, message);
		this.capabilities = capabilities;
	}
	
	/**
	 * Each flag is written under the name of its method; the two lists are left out when null.
	 */
	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		// The client reads these keys by exact name, so each string must stay spelled as the
		// protocol spells it, even where it differs from its neighbours, as
		// supportTerminateDebuggee does.
		body.put("supportsConfigurationDoneRequest", capabilities.supportsConfigurationDoneRequest());
		body.put("supportsFunctionBreakpoints", capabilities.supportsFunctionBreakpoints());
		body.put("supportsConditionalBreakpoints", capabilities.supportsConditionalBreakpoints());
		body.put("supportsHitConditionalBreakpoints", capabilities.supportsHitConditionalBreakpoints());
		body.put("supportsEvaluateForHovers", capabilities.supportsEvaluateForHovers());
		body.put("supportsStepBack", capabilities.supportsStepBack());
		body.put("supportsSetVariable", capabilities.supportsSetVariable());
		body.put("supportsRestartFrame", capabilities.supportsRestartFrame());
		body.put("supportsGotoTargetsRequest", capabilities.supportsGotoTargetsRequest());
		body.put("supportsStepInTargetsRequest", capabilities.supportsStepInTargetsRequest());
		body.put("supportsCompletionsRequest", capabilities.supportsCompletionsRequest());
		body.put("supportsModulesRequest", capabilities.supportsModulesRequest());
		body.put("supportsRestartRequest", capabilities.supportsRestartRequest());
		body.put("supportsExceptionOptions", capabilities.supportsExceptionOptions());
		body.put("supportsValueFormattingOptions", capabilities.supportsValueFormattingOptions());
		body.put("supportsExceptionInfoRequest", capabilities.supportsExceptionInfoRequest());
		body.put("supportTerminateDebuggee", capabilities.supportTerminateDebuggee());
		body.put("supportsDelayedStackTraceLoading", capabilities.supportsDelayedStackTraceLoading());
		body.put("supportsLoadedSourcesRequest", capabilities.supportsLoadedSourcesRequest());
		body.put("supportsLogPoints", capabilities.supportsLogPoints());
		body.put("supportsTerminateThreadsRequest", capabilities.supportsTerminateThreadsRequest());
		body.put("supportsSetExpression", capabilities.supportsSetExpression());
		body.put("supportsTerminateRequest", capabilities.supportsTerminateRequest());
		body.put("supportsDataBreakpoints", capabilities.supportsDataBreakpoints());
		body.put("supportsReadMemoryRequest", capabilities.supportsReadMemoryRequest());
		body.put("supportsDisassembleRequest", capabilities.supportsDisassembleRequest());
		body.put("supportsCancelRequest", capabilities.supportsCancelRequest());
		body.put("supportsBreakpointLocationsRequest", capabilities.supportsBreakpointLocationsRequest());
		body.put("supportsClipboardContext", capabilities.supportsClipboardContext());
		body.put("supportsSteppingGranularity", capabilities.supportsSteppingGranularity());
		body.put("supportsInstructionBreakpoints", capabilities.supportsInstructionBreakpoints());
		// A null array leaves the key out entirely, while an empty array still writes an empty
		// list; the characters keep their array order.
		String[] triggerCharacters = capabilities.getCompletionTriggerCharacters();
		if(triggerCharacters != null) {
			JSONArray array = new JSONArray();
			for(String c : triggerCharacters) array.add(c);
			body.put("completionTriggerCharacters", array);
		}
		Checksum.ChecksumAlgorithm[] algorithms = capabilities.getSupportedChecksumAlgorithms();
		if(algorithms != null) {
			JSONArray array = new JSONArray();
			// The protocol spells the algorithms MD5, SHA1, SHA256 and timestamp.
			for(Checksum.ChecksumAlgorithm a : algorithms) {
				// Other constants are written by their enum name, so SHA256 gives "SHA256". A new
				// constant whose protocol spelling differs from its name needs its own case here,
				// as TIMESTAMP has.
				array.add(a == Checksum.ChecksumAlgorithm.TIMESTAMP ? "timestamp" : a.toString());
			}
			body.put("supportedChecksumAlgorithms", array);
		}
		return body;
	}
}
