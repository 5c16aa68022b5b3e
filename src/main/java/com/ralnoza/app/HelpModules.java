/*
 * Registers one help entry per screen by calling HelpText.put with five positional strings: a
 * screen key, the Urdu title, the Urdu body, the English title and the English body. Each key
 * carries a module prefix (cl-, hs-, mm-, sc-). The calls are grouped by prefix under section
 * comments and run in alphabetical key order within each group. Every body is built from string
 * literals joined with "\n"; most lines open with a "•" bullet, and the last line has no trailing
 * newline. load keeps no state of its own and reads nothing back, so any storage and lookup sit
 * behind HelpText.put.
 */
package com.ralnoza.app;

/** Urdu and English help texts for the clinic, hospital, mosque/madrasa and school screens. */
public class HelpModules {
    /**
     * Static and package-private, so code in com.ralnoza.app calls it without an instance. It
     * takes no input and returns nothing; its only effect is the run of HelpText.put calls below.
     * No key is passed twice in this method. Each Urdu body has as many lines as its English body.
     * Only argument position separates the Urdu pair from the English pair, and every argument is
     * a string literal, so a swapped pair would still compile and go unnoticed.
     */
    static void load() {
        // Clinic

        HelpText.put("cl-approvals", "منظوریاں",
                "• زیرِ التوا رعایت، ریفنڈ اور اسٹاک ایڈجسٹمنٹ کی درخواستیں یہاں آتی ہیں۔\n"
                        + "• منظور/مسترد بٹن فیصلہ درج کرتے ہیں؛ صرف ڈاکٹر کردار فیصلہ کر سکتا ہے۔\n"
                        + "• سولو موڈ میں خود منظوری کی اجازت انجن دیتا ہے۔",
                "Approvals",
                "• Pending discount, refund and stock-adjustment requests arrive here.\n"
                        + "• Approve / Reject records the decision; only the doctor role can decide.\n"
                        + "• In solo mode the engine permits self-approval.");

        // The figure 11 is written as a literal in both bodies, so a change in the number of
        // reconcile checks needs the new count in each language. The ✓/✗ glyphs likewise appear in
        // both strings. Each language has three bullet lines.
        HelpText.put("cl-audit", "آڈٹ اور ری کنسائل",
                "• یہ صفحہ صرف دیکھنے کے لیے ہے۔\n"
                        + "• 11 ری کنسائل جانچیں ✓/✗ کے ساتھ دکھتی ہیں، نمبرنگ گیپ اسکین اور ہیش چین کی تصدیق بھی یہیں ہے۔\n"
                        + "• آڈٹ لاگ (تازہ ترین پہلے) ہر عمل ریکارڈ کرتا ہے — یہ لاگ بدلا نہیں جا سکتا۔",
                "Audit & Reconcile",
                "• This screen is read-only.\n"
                        + "• The 11 reconcile checks show ✓/✗, along with the numbering-gap scan and hash-chain verification.\n"
                        + "• The audit log (newest first) records every action — it cannot be altered.");

        // Three bullets per language. The second bullet sends the user from this list to the visit
        // workspace, whose own help is registered under "cl-visit" further down, so the two
        // entries describe one workflow between them.
        HelpText.put("cl-billing", "کلینک بلنگ",
                "• یہاں تمام انوائسز ان کے بیلنس کے ساتھ دکھتی ہیں؛ واجب الادا کل بھی نظر آتا ہے۔\n"
                        + "• کسی انوائس پر چھوئیں تو اس کی وزٹ ورک اسپیس کھلتی ہے — وصولی، رعایت اور رسید کے تمام کام وہیں ہوتے ہیں۔\n"
                        + "• رسیدیں ان کے شیئر بار کے ساتھ یہیں درج ہیں۔",
                "Clinic Billing",
                "• All invoices are listed with their balances; the total outstanding is shown too.\n"
                        + "• Tap an invoice to open its visit workspace — collection, discount and receipt actions all live there.\n"
                        + "• Receipts are listed here with their share bars.");

        // Three bullets in each language. The Urdu first line keeps the English word "variance" in
        // parentheses. Both bodies leave COGS untranslated, which matches the wording later used
        // in "cl-reports".
        HelpText.put("cl-cashbook", "کیش بک",
                "• دن کا نقد سیشن کھولیں اور بند کریں: متوقع نقد بمقابلہ گنی ہوئی رقم، فرق (variance) خود دکھتا ہے۔\n"
                        + "• اخراجات رجسٹر میں دن کے اخراجات درج ہوتے ہیں۔\n"
                        + "• ڈے کلوز رپورٹ میں وصولیاں، COGS، اخراجات اور منافع الگ الگ آتے ہیں اور شیئر بار سے بھیجی جا سکتی ہے۔",
                "Cashbook",
                "• Open and close the day's cash session: expected cash versus counted cash, with the variance shown.\n"
                        + "• The expense register records the day's expenses.\n"
                        + "• The day-close report separates collections, COGS, expenses and profit, and can be sent from its share bar.");

        // Four bullet lines per language. Every line except the last ends in "\n", so adding a
        // fifth point means first appending "\n" to the current last literal. The ★ glyph for
        // favourites appears in both bodies, as it does in "cl-library".
        HelpText.put("cl-dispensary", "ڈسپنسری",
                "• سب سے اوپر ایکسپائری الرٹس آتے ہیں۔\n"
                        + "• یہ ڈاکٹر کی اپنی فارمولری ہے: ★ سے پسندیدہ نشان زد کریں؛ ڈرگ کارڈ میں صرف تصدیق شدہ معلومات دکھتی ہیں۔\n"
                        + "• آئٹم میں ترمیم، غیر فعال کرنا، بیچز دیکھنا اور سپلائرز کا انتظام یہیں سے ہوتا ہے۔\n"
                        + "• اسٹاک ختم/خراب ہونے پر رائٹ آف اور اسٹاک ایڈجسٹمنٹ کے بٹن وجوہات کے ساتھ اندراج کرتے ہیں۔",
                "Dispensary",
                "• Expiry alerts come first.\n"
                        + "• This is the doctor's own formulary: mark favourites with ★; the drug card shows verified facts only.\n"
                        + "• Edit or deactivate items, view batches and manage suppliers from here.\n"
                        + "• Write-off and stock-adjustment buttons record expired/damaged stock with reasons.");

        // This body opens with a plain sentence that has no bullet, then five "•" points, six
        // lines per language. The "cl-hub", "hs-hub", "mm-hub" and "sc-hub" bodies all share this
        // shape; every other body starts directly with a bullet.
        HelpText.put("cl-hub", "کلینک ڈیش بورڈ",
                "یہ کلینک کا مرکزی صفحہ ہے۔\n"
                        + "• اوپر آج کی وصولیاں اور اندازاً منافع الگ الگ دکھتے ہیں — وصولی منافع نہیں ہوتی۔\n"
                        + "• نقد سیشن کارڈ: سیشن کھلا ہے یا نہیں اور متوقع نقد رقم۔\n"
                        + "• مریض، آج دیکھے گئے مریض، فالو اپ اور زیرِ التوا منظوریوں کے خانے چھونے سے متعلقہ صفحہ کھلتا ہے۔\n"
                        + "• ڈسپنسری الرٹ (ایکسپائری / کم اسٹاک) اور ری کنسائل لائن یہیں نظر آتی ہے۔\n"
                        + "• نیچے کی ٹائلیں ہر کلینک صفحے پر لے جاتی ہیں؛ آج کی وزٹس پر چھوئیں تو وزٹ ورک اسپیس کھلتی ہے۔",
                "Clinic Dashboard",
                "This is the clinic home screen.\n"
                        + "• Today's collections and estimated profit are shown separately — collections are not profit.\n"
                        + "• The cash session card shows whether a session is open and the expected cash.\n"
                        + "• Tap the patient, seen-today, follow-up or pending-approval boxes to open the related screen.\n"
                        + "• Dispensary alerts (expiry / low stock) and the reconcile line appear here.\n"
                        + "• The tiles below open every clinic screen; tap one of today's visits to open the visit workspace.");

        // Three bullets per language. The first names three search sources: drug items, saved
        // templates and past prescriptions. The Urdu line lists the same three sources, so adding
        // a source means editing both strings. The ★ glyph appears in both bodies.
        HelpText.put("cl-library", "نسخہ لائبریری",
                "• ایک ہی تلاش تین جگہ دیکھتی ہے: آپ کی دوائی آئٹمز، محفوظ ٹیمپلیٹس اور پچھلے نسخے۔\n"
                        + "• ٹیمپلیٹ کا نام بدلیں، ★ پسندیدہ کریں یا حذف کریں۔\n"
                        + "• ٹیمپلیٹ لگانے سے اس کی لائنیں موجودہ نسخے میں آ جاتی ہیں۔",
                "Prescription Library",
                "• One search covers three places: your drug items, saved templates and past prescriptions.\n"
                        + "• Rename a template, mark it ★ favourite, or delete it.\n"
                        + "• Applying a template copies its lines into the current prescription.");

        // The English body writes "unknown" with escaped double quotes inside the Java literal.
        // The Urdu body uses «» guillemets, which need no escaping. CMRN stays in Latin letters in
        // both languages, and each body has four lines.
        HelpText.put("cl-patients", "مریض",
                "• تلاش خانے سے نام یا CMRN لکھ کر مریض تلاش کریں۔\n"
                        + "• نیا مریض بٹن سے رجسٹریشن ڈائیلاگ کھلتا ہے؛ ڈپلیکیٹ پر انتباہ آتا ہے۔\n"
                        + "• مریض کی قطار چھونے سے اس کا ریکارڈ کھلتا ہے: الرجی کی حفاظتی حالت ہمیشہ واضح دکھتی ہے — «نامعلوم» کو کبھی محفوظ نہیں دکھایا جاتا۔\n"
                        + "• ریکارڈ میں الرجی اور ہسٹری شامل کریں، فالو اپ کو مکمل یا مس شدہ نشان زد کریں۔",
                "Patients",
                "• Search by name or CMRN in the search box.\n"
                        + "• The new-patient button opens the registration dialog; duplicates trigger a warning.\n"
                        + "• Tap a patient row to open the record: the allergy safety state is always explicit — \"unknown\" is never shown as safe.\n"
                        + "• In the record you can add allergies and history, and mark follow-ups done or missed.");

        // Three bullets per language. The second bullet lists every field of the record-purchase
        // dialog on one long line rather than one bullet per field, so a new field is added inside
        // that line in both languages.
        HelpText.put("cl-purchases", "خریداری",
                "• خریداری رجسٹر میں تمام خریدیں درج ہیں۔\n"
                        + "• خرید ریکارڈ کرنے کے ڈائیلاگ میں آئٹم، بیچ اور ایکسپائری (لازمی)، بونس یونٹ، فی یونٹ قیمت اور ادائیگی (ابھی یا سپلائر کریڈٹ) درج کریں۔\n"
                        + "• ایکسپائر اسٹاک خرید میں شامل نہیں ہو سکتا۔",
                "Purchases",
                "• The purchase register lists every purchase.\n"
                        + "• In the record-purchase dialog enter item, batch and expiry (mandatory), bonus units, unit cost and payment (now or supplier credit).\n"
                        + "• Expired stock cannot be taken into a purchase.");

        // Three bullets in each language. The third bullet refers to an ℹ note that stays on the
        // reports screen, and the glyph is embedded in both bodies. The second bullet repeats the
        // collections-versus-profit rule also stated in "cl-hub".
        HelpText.put("cl-reports", "کلینک رپورٹس",
                "• مدت منتخب کر کے رپورٹ دیکھیں: منافع جرنل سے حساب ہوتا ہے — مشورہ فیس، دوائی اور خدمات کی آمدن، COGS اور اخراجات الگ الگ۔\n"
                        + "• وصولیاں الگ دکھتی ہیں، منافع میں شامل نہیں ہوتیں۔\n"
                        + "• ℹ نوٹ اسی اصول کی وضاحت کے لیے صفحے پر رہتا ہے۔",
                "Clinic Reports",
                "• Pick a period to view the report: profit is computed from the journal — consultation, medicine and service income, COGS and expenses are separate.\n"
                        + "• Collections are shown separately and are never counted as profit.\n"
                        + "• The ℹ note on the page stays visible because it states this financial rule.");

        // Three bullets per language. The first restricts settings to the doctor role, which
        // matches "cl-approvals", where only the doctor role decides. The second mentions a
        // confirmation step and an always-visible current role.
        HelpText.put("cl-settings", "کلینک ترتیبات",
                "• کلینک کا نام، ڈاکٹر کی معلومات اور خدمات/فیسیں یہاں سیٹ ہوتی ہیں (صرف ڈاکٹر کردار)۔\n"
                        + "• کردار بدلنے والا حصہ: محدود کردار میں جانے سے پہلے تصدیق مانگی جاتی ہے؛ موجودہ کردار ہمیشہ اوپر دکھتا ہے۔\n"
                        + "• سروس میں ترمیم بھی یہیں سے ہوتی ہے۔",
                "Clinic Settings",
                "• Clinic name, doctor details and services/fees are set here (doctor role only).\n"
                        + "• The role switcher asks for confirmation before switching into a restricted role; the current role is always shown at the top.\n"
                        + "• Services can also be edited here.");

        // The longest clinic body, with six bullets per language. The vital-sign abbreviations BP
        // and SpO2 stay in Latin script inside the Urdu text. The three collection modes are
        // slash-separated in both languages, and the last bullet names the addendum rule also
        // stated in "hs-encounter".
        HelpText.put("cl-visit", "وزٹ ورک اسپیس",
                "• یہ صفحہ ایک وزٹ کا مکمل ورک اسپیس ہے: وائٹلز (BP، نبض، درجہ حرارت، SpO2، وزن)، شکایت، تشخیص اور نسخہ۔\n"
                        + "• ہر محفوظ کرنا انجن میں لکھا جاتا ہے — رکاوٹ پر پہلے سے محفوظ کام ضائع نہیں ہوتا۔\n"
                        + "• پسندیدہ تشخیص چپس اور ٹیمپلیٹ لگانے سے نسخہ تیزی سے بنتا ہے۔\n"
                        + "• نسخے کی لائن میں دوا، خوراک، طریقہ، تعدد اور مقدار درج کریں؛ مقدار تجویز سے زیادہ نہیں ہو سکتی۔\n"
                        + "• بل سیکشن میں خدمات، رعایت اور وصولی (نقد/کارڈ/بینک) درج ہوتی ہے؛ رسید یہیں سے بنتی ہے۔\n"
                        + "• فائنل کی ہوئی وزٹ بند ہو جاتی ہے — اصلاح صرف اڈینڈم سے ہوتی ہے۔",
                "Visit Workspace",
                "• This is the full workspace for one visit: vitals (BP, pulse, temperature, SpO2, weight), complaint, diagnosis and prescription.\n"
                        + "• Every save is an engine write — an interruption never loses work already saved.\n"
                        + "• Favourite-diagnosis chips and applying a template speed up the prescription.\n"
                        + "• Each prescription line takes drug, dose, route, frequency and quantity; quantity cannot exceed what was prescribed.\n"
                        + "• The bill section records services, discount and collection (cash/card/bank); the receipt is produced here.\n"
                        + "• A finalized visit is locked — corrections are by addendum only.");

        // Hospital

        HelpText.put("hs-admission", "داخلے کی تفصیل",
                "• داخلے کا ٹیرف اسنیپ شاٹ، ڈپازٹس (جرنل میں درج)، نرسنگ نوٹس اور راؤنڈز یہاں دکھتے ہیں۔\n"
                        + "• راؤنڈ دوبارہ چارج ہونے پر تصدیق مانگتا ہے۔\n"
                        + "• بیڈ منتقلی مکمل موومنٹ ہسٹری کے ساتھ درج ہوتی ہے۔\n"
                        + "• ڈسچارج پر حتمی انوائس بنتی ہے۔",
                "Admission Detail",
                "• The admission's tariff snapshot, deposits (posted to the journal), nursing notes and rounds are shown here.\n"
                        + "• A round that would charge twice asks for confirmation.\n"
                        + "• Bed transfers are recorded with full movement history.\n"
                        + "• Discharge produces the final invoice.");

        // The Urdu title here is the same string as in "cl-approvals" and "sc-approvals", so only
        // the key tells these entries apart. The Urdu second line keeps the English phrase
        // "separation of duties" in parentheses. Each body has three lines.
        HelpText.put("hs-approvals", "منظوریاں",
                "• رعایت، مفت خدمت اور ریفنڈ کی درخواستیں یہاں آتی ہیں۔\n"
                        + "• فیصلہ کرنے والا درخواست گزار نہیں ہو سکتا — انجن فرقِ فرض (separation of duties) نافذ کرتا ہے؛ آخری منظوری مالک دیتا ہے۔\n"
                        + "• اپنی درخواست پر فیصلے کے بٹن نہیں آتے۔",
                "Approvals",
                "• Discount, free-service and refund requests arrive here.\n"
                        + "• The decider can never be the requester — the engine enforces separation of duties; the owner is the approving authority of last resort.\n"
                        + "• Your own request shows no decision buttons.");

        // Three lines per language. Unlike "cl-audit", this body names the checks without giving a
        // count, so no figure here has to be kept in step with the screen.
        HelpText.put("hs-audit", "آڈٹ اور ری کنسائل",
                "• یہ صفحہ صرف دیکھنے کے لیے ہے۔\n"
                        + "• جرنل بمقابلہ دستاویزات جانچیں، ہیش چین کی تصدیق اور نمبرنگ گیپ رپورٹ یہاں ہے۔\n"
                        + "• آڈٹ لاگ میں ہر عمل درج ہے اور بدلا نہیں جا سکتا۔",
                "Audit & Reconcile",
                "• This screen is read-only.\n"
                        + "• Journal-versus-documents checks, hash-chain verification and the numbering-gap report are here.\n"
                        + "• The audit log records every action and cannot be altered.");

        // Four bullets per language. The third is the longest and joins two approval rules with
        // "and" in one line. Splitting it into two bullets means inserting a "\n"-terminated
        // literal between the halves in both bodies.
        HelpText.put("hs-billing", "اسپتال بلنگ",
                "• انوائسز کی فہرست: مسودہ اور فائنل الگ دکھتے ہیں، ہر ایک کا نیٹ، ادا شدہ اور بیلنس۔\n"
                        + "• انوائس کھولنے پر لائنیں، رعایت اور وصولی کے کام آتے ہیں؛ فائنل انوائس پر شیئر/پرنٹ بار آتا ہے۔\n"
                        + "• حد سے زیادہ رعایت منظوری کے بعد لاگو ہوتی ہے اور پوری فیس معافی ہمیشہ منظوری مانگتی ہے — یہ اطلاع فارم میں رہتی ہے۔\n"
                        + "• رسیدیں اور ریفنڈ/ریورسل (وجہ کے ساتھ) بھی یہیں سے ہوتے ہیں۔",
                "Hospital Billing",
                "• Invoice list: drafts and finalized invoices are distinct, each with net, paid and balance.\n"
                        + "• Opening an invoice gives its lines, discount and collection actions; finalized invoices carry the share/print bar.\n"
                        + "• Discounts above your role limit apply after approval and a full fee waiver always needs approval — this notice stays in the form.\n"
                        + "• Receipts and refund/reversal (with a reason) are also handled here.");

        // Four bullets each. The second states that contracts are versioned rather than edited.
        // The third sends the user to a doctor's financial record, and the statement view has its
        // own entry under "hs-statement".
        HelpText.put("hs-doctors", "ڈاکٹرز اور خدمات",
                "• ہر ڈاکٹر کے ساتھ اس کا فعال معاہدہ دکھتا ہے: فیس/حصے کا اصول بالکل ویسا جیسا انجن لاگو کرے گا۔\n"
                        + "• معاہدہ محفوظ کرنے سے نیا ورژن بنتا ہے — پرانا معاہدہ بدلا نہیں جاتا۔\n"
                        + "• ادائیگی اور اسٹیٹمنٹ کے بٹن اسی ڈاکٹر کے مالی ریکارڈ پر لے جاتے ہیں۔\n"
                        + "• خدمات اور ان کی قیمتیں بھی یہیں سے بنتی ہیں۔",
                "Doctors & Services",
                "• Each doctor shows the active contract: the fee/share rule exactly as the engine will apply it.\n"
                        + "• Saving a contract creates a new version — contracts are never edited in place.\n"
                        + "• Pay and statement buttons open that doctor's financial record.\n"
                        + "• Services and their prices are also created here.");

        // Three lines per language. The Urdu second bullet holds two sentences, each closed by the
        // Urdu full stop, matching the two English sentences on the same line. Splitting one of
        // them into its own bullet affects both bodies.
        HelpText.put("hs-encounter", "انکاؤنٹر (وزٹ)",
                "• کھلی وزٹ میں طبی فارم ڈائیلاگ سے کھلتا ہے: وائٹلز، شکایت، معائنہ، تشخیص، علاج اور ادویات۔\n"
                        + "• فائنلائز یک طرفہ ہے — فائنل کے بعد طبی ریکارڈ صرف پڑھنے کے لیے ہوتا ہے اور اصلاح صرف اڈینڈم سے ہوتی ہے۔ یہ اطلاع صفحے پر ہمیشہ دکھتی ہے۔\n"
                        + "• لیب آرڈر، نسخہ اور OT شیڈول کے بٹن متعلقہ آرڈر بناتے ہیں۔",
                "Encounter (Visit)",
                "• In an open visit the clinical form opens as a dialog: vitals, presenting complaint, examination, diagnosis, treatment and medications.\n"
                        + "• Finalize is one-way — after finalizing, the clinical record is read-only and corrections are by addendum only. This notice stays visible on the page.\n"
                        + "• Lab order, prescription and OT schedule buttons create the related orders.");

        // Five lines per language, starting with a plain sentence. The fourth line names twelve
        // destination screens, and each has its own hs- key in this method (hs-patients, hs-queue,
        // hs-doctors, hs-billing and so on). A tile added to this text would have no help entry
        // until its own put call exists.
        HelpText.put("hs-hub", "اسپتال ڈیش بورڈ",
                "یہ اسپتال کا مرکزی صفحہ ہے۔\n"
                        + "• ہیڈر میں اسپتال کا نام، آج کی وصولیاں، مریض اور قطار کے اعداد دکھتے ہیں۔\n"
                        + "• ڈاکٹر وار جدول اور ری کنسائل لائن یہیں نظر آتی ہے۔\n"
                        + "• نیچے کی ٹائلیں ہر اسپتال صفحے پر لے جاتی ہیں: مریض، قطار، ڈاکٹرز، بلنگ، لیب، فارمیسی، وارڈ، OT، منظوریاں، اسٹیٹمنٹ، آڈٹ اور ترتیبات۔\n"
                        + "• سیٹ اپ مکمل نہ ہو تو اوپر سیٹ اپ بٹن آتا ہے۔",
                "Hospital Dashboard",
                "This is the hospital home screen.\n"
                        + "• The header shows the hospital name, today's collections, patient and queue counts.\n"
                        + "• The doctor-wise table and the reconcile line appear here.\n"
                        + "• The tiles below open every hospital screen: patients, queue, doctors, billing, lab, pharmacy, ward, OT, approvals, statement, audit and settings.\n"
                        + "• If setup is incomplete, a setup button appears at the top.");

        // Four bullets per language. The Urdu body puts the English terms "specimen", "verify" and
        // "acknowledge" in parentheses beside the Urdu verbs, so the action names line up with the
        // English text.
        HelpText.put("hs-lab", "لیب اور ریڈیالوجی",
                "• ٹیسٹ لائبریری میں قیمتیں اور رینجز اسپتال خود درج کرتا ہے۔\n"
                        + "• آرڈر پر نمونہ (specimen) وصول/مسترد کریں؛ نمونے کا نمبر ہی بارکوڈ ہے۔\n"
                        + "• نتیجہ درج کرنے پر فلیگ خود حساب ہوتا ہے؛ تصدیق (verify) درج کرنے والے سے الگ ہوتی ہے۔\n"
                        + "• کریٹیکل نتیجے کی تصدیق (acknowledge) کے بعد ہی ریلیز ہوتا ہے۔",
                "Lab & Radiology",
                "• The test library's prices and ranges are entered by the hospital itself.\n"
                        + "• Receive or reject the specimen on an order; the specimen number is the barcode.\n"
                        + "• Entering a result computes its flag automatically; verification is separate from entry.\n"
                        + "• A critical result must be acknowledged before release.");

        // Two values are literals in both bodies: the 6-item checklist and "Rs 0" for package
        // lines. A change to either must be made in each language. Three bullets per language.
        HelpText.put("hs-ot", "آپریشن تھیٹر",
                "• OT کیسز کی فہرست اور نیا کیس شیڈول کرنا یہیں سے ہوتا ہے۔\n"
                        + "• کیس کھولنے پر 6 نکاتی حفاظتی چیک لسٹ آتی ہے — تمام نکات مکمل ہوئے بغیر کیس آگے نہیں بڑھتا۔\n"
                        + "• امپلانٹس اور پیکج بلنگ یہیں درج ہوتی ہے؛ پیکج میں شامل لائنیں Rs 0 پر دکھتی ہیں، چھپی نہیں ہوتیں۔",
                "Operation Theatre",
                "• The OT case list and scheduling a new case live here.\n"
                        + "• Opening a case shows the 6-item safety checklist — the case cannot proceed until every item is complete.\n"
                        + "• Implants and package billing are recorded here; lines included in a package show at Rs 0, never hidden.");

        // Three lines per language. This entry says MRN where the clinic patient entry says CMRN,
        // so the two patient bodies are not interchangeable even though their titles match. The
        // Urdu and English bodies both route history, token and visit actions through dialogs.
        HelpText.put("hs-patients", "مریض",
                "• نام یا MRN سے تلاش کریں۔\n"
                        + "• رجسٹریشن بٹن سے نیا مریض درج کریں؛ ڈپلیکیٹ پر انتباہ آتا ہے۔\n"
                        + "• مریض کی قطار چھونے سے ریکارڈ کھلتا ہے: ہسٹری، ٹوکن/اپائنٹمنٹ اور وزٹ کے کام ڈائیلاگوں سے ہوتے ہیں۔",
                "Patients",
                "• Search by name or MRN.\n"
                        + "• Register a new patient from the registration button; duplicates trigger a warning.\n"
                        + "• Tap a patient row to open the record: history, token/appointment and visit actions all run through dialogs.");

        // Three bullets each. The abbreviation FEFO appears in both bodies, each time followed by
        // its meaning in parentheses. The bonus-at-zero-cost rule sits on the same line as the
        // batch and expiry requirement.
        HelpText.put("hs-pharmacy", "فارمیسی",
                "• فارمولری میں دوائیں شامل کریں؛ خرید میں بیچ اور ایکسپائری لازمی ہے، بونس صفر لاگت پر شامل ہوتا ہے۔\n"
                        + "• اسٹاک موومنٹ لیجر سے بنتا ہے — براہ راست بدلا نہیں جاتا۔\n"
                        + "• تقسیم (dispense) صرف دستخط شدہ نسخے سے اور FEFO ترتیب (پہلے ایکسپائر ہونے والا پہلے) سے ہوتی ہے۔",
                "Pharmacy",
                "• Add medications to the formulary; purchases require batch and expiry, and bonus units are added at zero cost.\n"
                        + "• Stock is derived from the movement ledger — it is never edited directly.\n"
                        + "• Dispensing happens only from a signed prescription, in FEFO order (earliest expiry first).");

        // Three bullets per language. The Urdu body quotes the two button labels in «» guillemets,
        // while the English body writes them as bare capitalised words, Arrived and Start Visit.
        HelpText.put("hs-queue", "قطار اور اپائنٹمنٹس",
                "• آج کے منتظر ٹوکن دکھتے ہیں؛ «آ گیا» اور «وزٹ شروع» بٹن بہاؤ آگے بڑھاتے ہیں۔\n"
                        + "• ٹوکن جاری کرنا اور اپائنٹمنٹ بک کرنا ڈائیلاگوں سے ہوتا ہے۔\n"
                        + "• آج کی اپائنٹمنٹس اپنی حیثیت کے ساتھ درج ہیں۔",
                "Queue & Appointments",
                "• Today's waiting tokens are listed; Arrived and Start Visit move the flow forward.\n"
                        + "• Issuing a token and booking an appointment run through dialogs.\n"
                        + "• Today's appointments are listed with their status.");

        // The starting value 0 for role limits is a literal in both bodies. Three bullets per
        // language, with the last combining role switching and the doctor binding on one line.
        HelpText.put("hs-settings", "اسپتال ترتیبات",
                "• اسپتال پروفائل اور رعایت کی حدود سیٹ اپ ڈائیلاگ سے درج ہوتی ہیں۔\n"
                        + "• حدود شروع میں 0 آتی ہیں — منتظم انہیں بڑھاتا ہے۔\n"
                        + "• فعال کردار بدلنا اور ڈاکٹر بائنڈنگ (طبی دروازے کے لیے) یہیں سے ہوتی ہے۔",
                "Hospital Settings",
                "• The hospital profile and discount limits are entered in the setup dialog.\n"
                        + "• Role limits ship as 0 — the hospital's admin raises them.\n"
                        + "• Switching the active role and the doctor binding used by the clinical gate are done here.");

        // Three bullets each. The second lists the three record kinds a statement is drawn from,
        // and the word "only" appears in both languages, so adding a source means editing that
        // line in each body.
        HelpText.put("hs-statement", "ڈاکٹر اسٹیٹمنٹ",
                "• ڈاکٹر اور مدت منتخب کر کے اسٹیٹمنٹ دیکھیں۔\n"
                        + "• یہ صرف فائنل شدہ وزٹس، پوسٹ شدہ رسیدوں اور ریفنڈز سے بنتی ہے۔\n"
                        + "• اسٹیٹمنٹ شیئر/پرنٹ بار سے بھیجی جا سکتی ہے۔",
                "Doctor Statement",
                "• Pick a doctor and a period to view the statement.\n"
                        + "• It is derived only from finalized encounters, posted receipts and posted refunds.\n"
                        + "• The statement can be sent from its share/print bar.");

        // The status count 7 is a literal in both bodies. Four bullets per language, making this
        // the last hospital entry before the mosque and madrasa group.
        HelpText.put("hs-ward", "وارڈ اور بیڈ بورڈ",
                "• بیڈ بورڈ پر ہر بیڈ کی حیثیت (7 حالتیں) دکھتی ہے۔\n"
                        + "• مقبوضہ بیڈ کی حیثیت نہیں بدلی جا سکتی — یہ انجن کا قانون ہے۔\n"
                        + "• داخلہ بٹن سے نیا داخلہ بنتا ہے؛ داخلے کی قطار چھونے سے داخلے کی تفصیل کھلتی ہے۔\n"
                        + "• وارڈز بھی یہیں سے بنتے ہیں۔",
                "Wards & Bed Board",
                "• The bed board shows every bed's status (7 states).\n"
                        + "• An occupied bed's status cannot be changed — this is an engine rule.\n"
                        + "• The admit button creates an admission; tap an admission row to open its detail.\n"
                        + "• Wards are also created here.");

        // Mosque & Madrasa

        HelpText.put("mm-accounts", "کھاتے",
                "• چارٹ آف اکاؤنٹس جدول میں کھاتے دکھتے ہیں؛ کھاتے کا نام بدلنا ڈائیلاگ سے ہوتا ہے اور ڈپلیکیٹ کوڈ پر اطلاع آتی ہے۔\n"
                        + "• مہینے کا جرنل Dr/Cr کل کے ساتھ آتا ہے اور «متوازن ✓» فیصلہ دکھتا ہے۔\n"
                        + "• ٹرائل بیلنس بھی یہیں سے دیکھیں۔",
                "Accounts",
                "• The chart-of-accounts table lists all accounts; renaming runs through a dialog and a duplicate code is reported.\n"
                        + "• The month's journal shows Dr/Cr totals with the \"balanced ✓\" verdict.\n"
                        + "• The trial balance is also viewed here.");

        // Five bullets per language. The Urdu body wraps the three button labels and the
        // trace-style terms in square brackets, while the English names Confirm, Correct and
        // Discard without brackets. The count of 7 analyst roles is a literal in both strings.
        HelpText.put("mm-agent", "ایجنٹ",
                "• اپنا حکم لکھیں یا بولیں — ایجنٹ اسے تجویز (proposal) کارڈ میں بدلتا ہے۔\n"
                        + "• کچھ بھی اس وقت تک محفوظ نہیں ہوتا جب تک آپ [تصدیق] نہ دبائیں؛ [درست کریں] سے تجویز بدلیں، [رد کریں] سے ختم کریں۔\n"
                        + "• اوپر الرٹس کارڈ اور تجزیہ کار (7 کردار) کے خلاصے آتے ہیں۔\n"
                        + "• رسید کی تصویر بھیج کر اندراج کی تجویز بھی بنتی ہے۔\n"
                        + "• پرانا (legacy) موڈ بٹن پرانی انٹریوں کی نشاندہی کے لیے ہے۔",
                "Agent",
                "• Type or speak your instruction — the agent turns it into a proposal card.\n"
                        + "• Nothing is saved until you tap Confirm; use Correct to amend a proposal and Discard to drop it.\n"
                        + "• The alerts card and the analyst summaries (7 roles) appear at the top.\n"
                        + "• Sending a receipt photo also creates an entry proposal.\n"
                        + "• The legacy mode button flags older entries.");

        // Three bullets per language. The first is a noun phrase without a verb in both languages.
        // The second applies only to income-producing assets.
        HelpText.put("mm-assets", "اثاثے",
                "• مسجد/مدرسہ کی جائیداد و سامان کا رجسٹر۔\n"
                        + "• آمدن دینے والے اثاثے کے ساتھ کرایہ دار اور کرایہ درج کریں۔\n"
                        + "• اثاثہ شامل/ترمیم ڈائیلاگ سے ہوتا ہے۔",
                "Assets",
                "• The register of mosque/madrasa property and equipment.\n"
                        + "• For income-producing assets record the tenant and rent.\n"
                        + "• Add or edit assets through the dialog.");

        // Three bullets each. The Urdu body brackets the chain-verification button label, while
        // the English names it Verify Chain in plain words. The who/when/what triple is
        // slash-separated in both.
        HelpText.put("mm-audit", "آڈٹ",
                "• یہ صفحہ تمام کرداروں کے لیے صرف پڑھنے کا ہے — ڈیزائن کے مطابق۔\n"
                        + "• ہیش چین کی حالت اوپر دکھتی ہے؛ [زنجیر جانچیں] سے مکمل تصدیق چلائیں۔\n"
                        + "• آڈٹ فہرست میں کون/کب/کیا درج ہے۔",
                "Audit",
                "• This screen is read-only for every role, by design.\n"
                        + "• The hash-chain status shows at the top; run Verify Chain for a full check.\n"
                        + "• The audit list records who / when / what.");

        // Only two bullets per language, so the body is two literals joined by one "\n".
        // Overspending is described as turning red in both.
        HelpText.put("mm-budgets", "بجٹ",
                "• بجٹ کارڈز پر خرچ بمقابلہ بجٹ پروگریس بار دکھتا ہے؛ حد سے اوپر خرچ سرخ ہوتا ہے۔\n"
                        + "• بجٹ ماہانہ یا سالانہ مدت، ادارے اور زمرے کے لیے بنتا ہے۔",
                "Budgets",
                "• Budget cards show spent-versus-budget progress bars; overspending turns red.\n"
                        + "• A budget is created for a monthly or annual period, per entity and category.");

        // Three bullets per language. The second ties a campaign's raised amount to income linked
        // in the income editor, and the "mm-income" body ends with the same linking instruction,
        // so the two entries describe one step from each side.
        HelpText.put("mm-campaigns", "مہمات",
                "• چندہ مہمات ہدف اور جمع شدہ رقم کے پروگریس بار کے ساتھ دکھتی ہیں۔\n"
                        + "• جمع شدہ رقم وہی آمدن ہے جو اس مہم سے جڑی ہو — آمدن ایڈیٹر میں مہم منتخب کر کے جوڑیں۔\n"
                        + "• مہم کی مدت (آغاز/اختتام) اور ادارہ درج کریں۔",
                "Campaigns",
                "• Fund-raising campaigns show a target-versus-raised progress bar.\n"
                        + "• Raised means posted income linked to the campaign — link it by choosing the campaign in the income editor.\n"
                        + "• Record the campaign period (start/end) and entity.");

        // Five bullets in each language. The first makes the entity choice a precondition for
        // saving. The fourth is the zakat-fund notice that the text itself says stays visible. The
        // English uses "mode" where the Urdu names the payment mode in full.
        HelpText.put("mm-expense", "خرچ",
                "• پہلے بڑے بٹنوں سے ادارہ (مسجد/مدرسہ) منتخب کرنا لازمی ہے — اس کے بغیر محفوظ نہیں ہوتا۔\n"
                        + "• ایڈیٹر میں زمرہ، فنڈ، ذریعہ ادائیگی، وصول کنندہ اور بل کی تصویر (گیلری سے) لگائیں۔\n"
                        + "• مشترکہ خرچ میں مسجد/مدرسہ فیصد تقسیم اور اس کی وجہ درج ہوتی ہے۔\n"
                        + "• زکاۃ فنڈ سے خرچ پر پابندی/انتباہ کے قواعد صفحے پر نظر آتے ہیں — یہ فنڈ سالمیت کی اطلاع ہے، چھپائی نہیں جاتی۔\n"
                        + "• بڑی رقوم منظوری کے بہاؤ میں جاتی ہیں؛ الٹاؤ (reverse) وجہ کے ساتھ ہوتا ہے۔",
                "Expense",
                "• First pick the entity (Mosque/Madrasa) with the big buttons — saving is impossible without it.\n"
                        + "• In the editor enter category, fund, mode, payee and attach the bill photo from the gallery.\n"
                        + "• A shared expense records the mosque/madrasa percentage split and its reason.\n"
                        + "• Zakat-fund restriction/warning rules stay visible on this screen — they are fund-integrity notices, never hidden.\n"
                        + "• Large amounts go through the approval flow; reversal requires a reason.");

        // Four bullets per language. The Urdu body brackets the trace label as a button name,
        // while the English says "the trace" in plain words. Zakat tamlik appears here and again
        // in "mm-settings".
        HelpText.put("mm-funds", "فنڈز",
                "• ہر فنڈ کارڈ پر اس کا موجودہ بیلنس دکھتا ہے؛ محدود (restricted) فنڈز الگ نشان زد ہیں۔\n"
                        + "• فنڈ کھولنے سے اس کے ریکارڈ اور [سلسلہ] ٹریس آتا ہے — رقم کہاں سے آئی اور کہاں گئی۔\n"
                        + "• روزانہ نقد گنتی: گنی ہوئی نقد رقم درج کریں، نظام کی نقد رقم سے فرق خود دکھتا ہے۔\n"
                        + "• زکاۃ تملیک بیان خانہ یہیں ہے — زکاۃ فنڈ کے قواعد فنڈ کی سطح پر نافذ ہوتے ہیں۔",
                "Funds",
                "• Each fund card shows its live balance; restricted funds are marked separately.\n"
                        + "• Opening a fund shows its records and the trace — where money came from and where it went.\n"
                        + "• Daily cash count: enter the counted cash and the difference from system cash is shown.\n"
                        + "• The zakat tamlik statement box is here — zakat fund rules are enforced at fund level.");

        // Five lines per language, starting with a plain sentence. The word for four money cards
        // is a literal in both bodies. The last bullet names fifteen destinations, and each has
        // its own mm- key in this method, from mm-income through mm-settings.
        HelpText.put("mm-hub", "مسجد و مدرسہ ڈیش بورڈ",
                "یہ ماڈیول کا مرکزی صفحہ ہے۔\n"
                        + "• اوپر چار رقمی کارڈ (اس ماہ آمدن/خرچ، نقد، بینک) اور ہر فنڈ کا بیلنس الگ دکھتا ہے — مسجد اور مدرسے کے فنڈز کبھی یکجا نہیں دکھائے جاتے۔\n"
                        + "• ایجنٹ ٹائل سے ماڈیول ایجنٹ کھلتا ہے۔\n"
                        + "• زیرِ التوا منظوریاں اور الرٹس یہیں نظر آتے ہیں۔\n"
                        + "• نیچے کی ٹائلیں آمدن، خرچ، فنڈز، کھاتے، طلبہ، عملہ، خدمات، انوینٹری، اثاثے، بجٹ، مہمات، رپورٹس، مدرسہ انتظام، آڈٹ اور ترتیبات پر لے جاتی ہیں۔",
                "Mosque & Madrasa Dashboard",
                "This is the module home screen.\n"
                        + "• Four money cards (this month's income/expense, cash, bank) and each fund's balance are shown separately — mosque and madrasa funds are never merged.\n"
                        + "• The agent tile opens the module agent.\n"
                        + "• Pending approvals and alerts appear here.\n"
                        + "• The tiles below open income, expense, funds, accounts, students, staff, services, inventory, assets, budgets, campaigns, reports, madrasa admin, audit and settings.");

        // Unlike "mm-agent", the bracketed tab labels [Mosque]/[Madrasa] appear in both languages
        // here. Five bullets each. The third lists cash/bank/wallet as payment modes and names
        // both Hijri and Gregorian dates.
        HelpText.put("mm-income", "آمدن",
                "• اوپر [مسجد]/[مدرسہ] ٹیب سے ادارہ منتخب کریں — ہر آمدن کسی ایک ادارے کی ہوتی ہے۔\n"
                        + "• تلاش سے ڈونر/رسید تلاش کریں؛ پرانی (legacy) انٹریوں پر نشان آتا ہے۔\n"
                        + "• + آمدن ایڈیٹر میں ذریعہ، ذریعہ ادائیگی (نقد/بینک/والیٹ)، فنڈ، ڈونر (گمنام بھی ممکن) اور تاریخ (ہجری+گریگورین) درج کریں۔\n"
                        + "• عطیہ سامان کی صورت میں شے، مقدار، یونٹ، اندازاً قیمت، حالت اور استعمال درج ہوتا ہے۔\n"
                        + "• مہم سے جوڑنے کے لیے ایڈیٹر میں مہم منتخب کریں۔ رسید محفوظ ہوتے ہی بن جاتی ہے۔",
                "Income",
                "• Use the [Mosque]/[Madrasa] tabs at the top — every income belongs to one entity.\n"
                        + "• Search finds a donor or receipt; legacy entries carry a badge.\n"
                        + "• In the + Income editor enter source, mode (cash/bank/wallet), fund, donor (anonymous is allowed) and date (Hijri + Gregorian).\n"
                        + "• For in-kind donations record the item, quantity, unit, estimated value, condition and intended use.\n"
                        + "• Link an entry to a campaign inside the editor. The receipt is created on save.");

        // Three bullets per language. Each covers one action: viewing balances with low-stock
        // highlighting, adjusting through the in/out dialog, and tracing one item's movements.
        HelpText.put("mm-inventory", "انوینٹری",
                "• اشیاء ان کے موجودہ بیلنس کے ساتھ دکھتی ہیں؛ کم اسٹاک نمایاں ہوتا ہے۔\n"
                        + "• اندر/باہر ایڈجسٹ ڈائیلاگ سے اسٹاک بدلیں۔\n"
                        + "• ہر شے کا ٹریس ڈائیلاگ اس کی پوری آمد و رفت دکھاتا ہے۔",
                "Inventory",
                "• Items are listed with live balances; low stock is highlighted.\n"
                        + "• Adjust stock through the in/out dialog.\n"
                        + "• Each item's trace dialog shows its full movement chain.");

        // Two bullets per language. The first packs five areas of the screen into a single line,
        // so adding an area means extending that line in both bodies rather than adding a bullet.
        HelpText.put("mm-madadmin", "مدرسہ انتظام",
                "• کمرے اور طلبہ کی الاکیشن، باورچی خانے کے مینو (تاریخ وار)، اجرا (issuances)، لائبریری (کتابیں، اجرا/واپسی) اور چھٹیاں — سب اسی صفحے کے حصوں میں ہیں۔\n"
                        + "• ہر کام متعلقہ حصے کے بٹن/ڈائیلاگ سے ہوتا ہے۔",
                "Madrasa Admin",
                "• Rooms and student allocations, kitchen menus by date, issuances, the library (books, issue/return) and leaves — all in sections on this screen.\n"
                        + "• Each task runs from its section's button or dialog.");

        // Three bullets each. The share formats run PDF/JPG/TXT/WhatsApp, slash-separated in the
        // same order in both languages. The school receipt entry joins WhatsApp with "+" instead.
        HelpText.put("mm-receipt", "رسید",
                "• ایک آمدن ریکارڈ کی رسید: ادارے کا نام، رسید نمبر، رقم الفاظ میں (اردو + انگریزی)، تصدیقی کوڈ اور QR۔\n"
                        + "• شیئر بار سے رسید PDF/JPG/TXT/WhatsApp بھیجیں۔\n"
                        + "• رسید الٹانی ہو تو وجہ کے ساتھ ریورس کریں — اصل ریکارڈ مٹتا نہیں۔",
                "Receipt",
                "• The receipt for one income record: institution name, receipt number, amount in words (Urdu + English), verification code and QR.\n"
                        + "• Send the receipt as PDF/JPG/TXT/WhatsApp from the share bar.\n"
                        + "• To undo a receipt, reverse it with a reason — the original record is never deleted.");

        // Four bullets per language. CSV and TXT stay in Latin letters in the Urdu body. The third
        // bullet is the only one that mentions bank reconciliation.
        HelpText.put("mm-reports", "رپورٹس",
                "• رپورٹ چننے والے سے قسم منتخب کریں اور مدت/تاریخ دے کر دیکھیں۔\n"
                        + "• تمام ویب رپورٹ قسمیں یہاں ہیں؛ جدول اسی صفحے پر بنتا ہے۔\n"
                        + "• بینک ملان رپورٹ میں اسٹیٹمنٹ بیلنس کا موازنہ آتا ہے۔\n"
                        + "• بنی جدول CSV/TXT شیئر کی جا سکتی ہے۔",
                "Reports",
                "• Pick a report type and a period/date range to view it.\n"
                        + "• All web report types are available; the table renders on this screen.\n"
                        + "• The bank-reconciliation report compares against the statement balance.\n"
                        + "• The rendered table can be shared as CSV/TXT.");

        // The count of 6 prayers is a literal in both bodies. In the English body the five service
        // names are slash-separated transliterations inside parentheses. Three bullets each.
        HelpText.put("mm-services", "مسجد انتظام",
                "• نمازوں کا شیڈول (6 نمازیں) اور جماعت کے اوقات یہاں مرتب کریں۔\n"
                        + "• خطبہ ریکارڈ، ذمہ داریاں (duties) اور خدمات (جنازہ/نکاح/عقیقہ/تراویح/اعتکاف) درج کریں۔\n"
                        + "• مینٹیننس لاگ اور رمضان نوٹ بھی یہیں ہے۔",
                "Mosque Services",
                "• Edit the prayer schedule (6 prayers) and jamaat times here.\n"
                        + "• Record khutbas, duties and services (janaza/nikah/aqeeqa/taraweeh/itikaf).\n"
                        + "• The maintenance log and the Ramadan note are also here.");

        // Three bullets per language. Rs appears as a currency label in the English body. The
        // second bullet says the separation-of-duties toggle change is audit-logged.
        HelpText.put("mm-settings", "ترتیبات",
                "• ادارے کا پروفائل: مسجد/مدرسہ کے نام، شہر، فون، پتہ، قسم اور لوگو (تصویر چننے پر خود چھوٹی ہو جاتی ہے)۔\n"
                        + "• منظوری حدیں (روپے) اور فرقِ فرض (separation of duties) ٹوگل یہاں ہے — ٹوگل کی تبدیلی آڈٹ لاگ میں درج ہوتی ہے۔\n"
                        + "• کردار بدلنا اور زکاۃ تملیک بیان کی ترمیم بھی یہیں سے ہے۔",
                "Settings",
                "• Institution profile: mosque/madrasa names, city, phone, address, type and logo (a picked image is downscaled automatically).\n"
                        + "• Approval thresholds (Rs) and the separation-of-duties toggle live here — changing the toggle is audit-logged.\n"
                        + "• Role switching and editing the zakat tamlik statement are also here.");

        // Three bullets each. The third lists three posting rules in one line, separated by
        // commas, and both bodies keep them in the same order.
        HelpText.put("mm-staff", "عملہ و تنخواہ",
                "• تنخواہ کی پرائیویسی اطلاع صفحے پر رہتی ہے۔\n"
                        + "• عملہ شامل/ترمیم کریں؛ ماہانہ تنخواہ رن میں ایڈوانس اور کٹوتی کے بعد خالص رقم بنتی ہے۔\n"
                        + "• تنخواہ کا اندراج انہی قواعد سے گزرتا ہے: ڈپلیکیٹ گارڈ، زکاۃ/محدود فنڈ پابندیاں اور مرحلہ وار منظوریاں۔",
                "Staff & Payroll",
                "• The salary privacy notice stays on this screen.\n"
                        + "• Add or edit staff; the monthly payroll run computes net pay after advances and deductions.\n"
                        + "• Salary posting passes the same rules: duplicate guard, zakat/restricted fund restrictions and staged approvals.");

        // Five bullets per language. The tab count is written as a word, not a digit, in both
        // bodies. The five English tab names follow the order Students, Classes, Attendance,
        // Progress, Exams, and the fourth bullet describes the last three tabs in that same order.
        HelpText.put("mm-students", "طلبہ",
                "• اوپر پرائیویسی اطلاع رہتی ہے: طالب علم کا ڈیٹا صرف اسی ڈیوائس پر رہتا ہے، کسی AI/LLM کو نہیں بھیجا جاتا۔\n"
                        + "• پانچ ٹیب: طلبہ، کلاسز، حاضری، پیش رفت، امتحانات۔\n"
                        + "• طالب علم شامل کریں، سرپرست اور اسپانسر درج کریں؛ فیس ریکارڈ اور معافی یہیں سے ہوتی ہے۔\n"
                        + "• حاضری ٹیب میں روزانہ حاضری اور فیصد؛ پیش رفت میں سبق/سبقی/منزل اور حفظ ریکارڈ؛ امتحانات میں نتائج۔\n"
                        + "• بقایاجات کی فہرست بھی یہیں آتی ہے۔",
                "Students",
                "• The privacy notice stays at the top: student data stays on this device only and is never sent to any AI/LLM.\n"
                        + "• Five tabs: Students, Classes, Attendance, Progress, Exams.\n"
                        + "• Add students with guardian and sponsor details; fee recording and waivers happen here.\n"
                        + "• The attendance tab holds daily attendance and percentages; progress holds sabaq/sabqi/manzil and hifz records; exams hold results.\n"
                        + "• The arrears list also appears here.");

        // School

        HelpText.put("sc-academic", "تعلیمی سیٹ اپ",
                "• یہاں کیمپس، تعلیمی سال، ٹرمز/سمسٹر، گریڈ لیول، پروگرام، شعبے، کلاسز، سیکشنز، مضامین (کریڈٹ آورز کے ساتھ)، کلاس رومز اور پیریڈز بنتے ہیں۔\n"
                        + "• ہر حصے میں پہلے متعلقہ ریکارڈ شامل کریں — مثلاً سیکشنز کے لیے پہلے کلاسز ہونا ضروری ہیں۔",
                "Academic Setup",
                "• Create campuses, academic years, terms/semesters, grade levels, programs, departments, classes, sections, subjects (with credit hours), classrooms and periods.\n"
                        + "• In each section add the related record first — sections, for example, need classes to exist.");

        // Two bullets per language. The first lists four features, some with English terms kept in
        // parentheses in the Urdu line. The second covers only marking lesson delivery complete.
        HelpText.put("sc-acadext", "تعلیمی توسیع",
                "• کیمپس تقابلی رپورٹ، کلاس روم/لیب استعمال (utilization)، نصاب یونٹس اور سبق منصوبے (lesson plans) یہاں ہیں۔\n"
                        + "• منصوبے کی ترسیل (delivery) مکمل نشان زد ہوتی ہے۔",
                "Academics Extended",
                "• Campus comparative report, classroom/lab utilization, curriculum units and lesson plans live here.\n"
                        + "• Lesson delivery is marked complete here.");

        // The five-stage flow is written with → arrows in both bodies. Reordering the stages means
        // editing the arrow chain in each language. Three bullets per language.
        HelpText.put("sc-admissions", "داخلے",
                "• داخلہ درخواستیں بہاؤ سے گزرتی ہیں: موصول → جانچ → انٹرویو → منظور/مسترد → داخلہ (enrollment)۔\n"
                        + "• نئی درخواست بٹن سے درج کریں؛ ہر مرحلے کا بٹن درخواست کو آگے بڑھاتا ہے۔\n"
                        + "• منظور شدہ درخواست سے طالب علم کا ریکارڈ بنتا ہے۔",
                "Admissions",
                "• Admission applications move through a flow: received → screening → interview → approved/rejected → enrollment.\n"
                        + "• Add a new application with the button; each stage's button advances it.\n"
                        + "• An approved application creates the student record.");

        // Two bullets per language. The requester-cannot-approve rule stated here is also spelled
        // out in "sc-proc" and "sc-payroll" for their own workflows.
        HelpText.put("sc-approvals", "منظوریاں",
                "• زیرِ التوا اخراجات، چھٹیاں اور رعایتیں یہاں آتی ہیں۔\n"
                        + "• منظور/مسترد سے فیصلہ درج ہوتا ہے؛ درخواست گزار اپنی درخواست منظور نہیں کر سکتا۔",
                "Approvals",
                "• Pending expenses, leaves and concessions arrive here.\n"
                        + "• Approve / Reject records the decision; a requester cannot approve their own request.");

        // Three bullets each. The third says auto-graded marks arrive as drafts for moderation,
        // which matches the submission step described in "sc-attempt".
        HelpText.put("sc-assess", "اسیسمنٹ",
                "• سوالات کا بینک اور آن لائن MCQ امتحان یہاں بنتا ہے۔\n"
                        + "• درست جوابات طالب علم کی طرف کبھی نہیں دکھائے جاتے۔\n"
                        + "• خودکار گریڈنگ مسودہ نمبروں کی صورت میں آتی ہے — حتمی نمبرات ماڈریشن سے گزرتے ہیں۔",
                "Assessment",
                "• The question bank and online MCQ exams are built here.\n"
                        + "• Correct answers are never shown on the student side.\n"
                        + "• Auto-grading lands as draft marks — final marks pass through moderation.");

        // Two bullets per language. This is the student-facing counterpart of "sc-assess": answers
        // are saved as the student goes, and submission sends the marks to moderation as drafts.
        HelpText.put("sc-attempt", "آن لائن امتحان",
                "• طالب علم یہاں MCQ امتحان دیتا ہے؛ جوابات محفوظ ہوتے رہتے ہیں۔\n"
                        + "• جمع کرانے پر نمبرات مسودے کے طور پر ماڈریشن میں جاتے ہیں۔",
                "Online Exam",
                "• The student takes the MCQ exam here; answers are saved as they go.\n"
                        + "• On submission the marks go to moderation as drafts.");

        // Three bullets per language. The second covers two rules on one line: duplicate blocking
        // and audited corrections.
        HelpText.put("sc-attendance", "حاضری",
                "• طلبہ اور عملے کے روزانہ رجسٹر: اجتماعی نشان زد کریں۔\n"
                        + "• ڈپلیکیٹ حاضری روکی جاتی ہے؛ اصلاح آڈٹ کے ساتھ ہوتی ہے۔\n"
                        + "• چھٹی کی درخواستیں اور ان کی منظوری بھی یہیں ہے۔",
                "Attendance",
                "• Daily registers for students and staff: mark in bulk.\n"
                        + "• Duplicate attendance is blocked; corrections are audited.\n"
                        + "• Leave requests and their approval are also here.");

        // Two bullets each. The ✓ and ✗ glyphs appear with a state word in parentheses in both
        // languages, so a third status would need both bodies extended.
        HelpText.put("sc-audit", "آڈٹ",
                "• ہیش چین کی حالت اوپر دکھتی ہے (درست ✓ / ٹوٹی ✗)۔\n"
                        + "• آڈٹ فہرست میں ہر عمل درج ہے — یہ ریکارڈ بدلا نہیں جا سکتا۔",
                "Audit",
                "• The hash-chain status shows at the top (valid ✓ / broken ✗).\n"
                        + "• The audit list records every action — it cannot be altered.");

        // Both bodies are single literals with no "\n". The English title and English body share
        // one source line.
        HelpText.put("sc-comms", "اطلاعات",
                "• اعلانات بنائیں اور بھیجیں؛ پچھلے اعلانات درج رہتے ہیں۔",
                "Communications", "• Create and send announcements; past announcements stay listed.");

        // Two bullets per language. The first defines defaulters as students with outstanding
        // challans, the same term used in "sc-fees".
        HelpText.put("sc-defaulters", "بقایا دار",
                "• جن طلبہ کے چالان واجب الادا ہیں ان کی فہرست۔\n"
                        + "• یاددہانی (reminder) یہیں سے بھیجی جاتی ہے۔",
                "Defaulters",
                "• The list of students whose challans are outstanding.\n"
                        + "• Reminders are sent from here.");

        // Four bullets per language. The Urdu body keeps "hard-coded" and "publish gate" in
        // English within the text. The second bullet lists the scale kinds slash-separated, with
        // the college-mode note inside the same parentheses.
        HelpText.put("sc-exams", "امتحانات",
                "• امتحانی سیشنز اور ڈیٹ شیٹ بنائیں۔\n"
                        + "• گریڈنگ اسکیلز ترتیب دی جا سکتی ہیں (فیصد/گریڈ/GPA بینڈز — کچھ hard-coded نہیں؛ کالج موڈ میں کریڈٹ آورز + GPA)۔\n"
                        + "• کمپوننٹ نمبرات درج کریں؛ نتائج منظوری کے بعد شائع ہوتے ہیں — اشاعت کا دروازہ (publish gate) اسی اصول پر ہے۔\n"
                        + "• رپورٹ کارڈ شائع شدہ نتائج سے بنتا ہے۔",
                "Exams",
                "• Create exam sessions and the date sheet.\n"
                        + "• Grading scales are configurable (percentage/grade/GPA bands — nothing hard-coded; college mode carries credit hours + GPA).\n"
                        + "• Enter component marks; results publish only after approval — that is the publish gate.\n"
                        + "• Report cards are generated from published results.");

        // The figure 7 for seeded fee heads is a literal in both bodies. Three bullets per
        // language. The first bullet also says re-running generation never duplicates challans.
        HelpText.put("sc-fees", "فیس",
                "• فیس ہیڈز (7 تیار + ادارے کے اپنے)، کلاس/پروگرام فیس سٹرکچر اور اجتماعی چالان جنریشن یہاں ہے — جنریشن دوبارہ چلانے سے ڈپلیکیٹ چالان نہیں بنتے۔\n"
                        + "• چالان سینٹر میں جزوی ادائیگیاں اور وصولی لاگ درج ہوتا ہے۔\n"
                        + "• واجب الادا اور وصولی کے اعداد اوپر دکھتے ہیں۔",
                "Fees",
                "• Fee heads (7 seeded plus the institution's own), class/program fee structures and bulk challan generation live here — re-running generation never duplicates challans.\n"
                        + "• The challan centre records partial payments and the collection log.\n"
                        + "• Outstanding and collection figures show at the top.");

        // Two bullets each. The first lists six finance areas in one line and states that an
        // unbalanced journal post is impossible. The second points decisions to the approvals
        // screen, whose text is "sc-approvals".
        HelpText.put("sc-finance", "مالیات",
                "• چارٹ آف اکاؤنٹس، جرنل (غیر متوازن پوسٹ ممکن ہی نہیں)، کیش بک، بینک بک، ٹرائل بیلنس اور بجٹ یہاں ہیں۔\n"
                        + "• اخراجات منظوری کا بہاؤ بھی اسی ماڈیول میں ہے — منظوریاں صفحے سے فیصلے ہوتے ہیں۔",
                "Finance",
                "• Chart of accounts, journal (an unbalanced post is impossible), cash book, bank book, trial balance and budgets live here.\n"
                        + "• The expense approval workflow is part of this module — decisions are made on the approvals screen.");

        // Two bullets per language. The Urdu body keeps "hard-delete" in Latin letters, as do
        // "sc-settings" and "sc-students", which state the same no-hard-delete rule for their own
        // records.
        HelpText.put("sc-hr", "انسانی وسائل (HR)",
                "• عملے کی دستاویزات، بھرتی کا بہاؤ (بھرتی سے عملے میں شمولیت)، معاہدے، جائزے (appraisals) اور علیحدگی یہاں ہے۔\n"
                        + "• علیحدگی صرف حیثیت بدلتی ہے — عملے کا ریکارڈ کبھی hard-delete نہیں ہوتا۔",
                "HR",
                "• Staff documents, the recruitment pipeline (onboarding into staff), contracts, appraisals and separation live here.\n"
                        + "• Separation changes status only — staff records are never hard-deleted.");

        // Four lines per language, starting with a plain sentence. The second line names eight KPI
        // boxes in both languages, in matching order.
        HelpText.put("sc-hub", "اسکول ڈیش بورڈ",
                "یہ ادارے کا مرکزی صفحہ ہے۔\n"
                        + "• KPI خانے چھونے سے متعلقہ صفحہ کھلتا ہے: طلبہ، آج کی حاضری، وصولی، بقایا، زیرِ التوا منظوریاں، الرٹس، داخلے اور عملہ۔\n"
                        + "• نیچے کی ٹائلیں ہر ماڈیول صفحے پر لے جاتی ہیں۔\n"
                        + "• ادارہ سیٹ نہ ہو تو اوپر سیٹ اپ بٹن آتا ہے۔",
                "School Dashboard",
                "This is the institution home screen.\n"
                        + "• Tap a KPI box to open its screen: students, today's attendance, collection, outstanding, pending approvals, alerts, admissions and staff.\n"
                        + "• The tiles below open every module screen.\n"
                        + "• If the institution is not set up, a setup button appears at the top.");

        // The CSV header studentNo,firstName,lastName,status is spelled out identically inside
        // both bodies, with no spaces after the commas. It is display text here, so a header
        // change elsewhere must be copied into both strings by hand. Three bullets each.
        HelpText.put("sc-import", "درآمد / برآمد",
                "• برآمد بٹن طلبہ کی CSV فائل بناتا ہے۔\n"
                        + "• درآمد کے لیے CSV کی سرخی بالکل یہ ہو: studentNo,firstName,lastName,status — درآمد صرف طلبہ کی بنی ہے۔\n"
                        + "• درآمد کا نتیجہ اور فی قطار غلطی رپورٹ درآمد جابز میں محفوظ رہتی ہے۔",
                "Import / Export",
                "• The export button produces the students CSV file.\n"
                        + "• For import the CSV header must be exactly: studentNo,firstName,lastName,status — import is students only.\n"
                        + "• The import result and per-row error report are kept in the import jobs.");

        // Two bullets per language. The second states there is no LLM call and that every figure
        // is an aggregate with its method and run time recorded. The same child-data law is
        // repeated in "sc-settings".
        HelpText.put("sc-insights", "انسائٹس",
                "• یہ خلاصے اصول مبنی اور صرف مجموعی (aggregate) ہیں۔\n"
                        + "• بچوں کے ڈیٹا کا قانون: یہاں کوئی LLM کال نہیں — ہر عدد ماڈیول ریکارڈز کا حسابی مجموعہ ہے اور طریقہ و وقت درج ہوتا ہے۔",
                "Insights",
                "• These summaries are rule-based and aggregate-only.\n"
                        + "• Child-data law: no LLM call exists here — every figure is a deterministic aggregate over module records, with the method and run time recorded.");

        // Both bodies are single literals with no "\n". The English title and English body share
        // one source line, as in "sc-comms".
        HelpText.put("sc-lab", "لیب شیڈول",
                "• لیب کا شیڈول اور استعمال یہاں دکھتا ہے۔",
                "Lab Schedule", "• The laboratory schedule and its utilization are shown here.");

        // Three bullets per language. The first two state limits: one submission per student, and
        // grades bounded by maximum marks.
        HelpText.put("sc-lms", "LMS",
                "• اسائنمنٹس بنائیں — فی طالب علم ایک ہی جمع کرانا ممکن ہے۔\n"
                        + "• گریڈنگ زیادہ سے زیادہ نمبروں سے بندھی ہے۔\n"
                        + "• لرننگ ریسورسز اور ہر طالب علم کا پورٹ فولیو یہیں ہے۔",
                "LMS",
                "• Create assignments — only one submission per student is allowed.\n"
                        + "• Grading is bounded by the maximum marks.\n"
                        + "• Learning resources and each student's portfolio live here.");

        // Three bullets per language. The second lists three kinds of records on one line and
        // notes that inventory is derived from stock movements.
        HelpText.put("sc-ops", "آپریشنز",
                "• لائبریری کیٹلاگ: کتاب اجرا/واپسی اور پالیسی جرمانہ۔\n"
                        + "• لیب/کلاس روم اثاثے، استعمال اشیاء کی انوینٹری (اسٹاک موومنٹ سے بنی) اور مینٹیننس ٹکٹس یہاں ہیں۔\n"
                        + "• شکایات کا اندراج اور حل بھی یہیں ہوتا ہے۔",
                "Operations",
                "• Library catalogue: book issue/return and the policy fine.\n"
                        + "• Lab/classroom assets, consumables inventory (derived from stock movements) and maintenance tickets live here.\n"
                        + "• Complaints are recorded and resolved here too.");

        // Three bullets each. The phrase "three-button share law" appears in both languages with
        // the count written as a word. The second bullet restates the creator-cannot-approve rule
        // for payroll runs.
        HelpText.put("sc-payroll", "پے رول",
                "• تنخواہ سٹرکچر، اوور ٹائم (منظوری کے ساتھ) اور ماہانہ پے رول رن یہاں ہے۔\n"
                        + "• رن بنانے والا اسے منظور نہیں کر سکتا — فرقِ فرض کور میں نافذ ہے۔\n"
                        + "• ڈیجیٹل پے سلپس تین بٹن شیئر قانون کے ساتھ بنتی ہیں۔",
                "Payroll",
                "• Salary structures, overtime (with approval) and monthly payroll runs live here.\n"
                        + "• The run's creator cannot approve it — separation of duties is enforced in the core.\n"
                        + "• Digital payslips are produced under the three-button share law.");

        // Both bodies are single literals with no "\n". The English title and English body share
        // one source line.
        HelpText.put("sc-portfolio", "پورٹ فولیو",
                "• ایک طالب علم کا پورٹ فولیو: اسائنمنٹس، جمع کرائے گئے کام اور نمبرات ایک جگہ۔",
                "Portfolio", "• One student's portfolio: assignments, submissions and marks in one place.");

        // Three bullets per language. The first repeats the requester-cannot-approve rule for
        // purchase requests. The third says vendor bills are paid through a balanced journal,
        // matching "sc-finance".
        HelpText.put("sc-proc", "خریداری",
                "• خرید درخواست بنائیں — درخواست گزار اپنی درخواست خود منظور نہیں کر سکتا۔\n"
                        + "• پرچیز آرڈر اور وصولی/GRN مرحلہ یہاں ہے۔\n"
                        + "• وینڈرز اور وینڈر بلز متوازن جرنل سے ادا ہوتے ہیں۔",
                "Purchasing",
                "• Create purchase requests — a requester can never approve their own.\n"
                        + "• Purchase orders and the receive/GRN step live here.\n"
                        + "• Vendors and vendor bills are paid through a balanced journal.");

        // Three bullets each. The share formats here read PDF/JPG/TXT + WhatsApp with a plus sign,
        // while "mm-receipt" uses slashes throughout. Both bodies keep that form.
        HelpText.put("sc-receipt", "فیس رسید",
                "• ادارے کا ہیڈر، منفرد رسید نمبر، طالب علم، رقم الفاظ میں اور چالان کا QR یہاں دکھتا ہے۔\n"
                        + "• شیئر بار سے رسید PDF/JPG/TXT + WhatsApp بھیجیں۔\n"
                        + "• رسید الٹانی ہو تو وجہ کے ساتھ ریورس کریں۔",
                "Fee Receipt",
                "• Institution header, unique receipt number, student, amount in words and the challan QR are shown here.\n"
                        + "• Send the receipt as PDF/JPG/TXT + WhatsApp from the share bar.\n"
                        + "• To undo a receipt, reverse it with a reason.");

        // Three bullets per language. The first states that discipline decisions are never
        // automated. The third puts the QR attendance token and absence notices on one line.
        HelpText.put("sc-safety", "حفاظت",
                "• تادیبی ریکارڈ انسان درج کرتا ہے — فیصلہ کبھی خودکار نہیں ہوتا۔\n"
                        + "• مجاز پک اپ افراد اور ان کی تصدیق یہاں ہے۔\n"
                        + "• QR حاضری سیشن ٹوکن اور عدم حاضری اطلاعات بھی یہیں ہیں۔",
                "Safety",
                "• Discipline records are human-entered — the decision is never automated.\n"
                        + "• Authorized pickups and their verification live here.\n"
                        + "• The QR attendance session token and absence notices are also here.");

        // Two bullets per language, both long. The first lists four late-fee rule parts in
        // parentheses. The second repeats the child-data law with four prohibitions in a single
        // line.
        HelpText.put("sc-settings", "ترتیبات",
                "• کردار، رعایت حد، اخراج حد اور لیٹ فیس قواعد (قسم، قدر، مہلت، زیادہ سے زیادہ حد) یہاں مرتب کریں۔\n"
                        + "• بچوں کے ڈیٹا کا قانون نوٹ اس صفحے پر رہتا ہے: اس ماڈیول میں کوئی LLM کال نہیں، کوئی عوامی فہرست نہیں، بائیومیٹرک نہیں؛ طالب علم ریکارڈ کبھی hard-delete نہیں ہوتا۔",
                "Settings",
                "• Set the role, concession threshold, expense threshold and late-fee rules (type, value, grace, cap) here.\n"
                        + "• The child-data law note stays on this page: no LLM calls in this module, no public directory, no biometrics; student records are never hard-deleted.");

        // Three bullets per language. The second gives the mode rule as a mapping: college type
        // leads to college mode, every other type leads to school mode. The English list in the
        // third bullet ends with the single "…" character rather than three dots.
        HelpText.put("sc-setup", "ادارہ سیٹ اپ",
                "• ادارے کا نام، قسم، فون، پتہ، ای میل اور رجسٹریشن نمبر درج کریں۔\n"
                        + "• موڈ قسم سے خود بنتا ہے: کالج قسم → کالج موڈ (کریڈٹ آورز/GPA)، باقی → اسکول موڈ۔\n"
                        + "• محفوظ کرنے کے بعد تعلیمی سیٹ اپ (کیمپس، سال، کلاسز وغیرہ) اگلے صفحے سے کریں۔",
                "Institution Setup",
                "• Enter the institution name, type, phone, address, email and registration number.\n"
                        + "• Mode derives from type: college type → college mode (credit hours/GPA), others → school mode.\n"
                        + "• After saving, do the academic setup (campuses, years, classes…) from the next screen.");

        // Two bullets per language. The first covers the directory, new staff and allocations. The
        // second says allocations show weekly periods and workload.
        HelpText.put("sc-staff", "عملہ و الاکیشن",
                "• عملے کی فہرست، نیا عملہ اور مضمون/کلاس الاکیشن یہاں ہے۔\n"
                        + "• الاکیشن میں ہفتہ وار پیریڈز اور ورک لوڈ دکھتا ہے۔",
                "Staff & Allocation",
                "• The staff directory, new staff and subject/class allocations live here.\n"
                        + "• Allocations show weekly periods and workload.");

        // Three bullets each. The privacy notice here is shorter than the one in "mm-students",
        // which adds that data is never sent to any AI/LLM. The third bullet restates the
        // no-hard-delete rule.
        HelpText.put("sc-students", "طلبہ",
                "• اوپر پرائیویسی اطلاع رہتی ہے: بچوں کا ڈیٹا اسی ڈیوائس پر رہتا ہے۔\n"
                        + "• طالب علم تلاش کریں یا نیا شامل کریں؛ قطار چھونے سے پروفائل کھلتا ہے: سرپرست، ایمرجنسی رابطے، دستاویزات چیک لسٹ اور حیثیت کی تاریخ۔\n"
                        + "• پروفائل سے ترقی (promote) یا اخراج (withdraw) ہوتا ہے؛ ریکارڈ کبھی hard-delete نہیں ہوتا۔",
                "Students",
                "• The privacy notice stays at the top: children's data stays on this device.\n"
                        + "• Search students or add a new one; tap a row for the profile: guardians, emergency contacts, documents checklist and status history.\n"
                        + "• From the profile you can promote or withdraw a student; records are never hard-deleted.");

        // Two bullets per language. The first lists three conflict kinds (class, teacher, room)
        // and says a conflicting slot cannot be saved.
        HelpText.put("sc-timetable", "ٹائم ٹیبل",
                "• کلاس، استاد اور کمرے کے تصادم (conflict) کی جانچ خود ہوتی ہے — تصادم والا سلاٹ محفوظ نہیں ہوتا۔\n"
                        + "• دن اور پیریڈ منتخب کر کے سلاٹ بنائیں۔",
                "Timetable",
                "• Class, teacher and room conflicts are detected automatically — a conflicting slot cannot be saved.\n"
                        + "• Pick a day and period to build each slot.");

        // Both bodies are single literals with no "\n". The English title and English body share
        // one source line. The transcript, like report cards in "sc-exams", is described as built
        // from published results.
        HelpText.put("sc-transcript", "ٹرانسکرپٹ",
                "• طالب علم کا ٹرانسکرپٹ شائع شدہ نتائج سے بنتا ہے۔",
                "Transcript", "• The student's transcript is generated from published results.");

        // The final call in load; the method returns right after it. Three bullets per language.
        // The second states that a new assignment deactivates the previous one, and the third
        // mentions duplicate protection for daily marks.
        HelpText.put("sc-transport", "ٹرانسپورٹ",
                "• گاڑیاں، ڈرائیورز اور روٹس (اسٹاپس کے ساتھ) یہاں بنتے ہیں۔\n"
                        + "• طالب علم کو روٹ/اسٹاپ تفویض کریں — نئی تفویض پرانی کو خود غیر فعال کر دیتی ہے۔\n"
                        + "• روزانہ پک اپ/ڈراپ نشانات ڈپلیکیٹ تحفظ کے ساتھ درج ہوتے ہیں۔",
                "Transport",
                "• Vehicles, drivers and routes (with stops) are created here.\n"
                        + "• Assign a student to a route/stop — a new assignment deactivates the old one automatically.\n"
                        + "• Daily pickup/drop marks are recorded with duplicate protection.");
    }
}
