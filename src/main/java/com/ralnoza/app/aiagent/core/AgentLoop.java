package com.ralnoza.app.aiagent.core;

import com.ralnoza.app.Str;
import com.ralnoza.app.aiagent.bridge.AgentBridge;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tool-execution loop: send the conversation, and while the assistant
 * returns tool calls, route each to {@link ToolAdapter} (or the
 * {@link LibraryHandler} for {@code libraryExtract}), feed the results back,
 * and re-send. On a reply with NO tool calls, surface the assistant's text and
 * stop.
 *
 * Bounded: at most {@link #MAX_STEPS} round-trips per user turn, after which a
 * STEP_BUDGET error is reported.
 *
 * The conversation is plain JSON ({role, text}, {role "assistant", toolCalls}
 * and {role "tool", toolResults}) so it survives
 * {@link AgentMemory#trimConversation(JSONArray)}. UI updates are delivered
 * through {@link Listener}.
 */
public class AgentLoop {

    /** Maximum tool round-trips per user turn. */
    public static final int MAX_STEPS = 8;

    /** Callbacks the Activity wires to the UI. */
    public interface Listener {
        /** The assistant produced a final text reply for this turn. */
        void onAssistantText(String text, String provider, String model);
        /**
         * A tool result carried a draftId. {@code result} is the full tool
         * result.
         */
        void onDraftCreated(String draftId, String toolId, String summary, JSONObject result);
        /**
         * A libraryExtract result with a non-empty {@code items} array. Fired in
         * addition to the normal {@code toolResults} feedback to the model.
         */
        void onLibraryExtract(JSONObject result);
        /** The turn failed. */
        void onError(AgentClient.AgentException e);
    }

    /**
     * Handles the agent-invoked {@code libraryExtract} tool. A thrown
     * UNAUTHENTICATED error stops the turn; any other thrown error, or a
     * {@code null} result, is handed back to the model as
     * {@code {error: "FETCH_FAILED"}}.
     */
    public interface LibraryHandler {
        org.json.JSONObject extract(String url) throws AgentClient.AgentException;
    }

    private final AgentClient.Transport transport;
    private final AgentBridge bridge;
    private final Listener listener;
    private LibraryHandler libraryHandler;

    /** The accumulated conversation for this session. */
    private JSONArray conversation = new JSONArray();
    /**
     * Sent with every request. setTaskClass(null) or "" makes the transport omit the key.
     */
    private String taskClass = "brain";
    private String sessionContext = "";

    public AgentLoop(AgentClient.Transport transport, AgentBridge bridge, Listener listener) {
        this.transport = transport;
        this.bridge = bridge;
        this.listener = listener;
    }

    public void setTaskClass(String taskClass) {
        this.taskClass = taskClass;
    }

    /**
     * The session stamp. It is NOT appended to the {@code conversation};
     * instead {@link #snapshot()} returns a COPY carrying the stamp on the first
     * user turn.
     */
    public void setSessionContext(String ctx) {
        // Null is stored as "", which disables stamping in snapshot().
        this.sessionContext = ctx == null ? "" : ctx;
    }

    public void restoreConversation(JSONArray saved) {
        this.conversation = AgentMemory.trimConversation(saved);
    }

    public void resetConversation() {
        this.conversation = new JSONArray();
    }

    /**
     * Inject the {@code libraryExtract} handler. When set, the loop intercepts the
     * {@code libraryExtract} tool call and services it via the handler instead of
     * routing to {@link ToolAdapter}.
     */
    public void setLibraryHandler(LibraryHandler handler) {
        this.libraryHandler = handler;
    }

    /**
     * Returns the live array, not a copy. Changes made by the caller show up in the next request.
     */
    public JSONArray conversation() {
        return conversation;
    }

    /**
     * Append the user's text, re-send, and run the tool loop to completion. Returns
     * true if a final reply was delivered.
     */
    public boolean sendUserText(String text) {
        // The user entry is stored before any request. It stays in the conversation when the turn
        // fails, so the next send repeats it.
        put(conversation, entry("user", text));
        int step = 0;
        // Each pass makes one request. If the model keeps asking for tools, 8 requests are made
        // and the results of the 8th round are stored but never sent; the turn then ends with
        // STEP_BUDGET.
        while (step < MAX_STEPS) {
            AgentClient.Response resp;
            try {
                // snapshot() carries the current stamp WITHOUT mutating the
                // stored conversation.
                resp = transport.turn(snapshot(), taskClass);
            } catch (AgentClient.AgentException e) {
                listener.onError(e);
                return false;
            }
            // A null response from the transport is reported as SERVER, the same as a bad reply.
            if (resp == null) {
                listener.onError(new AgentClient.AgentException(AgentClient.Kind.SERVER,
                        Str.t("aiagent.err.server")));
                return false;
            }
            if (!resp.hasToolCalls()) {
                // Final assistant reply for this turn.
                put(conversation, entry("assistant", resp.text == null ? "" : resp.text));
                listener.onAssistantText(resp.text == null ? "" : resp.text,
                        resp.provider, resp.model);
                return true;
            }
            // The model asked for tool calls: echo the assistant turn, run each
            // tool, then feed results back and loop.
            try {
                JSONObject assistant = new JSONObject();
                assistant.put("role", "assistant");
                JSONArray callsJson = new JSONArray();
                for (AgentClient.ToolCall tc : resp.toolCalls) {
                    JSONObject c = new JSONObject();
                    c.put("name", tc.name);
                    c.put("args", tc.args == null ? new JSONObject() : tc.args);
                    callsJson.put(c);
                }
                assistant.put("toolCalls", callsJson);

                JSONArray toolResults = new JSONArray();
                for (AgentClient.ToolCall tc : resp.toolCalls) {
                    JSONObject result;
                    // With no handler set, a "libraryExtract" call goes to ToolAdapter like any
                    // other tool.
                    if ("libraryExtract".equals(tc.name) && libraryHandler != null) {
                        // Brochure extraction is routed to the LibraryHandler,
                        // NOT ToolAdapter. An UNAUTHENTICATED throw stops the turn.
                        String url = tc.args == null ? "" : tc.args.optString("url", "");
                        try {
                            result = libraryHandler.extract(url);
                        } catch (AgentClient.AgentException e) {
                            // Returns before the tool turn is appended. Results from earlier calls
                            // in this batch are not stored.
                            if (e.kind == AgentClient.Kind.UNAUTHENTICATED) {
                                listener.onError(e);
                                return false;
                            }
                            // Any other failure becomes the FETCH_FAILED envelope.
                            result = new JSONObject();
                            result.put("error", "FETCH_FAILED");
                            result.put("hint", "The brochure could not be fetched. "
                                    + "Tell the user in simple Urdu and ask them to check "
                                    + "the link and the internet.");
                        }
                        if (result == null) {
                            result = new JSONObject();
                            result.put("error", "FETCH_FAILED");
                        }
                        // Only a non-empty extract is handed to the UI.
                        JSONArray extractedItems = result.optJSONArray("items");
                        if (extractedItems != null && extractedItems.length() > 0) {
                            listener.onLibraryExtract(result);
                        }
                    } else {
                        result = ToolAdapter.execute(bridge, tc.name,
                                tc.args == null ? new JSONObject() : tc.args);
                    }
                    // Covers both routes: a null from ToolAdapter becomes {error:"tool-failed"}.
                    if (result == null) {
                        result = new JSONObject();
                        result.put("error", "tool-failed");
                    }
                    JSONObject tr = new JSONObject();
                    tr.put("name", tc.name);
                    tr.put("result", result);
                    toolResults.put(tr);

                    // A draftId in the result means a draft was staged.
                    String draftId = result.optString("draftId", "");
                    if (!draftId.isEmpty()) {
                        listener.onDraftCreated(draftId,
                                result.optString("toolId", tc.name),
                                result.optString("summary", ""),
                                result);
                    }
                }
                JSONObject feedback = new JSONObject();
                feedback.put("role", "tool");
                feedback.put("toolResults", toolResults);
                // The assistant's calls are stored together with their results, so the next
                // request shows calls followed by their results, in call order. A failed batch
                // stores neither.
                conversation.put(assistant);
                conversation.put(feedback);
            } catch (Exception e) {
                listener.onError(new AgentClient.AgentException(AgentClient.Kind.SERVER,
                        Str.t("aiagent.err.server")));
                return false;
            }
            step++;
        }
        listener.onError(new AgentClient.AgentException(AgentClient.Kind.STEP_BUDGET,
                Str.t("aiagent.err.budget")));
        return false;
    }

    private static JSONObject entry(String role, String text) {
        JSONObject o = new JSONObject();
        try {
            o.put("role", role);
            o.put("text", text == null ? "" : text);
        } catch (Exception ignore) {
            // o stays best-effort
        }
        return o;
    }

    private static void put(JSONArray a, JSONObject o) {
        try {
            a.put(o);
        } catch (Exception ignore) {
            // best-effort
        }
    }

    /**
     * A transport-ready COPY of the conversation with the current stamp prepended
     * to the FIRST user turn (if a stamp is set). The stamp is never written into
     * {@link #conversation}.
     */
    private JSONArray snapshot() {
        JSONArray copy;
        try {
            // The copy is made by serialising and reparsing, so stamping it cannot touch the
            // stored entries. If that fails, the live array is sent without the stamp.
            copy = new JSONArray(conversation.toString());
        } catch (Exception e) {
            return conversation; // fall back to the live array
        }
        // Example: stamp "S" with user turns "hi" then "ok" sends "S\nhi" then "ok". Only the
        // first user turn is stamped, however long the conversation grows.
        if (!sessionContext.isEmpty()) {
            // Find the first user message and prepend the stamp to it.
            for (int i = 0; i < copy.length(); i++) {
                JSONObject o = copy.optJSONObject(i);
                if (o == null) {
                    continue;
                }
                if ("user".equals(o.optString("role", ""))) {
                    try {
                        o.put("text", sessionContext + "\n" + o.optString("text", ""));
                    } catch (Exception ignore) {
                        // best-effort
                    }
                    break;
                }
            }
        }
        return copy;
    }
}
