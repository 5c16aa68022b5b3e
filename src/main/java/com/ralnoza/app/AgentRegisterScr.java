package com.ralnoza.app;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent register screen: the entries from {@link Journal#agentEntries},
 * each with party, document number, amount, the party balance after the
 * entry, the journal entry, the owner's sentence, a reversal flag and an
 * approved flag. Bill rows open the bill detail; the share bar exports the
 * list.
 */
class AgentRegisterScr {

  public static View create(final MainActivity a) {
    a.setHelpKey("agentregister");
    final SkyDb db = a.db;
    LinearLayout list = Ui.page(a);

    list.addView(Ui.pageTitle(a, Str.t("ui.agent.entries")));
    // The threshold is shown in the intro text so the owner knows which entries land here.
    double threshold = Journal.agentThreshold(db);
    list.addView(Ui.small(a, Str.t("ui.these.are.the.entries.the")
        + Ui.CUR + " " + Ui.money(threshold)
        + Str.t("ui.any.larger.entry.and.every")));

    List<Journal.AgentEntry> entries = Journal.agentEntries(db);
    if (entries.isEmpty()) list.addView(Ui.label(a, Str.t("ui.no.agent.entries.yet")));
    for (final Journal.AgentEntry e : entries) {
      LinearLayout c = Ui.compactCard(a);
      // A null or empty party name drops the " — name" suffix.
      c.addView(Ui.text(a,
          e.typeLabel + Str.t("ui.no") + e.recordId
              + (e.partyName == null || e.partyName.isEmpty() ? "" : " — " + e.partyName),
          16, Ui.INK, true));
      c.addView(Ui.small(a, Ui.fmtDate(e.date)
          + Str.t("ui.amount.3") + Ui.CUR + " " + Ui.money(e.amount)
          + (e.partyId > 0
              ? Str.t("ui.party.balance.after.this.entry") + Ui.CUR + " " + Ui.money(e.partyBalanceAfter)
              : "")
          + (e.journalEntryId > 0 ? Str.t("ui.journal.entry") + e.journalEntryId : "")));

      // The owner's sentence for this entry, when there is one.
      if (e.ownerSentence != null && !e.ownerSentence.isEmpty()) {
        c.addView(Ui.small(a, Str.t("ui.owner.s.sentence") + e.ownerSentence + "»"));
      }

      // Reversal flag.
      if (e.isReversalProof) {
        c.addView(Ui.text(a, Str.t("ui.this.is.proof.of.a"), 14, Ui.ORANGE, true));
      }
      // Approved flag.
      if (e.approved) {
        c.addView(Ui.text(a, Str.t("ui.approved"), 15, Ui.GREEN, true));
      }

      // Tap opens the source bill.
      if ("bills".equals(e.refType)) {
        c.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
          // The detail screen is built only when pushed, using the activity handed to the factory.
          a.push(new MainActivity.SF() { public View create(MainActivity ai) { return BillDetailScr.create(ai, e.recordId); } });
        }});
      }
      list.addView(c);
    }

    list.addView(ShareUi.bar(a, new DocRender.Maker() { public DocRender.Doc make() {
      List<String> lines = new ArrayList<String>();
      // Entries are re-read at export time, so the export can differ from the list built above.
      for (Journal.AgentEntry e : Journal.agentEntries(db))
        lines.add(e.typeLabel + Str.t("ui.no") + e.recordId
            + (e.partyName == null || e.partyName.isEmpty() ? "" : " — " + e.partyName)
            + " — " + Ui.CUR + " " + Ui.money(e.amount));
      return Docs.linesDoc(a, Str.t("ui.agent.entries"), "agent-register", lines);
    }}, new Runnable() { public void run() {
      // The text share omits the party name and the currency, unlike the document export.
      StringBuilder sb = new StringBuilder();
      for (Journal.AgentEntry e : Journal.agentEntries(db))
        sb.append(e.typeLabel).append(" #").append(e.recordId).append(" — ")
            .append(Ui.money(e.amount)).append("\n");
      DocRender.shareText(a, Str.t("ui.agent.entries"), sb.toString());
    }}));

    AccountingScr.back(a, list);
    return Ui.scroll(a, list);
  }
}
