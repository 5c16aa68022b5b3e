package com.ralnoza.app;

import android.content.Context;

/**
 * Write gate for the read-only mode of a forced update ("View my data"): while UpdateState says
 * read-only, every database write is refused. appSettings (and a null table name) stay writable.
 */
public final class UpdateGuard {
    private UpdateGuard() {}

    public static void enforceDbWrite(Context ctx, String table) {
        if (table == null || table.equals("appSettings")) return;
        if (UpdateState.isReadOnly(ctx)) throw new IllegalStateException(Str.t("update.readonly.blocked"));
    }
}
