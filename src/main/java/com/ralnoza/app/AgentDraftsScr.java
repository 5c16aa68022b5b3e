/*
 * Builds the agent drafts page afresh from the database on each call to create, so every status
 * and label shown is read at build time. Each button calls AgentBoundary or Brain, shows the
 * returned error code or a success text in a toast, then calls a.refresh() so the page is rebuilt
 * and the new state is read back. Drafts with status draft or approved get action buttons, used
 * drafts show their stored result, and rejected drafts show a note.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The agent drafts screen.
 *
 * <ol>
 *   <li>Policy card — the POST opt-in switch; only the owner sees the
 *       toggle, others see a note.</li>
 *   <li>Draft list — every {@code brainDrafts} row, newest first, with an
 *       impact preview, the payload lines, creation time and approver; a
 *       posted draft shows its result, a rejected one a note, and a pending
 *       one Approve / Execute / Reject buttons.</li>
 *   <li>Footer — the latest 50 {@code brainExec} rows.</li>
 * </ol>
 */
class AgentDraftsScr {

  public static View create(final MainActivity a) {
    final SkyDb db = a.db;
    // Role 0 counts as owner here, the same test setPostEnabled and rejectDraft apply; only the
    // policy toggle is hidden from other roles, while the draft buttons appear for everyone and
    // rely on the called methods to refuse.
    final boolean owner = a.role == 0;
    LinearLayout list = Ui.page(a);

    list.addView(Ui.text(a, Str.t("agent.inbox.title"), 20, Ui.BLUE, true));
    list.addView(Ui.small(a, Str.t("agent.inbox.sub")));

    // (1) Policy card — POST opt-in switch, owner-only.
    LinearLayout pol = Ui.compactCard(a);
    pol.addView(Ui.text(a, Str.t("agent.policy"), 16, Ui.INK, true));
    // The toggle sends the opposite of this snapshot, so the page must be rebuilt after each
    // change; a.refresh() does that, and the next click then flips the newly stored value.
    final boolean on = AgentBoundary.postEnabled(db);
    pol.addView(Ui.small(a, Str.t(on ? "agent.policy.on" : "agent.policy.off")));
    if (owner) {
      Button b = Ui.smallButton(a,
          Str.t(on ? "agent.policy.disable" : "agent.policy.enable"),
          on ? Ui.RED : Ui.GREEN);
      b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        // On success setPostEnabled returns null; otherwise a short code such as "no-db" or
        // "owner-only" is shown in the toast as it stands.
        String err = AgentBoundary.setPostEnabled(db, a.role, !on, Approvals.roleDisplay(a.role));
        Ui.toast(a, err == null ? Str.t("agent.policy.changed") : err);
        a.refresh();
      }});
      pol.addView(b);
    } else {
      pol.addView(Ui.small(a, Str.t("agent.policy.owneronly")));
    }
    list.addView(pol);

    // (2) Draft list.
    List<SkyDb.Row> all = db.query("SELECT * FROM brainDrafts ORDER BY createdAt DESC");
    // The empty-state label is added, but the loop below still runs and simply adds no cards.
    if (all.isEmpty()) list.addView(Ui.label(a, Str.t("brain.no_drafts")));
    for (final SkyDb.Row d : all) {
      String status = d.s("status");
      LinearLayout c = Ui.compactCard(a);
      c.addView(Ui.text(a, d.s("toolId") + " — " + status, 15, Ui.INK, true));
      // Impact + params + creation line.
      c.addView(Ui.small(a, Brain.impactPreview(db, d)));
      for (String line : AgentBoundary.describePayload(db, d.s("toolId"), d.s("payloadJson"))) {
        c.addView(Ui.small(a, line));
      }
      c.addView(Ui.small(a, d.s("createdAt")
          + (d.s("approvedBy").isEmpty() ? "" : " • " + d.s("approvedBy"))));
      if ("used".equals(status)) {
        // The result row is looked up by a key built from the tool id and "payloadHash|id"; any
        // lookup failure is swallowed, leaving ex null so the card shows the posted label without
        // a result.
        SkyDb.Row ex = null; try { ex = db.one("SELECT * FROM brainIdem WHERE key=?",
            Brain.idemKey(d.s("toolId"), d.s("payloadHash") + "|" + d.s("id"))); } catch (Exception e) {}
        c.addView(Ui.small(a, Str.t("agent.posted.result")
            + (ex == null ? "" : " — " + ex.s("resultJson"))));
      }
      if ("rejected".equals(status)) c.addView(Ui.small(a, Str.t("agent.rejected")));

      // (3) Buttons for a pending draft.
      if ("draft".equals(status) || "approved".equals(status)) {
        // Both draft and approved count as pending, so an approved draft can still be rejected;
        // rejectDraft only refuses drafts already marked used.
        LinearLayout br = Ui.row(a);
        Button approve = Ui.smallButton(a, Str.t("brain.approve"), Ui.BLUE);
        approve.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          String err = Brain.approve(db, d.s("id"), a.role);
          Ui.toast(a, err == null ? Str.t("brain.approved") : err);
          a.refresh();
        }});
        br.addView(approve, Ui.chipLp(a, true));
        Button exec = Ui.smallButton(a, Str.t("brain.execute"), Ui.GREEN);
        exec.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          // On success the toast appends the result JSON returned by executePost; on failure it
          // shows only r.error.
          Brain.Result r = Brain.executePost(db, d.s("id"), a.role);
          Ui.toast(a, r.error == null ? Str.t("brain.executed") + " " + r.resultJson : r.error);
          a.refresh();
        }});
        br.addView(exec, Ui.chipLp(a, false));
        Button reject = Ui.smallButton(a, Str.t("agent.reject"), Ui.RED);
        reject.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          String err = AgentBoundary.rejectDraft(db, d.s("id"), a.role, Approvals.roleDisplay(a.role));
          Ui.toast(a, err == null ? Str.t("agent.rejected") : err);
          a.refresh();
        }});
        br.addView(reject, Ui.chipLp(a, false));
        c.addView(br);
      }
      list.addView(c);
    }

    // (4) Footer — the latest brainExec rows.
    list.addView(Ui.text(a, Str.t("brain.audit"), 17, Ui.BLUE, true));
    // Ordering by id descending shows the most recently inserted rows first, capped at 50.
    List<SkyDb.Row> ex = db.query("SELECT * FROM brainExec ORDER BY id DESC LIMIT 50");
    if (ex.isEmpty()) list.addView(Ui.label(a, Str.t("brain.no_exec")));
    for (final SkyDb.Row e : ex) {
      LinearLayout c = Ui.compactCard(a);
      c.addView(Ui.small(a, e.s("createdAt") + " • " + e.s("toolId")
          + " • " + e.s("type") + " • " + e.s("status") + " • " + e.s("detail")));
      list.addView(c);
    }
    AccountingScr.back(a, list);
    return Ui.scroll(a, list);
  }
}
