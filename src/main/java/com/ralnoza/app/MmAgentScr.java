/*
 * Builds the agent chat screen and handles what it sends: typed or spoken text, quick-question
 * chips, receipt images and analyst role buttons. Each of these writes into the static CHAT
 * transcript, the PROPS list or pendingEntityText, and then calls a.refresh(), which is expected
 * to rebuild the view through create so the new state appears. Text in sendChat goes through a
 * fixed order: a Shariah keyword check, a money-question answer, a local parse, an optional remote
 * parse, entity clarification, and finally new proposals. Each proposal card can be saved through
 * confirmProp, opened in the income or expense editor, or dropped. The analyst buttons turn MmCore
 * summaries into a text card posted as an agent message.
 */
package com.ralnoza.app;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Agent chat screen: record proposals, quick questions and analyst cards. */
public class MmAgentScr {

    /** Chat transcript shown inside the agent panel (session-scoped plus persisted). */
    static final List<String[]> CHAT = new ArrayList<>();
    /** Pending record proposals awaiting confirm/correct. */
    static final List<MmParser.Item> PROPS = new ArrayList<>();
    /** Legacy mode flag, passed into the proposal drafts. */
    static boolean legacyMode = false;
    /** Pending free-text waiting for an entity clarification answer. */
    static String pendingEntityText = null;
    /**
     * Static one-time guard for loading persisted messages into CHAT. It stays true for the life
     * of the process, so later create calls do not append the stored history again.
     */
    static boolean loaded = false;

    /**
     * Builds a new view tree on every call from the static state above, so a screen rebuild after
     * a.refresh() reflects any changes to CHAT, PROPS, pendingEntityText and legacyMode.
     */
    public static View create(final MainActivity a) {
        a.setHelpKey("mm-agent");
        final MmCore c = MmUi.core(a);
        if (!loaded) {
            loaded = true;
            for (Map<String, Object> m : c.agentMessages()) {
                String kind = MmUi.str(m.get("kind"));
                // Takes the text in the currently active language. Messages whose text in that
                // language is empty are skipped, and any stored kind other than "user" is shown as
                // an agent message.
                String t = MmUi.str(Str.isEn() ? m.get("textEn") : m.get("textUr"));
                if (!t.isEmpty()) CHAT.add(new String[]{"user".equals(kind) ? "user" : "agent", t});
            }
            // The welcome message is posted only when nothing was loaded. addAgent also persists
            // it, so a later load finds it and does not post it again.
            if (CHAT.isEmpty()) addAgent(a, c, MmUi.S("mm.agent.welcome"));
        }

        LinearLayout page = Ui.page(a);
        page.addView(MmUi.head(a, MmUi.S("mm.agent.title")));
        MmUi.readonlyBanner(a, page, c);

        // Proactive alerts on open.
        List<Map<String, Object>> alerts = c.alerts(MmUi.today());
        // Alerts are recomputed for today on each build, and the card is added only when at least
        // one alert exists.
        if (!alerts.isEmpty()) {
            LinearLayout card = Ui.card(a);
            card.addView(Ui.text(a, MmUi.S("mm.agent.alerts"), 15, Ui.ORANGE, true));
            for (Map<String, Object> al : alerts) {
                card.addView(Ui.small(a, "• " + MmUi.str(al.get("textUr"))));
            }
            page.addView(card);
        }

        // Analyst roles.
        page.addView(MmUi.section(a, MmUi.S("mm.agent.analyst")));
        // roleIds and roleKeys are parallel arrays: the label comes from roleKeys[i] and the click
        // sends roleIds[i], so both must keep the same order and length. analyst treats any id it
        // does not match as security.
        final String[] roleIds = {"financial", "audit", "donation", "education", "operations", "reporting", "security"};
        final String[] roleKeys = {"mm.agent.role.financial", "mm.agent.role.audit", "mm.agent.role.donation",
                "mm.agent.role.education", "mm.agent.role.operations", "mm.agent.role.reporting",
                "mm.agent.role.security"};
        LinearLayout roles = Ui.row(a);
        for (int i = 0; i < roleKeys.length; i++) {
            Button b = HomeAgentScr.chipBtn(a, MmUi.S(roleKeys[i]));
            b.setLayoutParams(Ui.wrapBtnLp(a));
            // The anonymous listener needs a final copy of the loop index.
            final int idx = i;
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { analyst(a, c, roleIds[idx]); }
            });
            roles.addView(b);
            if (i == 3) { page.addView(roles); roles = Ui.row(a); }
        }
        page.addView(roles);

        // Transcript.
        LinearLayout feed = Ui.col(a);
        for (String[] m : CHAT) {
            // Each entry is {speaker, text}. Only the speaker "user" is drawn as a user bubble.
            feed.addView(HomeAgentScr.bubble(a, m[1], "user".equals(m[0])));
        }
        page.addView(feed);

        // Proposals with confirm / correct / discard.
        for (final MmParser.Item it : new ArrayList<>(PROPS)) {
            LinearLayout card = Ui.card(a);
            card.setBackground(MainActivity.roundedBg(Ui.CARD, Ui.ACCENT, 12, a));
            card.addView(Ui.text(a, MmUi.S("mm.agent.proposal"), 13, Ui.ACCENT_DARK, true));
            card.addView(Ui.text(a, proposalText(c, it), 15, Ui.INK, false));
            if (legacyMode) card.addView(Ui.small(a, MmUi.S("mm.legacy")));
            LinearLayout acts = Ui.row(a);
            Button y = Ui.smallButton(a, MmUi.S("mm.agent.confirm"), Ui.GREEN);
            y.setLayoutParams(Ui.rowBtnLp(a));
            y.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { confirmProp(a, c, it); }
            });
            acts.addView(y);
            Button e = Ui.smallButton(a, MmUi.S("mm.agent.correct"), Ui.BTN_BG);
            e.setLayoutParams(Ui.rowBtnLp(a));
            e.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The item is removed before the editor opens, so it does not come back even
                    // if the editor is left without saving. The editor receives the same preset
                    // that confirmProp would save, including the current legacyMode.
                    PROPS.remove(it);
                    Map<String, Object> pre = presetOf(it);
                    if ("income".equals(it.kind)) MmIncomeScr.editor(a, pre);
                    else MmExpenseScr.editor(a, pre);
                }
            });
            acts.addView(e);
            Button n = Ui.smallButton(a, MmUi.S("mm.agent.discard"), Ui.RED);
            n.setLayoutParams(Ui.rowBtnLp(a));
            n.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { PROPS.remove(it); a.refresh(); }
            });
            acts.addView(n);
            card.addView(acts);
            page.addView(card);
        }

        // Entity clarification.
        if (pendingEntityText != null) {
            page.addView(Ui.text(a, MmUi.S("mm.agent.which.entity"), 15, Ui.ORANGE, true));
            LinearLayout choices = Ui.row(a);
            final String[] ents = {"MOSQUE", "MADRASA"};
            for (final String ent : ents) {
                Button b = HomeAgentScr.chipBtn(a, MmUi.entityName(ent));
                b.setLayoutParams(Ui.rowBtnLp(a));
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String text = pendingEntityText;
                        // The pending text is cleared before parsing, so the question does not
                        // show on the next rebuild.
                        pendingEntityText = null;
                        // The original text is parsed again locally, not remotely. Only items with
                        // no entity take the chosen one, and items that already have one keep it.
                        // If the local parse yields nothing, for example when the first result
                        // came from the remote parser, the no-proposal message is posted instead.
                        MmParser.Result res = MmParser.parseLocal(text, MmUi.today());
                        for (MmParser.Item it : res.items) if (it.entity == null) it.entity = ent;
                        if (res.items.isEmpty()) addAgent(a, c, MmUi.S("mm.agent.noproposal"));
                        else PROPS.addAll(res.items);
                        a.refresh();
                    }
                });
                choices.addView(b);
            }
            page.addView(choices);
        }

        // Quick question chips + legacy toggle.
        LinearLayout quick = Ui.row(a);
        // Each pair is {label key, fixed Urdu question}. A tap sends the question through sendChat
        // as if it had been typed, so it passes the same Shariah and money-question steps.
        final String[][] qs = {
                {"mm.agent.chip.balance", "کیش بیلنس کتنا ہے"},
                {"mm.agent.chip.zakat", "زکوٰۃ کتنا بچا ہے"},
                {"mm.agent.chip.today", "آج کی آمدن کتنی ہے"}};
        for (final String[] q : qs) {
            Button b = HomeAgentScr.chipBtn(a, MmUi.S(q[0]));
            b.setLayoutParams(Ui.wrapBtnLp(a));
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { sendChat(a, q[1]); }
            });
            quick.addView(b);
        }
        page.addView(quick);
        Button legacy = Ui.bigButton(a, MmUi.S("mm.agent.legacy")
                + (legacyMode ? " ✓" : ""), legacyMode ? Ui.PRIMARY : Ui.BTN_BG);
        legacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toast shows only when the mode is turned on. The flag marks proposal cards,
                // goes into presetOf drafts, and is reset to false by confirmProp after any
                // successful save, so it applies to a single record.
                legacyMode = !legacyMode;
                if (legacyMode) Ui.toast(a, MmUi.S("mm.agent.legacy.on"));
                a.refresh();
            }
        });
        page.addView(legacy);

        // Input composer.
        LinearLayout composer = Ui.col(a);
        composer.setBackgroundColor(Ui.BG);
        composer.setPadding(Ui.dp(a, 8), Ui.dp(a, 6), Ui.dp(a, 8), Ui.dp(a, 10));
        final EditText input = Ui.input(a, MmUi.S("mm.agent.hint"), false);
        input.setMinHeight(Ui.dp(a, 52));
        input.setTextSize(16);
        LinearLayout row = Ui.row(a);
        // Weight 1 lets the input fill the width left over by the two icon buttons.
        input.setLayoutParams(Ui.lpW(1));
        row.addView(input);
        row.addView(Ui.bareIconButtonSized(a, 59, Ui.GREY, MmUi.S("mm.agent.hint"), 52, 24,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        a.startSpeech(new MainActivity.SpeechCb() {
                            // Recognised speech replaces the input text but is not sent; the user
                            // still taps Send.
                            public void onSpeech(String text) { input.setText(text); }
                        });
                    }
                }));
        row.addView(Ui.bareIconButtonSized(a, 8, Ui.GREY, MmUi.S("mm.agent.receipt"), 52, 24,
                new View.OnClickListener() {
                    public void onClick(View v) { pickReceipt(a); }
                }));
        composer.addView(row);
        Button send = Ui.primaryButton(a, MmUi.S("mm.agent.send"));
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // sendChat runs inside Ui.safe. Trimmed empty input is ignored by sendChat's own
                // guard.
                Ui.safe(a, new Runnable() { public void run() {
                    sendChat(a, input.getText().toString().trim());
                }});
            }
        });
        composer.addView(send);

        LinearLayout root = Ui.col(a);
        root.setBackgroundColor(Ui.BG);
        ScrollView sc = Ui.scroll(a, page);
        // Zero height with weight 1 lets the scroll view take all space above the composer, which
        // keeps its natural height at the bottom.
        root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(composer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Ui.stickToBottom(sc);
        return root;
    }

    /* ---------------- transcript ---------------- */

    static void addUser(MainActivity a, MmCore c, String text) {
        CHAT.add(new String[]{"user", text});
        // The same text is stored for both language fields, so the message reads the same in
        // either language after a reload. A persistence failure is ignored: the message still
        // shows in this session but will not return after a restart.
        try { c.addAgentMessage("user", text, text, null); } catch (Exception ignored) {}
    }

    static void addAgent(MainActivity a, MmCore c, String text) {
        // Same as addUser, with the speaker "agent".
        CHAT.add(new String[]{"agent", text});
        try { c.addAgentMessage("agent", text, text, null); } catch (Exception ignored) {}
    }

    /* ---------------- proposals ---------------- */

    static String proposalText(MmCore c, MmParser.Item it) {
        // Joins the fields with " • " in this order: kind, entity, amount, source or category,
        // optional donor or payee, date, optional note. A missing entity shows "—" and a missing
        // date shows today. For example, an expense with an empty payee and no note gives five
        // segments.
        StringBuilder sb = new StringBuilder();
        sb.append(MmUi.S("income".equals(it.kind) ? "mm.income" : "mm.expense"));
        sb.append(" • ").append(it.entity == null ? "—" : MmUi.entityName(it.entity));
        sb.append(" • ").append(MmUi.money(it.amountPaisa));
        if ("income".equals(it.kind)) {
            sb.append(" • ").append(MmCore.sourceName(it.source));
            if (it.donorName != null && !it.donorName.isEmpty()) sb.append(" • ").append(it.donorName);
        } else {
            sb.append(" • ").append(MmUi.catName(c, it.categoryId));
            if (it.payee != null && !it.payee.isEmpty()) sb.append(" • ").append(it.payee);
        }
        sb.append(" • ").append(it.dateISO == null ? MmUi.today() : it.dateISO);
        if (it.note != null && !it.note.isEmpty()) sb.append(" • ").append(it.note);
        return sb.toString();
    }

    static Map<String, Object> presetOf(MmParser.Item it) {
        // Builds the editor or save draft. A missing date defaults to today and a missing mode
        // defaults to "cash", and the current legacyMode is stored with it.
        Map<String, Object> m = MmCore.draft("entity", it.entity, "amountPaisa", it.amountPaisa,
                "dateISO", it.dateISO == null ? MmUi.today() : it.dateISO,
                "mode", it.mode == null ? "cash" : it.mode, "legacy", legacyMode);
        // Income carries source (default "other") and donorName. Expense carries categoryId, payee
        // and note. Note is copied only for expenses, and null optional fields are left out of the
        // map.
        if ("income".equals(it.kind)) {
            m.put("source", it.source == null ? "other" : it.source);
            if (it.donorName != null) m.put("donorName", it.donorName);
        } else {
            m.put("categoryId", it.categoryId);
            if (it.payee != null) m.put("payee", it.payee);
            if (it.note != null) m.put("note", it.note);
        }
        return m;
    }

    /** Save the proposal immediately. */
    static void confirmProp(MainActivity a, MmCore c, MmParser.Item it) {
        // Without write permission nothing is saved and the proposal stays in PROPS.
        if (!c.canWrite()) { Ui.toast(a, MmUi.S("mm.err.forbidden")); return; }
        Map<String, Object> pre = presetOf(it);
        MmCore.Result r;
        if ("income".equals(it.kind)) {
            // Route the proposal to the fund matching its type hint.
            if (it.fundTypeHint != null && it.entity != null) {
                Map<String, Object> f = c.fundByType(it.entity, it.fundTypeHint);
                if (f != null) pre.put("fundId", MmUi.str(f.get("id")));
            }
            r = c.addIncome(pre, MmUi.user(c));
            // On failure okOrToast reports the error and the proposal stays for another try. On
            // success the receipt number from the saved record goes into the confirmation message.
            if (MmUi.okOrToast(a, r)) {
                PROPS.remove(it);
                legacyMode = false;
                addAgent(a, c, MmUi.S("mm.agent.saved") + " "
                        + MmUi.str(r.record.get("receiptNo")) + " — " + MmUi.money(it.amountPaisa));
            }
        } else {
            r = c.addExpense(pre, MmUi.user(c));
            if (!r.ok) {
                // These two refusals remove the proposal and move the draft into the expense
                // editor. Any other error toasts and keeps the proposal. Both paths return before
                // a.refresh().
                if ("zakat_blocked".equals(r.error) || "fund_restricted".equals(r.error)) {
                    PROPS.remove(it);
                    // Hand the draft to the expense editor.
                    MmExpenseScr.editor(a, pre);
                } else MmUi.errToast(a, r);
                return;
            }
            PROPS.remove(it);
            legacyMode = false;
            // When the saved voucher's status is "pending", a pending marker is added after the
            // amount.
            addAgent(a, c, MmUi.S("mm.agent.saved") + " " + MmUi.str(r.record.get("voucherNo"))
                    + " — " + MmUi.money(it.amountPaisa)
                    + ("pending".equals(MmUi.str(r.record.get("status")))
                        ? " (" + MmUi.S("mm.pending") + ")" : ""));
        }
        // Reached after either income outcome and after a successful expense save.
        a.refresh();
    }

    /* ---------------- chat handling ---------------- */

    public static void sendChat(MainActivity a, String text) {
        // Null, empty or blank text is dropped before anything is recorded. The user message is
        // then stored before any answer is worked out.
        if (text == null || text.trim().isEmpty()) return;
        text = text.trim();
        MmCore c = MmUi.core(a);
        addUser(a, c, text);
        // Shariah question first.
        if (text.contains("فتویٰ") || text.contains("فتوی") || text.contains("شرعی مسئلہ")
                || text.contains("حلال ہے") || text.contains("جائز ہے") || text.contains("حرام ہے")) {
            addAgent(a, c, MmUi.S("mm.agent.shariah"));
            a.refresh();
            return;
        }
        // Money question.
        String ans = null;
        // An exception from answerQuestion counts as no answer. A non-empty answer ends handling,
        // so the text is never parsed as a record.
        try { ans = MmParser.answerQuestion(c, text); } catch (Exception ignored) {}
        if (ans != null && !ans.isEmpty()) { addAgent(a, c, ans); a.refresh(); return; }

        // Record proposal — local first.
        MmParser.Result parsed = MmParser.parseLocal(text, MmUi.today());
        // The local result is weak when it has no items, or when its highest confidence is above 0
        // but below 0.5. For example, confidences 0.3 and 0.4 give a max of 0.4, which is weak.
        // 0.3 and 0.7 give 0.7, which is not weak. If every item has confidence 0, the max stays 0
        // and the result is not weak.
        boolean weak = parsed.items.isEmpty();
        if (!weak) {
            double maxConf = 0;
            for (MmParser.Item it : parsed.items) maxConf = Math.max(maxConf, it.confidence);
            if (maxConf > 0 && maxConf < 0.5) weak = true;
        }
        // The remote parser is tried only for weak results and only when transport is available.
        // Its result replaces the local one only if it has items, and any exception keeps the
        // local result.
        if (weak && MmTransport.available()) {
            try {
                MmParser.Result remote = MmTransport.parseRemote(c, text);
                if (remote != null && !remote.items.isEmpty()) parsed = remote;
            } catch (Exception ignored) { /* keep local result */ }
        }
        if (parsed.items.isEmpty()) {
            addAgent(a, c, MmUi.S("mm.agent.noproposal"));
            a.refresh();
            return;
        }
        boolean needsEntity = false;
        // If any item lacks an entity, none of the items are proposed. The text is held in
        // pendingEntityText and parsed again once an entity is chosen.
        for (MmParser.Item it : parsed.items) if (it.entity == null) needsEntity = true;
        if (needsEntity || (parsed.question != null && !parsed.question.isEmpty() && needsEntity)) {
            pendingEntityText = text;
            a.refresh();
            return;
        }
        // Every item in the result becomes a separate proposal card.
        PROPS.addAll(parsed.items);
        a.refresh();
    }

    /* ---------------- receipt / bill image ---------------- */

    static void pickReceipt(final MainActivity a) {
        final MmCore c = MmUi.core(a);
        // The index returned by pickOne follows this array: 0 means income and any other index
        // means expense.
        final String[] kinds = {MmUi.S("mm.income"), MmUi.S("mm.expense")};
        MmUi.pickOne(a, MmUi.S("mm.agent.receipt.choose"), kinds, new MmUi.PickCb() {
            public void onPick(final int kindIdx) {
                a.pickImage(new MainActivity.ImageCb() {
                    public void onImage(final Uri uri) {
                        Ui.safe(a, new Runnable() { public void run() {
                            try {
                                android.content.ContentResolver cr = a.getContentResolver();
                                // The whole image is read into memory and Base64-encoded with
                                // NO_WRAP, so the string has no line breaks. It is always sent
                                // labelled as image/jpeg.
                                java.io.InputStream in = cr.openInputStream(uri);
                                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                                byte[] buf = new byte[8192];
                                int n;
                                while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                                in.close();
                                String b64 = android.util.Base64.encodeToString(bos.toByteArray(),
                                        android.util.Base64.NO_WRAP);
                                org.json.JSONObject js = MmTransport.parseReceiptRemote(c, b64, "image/jpeg");
                                // A null reply adds nothing and only shows the failure toast.
                                if (js == null) {
                                    Ui.toast(a, MmUi.S("mm.agent.receipt.failed"));
                                    return;
                                }
                                MmParser.Item it = new MmParser.Item();
                                it.kind = kindIdx == 0 ? "income" : "expense";
                                // amountPaisa wins when it is present, then totalPaisa (the field
                                // the reply is accepted on). Otherwise amount is read as a decimal
                                // and scaled by 100 with rounding, so 12.5 becomes 1250.
                                it.amountPaisa = js.optLong("amountPaisa", js.optLong("totalPaisa",
                                        Math.round(js.optDouble("amount", 0) * 100)));
                                // A missing date becomes today, and the note falls back to
                                // merchant and then to an empty string.
                                it.dateISO = js.optString("dateISO", MmUi.today());
                                it.note = js.optString("note", js.optString("merchant", ""));
                                it.entity = js.optString("entity", null);
                                // An empty entity is treated as absent. Receipt items go straight
                                // into PROPS without the clarification step, even when the entity
                                // is null.
                                if (it.entity != null && it.entity.isEmpty()) it.entity = null;
                                PROPS.add(it);
                                a.refresh();
                            } catch (Exception e) {
                                // Any failure while reading, encoding or calling the remote parser
                                // ends in the same toast, and no proposal is added.
                                Ui.toast(a, MmUi.S("mm.agent.receipt.failed"));
                            }
                        }});
                    }
                });
            }
        });
    }

    /* ---------------- analyst cards ---------------- */

    static void analyst(MainActivity a, MmCore c, String role) {
        // ym is the current year-month and is used by the monthly summaries. ymd is today and is
        // used by the daily ones.
        String ym = MmUi.thisYM(), ymd = MmUi.today();
        StringBuilder body = new StringBuilder();
        if ("financial".equals(role)) {
            // Income and expense totals come with their percentage change from analysisMonthly.
            // Each entry in "unusual" adds a warning line.
            Map<String, Object> r = c.analysisMonthly(ym);
            body.append(MmUi.S("mm.agent.role.financial")).append(" — ").append(ym).append('\n');
            body.append(MmUi.S("mm.income")).append(": ")
                    .append(MmUi.money(MmUi.lng(r.get("incomeTotalPaisa")))).append(" (").append(MmCore.numStr(r.get("incomeChangePct"))).append("%)\n");
            body.append(MmUi.S("mm.expenses")).append(": ")
                    .append(MmUi.money(MmUi.lng(r.get("expenseTotalPaisa")))).append(" (").append(MmCore.numStr(r.get("expenseChangePct"))).append("%)\n");
            body.append(MmUi.S("mm.hub.cash.balance")).append(": ").append(MmUi.money(c.cashBalance(null)))
                    .append(" • ").append(MmUi.S("mm.hub.bank.balance")).append(": ").append(MmUi.money(c.bankBalance(null)));
            for (Map<String, Object> u : MmUi.listOf(r.get("unusual")))
                body.append("\n⚠ ").append(MmUi.str(u.get("textUr")));
        } else if ("audit".equals(role)) {
            // Audit and security both read securitySummary. Audit adds the checked-entry count and
            // the reversal, override, cash-difference and no-bill counts.
            Map<String, Object> s = c.securitySummary();
            body.append(MmUi.S("mm.agent.role.audit")).append('\n');
            body.append(MmUi.S("mm.audit.chain")).append(": ")
                    .append(MmUi.tru(s.get("chainOk")) ? MmUi.S("mm.audit.chain.ok")
                            : MmUi.S("mm.audit.chain.broken")).append(" (").append(MmCore.numStr(s.get("chainChecked"))).append(")\n");
            body.append(MmUi.S("mm.reversed")).append(": ").append(MmCore.numStr(s.get("reversalsCount")))
                    .append(" • Override: ").append(MmCore.numStr(s.get("overridesCount"))).append(" • ")
                    .append(MmUi.S("mm.cashcount.diff")).append(": ").append(MmCore.numStr(s.get("cashDiffCount")))
                    .append(" • ").append(MmUi.S("mm.expense.bill.none")).append(": ").append(MmCore.numStr(s.get("noBillCount")));
        } else if ("donation".equals(role)) {
            // Month and today totals come first, then one line per top donor and one line per
            // income source.
            Map<String, Object> r = c.donationSummary(ym);
            body.append(MmUi.S("mm.agent.role.donation")).append(" — ").append(ym).append('\n');
            body.append(MmUi.S("mm.income")).append(": ").append(MmUi.money(MmUi.lng(r.get("monthIncomePaisa"))))
                    .append(" • ").append(MmUi.S("mm.today")).append(": ")
                    .append(MmUi.money(MmUi.lng(r.get("todayIncomePaisa")))).append(" (")
                    .append(MmCore.numStr(r.get("todayReceipts"))).append(" ").append(MmUi.S("mm.receipt")).append(")");
            for (Map<String, Object> d : MmUi.listOf(r.get("topDonors")))
                body.append("\n• ").append(MmUi.str(d.get("name"))).append(" — ").append(MmUi.money(MmUi.lng(d.get("paisa"))));
            for (Map<String, Object> s : MmUi.listOf(r.get("bySource")))
                body.append("\n• ").append(MmCore.sourceName(MmUi.str(s.get("source")))).append(" — ").append(MmUi.money(MmUi.lng(s.get("paisa"))));
        } else if ("education".equals(role)) {
            Map<String, Object> r = c.educationSummary(ymd);
            // When the summary has no attendance percentage for today, "—" is shown instead of a
            // number.
            Map<String, Object> a2 = MmUi.mapOf(r.get("attendanceToday"));
            body.append(MmUi.S("mm.agent.role.education")).append('\n');
            body.append(MmUi.S("mm.hub.students")).append(": ").append(MmCore.numStr(r.get("activeStudents")))
                    .append(" • ").append(MmUi.S("mm.hub.teachers")).append(": ").append(MmCore.numStr(r.get("activeTeachers"))).append('\n');
            body.append(MmUi.S("mm.att.pct")).append(" ").append(MmUi.S("mm.today"))
                    .append(": ").append(a2.get("pct") == null ? "—" : MmCore.numStr(a2.get("pct")) + "%").append('\n');
            body.append(MmUi.S("mm.arrears")).append(": ").append(MmCore.numStr(r.get("arrearsStudents")))
                    .append(" — ").append(MmUi.money(MmUi.lng(r.get("arrearsPaisa"))));
        } else if ("operations".equals(role)) {
            // The daily summary text goes first, then the pending approvals and open book issues.
            // Each low-stock entry is printed through String.valueOf, followed by today's duty
            // assignments.
            Map<String, Object> r = c.operationsSummary(ymd);
            body.append(MmUi.S("mm.agent.role.operations")).append('\n');
            body.append(c.dailySummary(ymd)).append('\n');
            body.append(MmUi.S("mm.hub.pending")).append(": ").append(MmCore.numStr(r.get("pendingApprovals")))
                    .append(" • ").append(MmUi.S("mm.ma.library")).append(": ").append(MmCore.numStr(r.get("openBookIssues")));
            for (Object o : MmUi.listRaw(r.get("lowStock")))
                body.append("\n⚠ ").append(MmUi.S("mm.inv.low")).append(": ").append(String.valueOf(o));
            for (Map<String, Object> d : MmUi.listOf(r.get("todayDuties")))
                body.append("\n• ").append(MmUi.str(d.get("duty"))).append(" — ").append(MmUi.str(d.get("personName")));
        } else if ("reporting".equals(role)) {
            // The budget plan is for the month after the current one, and c.suggestions() lines
            // are appended after its rows.
            Map<String, Object> b = c.budgetPlan(nextYM(ym));
            body.append(MmUi.S("mm.agent.role.reporting")).append('\n');
            body.append(c.dailySummary(ymd)).append('\n');
            body.append(MmUi.str(b.get("noteUr")));
            for (Map<String, Object> row : MmUi.listOf(b.get("rows")))
                body.append("\n• ").append(MmUi.entityName(MmUi.str(row.get("entity")))).append(" — ")
                        .append(MmUi.catName(c, MmUi.str(row.get("categoryId")))).append(": ").append(MmUi.money(MmUi.lng(row.get("suggestedPaisa"))));
            for (Map<String, Object> sug : c.suggestions())
                body.append("\n").append(MmUi.str(sug.get("textUr")));
        } else { // security
            Map<String, Object> s = c.securitySummary();
            body.append(MmUi.S("mm.agent.role.security")).append('\n');
            body.append(MmUi.S("mm.audit.chain")).append(": ")
                    .append(MmUi.tru(s.get("chainOk")) ? MmUi.S("mm.audit.chain.ok")
                            : MmUi.S("mm.audit.chain.broken")).append('\n');
            body.append(MmUi.S("mm.set.role")).append(": ").append(MmUi.roleName(c.currentRole()))
                    .append(" • ").append(MmUi.S("mm.edit")).append(": ").append(c.canWrite() ? "✓" : "—")
                    .append(" • ").append(MmUi.S("mm.approve")).append(": ").append(c.canApprove() ? "✓" : "—");
        }
        // The card is added to CHAT and persisted like any other agent message.
        addAgent(a, c, body.toString());
        a.refresh();
    }

    /**
     * Expects "YYYY-MM" text: the year is read from characters 0–3 and the month from 5–6. Shorter
     * or non-numeric input throws.
     */
    static String nextYM(String ym) {
        int y = Integer.parseInt(ym.substring(0, 4));
        int m = Integer.parseInt(ym.substring(5, 7)) + 1;
        // Month 12 wraps to 1 and the year goes up by one, so the month part "12" becomes "01" of
        // the next year. Month 3 becomes "04", since months under 10 are padded with a zero.
        if (m > 12) { m = 1; y++; }
        return y + "-" + (m < 10 ? "0" : "") + m;
    }
}
