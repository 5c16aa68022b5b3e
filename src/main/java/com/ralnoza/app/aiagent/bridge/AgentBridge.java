package com.ralnoza.app.aiagent.bridge;

import java.util.List;

import org.json.JSONObject;

/**
 * Executor-adapter interface. The model stages a draft through
 * {@link #executeTool}, and the ledger commit path is {@link #approveAndPost}.
 * The activity supplies the concrete implementation.
 */
public interface AgentBridge {

    /**
     * Execute a tool by logical id with the model-compiled args.
     *
     * @return a JSON object describing the outcome; a staged draft carries a
     *         {@code "draftId"} and a {@code "summary"}.
     */
    JSONObject executeTool(String toolId, JSONObject args);

    /**
     * Approve the staged draft identified by {@code draftId}. Returns the commit
     * result or an error object.
     */
    JSONObject approveAndPost(String draftId);

    /**
     * Discard the staged draft identified by {@code draftId}. Returns the result
     * or an error object.
     */
    JSONObject discardDraft(String draftId);

    /**
     * The display lines describing one staged draft.
     */
    List<String> describeDraft(String draftId);
}
