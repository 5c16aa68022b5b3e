/*
 * Turns one typed message, plus a Ctx snapshot of the open draft, known people, categories and
 * reply rotation, into a Reply that says what kind of action it is, what text to show, which tap
 * chips to offer and how the pending draft changes. preRoute tries edits of the last entry, undo,
 * help, greetings and thanks, and returns null when none of these match. route then runs an
 * ordered chain: debts with or without a person or amount, filling an open draft, the keyword
 * parser, a bare category word, and finally a fallback. Multi-turn state lives only in Draft,
 * which round-trips through a flat key=value string. Replies rotate only if the next Ctx carries
 * this tick's variantsOut as variants and the shown Urdu text as lastReplyUr.
 */
package com.ralnoza.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Home-Agent conversation and clarification router: greetings, help, undo,
 * edits of the last entry, debts, and open drafts that still need a category,
 * an amount, a person or an intent. Every reply is an (Urdu, English) pair,
 * rotated so the same text is not repeated twice in a row.
 */
public final class HaRouter {
    /**
     * Only static members are used; no instance is ever made.
     */
    private HaRouter() {}

    // ── Output contract ──────────────────────────────────────────────────────
    public static class Chip {
        /**
         * action tells the receiver what a tap means and payload carries its data: sample text for
         * "fill", a question for "ask", a category id for "draft_category", or
         * given/expense/taken/cancel for "draft_intent".
         */
        public String labelUr, labelEn, action, payload;
        public Chip(String ur, String en, String a, String p) {
            labelUr = ur; labelEn = en; action = a; payload = p;
        }
    }

    /** Structured result of one routing tick. */
    public static class Reply {
        /**
         * base() always overwrites this default with the kind picked by the router.
         */
        public String kind = "fallback"; // greeting|social|help|undo|fallback|draft_category|draft_amount|draft_propose|debt_given|debt_taken|debt_repay|expense|income|edit_last
        public String replyUr = "";
        public String replyEn = "";
        public List<Chip> chips = new ArrayList<>(); // tap actions
        public List<HaParser.Item> items = new ArrayList<>(); // expense/income
        public String person = "";          // debt_*
        public long amountPaisa = 0;        // debt_*
        public String direction = "";       // given|taken|repay
        /**
         * preRoute replies and route's final fallback leave draftSet false, so an open draft
         * survives a greeting, help, undo, edit or unparsed message.
         */
        public Draft newDraft;              // null = clear/none
        public boolean draftSet;            // true when newDraft should replace the current draft
        /**
         * Signed change in paisa: «200 مزید ڈال» gives +20000, «200 کم کر دو» gives -20000.
         */
        public long deltaPaisa = 0;         // edit_last
        /**
         * Starts as a copy of Ctx.variants with this tick's rotation indexes written over it.
         */
        public Map<String, Integer> variantsOut;
    }

    // ── Draft state (encode/decode) ──────────────────────────────────────────
    public static class Draft {
        /**
         * kind is "person", "debt" or "expense" in the code here, and awaiting names the missing
         * piece: "intent", "amount", "person" or "category". type stays "expense" unless an income
         * path sets it.
         */
        public String kind = "", awaiting = "", person = "", direction = "",
                categoryId = "", type = "expense", dateISO = "", merchant = "", note = "";
        public long amountPaisa = 0;

        /**
         * Flat form: fields joined by ';' as key=value, text values escaped and amount written as
         * a plain number; a null text field is written as empty, so it comes back as "".
         */
        public String encode() {
            return "kind=" + esc(kind)
                    + ";awaiting=" + esc(awaiting)
                    + ";person=" + esc(person)
                    + ";amount=" + amountPaisa
                    + ";direction=" + esc(direction)
                    + ";categoryId=" + esc(categoryId)
                    + ";type=" + esc(type)
                    + ";dateISO=" + esc(dateISO)
                    + ";merchant=" + esc(merchant)
                    + ";note=" + esc(note);
        }

        /**
         * Keys may come in any order; unknown keys and segments without '=' are skipped, missing
         * keys keep their defaults, and an amount that fails to parse stays 0.
         */
        public static Draft decode(String s) {
            if (s == null || s.isEmpty()) return null;
            Draft d = new Draft();
            // Splitting on ';' is sound only because esc() turns every ';' inside a value into
            // %3B.
            String[] parts = s.split(";");
            for (String p : parts) {
                int i = p.indexOf('=');
                if (i < 0) continue;
                // The key ends at the first '=', because any '=' inside a value was escaped to
                // %3D.
                String k = p.substring(0, i), v = unesc(p.substring(i + 1));
                if ("kind".equals(k)) d.kind = v;
                else if ("awaiting".equals(k)) d.awaiting = v;
                else if ("person".equals(k)) d.person = v;
                else if ("amount".equals(k)) { try { d.amountPaisa = Long.parseLong(v); } catch (Exception e) { } }
                else if ("direction".equals(k)) d.direction = v;
                else if ("categoryId".equals(k)) d.categoryId = v;
                else if ("type".equals(k)) d.type = v;
                else if ("dateISO".equals(k)) d.dateISO = v;
                else if ("merchant".equals(k)) d.merchant = v;
                else if ("note".equals(k)) d.note = v;
            }
            // A draft without a kind counts as no draft, so an empty or kind-less string yields
            // null.
            return d.kind.isEmpty() ? null : d;
        }

        /**
         * '%' is escaped first so the %3B and %3D it adds later are not escaped again.
         */
        private static String esc(String s) {
            return s == null ? "" : s.replace("%", "%25").replace(";", "%3B").replace("=", "%3D");
        }

        /**
         * Reverses esc() in the opposite order, with %25 last: a literal "%3B" is stored as
         * "%253B", which holds no "%3B", so it survives the first two replaces and turns back into
         * "%3B".
         */
        private static String unesc(String s) {
            return s.replace("%3D", "=").replace("%3B", ";").replace("%25", "%");
        }
    }

    // ── Reply texts (Urdu, English pairs) ────────────────────────────────────
    static final String[] GREET_UR = {
            "وعلیکم السلام! خوش آمدید۔",
            "وعلیکم السلام ورحمتہ اللہ! کیسے ہیں آپ؟",
            "وعلیکم السلام! بہت خوشی ہوئی آپ آئے۔",
    };
    /**
     * Each English array is read with the index chosen for its Urdu twin, and setRotated takes
     * that index modulo the Urdu length, so every Urdu and English pair must have the same length
     * and order.
     */
    static final String[] GREET_EN = {
            "Wa alaikum assalam! Welcome.",
            "Wa alaikum assalam wa rahmatullah! How are you?",
            "Wa alaikum assalam! Good to see you.",
    };
    static final String[] CAP_UR = {
            "میں آپ کے گھر کے خرچ، آمدنی اور ادھار کا حساب رکھتا ہوں — بس لکھ دیں، مثلاً «سبزی 100» یا «احمد کو 500 دیے»۔",
            "آپ خرچ، آمدنی یا ادھار لکھیں، میں خود اندراج کر دوں گا — اور مہینے کے خرچ کا سوال بھی پوچھ سکتے ہیں۔",
            "لکھیں تو سہی — «کریانہ 3500»، «تنخواہ موصول 50000» یا «علی سے 200 لیے»، باقی کام میرا۔",
    };
    static final String[] CAP_EN = {
            "I keep your household expenses, income and debts — just write, e.g. \"vegetables 100\" or \"gave Ahmed 500\".",
            "Write an expense, income or debt and I will record it — you can also ask about this month's spending.",
            "Try \"grocery 3500\", \"salary received 50000\" or \"took 200 from Ali\" — I will handle the rest.",
    };
    static final String[] SOCIAL_UR = {
            "آپ کا بھی بہت شکریہ! کوئی خرچ یا ادھار لکھنا ہو تو بس بتا دیں۔",
            "جزاک اللہ! میں حاضر ہوں — خرچ، آمدنی یا ادھار، جو لکھیں گے درج کر دوں گا۔",
            "شکریہ! خوشی ہوئی۔ آج کا کوئی اندراج رہ تو نہیں گیا؟",
    };
    static final String[] SOCIAL_EN = {
            "Thank you too! Just tell me any expense or debt to record.",
            "Jazak Allah! I am here — write an expense, income or debt and I will record it.",
            "Thanks! Glad to help. Any entry left for today?",
    };
    static final String[] FALLBACK_UR = {
            "یہ بات میرے سمجھ سے باہر رہی — خرچ، آمدنی یا ادھار لکھیں تو فوراً درج کر دوں گا۔ نیچے آسان راستے دیے ہیں۔",
            "معذرت، یہ جملہ پکڑ نہیں سکا۔ مثال کے طور پر «سبزی 100» یا «احمد کو 500 دیے» لکھ کر دیکھیں۔",
            "ہمم، یہ واضح نہیں ہوا۔ نیچے دیے بٹنوں سے آگے بڑھیں یا خرچ اس طرح لکھیں: «کریانہ 3500»۔",
    };
    static final String[] FALLBACK_EN = {
            "I could not catch that — write an expense, income or debt and I will record it right away. Easy options are below.",
            "Sorry, I could not parse that sentence. Try \"vegetables 100\" or \"gave Ahmed 500\".",
            "Hmm, that was not clear. Use the buttons below, or write an expense like \"grocery 3500\".",
    };
    static final String[] CATASK_UR = {
            "یہ کس قسم میں رکھوں؟ نیچے دی گئی قسموں میں سے ایک چن لیں۔",
            "قسم منتخب کر لیں تو اندراج مکمل کر دوں گا — نیچے بہترین تجاویز ہیں۔",
            "بس قسم بتا دیں — ایک ٹیپ اور اندراج تیار۔",
    };
    static final String[] CATASK_EN = {
            "Which category should this go in? Pick one below.",
            "Choose a category and I will complete the entry — best suggestions are below.",
            "Just tell me the category — one tap and the entry is ready.",
    };
    static final String[] AMTASK_UR = {
            "اندراج شروع کر دیا ہے — بس رقم لکھ دیں تو مکمل کر دوں گا۔",
            "ٹھیک ہے، آگے بڑھتے ہیں: اس کی رقم کتنی تھی؟ لکھ دیں۔",
            "قسم طے ہو گئی — اب صرف رقم رہ گئی ہے، لکھ دیں۔",
    };
    static final String[] AMTASK_EN = {
            "Entry started — just type the amount and I will complete it.",
            "Moving ahead: how much was it? Type the amount.",
            "Category is set — only the amount is left, type it.",
    };
    // Format arguments: person, then amount.
    static final String[] PROPOSE_UR = {
            "لگتا ہے یہ ادھار کا معاملہ ہے — کیا آپ نے %s کو %s ادھار دیے ہیں؟ نیچے سے قسم چن لیں۔",
            "%s اور %s — زیادہ امکان یہی ہے کہ یہ ادھار دیا گیا ہے۔ تصدیق کے لیے نیچے ٹیپ کریں۔",
            "%s کے نام %s کا اندراج — ادھار دیا، ادھار لیا یا خرچ؟ نیچے چن لیں۔",
    };
    /**
     * Both languages get the same two arguments, person then amount; the explicit %1$s and %2$s
     * let the English sentence put the amount first while the middle variant keeps plain order.
     */
    static final String[] PROPOSE_EN = {
            "This looks like a debt — did you lend %2$s to %1$s? Pick the type below.",
            "%s and %s — most likely this is a debt given. Tap below to confirm.",
            "An entry of %2$s for %1$s — debt given, debt taken, or an expense? Choose below.",
    };

    // ── Greeting / social / marker lists ─────────────────────────────────────
    static final String[] GREET_PHRASES = {
            "السلام علیکم ورحمتہ اللہ", "السلام علیکم", "سلام علیکم", "السلام",
            "وعلیکم السلام", "سلام", "ہیلو", "hello", "assalam", "assalamualaikum",
            "صبح بخیر", "شب بخیر", "good morning", "good evening",
            "کیا حال ہے", "کیا حال", "کیسے ہو", "کیسے ہیں", "kya hal",
            "خوش آمدید", "welcome", "آداب", "hi", "hey",
    };
    /**
     * Matched only when the whole edge-trimmed message equals an entry, unlike the greeting
     * phrases, which also match as a prefix.
     */
    static final String[] SOCIAL_EXACT = {
            "شکریہ", "بہت شکریہ", "thanks", "thank you",
            "اللہ حافظ", "خدا حافظ", "khuda hafiz",
            "ٹھیک ہے", "اچھا", "اوکے", "ok", "okay", "بہت اچھا", "زبردست", "ٹھیک", "جی ٹھیک ہے",
    };
    /**
     * Matched as substrings of the lowercased message, so a marker anywhere in a longer sentence
     * triggers help.
     */
    static final String[] HELP_MARKERS = {
            "سمجھنے کی کوشش", "سمجھنے کی کوشش کرو", "کیا کر سکتے ہو", "کیا کر سکتی ہو",
            "آپ کیا کر سکتے ہیں", "تم کون ہو", "کیسے کام کرتے ہو", "help",
            "مدد کریں", "مدد چاہیے",
    };
    /**
     * Substring markers; a lone «واپس» is also treated as undo by preRoute, while «واپس» inside a
     * longer sentence reaches route as a repayment.
     */
    static final String[] UNDO_MARKERS = {
            "واپس کرو", "واپس کر دو", "واپس لے لو", "undo", "انڈو",
            "غلط ہو گیا", "غلطی ہو گئی", "غلطی ہو گیا", "غلط ہو گئی",
            "یہ غلط ہے", "آخری اندراج حذف", "آخری حذف کرو", "حذف کر دو آخری",
    };
    /**
     * Substring match, so any message holding one of these counts as a repayment in route.
     */
    static final String[] REPAY_MARKERS = { "واپس", "wapas", "واپسی" };
    /**
     * Words removed when pulling a name out of a message; extractPerson checks each word both
     * lowercased and as typed, so Latin entries here are lowercase.
     */
    static final String[] PERSON_STOP = {
            "نے", "کو", "سے", "روپے", "روپیہ", "روپیا", "واپس", "کیے", "کیا", "کر",
            "دیے", "دیا", "دئیے", "لیے", "لیا", "لئیے", "ادھار",
            "ne", "ko", "se", "liye", "liya", "diye", "diya", "wapas", "kiye", "udhaar", "udhar",
            "rs", "pkr", "rupees", "rupee", "بھی", "تھے", "تھی", "ہے", "ہیں", "کا", "کی",
            "کے", "آج", "کل", "aaj", "kal", "the", "a", "an",
            "میں", "ہم", "mein", "mai", "main", "نے۔", "دے", "rupay", "rupaye", "rupya", "day",
    };

    // ── Naming ────────────────────────────────────────────────────────────────────
    /** Category slug → Urdu name, used when the context has no name for a category. */
    public static final String[][] SLUG_UR = {
            {"grocery", "کریانہ"}, {"vegfruit", "سبزی و پھل"}, {"meatmilk", "گوشت و دودھ"},
            {"clothes", "کپڑے"}, {"shoes", "جوتے"}, {"electricity", "بجلی بل"},
            {"gas", "گیس بل"}, {"water", "پانی بل"}, {"internet", "انٹرنیٹ و فون"},
            {"rent", "کرایہ"}, {"petrol", "پیٹرول"}, {"vehiclerepair", "گاڑی مرمت"},
            {"schoolfee", "بچوں کی فیس"}, {"medicine", "دوائیں و ڈاکٹر"},
            {"householditems", "گھریلو سامان"}, {"hospitality", "مہمان نوازی"},
            {"gifts", "تحائف"}, {"charity", "صدقہ و زکوٰۃ"}, {"installment", "قسط"},
            {"other", "دیگر"}, {"salary", "تنخواہ"}, {"businessincome", "کاروباری آمدنی"},
    };

    // ── Template / category helpers ───────────────────────────────────────────────
    static int pickIdx(Ctx c, Map<String, Integer> vout, String key, int n) {
        // A key not seen before counts as -1, so its first pick is 0; with 3 variants and a stored
        // 2 the next pick is (2+1)%3 = 0. The index is read from c.variants but written to vout,
        // so two picks on one key in the same tick return the same index.
        int prev = c.variants.containsKey(key) ? c.variants.get(key) : -1;
        int idx = (prev + 1) % n;
        vout.put(key, idx);
        return idx;
    }

    static Reply base(Ctx c, String kind) {
        Reply r = new Reply();
        r.kind = kind;
        // Copying keeps rotation keys untouched this tick and leaves the Ctx map unchanged.
        r.variantsOut = new HashMap<>(c.variants);
        return r;
    }

    /**
     * Chooses the next variant and, if its Urdu text equals the previous reply, moves one step
     * further. With 3 fallback texts, stored index 0 and lastReplyUr equal to text 1, the pick is
     * 1, matches, and becomes 2. Only Urdu is compared, and a one-element list is never skipped.
     */
    static void setRotated(Ctx c, Reply r, String key, String[] ur, String[] en) {
        int idx = pickIdx(c, r.variantsOut, key, ur.length);
        r.replyUr = ur[idx];
        r.replyEn = en[idx];
        if (r.replyUr.equals(c.lastReplyUr) && ur.length > 1) {
            idx = (idx + 1) % ur.length;
            r.variantsOut.put(key, idx);
            r.replyUr = ur[idx];
            r.replyEn = en[idx];
        }
    }

    /**
     * A null message becomes empty before normalization, so callers never see null here.
     */
    static String norm(String t) { return HaParser.normalizeText(t == null ? "" : t).trim(); }

    /**
     * Strips leading and trailing Urdu and Latin full stops, commas, exclamation and question
     * marks and whitespace, so «شکریہ!» becomes «شکریہ»; inner punctuation is kept.
     */
    static String cleanEdge(String t) { return t.replaceAll("^[۔.,!؟?\\s]+|[۔.,!؟?\\s]+$", "").trim(); }

    /**
     * Plain substring test, not word match.
     */
    static boolean containsAny(String t, String[] arr) {
        for (String m : arr) if (t.contains(m)) return true;
        return false;
    }

    /**
     * Whole-word test: each whitespace-separated token is edge-trimmed first, so «کو۔» counts as
     * «کو» but «کوئی» does not.
     */
    static boolean hasToken(String t, String w) {
        for (String x : t.split("\\s+")) if (cleanEdge(x).equals(w)) return true;
        return false;
    }

    /**
     * Paisa formatting for reply text, e.g. 1234550 becomes "Rs 12,345.50" and 50000 becomes "Rs
     * 500".
     */
    static String fmtRs(long paisa) { return HomeAgentFmt.fmt(paisa); }

    static final class HomeAgentFmt {
        static String fmt(long paisa) {
            // Rupees are the integer quotient with US thousands grouping; the two-digit paisa part
            // is appended only when non-zero.
            String s = "Rs " + String.format(java.util.Locale.US, "%,d", paisa / 100);
            long c = Math.abs(paisa % 100);
            if (c != 0) s += "." + String.format(java.util.Locale.US, "%02d", c);
            return s;
        }
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // Ctx — the per-tick context used for routing.
    // ══════════════════════════════════════════════════════════════════════════════
    public static class Ctx {
        /**
         * Null when no draft is open; fragment() reads it without a null check, so both call sites
         * check it first.
         */
        public Draft draft;
        public String todayISO = "";
        public Map<String, String> memMap = new HashMap<>();
        public java.util.Set<String> corrMerchants = new java.util.HashSet<>();
        public List<HaParser.Acct> accounts = new ArrayList<>();
        /**
         * Account id passed to the parser and stamped on items built by completeExpenseDraft.
         */
        public String lastUsedId = "hacc_cash";
        public List<String> knownPersons = new ArrayList<>();
        /**
         * Each row must hold at least three entries: catNameUr reads [1], catNameEn reads [2], and
         * fragment matches typed text against both.
         */
        public List<String[]> categories = new ArrayList<>(); // {id, urduName, englishName}
        /**
         * Last used variant index per rotation key ("greeting", "capability", "social",
         * "fallback", "catask", "amtask", "propose", "personask").
         */
        public Map<String, Integer> variants = new HashMap<>();
        /**
         * Urdu text of the previous reply, compared so the same text is not shown twice in a row.
         */
        public String lastReplyUr = "";
    }

    // ── Chip builders ─────────────────────────────────────────────────────────────
    static List<Chip> starterChips() {
        // Two "fill" chips carry sample entries and the "ask" chip carries a spending question as
        // its payload.
        List<Chip> c = new ArrayList<>();
        c.add(new Chip("خرچ لکھیں", "Write an expense", "fill", "کریانہ 500"));
        c.add(new Chip("اس مہینے کا خرچ؟", "This month's spending?", "ask", "اس مہینے کتنا خرچ ہوا؟"));
        c.add(new Chip("ادھار درج کریں", "Record a debt", "fill", "احمد کو 500 دیے"));
        return c;
    }

    /**
     * Offered while a draft waits for an amount or a person; "draft_cancel" carries no payload.
     */
    static List<Chip> cancelChips() {
        List<Chip> c = new ArrayList<>();
        c.add(new Chip("رہنے دیں", "Skip it", "draft_cancel", ""));
        c.add(new Chip("+ تیز اندراج", "+ Quick entry", "quick", ""));
        return c;
    }

    /**
     * Payloads match what applyIntent accepts; "cancel" reaches its last branch, which clears the
     * draft.
     */
    static List<Chip> intentChips() {
        List<Chip> c = new ArrayList<>();
        c.add(new Chip("ادھار دیا", "Debt given", "draft_intent", "given"));
        c.add(new Chip("خرچ", "Expense", "draft_intent", "expense"));
        c.add(new Chip("ادھار لیا", "Debt taken", "draft_intent", "taken"));
        c.add(new Chip("رہنے دیں", "Skip it", "draft_intent", "cancel"));
        return c;
    }

    /**
     * Three ranked suggestions, then fixed "more" and "skip" chips. A parsed category other than
     * hcat_other that the ranking missed replaces the third suggestion: ranking [grocery,
     * vegfruit, meatmilk] with parsed rent gives [grocery, vegfruit, rent].
     */
    public static List<Chip> categoryChips(Ctx c, String noteOrText, String parsedCat) {
        List<String> ranked = HaParser.topCategories(noteOrText, 3);
        if (parsedCat != null && !parsedCat.isEmpty() && !"hcat_other".equals(parsedCat)) {
            // Writes slot 2 in place, so this relies on topCategories returning a list of three
            // that can be changed.
            if (!ranked.contains(parsedCat)) ranked.set(2, parsedCat);
        }
        List<Chip> chips = new ArrayList<>();
        for (String id : ranked) {
            // The id is both the payload and the key for both labels.
            chips.add(new Chip(catNameUr(c, id), catNameEn(c, id), "draft_category", id));
        }
        chips.add(new Chip("دیگر قسمیں…", "More categories…", "draft_all_categories", ""));
        chips.add(new Chip("رہنے دیں", "Skip it", "draft_cancel", ""));
        return chips;
    }

    /**
     * Lookup order: Ctx category names, then SLUG_UR, then the bare slug, so "hcat_rent" missing
     * from Ctx gives «کرایہ» and an unknown "hcat_xyz" gives "xyz".
     */
    static String catNameUr(Ctx c, String id) {
        for (String[] cat : c.categories) {
            if (cat[0].equals(id)) return cat[1];
        }
        return slugUr(id);
    }

    static String catNameEn(Ctx c, String id) {
        for (String[] cat : c.categories) {
            if (cat[0].equals(id)) return cat[2];
        }
        // No built-in English names exist, so a category missing from Ctx shows its slug.
        return id.replace("hcat_", "");
    }

    static String slugUr(String id) {
        String key = id.replace("hcat_", "");
        for (String[] m : SLUG_UR) {
            if (m[0].equals(key)) return m[1];
        }
        return key;
    }

    /**
     * Guesses a person's name from what is left after dropping the matched amount text, stop
     * words, category keywords, income markers, merchant stop words and pure-digit tokens. With
     * «احمد کو 500 دیے» only «احمد» remains. Up to three leftover words are joined by spaces; more
     * than three means the text is not a name, and "" is returned.
     */
    static String extractPerson(String text, HaParser.Amt amt) {
        String t = text;
        if (amt != null && amt.matched != null && !amt.matched.isEmpty()) {
            t = t.replace(amt.matched, " ");
        }
        // The stop set is rebuilt on each call from this list and HaParser's tables, with the
        // borrowed entries passed through normKey.
        java.util.Set<String> stop = new java.util.HashSet<>(Arrays.asList(PERSON_STOP));
        for (String[] row : HaParser.CAT_KW) {
            for (int i = 1; i < row.length; i++) stop.add(HaParser.normKey(row[i]));
        }
        for (String m : HaParser.INCOME_MARKERS) stop.add(HaParser.normKey(m));
        for (String s : HaParser.MERCHANT_STOP_ARR) stop.add(HaParser.normKey(s));
        List<String> words = new ArrayList<>();
        for (String x : t.split("\\s+")) {
            String w = cleanEdge(x);
            if (w.isEmpty()) continue;
            // The lowercase check catches Latin stop words typed in capitals; the next check
            // catches exact forms.
            if (stop.contains(w.toLowerCase(Locale.US))) continue;
            if (stop.contains(w)) continue;
            if (w.matches("^\\d+$")) continue;
            words.add(w);
            // Stops as soon as a fourth word survives, since a longer leftover is taken as a
            // sentence, not a name.
            if (words.size() > 3) return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(w);
        }
        return sb.toString().trim();
    }

    /** Data-driven names: a known person whose norm key appears in the text wins. */
    static String knownPersonIn(String text, Ctx c) {
        // Both sides go through normKey and the test is containment, not whole-word match; the
        // first match in knownPersons order wins and is returned as stored, not as typed.
        String nt = HaParser.normKey(text);
        for (String p : c.knownPersons) {
            String np = HaParser.normKey(p);
            if (!np.isEmpty() && nt.contains(np)) return p;
        }
        return "";
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // preRoute — edits of the last entry, undo, help, greetings and social replies.
    // ══════════════════════════════════════════════════════════════════════════════
    public static Reply preRoute(String raw, Ctx c) {
        // tl is for marker checks, and bare is the edge-trimmed form used for whole-message
        // equality. Order matters: an edit needs an amount and wins over undo, and greetings and
        // social replies are tried only when the text has no amount and no category keyword.
        String t = norm(raw);
        String tl = t.toLowerCase(Locale.US);
        String bare = cleanEdge(tl);

        // (1) an amount with «بڑھا دو» / «مزید ڈال» / «اور ڈال دو» raises the last
        //     entry by that amount; «کم کر دو» lowers it.
        HaParser.Amt amt0 = HaParser.extractAmount(t);
        if (amt0 != null && (tl.contains("بڑھا دو") || tl.contains("بڑھادو")
                || tl.contains("اور بڑھا") || tl.contains("مزید ڈال") || tl.contains("اور ڈال دو"))) {
            Reply r = base(c, "edit_last");
            // Rupees become paisa with rounding, e.g. 12.5 rupees gives 1250.
            r.deltaPaisa = Math.round(amt0.rupees * 100);
            return r;
        }
        if (amt0 != null && (tl.contains("کم کر دو") || tl.contains("کم کردو"))) {
            Reply r = base(c, "edit_last");
            r.deltaPaisa = -Math.round(amt0.rupees * 100);
            return r;
        }

        // (2) undo.
        if (containsAny(tl, UNDO_MARKERS) || bare.equals("واپس")) {
            return base(c, "undo");
        }

        // (3) help.
        if (containsAny(tl, HELP_MARKERS)) {
            Reply r = base(c, "help");
            r.replyUr = HELP_UR;
            r.replyEn = HELP_EN;
            r.chips = starterChips();
            return r;
        }

        // (4) standalone greeting / social — rotated pair. Solo «جی» = greeting.
        boolean hasData = amt0 != null || HaParser.keywordCategory(t) != null;
        // A leading «جی » (three characters) is dropped for greeting matching, so «جی السلام
        // علیکم» still counts; social matching below uses bare, so «جی ٹھیک ہے» is listed there on
        // its own.
        String bareJi = bare.startsWith("جی ") ? bare.substring(3).trim() : bare;
        if (!hasData) {
            // A lone «جی» gets a greeting without the repeat check used for phrases below.
            if (bareJi.equals("جی")) {
                Reply r = base(c, "greeting");
                int gi = pickIdx(c, r.variantsOut, "greeting", GREET_UR.length);
                // Greeting and capability rotate under separate keys, so both lines advance
                // together each time.
                int ci = pickIdx(c, r.variantsOut, "capability", CAP_UR.length);
                r.replyUr = GREET_UR[gi] + "\n" + CAP_UR[ci];
                r.replyEn = GREET_EN[gi] + "\n" + CAP_EN[ci];
                r.chips = starterChips();
                return r;
            }
            for (String g : GREET_PHRASES) {
                // A phrase counts when it is the whole text or is followed by a space or Urdu full
                // stop, so «hi there» matches but «history» does not.
                if (bareJi.equals(g) || bareJi.startsWith(g + " ") || bareJi.startsWith(g + "۔")) {
                    Reply r = base(c, "greeting");
                    int gi = pickIdx(c, r.variantsOut, "greeting", GREET_UR.length);
                    int ci = pickIdx(c, r.variantsOut, "capability", CAP_UR.length);
                    r.replyUr = GREET_UR[gi] + "\n" + CAP_UR[ci];
                    r.replyEn = GREET_EN[gi] + "\n" + CAP_EN[ci];
                    // On a repeat only the greeting line advances; the capability line stays.
                    if (r.replyUr.equals(c.lastReplyUr)) {
                        gi = (gi + 1) % GREET_UR.length;
                        r.variantsOut.put("greeting", gi);
                        r.replyUr = GREET_UR[gi] + "\n" + CAP_UR[ci];
                        r.replyEn = GREET_EN[gi] + "\n" + CAP_EN[ci];
                    }
                    r.chips = starterChips();
                    return r;
                }
            }
            for (String s : SOCIAL_EXACT) {
                if (bare.equals(s)) {
                    Reply r = base(c, "social");
                    setRotated(c, r, "social", SOCIAL_UR, SOCIAL_EN);
                    r.chips = starterChips();
                    return r;
                }
            }
        }
        // Null hands the message on to the next stage.
        return null;
    }

    /** True when the text asks for a figure (how much, balance, upcoming bills, forecast) or has a question mark. */
    public static boolean isQuestion(String raw) {
        // Null counts as empty; every check is a substring of the normKey form, so any Urdu or
        // Latin question mark makes the text a question.
        String n = HaParser.normKey(raw == null ? "" : raw);
        return n.contains("کتنا") || n.contains("کتنے") || n.contains("بتاؤ") || n.contains("بتائیں")
                || n.contains("how much") || n.contains("how many")
                || n.contains("بیلنس") || n.contains("balance")
                || n.contains("بل آ") || n.contains("آنے والے بل") || n.contains("upcoming")
                || n.contains("پیش گوئی") || n.contains("forecast") || n.contains("آخر تک")
                || n.contains("؟") || n.contains("?");
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // route — one routing tick.
    // ══════════════════════════════════════════════════════════════════════════════
    public static Reply route(String raw, Ctx c) {
        // Stages (A) to (H) run in order, and the first that produces a reply wins, so moving a
        // stage changes which meaning a message gets.
        String t = norm(raw);
        String tl = t.toLowerCase(Locale.US);
        HaParser.Amt amt = HaParser.extractAmount(t);
        // a bare «ایک/ek/one» without a rupee word is not taken as an amount.
        boolean oneWord = false;
        // An amount whose matched text is only «ایک», "ek" or "one" is dropped unless a rupee word
        // appears, and oneWord then skips the keyword parser in (F). «ایک سبزی» thus has no amount
        // and can reach the amount-ask in (G).
        if (amt != null && amt.rupees == 1 && amt.matched != null) {
            String m = amt.matched.trim();
            if ((m.equals("ایک") || m.equalsIgnoreCase("ek") || m.equalsIgnoreCase("one"))
                    && !t.contains("روپے") && !t.contains("روپیہ")) { amt = null; oneWord = true; }
        }
        String kw = HaParser.keywordCategory(t);
        // Income comes from income markers or from a salary or business-income keyword.
        boolean isIncome = containsAny(t, HaParser.INCOME_MARKERS) || "salary".equals(kw) || "businessincome".equals(kw);
        String person = extractPerson(t, amt);
        String known = knownPersonIn(t, c);
        // A known person found in the text replaces the extracted guess, even when the guess is
        // empty.
        if (!known.isEmpty()) person = known;
        boolean isRepay = containsAny(tl, REPAY_MARKERS);
        // The three postpositions must be whole tokens, while the verb forms below are substrings.
        boolean nePresent = hasToken(tl, "نے") || hasToken(tl, "ne");
        boolean koPresent = hasToken(tl, "کو") || hasToken(tl, "ko");
        boolean sePresent = hasToken(tl, "سے") || hasToken(tl, "se");
        boolean diyaWord = tl.contains("دیے") || tl.contains("دیا") || tl.contains("diye")
                || tl.contains("diya") || tl.contains("دے دیے");
        boolean liyaWord = tl.contains("لیے") || tl.contains("لیا") || tl.contains("liye") || tl.contains("liya");

        // (A) debt with a specific person + amount.
        if (amt != null && !person.isEmpty() && kw == null) {
            if (isRepay) return debtReply(c, "debt_repay", person, amt);
            if (sePresent && liyaWord) return debtReply(c, "debt_taken", person, amt);
            if (nePresent && liyaWord) return debtReply(c, "debt_given", person, amt);
            if (koPresent && diyaWord) return debtReply(c, "debt_given", person, amt);
            if (tl.contains("ادھار دیا") || tl.contains("udhaar diya")) return debtReply(c, "debt_given", person, amt);
            if (tl.contains("ادھار لیا") || tl.contains("udhaar liya")) return debtReply(c, "debt_taken", person, amt);
            // With an income marker and no debt marker, the message falls through to the keyword
            // parser instead of proposing a debt.
            if (!isIncome) {
                // no debt marker & not income → propose (amount + person present)
                Reply r = base(c, "draft_propose");
                Draft d = new Draft();
                d.kind = "person"; d.awaiting = "intent"; d.person = person;
                // The full text is kept as the note for the later expense or income path.
                d.amountPaisa = Math.round(amt.rupees * 100); d.note = t;
                r.newDraft = d; r.draftSet = true;
                r.person = person; r.amountPaisa = d.amountPaisa;
                int pi = pickIdx(c, r.variantsOut, "propose", PROPOSE_UR.length);
                r.replyUr = String.format(PROPOSE_UR[pi], person, fmtRs(d.amountPaisa));
                r.replyEn = String.format(PROPOSE_EN[pi], person, fmtRs(d.amountPaisa));
                r.chips = intentChips();
                return r;
            }
        }
        // (B) person + debt word but NO amount → amount-ask draft.
        if (amt == null && !person.isEmpty() && kw == null && !isIncome
                && (diyaWord || liyaWord || isRepay)) {
            Reply r = base(c, "draft_amount");
            Draft d = new Draft();
            d.kind = "debt"; d.awaiting = "amount"; d.person = person;
            // Repay wins; otherwise «سے» with لیا, or «ادھار لیا», means taken; anything else, «نے
            // … لیے» included, is given, matching stage (A).
            d.direction = isRepay ? "repay" : (sePresent && liyaWord) || tl.contains("ادھار لیا") ? "taken" : "given";
            d.note = t;
            r.newDraft = d; r.draftSet = true; r.person = person;
            setRotated(c, r, "amtask", AMTASK_UR, AMTASK_EN);
            r.chips = cancelChips();
            return r;
        }
        // (C) amount + debt marker but NO person → person-ask draft.
        if (amt != null && person.isEmpty() && kw == null && !isIncome && (diyaWord || liyaWord || isRepay)) {
            Reply r = base(c, "draft_amount");
            Draft d = new Draft();
            d.kind = "debt"; d.awaiting = "person";
            d.amountPaisa = Math.round(amt.rupees * 100);
            d.direction = isRepay ? "repay" : (sePresent && liyaWord) || tl.contains("ادھار لیا") ? "taken" : "given";
            d.note = t;
            r.newDraft = d; r.draftSet = true; r.amountPaisa = d.amountPaisa;
            setRotated(c, r, "personask",
                    new String[]{"رقم اور قسم طے ہے — بس یہ بتا دیں کس کے نام لکھوں؟ نام لکھ دیں۔",
                            "ادھار کا اندراج تقریباً تیار ہے — شخص کا نام لکھ دیں۔",
                            "کس کے نام کا ادھار ہے؟ نام لکھیں تو اندراج مکمل کر دوں گا۔"},
                    new String[]{"Amount and type are set — just tell me whose name to record.",
                            "The debt entry is almost ready — write the person's name.",
                            "Whose debt is this? Write the name and I will complete it."});
            r.chips = cancelChips();
            return r;
        }

        // (E) open-draft incremental fill: draft non-null + now an amount but
        //     no person → let the open draft complete it.
        if (c.draft != null && amt != null && kw == null && extractPerson(t, amt).isEmpty()) {
            Reply r = fragment(t, tl, amt, c);
            if (r != null) return r;
        }

        // (F) run the keyword parser.
        HaParser.Result pr = oneWord
                ? new HaParser.Result()
                : HaParser.parseLocal(t, c.todayISO, c.memMap, c.corrMerchants,
                        c.accounts, c.lastUsedId, "hacc_cash");
        // If any parsed item is uncategorised, a category-ask draft is built from the first such
        // item and the reply carries no items.
        if (!pr.items.isEmpty()) {
            boolean someOther = false;
            for (HaParser.Item it : pr.items) if ("hcat_other".equals(it.categoryId)) { someOther = true; break; }
            if (someOther) {
                HaParser.Item first = pr.items.get(0);
                for (HaParser.Item it : pr.items) if ("hcat_other".equals(it.categoryId)) { first = it; break; }
                Reply r = base(c, "draft_category");
                Draft d = new Draft();
                d.kind = "expense"; d.awaiting = "category";
                d.amountPaisa = first.amountPaisa; d.type = first.type; d.dateISO = first.dateISO;
                d.merchant = first.merchant; d.note = first.note; d.categoryId = first.categoryId;
                r.newDraft = d; r.draftSet = true; r.amountPaisa = d.amountPaisa;
                setRotated(c, r, "catask", CATASK_UR, CATASK_EN);
                // Ranking uses the text plus that item's merchant and note, with its own category
                // id as the parsed hint.
                r.chips = categoryChips(c, t + " " + first.merchant + " " + first.note, first.categoryId);
                return r;
            }
            // The reply kind follows the first item's type, all items are passed on, and any open
            // draft is cleared.
            Reply r = base(c, pr.items.get(0).type.equals("income") ? "income" : "expense");
            r.items = pr.items;
            r.newDraft = null; r.draftSet = true;
            return r;
        }
        // no items: let an open draft try to consume the text.
        if (c.draft != null) {
            Reply r = fragment(t, tl, amt, c);
            if (r != null) return r;
        }
        // (G) a category word («سبزی») and no amount → amount-ask draft.
        String wkw = wholeWordCategory(t);
        if (amt == null && wkw != null) {
            Reply r = base(c, "draft_amount");
            Draft d = new Draft();
            d.kind = "expense"; d.awaiting = "amount"; d.categoryId = "hcat_" + wkw;
            // The category id is "hcat_" plus the matched slug, and an income marker turns the
            // draft into income.
            d.type = isIncome ? "income" : "expense"; d.note = t;
            d.merchant = HaParser.guessMerchant(t, null);
            r.newDraft = d; r.draftSet = true;
            setRotated(c, r, "amtask", AMTASK_UR, AMTASK_EN);
            r.chips = cancelChips();
            return r;
        }
        // (H) fallback pair with starter chips.
        Reply r = base(c, "fallback");
        setRotated(c, r, "fallback", FALLBACK_UR, FALLBACK_EN);
        r.chips = starterChips();
        return r;
    }

    /** Slug of the first category keyword found as a whole word (or as a contained multi-word phrase). */
    static String wholeWordCategory(String t) {
        // Table rows hold a slug at [0] and keywords after it. A single-word keyword must equal an
        // edge-trimmed token of the normKey text; a keyword with a space only needs to appear in
        // it. The first row in table order wins.
        String n = HaParser.normKey(t);
        java.util.Set<String> words = new java.util.HashSet<>();
        for (String x : n.split("\\s+")) words.add(cleanEdge(x));
        for (String[] row : HaParser.CAT_KW) {
            for (int i = 1; i < row.length; i++) {
                String kk = HaParser.normKey(row[i]);
                if (kk.contains(" ")) { if (n.contains(kk)) return row[0]; }
                else if (words.contains(kk)) return row[0];
            }
        }
        return null;
    }

    /**
     * Direction follows kind, and any kind other than given or taken is treated as repay; the
     * reply clears the draft.
     */
    static Reply debtReply(Ctx c, String kind, String person, HaParser.Amt amt) {
        Reply r = base(c, kind);
        r.person = person;
        r.amountPaisa = Math.round(amt.rupees * 100);
        r.direction = "debt_given".equals(kind) ? "given"
                : "debt_taken".equals(kind) ? "taken" : "repay";
        r.newDraft = null; r.draftSet = true;
        return r;
    }

    /** Open-draft fragment completion. Returns null when the text can't complete it. */
    static Reply fragment(String t, String tl, HaParser.Amt amt, Ctx c) {
        // Branches are tried in order and the first that fits returns; null means the text does
        // not advance this draft.
        Draft dr = c.draft;
        // amount-only fragment inside a debt draft that is waiting for the amount.
        if (amt != null && "debt".equals(dr.kind) && "amount".equals(dr.awaiting)
                && extractPerson(t, amt).isEmpty()) {
            String kind = "repay".equals(dr.direction) ? "debt_repay"
                    : "taken".equals(dr.direction) ? "debt_taken" : "debt_given";
            Reply r = base(c, kind);
            r.person = dr.person; r.amountPaisa = Math.round(amt.rupees * 100);
            r.direction = dr.direction; r.newDraft = null; r.draftSet = true;
            return r;
        }
        // Debt drafts waiting for an amount were handled above, so this serves expense drafts,
        // which complete, and person drafts, which move on to asking for the intent.
        if (amt != null && "amount".equals(dr.awaiting) && extractPerson(t, amt).isEmpty()
                && HaParser.keywordCategory(t) == null) {
            // Works on a copy so the Ctx draft is never changed in place.
            Draft nd = copy(dr);
            nd.amountPaisa = Math.round(amt.rupees * 100);
            if ("expense".equals(nd.kind)) return completeExpenseDraft(c, nd);
            if ("person".equals(nd.kind)) {
                nd.awaiting = "intent";
                Reply r = base(c, "draft_propose");
                r.newDraft = nd; r.draftSet = true; r.person = nd.person; r.amountPaisa = nd.amountPaisa;
                int pi = pickIdx(c, r.variantsOut, "propose", PROPOSE_UR.length);
                r.replyUr = String.format(PROPOSE_UR[pi], nd.person, fmtRs(nd.amountPaisa));
                r.replyEn = String.format(PROPOSE_EN[pi], nd.person, fmtRs(nd.amountPaisa));
                r.chips = intentChips();
                return r;
            }
        }
        // Intent words: «ادھار دیا» or a bare «دیا/دیے» is given, «ادھار لیا» or a bare «لیا/لیے»
        // is taken, then «خرچ» and «آمدنی» as substrings. A new amount with no intent word
        // replaces the amount and asks again.
        if ("person".equals(dr.kind) && "intent".equals(dr.awaiting)) {
            String type = null;
            if (tl.contains("ادھار دیا") || bare(tl).equals("دیا") || bare(tl).equals("دیے")) type = "given";
            else if (tl.contains("ادھار لیا") || bare(tl).equals("لیا") || bare(tl).equals("لیے")) type = "taken";
            else if (tl.contains("خرچ")) type = "expense";
            else if (tl.contains("آمدنی")) type = "income";
            if (type != null) return applyIntent(c, dr, type);
            if (amt != null) {
                Draft nd = copy(dr);
                nd.amountPaisa = Math.round(amt.rupees * 100);
                Reply r = base(c, "draft_propose");
                r.newDraft = nd; r.draftSet = true; r.person = nd.person; r.amountPaisa = nd.amountPaisa;
                int pi = pickIdx(c, r.variantsOut, "propose", PROPOSE_UR.length);
                r.replyUr = String.format(PROPOSE_UR[pi], nd.person, fmtRs(nd.amountPaisa));
                r.replyEn = String.format(PROPOSE_EN[pi], nd.person, fmtRs(nd.amountPaisa));
                r.chips = intentChips();
                return r;
            }
        }
        // A category keyword wins; otherwise Ctx names are tried, Urdu against the text as typed
        // and English against the lowercased text, first row first.
        if ("expense".equals(dr.kind) && "category".equals(dr.awaiting)) {
            String cat = HaParser.keywordCategory(t);
            String catId = cat != null ? "hcat_" + cat : null;
            if (catId == null) {
                for (String[] cn : c.categories) {
                    if (t.contains(cn[1]) || tl.contains(cn[2].toLowerCase(Locale.US))) {
                        catId = cn[0]; break;
                    }
                }
            }
            if (catId != null) {
                Draft nd = copy(dr); nd.categoryId = catId;
                return completeExpenseDraft(c, nd);
            }
            // An amount with no category updates the draft's amount and asks for the category
            // again.
            if (amt != null) {
                Draft nd = copy(dr);
                nd.amountPaisa = Math.round(amt.rupees * 100);
                Reply r = base(c, "draft_category");
                r.newDraft = nd; r.draftSet = true; r.amountPaisa = nd.amountPaisa;
                setRotated(c, r, "catask", CATASK_UR, CATASK_EN);
                r.chips = categoryChips(c, t + " " + nd.merchant + " " + nd.note, nd.categoryId);
                return r;
            }
        }
        // Only an amount-free message is taken as the name, and a category keyword vetoes it. The
        // name comes from extractPerson alone, not from knownPersons.
        if ("debt".equals(dr.kind) && "person".equals(dr.awaiting) && amt == null) {
            String np = extractPerson(t, null);
            if (!np.isEmpty() && HaParser.keywordCategory(t) == null) {
                String kind = "repay".equals(dr.direction) ? "debt_repay"
                        : "taken".equals(dr.direction) ? "debt_taken" : "debt_given";
                Reply r = base(c, kind);
                r.person = np; r.amountPaisa = dr.amountPaisa; r.direction = dr.direction;
                r.newDraft = null; r.draftSet = true;
                return r;
            }
        }
        return null;
    }

    /**
     * Alias for cleanEdge, used for whole-message intent words.
     */
    static String bare(String s) { return cleanEdge(s); }

    // ── Shared draft-state helpers ────────────────────────────────────────────────
    /** Copies a draft through encode/decode. */
    public static Draft copy(Draft d) {
        // Copies through encode/decode, so null text fields come back as "". A draft without a
        // kind decodes to null and is replaced by a fresh Draft.
        Draft n = Draft.decode(d.encode());
        return n != null ? n : new Draft();
    }

    /** Apply a tapped/typed intent («given|taken|expense|income|cancel») to a draft. */
    public static Reply applyIntent(Ctx c, Draft dr, String type) {
        // given and taken finish the debt with the draft's person and amount and clear the draft.
        if ("given".equals(type) || "taken".equals(type)) {
            Reply r = base(c, "given".equals(type) ? "debt_given" : "debt_taken");
            r.person = dr.person; r.amountPaisa = dr.amountPaisa;
            r.direction = type; r.newDraft = null; r.draftSet = true;
            return r;
        }
        // expense or income turns the draft into a category ask dated today; chips are ranked from
        // the note and person, with no parsed hint.
        if ("expense".equals(type) || "income".equals(type)) {
            Draft nd = copy(dr);
            nd.kind = "expense"; nd.awaiting = "category"; nd.type = type;
            nd.dateISO = c.todayISO; nd.note = dr.note;
            Reply r = base(c, "draft_category");
            r.newDraft = nd; r.draftSet = true; r.amountPaisa = nd.amountPaisa;
            setRotated(c, r, "catask", CATASK_UR, CATASK_EN);
            r.chips = categoryChips(c, nd.note + " " + nd.person, "");
            return r;
        }
        // Any other value, "cancel" included, clears the draft and gives a fallback reply with
        // empty text and no chips.
        Reply r = base(c, "fallback");
        r.newDraft = null; r.draftSet = true;
        return r;
    }

    /** Build a complete expense/income item from a finished expense draft. */
    public static Reply completeExpenseDraft(Ctx c, Draft dr) {
        // Fills gaps when building the item: an empty category becomes hcat_other and an empty
        // date becomes today. The account is Ctx.lastUsedId and confidence is a fixed 0.9. Exactly
        // one item is returned, and the draft is cleared.
        HaParser.Item item = new HaParser.Item();
        item.type = dr.type;
        item.amountPaisa = dr.amountPaisa;
        item.categoryId = dr.categoryId != null && !dr.categoryId.isEmpty()
                ? dr.categoryId : "hcat_other";
        item.accountId = c.lastUsedId;
        item.dateISO = dr.dateISO != null && !dr.dateISO.isEmpty() ? dr.dateISO : c.todayISO;
        item.merchant = dr.merchant;
        item.note = dr.note;
        item.confidence = 0.9;
        Reply r = base(c, "income".equals(dr.type) ? "income" : "expense");
        r.items.add(item);
        r.newDraft = null; r.draftSet = true;
        return r;
    }

    // ══════════════════════════════════════════════════════════════════════════════
    // Help texts.
    // ══════════════════════════════════════════════════════════════════════════════
    static final String HELP_UR = "میں پوری کوشش کرتا ہوں کہ آپ کی بات مکمل سمجھوں۔ آپ خرچ («سبزی 100»)، آمدنی («تنخواہ موصول 50000»)، ادھار («توصیف نے 20 روپے لیے») یا واپسی («احتشام نے 20 واپس کیے») لکھ سکتے ہیں، اور مہینے کے خرچ کا سوال بھی پوچھ سکتے ہیں۔ جو بات ادھوری رہ جائے، میں نیچے بٹن دے کر پوچھ لوں گا — آپ کو دوبارہ لکھنے کی ضرورت نہیں۔";
    /**
     * Fixed help pair used by preRoute without rotation; the English text lists debt and repayment
     * without the examples the Urdu gives.
     */
    static final String HELP_EN = "I do my best to understand you fully. You can write an expense (\"vegetables 100\"), income (\"salary received 50000\"), a debt, or a repayment, and ask about monthly spending too. If something is missing I will ask with buttons below — no need to retype.";
}
