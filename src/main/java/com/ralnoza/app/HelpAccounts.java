/*
 * Holds a single static loader that hands 41 help entries to HelpText.put, each keyed by a screen
 * name such as "alerts", which ErpAlertsScr passes to setHelpKey. All texts are literal strings,
 * so loading reads no state and takes no input. Each English body follows its Urdu body bullet for
 * bullet, so an edit to one language needs the matching edit to the other.
 */
package com.ralnoza.app;

/**
 * Registers the Urdu and English help texts for the accounting, bank, report and party screens
 * (and the alerts list). Same form as HelpStock, HelpSales, HelpGeneral and HelpModules: key,
 * Urdu title, Urdu body, English title, English body; bullets start with "• " and all but the
 * last end with "\n".
 */
public class HelpAccounts {
    /**
     * Makes nothing but HelpText.put calls in a fixed order, one per key, so adding a screen's
     * help means adding one more call here.
     */
    static void load() {
// Key "accounting": unlike most entries, both bodies open with a one-line intro and a blank line
// before the four bullets on chart, journal, ledger and agent inbox.
HelpText.put("accounting","مدد — اکاؤنٹنگ",
 "یہ مکمل ڈبل اینٹری نظام کا مرکز ہے۔\n\n"
+"• کھاتوں کا چارٹ: تمام کھاتے اور ان کا بیلنس۔\n"
+"• جرنل: تمام اندراجات، دستی اندراج اور ریورسل؛ «دستی جرنل اندراج» سے نیا اندراج۔\n"
+"• جنرل لیجر ہر کھاتے کا چلتا بیلنس دکھاتا ہے؛ ٹرائل بیلنس تصدیق کرتا ہے کہ ڈیبٹ = کریڈٹ۔\n"
+"• ایجنٹ اِن باکس میں ایجنٹ کے بھیجے مسودے آپ کی منظوری کا انتظار کرتے ہیں؛ اکاؤنٹنگ ترتیبات میں منظوری کی حد اور مالی سال۔",
 "Help — Accounting",
 "This is the hub of the full double-entry system.\n\n"
+"• Chart of accounts: every account and its balance.\n"
+"• Journal: all entries, manual entries and reversals; Manual journal entry adds a new one.\n"
+"• The general ledger shows each account's running balance; the trial balance verifies that Debit = Credit.\n"
+"• Agent Inbox holds drafts sent by agents until you approve them; Accounting settings hold the approval limit and the fiscal year.");

// Key "chart": three bullets on account types, editing name or code, and the core accounts the app
// uses itself.
HelpText.put("chart","مدد — کھاتوں کا چارٹ",
 "• ہر کھاتہ اپنی قسم (اثاثہ، واجب، سرمایہ، آمدن، خرچ)، کوڈ اور بیلنس کے ساتھ درج ہے۔\n"
+"• «ترمیم» سے کھاتے کا نام یا کوڈ بدلیں؛ «نیا کھاتہ» سے نیا کھاتہ بنائیں۔\n"
+"• نظام کے بنیادی کھاتے (نقد، بینک، فروخت وغیرہ) ایپ خود استعمال کرتی ہے۔",
 "Help — Chart of Accounts",
 "• Every account is listed with its type (asset, liability, equity, income, expense), code and balance.\n"
+"• Edit changes an account's name or code; Add new account creates one.\n"
+"• The system's core accounts (cash, bank, sales and so on) are used by the app itself.");

// Key "accountform": tells the user the code is optional and orders the chart, with 6100 as the
// example, and that an account without a name is not saved.
HelpText.put("accountform","مدد — کھاتہ فارم",
 "• کھاتے کا نام لکھیں اور قسم چنیں: اثاثہ، واجب، سرمایہ، آمدن یا خرچ۔\n"
+"• کوڈ اختیاری ہے، مثلاً 6100؛ کوڈ سے چارٹ میں ترتیب بنتی ہے۔\n"
+"• نام کے بغیر کھاتہ محفوظ نہیں ہوتا۔",
 "Help — Account Form",
 "• Write the account name and choose its type: asset, liability, equity, income or expense.\n"
+"• The code is optional, e.g. 6100; it orders the chart.\n"
+"• An account without a name is not saved.");

// Key "acctsettings": explains the agent approval limit, the fiscal-year start month, and the
// monthly fixed cost deducted from the final net profit.
HelpText.put("acctsettings","مدد — اکاؤنٹنگ ترتیبات",
 "• ایجنٹ منظوری کی حد: اس رقم سے بڑا ایجنٹ اندراج آپ کی منظوری کے بغیر نہیں لگتا۔\n"
+"• مالی سال کا آغاز: جس مہینے سے سال شروع ہو (پاکستان میں عموماً یکم جولائی)۔\n"
+"• ماہانہ مقررہ خرچ (بجلی، فیکٹری کرایہ) خالص منافع کے حساب میں منہا ہوتا ہے۔",
 "Help — Accounting Settings",
 "• Agent approval limit: an agent entry larger than this amount is not posted without your approval.\n"
+"• Fiscal year start: the month the year begins (in Pakistan usually 1 July).\n"
+"• The monthly fixed cost (electricity, factory rent) is deducted in the final net profit.");

// Key "journal": the filter-then-Show flow, and that reversing posts an opposite entry while the
// original stays as proof.
HelpText.put("journal","مدد — جرنل",
 "• تاریخوں اور کھاتے سے اندراجات چنیں، پھر «دکھائیں»۔\n"
+"• ہر اندراج کا نمبر، ماخذ، ڈیبٹ اور کریڈٹ سطریں اور کل دکھائی دیتے ہیں۔\n"
+"• «اندراج ریورس کریں» الٹا اندراج لگاتا ہے؛ اصل اندراج باقی رہتا ہے تاکہ ثبوت محفوظ رہے۔\n"
+"• «دستی جرنل اندراج» سے نیا اندراج بنائیں۔",
 "Help — Journal",
 "• Choose the dates and an account, then Show.\n"
+"• Each entry shows its number, source, debit and credit lines and total.\n"
+"• Reverse entry posts the opposite entry; the original stays so the proof is kept.\n"
+"• Manual journal entry creates a new entry.");

// Key "manualentry": states two rules of the form, that debit and credit accounts must differ and
// that a date inside a locked period is refused.
HelpText.put("manualentry","مدد — دستی جرنل اندراج",
 "• سرمایہ، ذاتی نکالی گئی رقم، قرض یا کسی بھی درستگی کے لیے۔\n"
+"• تاریخ، ڈیبٹ کھاتہ، کریڈٹ کھاتہ اور رقم چنیں، تفصیل لکھیں اور محفوظ کریں۔\n"
+"• دونوں کھاتے ایک جیسے نہیں ہو سکتے؛ بند مدت کی تاریخ پر اندراج نہیں ہوتا۔",
 "Help — Manual Journal Entry",
 "• For capital, drawings, a loan or any correction.\n"
+"• Choose the date, debit account, credit account and amount, write a description and save.\n"
+"• The two accounts cannot be the same; no entry is made on a date inside a locked period.");

// Key "ledger": choosing an account, the running balance per movement, the party filter, and the
// closing balance with sharing.
HelpText.put("ledger","مدد — جنرل لیجر",
 "• کھاتہ چنیں؛ اس کی ہر حرکت ڈیبٹ، کریڈٹ اور چلتے بیلنس کے ساتھ آتی ہے۔\n"
+"• پارٹی فلٹر سے صرف ایک پارٹی کی سطریں دیکھیں۔\n"
+"• آخر میں حتمی بیلنس (ڈیبٹ/کریڈٹ) ہے؛ لیجر شیئر بھی ہو سکتا ہے۔",
 "Help — General Ledger",
 "• Choose an account; each of its movements appears with debit, credit and running balance.\n"
+"• The party filter shows one party's lines only.\n"
+"• The final balance (debit/credit) is at the end; the ledger can be shared.");

// Key "trialbalance": balanced means equal totals, e.g. debit 5,000 against credit 5,000 reads
// Balanced, while 5,000 against 4,800 shows a difference of 200.
HelpText.put("trialbalance","مدد — ٹرائل بیلنس",
 "• اس تاریخ تک ہر کھاتے کا ڈیبٹ یا کریڈٹ بیلنس۔\n"
+"• کل ڈیبٹ اور کل کریڈٹ برابر ہوں تو «متوازن»، ورنہ فرق دکھایا جاتا ہے۔\n"
+"• «دوبارہ حساب» تازہ اندراجات کے ساتھ جدول دوبارہ بناتا ہے۔",
 "Help — Trial Balance",
 "• Every account's debit or credit balance up to this date.\n"
+"• When total debit equals total credit it reads Balanced; otherwise the difference is shown.\n"
+"• Recalculate rebuilds the table with the latest entries.");

// Key "balancesheet": balanced when assets equal liabilities plus equity, e.g. 10,000 = 6,000 +
// 4,000; tapping a head opens its detail.
HelpText.put("balancesheet","مدد — بیلنس شیٹ",
 "• اس تاریخ تک اثاثے، واجبات اور سرمایہ، ہر ایک کے کل کے ساتھ۔\n"
+"• اثاثے = واجبات + سرمایہ ہو تو شیٹ متوازن ہے، ورنہ فرق دکھایا جاتا ہے۔\n"
+"• کسی سرخی کو چھونے سے اس کی تفصیل کھلتی ہے۔",
 "Help — Balance Sheet",
 "• Assets, liabilities and equity up to this date, each with its total.\n"
+"• The sheet is balanced when assets = liabilities + equity; otherwise the difference is shown.\n"
+"• Tap a head to open its detail.");

// Key "pl": profit and loss lines in order, the note on estimated cost, and the final net profit
// after the monthly fixed cost.
HelpText.put("pl","مدد — منافع و نقصان",
 "• مدت کی فروخت آمدن، فروخت شدہ مال کی لاگت، مجموعی منافع، دیگر آمدن اور خالص منافع۔\n"
+"• جن اشیاء کی لاگت معلوم نہیں ان کی لاگت تخمینی ہے اور اس کا نوٹ دکھایا جاتا ہے۔\n"
+"• آخر میں ماہانہ مقررہ خرچ (بجلی، کرایہ) کے بعد حتمی خالص منافع۔",
 "Help — Profit & Loss",
 "• The period's sales income, cost of goods sold, gross profit, other income and net profit.\n"
+"• Items whose cost is unknown use an estimated cost, and a note says so.\n"
+"• At the end, the final net profit after the monthly fixed cost (electricity, rent).");

// Key "profit": month stepping with the ◀ and ▶ glyphs, the inputs that make monthly net profit,
// and the CSV export.
HelpText.put("profit","مدد — ماہانہ خالص منافع",
 "• ◀ اور ▶ سے مہینہ بدلیں۔\n"
+"• فروخت، فروخت واپسی، پیداواری لاگت، ترسیل خرچ، کاروباری اخراجات اور دیگر آمدن سے خالص منافع بنتا ہے۔\n"
+"• نیچے وصولیاں اور پیداوار کی تفصیل ہے؛ «CSV برآمد» سے یہ حساب فائل میں محفوظ ہوتا ہے۔",
 "Help — Monthly Net Profit",
 "• ◀ and ▶ change the month.\n"
+"• Net profit is built from sales, sale returns, production cost, delivery cost, business expenses and other income.\n"
+"• Collections and production details follow below; Export as CSV saves this calculation to a file.");

// Key "finreports": names the journal-based reports and the registers and tools reached from the
// same screen.
HelpText.put("finreports","مدد — مالی رپورٹس",
 "• یہ رپورٹس جرنل کے اندراجات سے بنتی ہیں: منافع و نقصان، بیلنس شیٹ، کیش فلو اور پارٹی ایجنگ۔\n"
+"• مالی سال، آڈٹ لاگ، بینک مطابقت، ایجنٹ اندراجات، ریٹ تبدیلی اثر، پارٹی وار منافع اور بزنس انسائٹس بھی یہیں سے کھلتے ہیں۔\n"
+"• تاریخیں چن کر «رپورٹ دکھائیں» دبائیں۔",
 "Help — Financial Reports",
 "• These reports are built from the journal: profit & loss, balance sheet, cash flow and party ageing.\n"
+"• The fiscal year, audit log, bank reconciliation, agent entries, rate change impact, party-wise profit and business insights open from here too.\n"
+"• Pick the dates and tap Show report.");

// Key "fiscal": closing moves profit or loss into equity, reopening needs a reason, and a locked
// period forbids saving, editing or deleting entries dated inside it.
HelpText.put("fiscal","مدد — مالی سال اور بند مدتیں",
 "• سال بند کرنے سے منافع/نقصان سرمایہ میں منتقل ہوتا ہے اور اختتامی اندراج بنتا ہے؛ وجہ لکھ کر سال دوبارہ کھولا جا سکتا ہے۔\n"
+"• سالانہ پیک میں سال کا خلاصہ، پارٹی بیلنس اور اگلے سال کے ابتدائی بیلنس ہیں۔\n"
+"• «مدت بند کریں»: بند مدت کی تاریخ والا کوئی اندراج محفوظ، تبدیل یا حذف نہیں ہو سکتا؛ «دوبارہ کھولیں» سے مدت کھلتی ہے، ریکارڈ کبھی حذف نہیں ہوتا۔",
 "Help — Fiscal Year and Locked Periods",
 "• Closing the year moves the profit/loss into equity and makes a closing entry; a year can be reopened with a reason.\n"
+"• The annual pack holds the year's summary, party balances and next year's opening balances.\n"
+"• Lock a period: no entry dated inside a locked period can be saved, edited or deleted; Reopen opens the period again and the record is never deleted.");

// Key "annualpack": the year's profit and loss summary, year-end party balances and next year's
// opening balances.
HelpText.put("annualpack","مدد — سالانہ پیک",
 "• سال کا منافع و نقصان خلاصہ: فروخت، لاگت، اخراجات اور حتمی خالص منافع۔\n"
+"• سال کے آخر میں ہر گاہک کی وصولی اور ہر سپلائر کی ادائیگی۔\n"
+"• سال کے آخر کی مالی حالت اور اگلے سال کے ابتدائی بیلنس۔",
 "Help — Annual Pack",
 "• The year's profit & loss summary: sales, cost, expenses and final net profit.\n"
+"• Each customer's receivable and each supplier's payable at year end.\n"
+"• The financial position at year end and next year's opening balances.");

// Key "audit": each change is shown with its type, action, time and source, and the list is
// read-only.
HelpText.put("audit","مدد — آڈٹ لاگ",
 "• ہر ریکارڈ کب بنا، بدلا یا حذف ہوا — قسم، کارروائی، وقت اور ماخذ کے ساتھ۔\n"
+"• یہ فہرست صرف پڑھنے کے لیے ہے؛ اندراج یہاں سے بدلا نہیں جا سکتا۔",
 "Help — Audit Log",
 "• When each record was created, changed or deleted — with its type, action, time and source.\n"
+"• This list is read-only; nothing can be changed from here.");

// Key "analysis": a menu-style text pointing to the fiscal year, the registers and analyses, and
// CSV import.
HelpText.put("analysis","مدد — تجزیہ اور رجسٹر",
 "• مالی سال: سال بند کریں اور دیکھیں۔\n"
+"• آڈٹ لاگ، ایجنٹ اندراجات، ریٹ تبدیلی اثر، پارٹی وار خالص منافع اور بزنس انسائٹس۔\n"
+"• CSV درآمد سے گاہک، سپلائر، پروڈکٹ اور ابتدائی بیلنس لائے جا سکتے ہیں۔",
 "Help — Analysis & Registers",
 "• Fiscal year: close the year and view it.\n"
+"• Audit log, agent entries, rate change impact, party-wise net profit and business insights.\n"
+"• CSV import brings in customers, suppliers, products and opening balances.");

// Key "agentregister": entries made by the AI agent along with the owner's sentence; those above
// the limit set under "acctsettings" wait for approval.
HelpText.put("agentregister","مدد — ایجنٹ اندراجات",
 "• یہ وہ اندراجات ہیں جو AI ایجنٹ نے بنائے، ہر ایک کی رقم، جرنل اندراج اور مالک کے جملے کے ساتھ۔\n"
+"• حد سے بڑا ہر اندراج آپ کی منظوری کے بعد ہی لگتا ہے؛ منظور شدہ پر نشان ہوتا ہے۔\n"
+"• اندراج کے بعد پارٹی کا بیلنس بھی درج ہے۔",
 "Help — Agent Entries",
 "• These are the entries the AI agent made, each with its amount, journal entry and the owner's sentence.\n"
+"• Any entry above the limit is posted only after your approval; approved ones are marked.\n"
+"• The party's balance after the entry is shown too.");

// Key "aging": four age buckets, 0–30, 31–60, 61–90 and over 90 days, so a balance 45 days old
// falls in the second.
HelpText.put("aging","مدد — پارٹی ایجنگ",
 "• کس کا بیلنس کتنا پرانا ہے: 0–30، 31–60، 61–90 اور 90 دن سے زیادہ۔\n"
+"• گاہکوں کی وصولیاں اور سپلائرز کی ادائیگیاں الگ؛ سب سے پرانی واجب تاریخ اور کریڈٹ حد سے اوپر ہونا بھی دکھتا ہے۔\n"
+"• ترتیب وصولی کی ترجیح کے مطابق ہے؛ نیچے لیجر سے موازنہ ہے۔",
 "Help — Party Ageing",
 "• Whose balance is how old: 0–30, 31–60, 61–90 and over 90 days.\n"
+"• Customer receivables and supplier payables apart; the oldest due date and any balance above the credit limit are shown.\n"
+"• The order follows collection priority; a comparison with the ledger is at the end.");

// Key "partyprofit": the per-customer chain from sales through returns and discount to net profit
// after delivery, damage and a share of shared expenses.
HelpText.put("partyprofit","مدد — پارٹی وار خالص منافع",
 "• ہر گاہک کا پورا حساب: فروخت، واپسیاں، رعایت، خالص فروخت، فروخت شدہ مال کی لاگت اور مجموعی منافع۔\n"
+"• ترسیل، خراب مال کا نقصان اور مشترکہ اخراجات کا حصہ منہا کر کے خالص منافع۔\n"
+"• جن اشیاء کی لاگت معلوم نہیں ان کا تخمینہ لگایا گیا ہے۔",
 "Help — Party-wise Net Profit",
 "• Each customer's full calculation: sales, returns, discount, net sales, cost of goods sold and gross profit.\n"
+"• Net profit after delivery, damaged-goods loss and a share of shared expenses.\n"
+"• Items with unknown cost are estimated.");

// Key "rateimpact": a blank rate field means unchanged, and the suggested sale price is never
// applied automatically.
HelpText.put("rateimpact","مدد — ریٹ تبدیلی اثر",
 "• خام مال، پیکنگ یا مزدوری کے نئے ریٹ لکھیں؛ جو نہ بدلے وہ خالی چھوڑیں۔\n"
+"• «اثر کا حساب» ہر پروڈکٹ کی موجودہ ترکیب سے فی بیگ پرانی/نئی لاگت، موجودہ اسٹاک اور پچھلے مہینے کی پیداوار پر اثر دکھاتا ہے۔\n"
+"• تجویز کردہ فروخت قیمت صرف تجویز ہے؛ خود لاگو نہیں ہوتی۔",
 "Help — Rate Change Impact",
 "• Write the new rates of raw materials, packing or labour; leave blank what does not change.\n"
+"• Calculate impact shows, from each product's current recipe, the old/new cost per bag and the effect on current stock and last month's production.\n"
+"• The suggested sale price is only a suggestion; it is never applied automatically.");

// Key "bi": insufficient data is shown where data is short; the text lists the comparisons,
// margins and trends covered.
HelpText.put("bi","مدد — بزنس انسائٹس",
 "• صرف اصل ڈیٹا: جہاں ڈیٹا کم ہو وہاں «ناکافی ڈیٹا» لکھا آتا ہے۔\n"
+"• فروخت کا پچھلی مدت سے موازنہ اور متوقع فروخت، پروڈکٹ مارجن، دیر سے ادائیگیاں۔\n"
+"• خام مال کے ریٹ کا رجحان، غیر معمولی اخراجات، کم اسٹاک اور ضیاع کا تجزیہ۔",
 "Help — Business Insights",
 "• Real data only: where data is short it says insufficient data.\n"
+"• Sales against the previous period and expected sales, product margins, late payments.\n"
+"• Raw material rate trend, unusual expenses, low stock and wastage analysis.");

// Key "report" is for a single report: period choices, filters, PDF and CSV output, and the PDF
// theme.
HelpText.put("report","مدد — رپورٹ",
 "• اوپر مدت چنیں (آج، یہ ہفتہ، یہ مہینہ، سہ ماہی، مالی سال یا اپنی تاریخیں)؛ فلٹر سے پارٹی، قسم یا اسٹاک چنیں۔\n"
+"• رپورٹ PDF میں کھولیں، پرنٹ، شیئر یا فون میں محفوظ کریں؛ Excel (CSV) بھی بھیجی جا سکتی ہے۔\n"
+"• PDF کا تھیم بھی یہیں سے بدلتا ہے۔",
 "Help — Report",
 "• Choose the period at the top (today, this week, this month, quarter, fiscal year or your own dates); filters pick a party, type or stock.\n"
+"• Open the report as PDF, print, share or save it to the phone; Excel (CSV) can be sent too.\n"
+"• The PDF theme is changed here as well.");

// Key "reports" is the report list, kept apart from "report": it names eight groups, search and
// the one-tap period buttons.
HelpText.put("reports","مدد — رپورٹس",
 "• رپورٹس گروپس میں ہیں: لین دین، پارٹی، اشیاء، اخراجات، دیگر آمدن، ٹیکس، آرڈر اور قرض۔\n"
+"• اوپر تلاش سے رپورٹ کا نام ڈھونڈیں؛ مدت کے بٹن سے ایک ہی ٹیپ میں مدت چنیں۔\n"
+"• کسی رپورٹ کو چھونے سے وہ کھلتی ہے۔",
 "Help — Reports",
 "• Reports are grouped: transactions, party, items, expenses, other income, taxes, orders and loans.\n"
+"• Search at the top finds a report by name; the period buttons pick the period in one tap.\n"
+"• Tap a report to open it.");

// Key "fixedassets": cost, depreciation and book value per asset, and deleting a wrong entry only
// after confirmation.
HelpText.put("fixedassets","مدد — مستقل اثاثے",
 "• ہر اثاثے کی لاگت، فرسودگی اور کتابی قیمت۔\n"
+"• «اثاثہ شامل کریں» سے نیا اثاثہ؛ اثاثے پر خریداری، فروخت یا فرسودگی کا اندراج کریں۔\n"
+"• غلط اندراج تصدیق کے بعد حذف ہو سکتا ہے۔",
 "Help — Fixed Assets",
 "• Each asset's cost, depreciation and book value.\n"
+"• Add asset creates one; record a purchase, sale or depreciation against it.\n"
+"• A wrong entry can be deleted after confirmation.");

// Key "loans": the total at the top, loans taken or given with their repayments, and a balance per
// loan.
HelpText.put("loans","مدد — قرض",
 "• تمام قرضوں کا کل بیلنس اوپر ہے۔\n"
+"• «قرض اندراج شامل کریں» سے لیا یا دیا گیا قرض اور اس کی واپسی درج کریں۔\n"
+"• ہر قرض کا بیلنس الگ دکھائی دیتا ہے۔",
 "Help — Loans",
 "• The total balance of all loans is at the top.\n"
+"• Add Loan Entry records a loan taken or given and its repayments.\n"
+"• Each loan shows its own balance.");

// Key "otherincome": a category must exist before an entry can be added, and deleting a category
// leaves its old entries.
HelpText.put("otherincome","مدد — دیگر آمدن",
 "• ◀ اور ▶ سے مہینہ بدلیں؛ اوپر اس مہینے کی کل دیگر آمدن ہے۔\n"
+"• «دیگر آمدن شامل کریں» سے زمرہ، رقم، تاریخ اور نوٹ کے ساتھ اندراج کریں؛ پہلے زمرہ بنانا ضروری ہے۔\n"
+"• «زمرے» سے زمرے بنائیں یا حذف کریں؛ حذف زمرے کے پرانے اندراجات باقی رہتے ہیں۔",
 "Help — Other Income",
 "• ◀ and ▶ change the month; the month's total other income is at the top.\n"
+"• Add other income records a category, amount, date and note; a category must exist first.\n"
+"• Manage categories adds or deletes categories; old entries of a deleted category stay.");

// Key "bank": cash in hand and bank balances, where to change opening cash, and a pointer to bank
// reconciliation.
HelpText.put("bank","مدد — نقد و بینک",
 "• ہاتھ میں نقد اور ہر بینک کھاتے کا بیلنس ایک جگہ۔\n"
+"• ابتدائی نقد یہاں سے بدلیں؛ «بینک کھاتہ شامل کریں» سے نیا کھاتہ۔\n"
+"• بینک مطابقت بینک اسٹیٹمنٹ سے کتابوں کا موازنہ کرتی ہے۔",
 "Help — Cash & Bank",
 "• Cash in hand and every bank account's balance in one place.\n"
+"• Change the opening cash here; Add a bank account creates one.\n"
+"• Bank reconciliation compares the books with the bank statement.");

// Key "bankacct" has only two bullets per language: name and opening balance, and deleting the
// account.
HelpText.put("bankacct","مدد — بینک کھاتہ",
 "• کھاتے کا نام اور ابتدائی بیلنس لکھ کر محفوظ کریں۔\n"
+"• «کھاتہ حذف کریں» سے کھاتہ فہرست سے ہٹ جاتا ہے۔",
 "Help — Bank Account",
 "• Write the account name and the opening balance, then save.\n"
+"• Delete account removes the account from the list.");

// Key "bankrec": the book balance is opening balance plus journal movements, e.g. 20,000 plus
// 3,500 gives 23,500; a zero difference from the statement completes the reconciliation.
HelpText.put("bankrec","مدد — بینک مطابقت",
 "• بینک کھاتہ چنیں؛ کتابوں کا بیلنس (ابتدائی بیلنس + جرنل حرکات) اوپر ہے۔\n"
+"• اسٹیٹمنٹ کے مطابق بیلنس درج کریں؛ فرق صفر ہو تو مطابقت مکمل ہے۔\n"
+"• جو جمع/نکالی رقم اسٹیٹمنٹ میں آ چکی ہو اسے نشان لگائیں۔",
 "Help — Bank Reconciliation",
 "• Choose the bank account; the book balance (opening balance + journal movements) is at the top.\n"
+"• Enter the balance as per statement; when the difference is zero the reconciliation is complete.\n"
+"• Tick the deposits and withdrawals that have appeared in the statement.");

// Key "bankrecon" is the statement-import form of reconciliation, kept apart from "bankrec":
// matching lines, handling unmatched ones, and marking or reopening a period.
HelpText.put("bankrecon","مدد — بینک مطابقت (اسٹیٹمنٹ)",
 "• «اسٹیٹمنٹ درآمد» سے بینک کی CSV لائیں؛ اسٹیٹمنٹ سطریں اور کتابی اندراجات آمنے سامنے آتے ہیں۔\n"
+"• «ملان تجویز» یا «دستی ملان» سے سطر جوڑیں؛ نہ ملنے والی سطر سے نیا اندراج بنائیں یا نظرانداز کریں۔\n"
+"• مدت کی مطابقت میں فرق صفر ہو تو «مطابقت شدہ» نشان لگائیں؛ ضرورت ہو تو دوبارہ کھولیں۔",
 "Help — Bank Reconciliation (Statement)",
 "• Import Statement brings in the bank's CSV; statement lines and book entries sit side by side.\n"
+"• Suggest match or Match manually links a line; an unmatched line can create an entry or be ignored.\n"
+"• In period reconciliation, mark as reconciled once the difference is zero; reopen when needed.");

// Key "bankimport": column mapping takes one amount column or separate debit and credit columns,
// then a preview flags duplicates and errors before import.
HelpText.put("bankimport","مدد — اسٹیٹمنٹ درآمد",
 "• بینک اسٹیٹمنٹ کی CSV فائل چنیں۔\n"
+"• کالم ملائیں: تاریخ، تفصیل، حوالہ اور رقم (ایک کالم یا ڈیبٹ/کریڈٹ الگ)، بیلنس۔\n"
+"• پیش نظارہ میں قطاریں، دہری اور غلط قطاریں دکھتی ہیں؛ پھر «ابھی درآمد کریں»۔",
 "Help — Import Statement",
 "• Choose the bank statement CSV file.\n"
+"• Map the columns: date, description, reference and amount (one column or debit/credit apart), balance.\n"
+"• The preview shows rows, duplicates and errors; then Import now.");

// Key "cheques": stresses that the register makes no payment by itself, then covers filters and
// status changes.
HelpText.put("cheques","مدد — چیک رجسٹر",
 "• یہ صرف رجسٹر ہے: چیک کا اندراج خود کوئی ادائیگی نہیں بناتا۔\n"
+"• فلٹر: سب، کھلے، کلیئر، باؤنس؛ اوپر کھلے چیکوں کی تعداد اور رقم۔\n"
+"• چیک کو کلیئر یا باؤنس کریں یا دوبارہ کھولیں؛ کلیئر ہونے پر ملتی ادائیگی بھی درج کی جا سکتی ہے۔",
 "Help — Cheque Register",
 "• This is a register only: entering a cheque makes no payment by itself.\n"
+"• Filters: all, open, cleared, bounced; the count and amount of open cheques are at the top.\n"
+"• Mark a cheque cleared or bounced, or reopen it; on clearing, the matching payment can be recorded too.");

// Key "chequeform": received versus issued, the fields to fill, and that a linked payment is for
// reference only.
HelpText.put("chequeform","مدد — چیک اندراج",
 "• قسم چنیں: وصول شدہ (گاہک نے دیا) یا جاری کردہ (ہم نے دیا)۔\n"
+"• پارٹی، بینک، چیک نمبر، رقم، چیک کی تاریخ اور کلیئرنگ تاریخ لکھیں۔\n"
+"• ادائیگی سے ربط صرف حوالے کے لیے ہے؛ یہ اندراج صرف رجسٹر میں جاتا ہے۔",
 "Help — Cheque Entry",
 "• Choose the type: received (given by a customer) or issued (given by us).\n"
+"• Write the party, bank, cheque number, amount, cheque date and clearing date.\n"
+"• A linked payment is for reference only; this entry goes to the register only.");

// Key "csvimport": the first CSV row must hold column names, and unbalanced opening balances are
// not imported.
HelpText.put("csvimport","مدد — CSV درآمد",
 "• درآمد کی قسم چنیں: گاہک، سپلائر، پروڈکٹ، خام مال یا ابتدائی بیلنس۔\n"
+"• CSV فائل چنیں؛ پہلی قطار میں کالموں کے نام ہونے چاہئیں۔\n"
+"• جانچ کا نتیجہ درست اور غلط قطاریں دکھاتا ہے؛ ابتدائی بیلنس غیر متوازن ہو تو درآمد نہیں ہوتی؛ پھر «درآمد کی تصدیق»۔",
 "Help — CSV Import",
 "• Choose the import type: customers, suppliers, products, raw materials or opening balances.\n"
+"• Choose the CSV file; its first row must hold the column names.\n"
+"• The check result shows valid and invalid rows; unbalanced opening balances are not imported; then Confirm import.");

// Key "parties" has four bullets, including that the WhatsApp reminder is only prepared and
// sending stays the user's own tap.
HelpText.put("parties","مدد — پارٹیاں",
 "• گاہک اور سپلائر کے ٹیب؛ اوپر کل وصولی اور کل ادائیگی۔\n"
+"• نام سے تلاش کریں، گروپ چپس سے چھانٹیں؛ «واجب پارٹیاں» صرف وہ دکھاتا ہے جن سے رقم لینی ہو۔\n"
+"• یاددہانی کا بٹن واٹس ایپ میں پیغام تیار کرتا ہے — بھیجنا آپ کا اپنا ٹیپ ہے۔\n"
+"• کارڈ کو دیر تک دبانے سے انتخاب شروع ہوتا ہے؛ کئی پارٹیاں چن کر ایک ساتھ حذف کریں۔",
 "Help — Parties",
 "• Customer and supplier tabs; the totals to receive and to pay are at the top.\n"
+"• Search by name, narrow with the group chips; the due list shows only parties with money to receive.\n"
+"• The reminder button prepares the message in WhatsApp — sending is your own tap.\n"
+"• Long-press a card to start selecting; select several parties and delete them together.");

// Key "partyform": only the name is required; phone can come from the phone book, and the rest is
// optional.
HelpText.put("partyform","مدد — پارٹی فارم",
 "• نام ضروری ہے؛ فون نمبر فون بک سے بھی لیا جا سکتا ہے۔\n"
+"• شہر، قسم، گروپ، پتے، کریڈٹ حد اور ادائیگی کی مدت (دن) اختیاری ہیں۔\n"
+"• ابتدائی بیلنس (پرانا کھاتہ) اور اضافی خانے نیچے کے حصوں میں ہیں۔",
 "Help — Party Form",
 "• The name is required; the phone number can be picked from the phone book.\n"
+"• City, type, group, addresses, credit limit and payment terms (days) are optional.\n"
+"• The opening balance (old account) and extra fields are in the sections below.");

// Key "partydetail": balance, credit limit and terms at the top with an over-limit warning, then
// the account actions and transaction list.
HelpText.put("partydetail","مدد — پارٹی کھاتہ",
 "• اوپر بقایا بیلنس، کریڈٹ حد اور ادائیگی کی مدت؛ حد سے اوپر ہونے پر انتباہ۔\n"
+"• وصولی/ادائیگی لیں، نئی فروخت کریں، یاددہانی یا اسٹیٹمنٹ بھیجیں، کھاتہ تھرمل پرنٹ کریں۔\n"
+"• نیچے تمام لین دین؛ ترمیم اور حذف اوپر کے بٹنوں سے۔",
 "Help — Party Account",
 "• The outstanding balance, credit limit and payment terms are at the top; a warning shows above the limit.\n"
+"• Take a payment, add a sale, send a reminder or a statement, print the ledger on a thermal printer.\n"
+"• All transactions are listed below; edit and delete are in the top buttons.");

// Key "partyledger" has two bullets: dated lines with a running balance, and search, filters and
// opening a line's detail.
HelpText.put("partyledger","مدد — پارٹی لین دین",
 "• اس پارٹی کے تمام لین دین تاریخ وار، ہر ایک کی رقم اور چلتے بیلنس کے ساتھ۔\n"
+"• تلاش اور فلٹر سے قسم یا مدت چنیں؛ کسی سطر کو چھونے سے اس کی تفصیل کھلتی ہے۔",
 "Help — Party Transactions",
 "• All of this party's transactions by date, each with its amount and running balance.\n"
+"• Search and filters pick a type or period; tap a line to open its detail.");

// Key "salereturn": returned bags equal saleable plus damaged, e.g. 10 returned as 7 back to stock
// and 3 damaged; a blank rate takes the sale price.
HelpText.put("salereturn","مدد — فروخت واپسی",
 "• گاہک، پروڈکٹ اور (اختیاری) اصل بل چنیں، واپسی کی تاریخ لکھیں۔\n"
+"• کل واپس بیگ = قابل فروخت (اسٹاک میں واپس) + خراب (نقصان الگ)۔\n"
+"• ریٹ خالی ہو تو پروڈکٹ کی فروخت قیمت لگتی ہے؛ واپسی اصل مقدار سے زیادہ نہیں ہو سکتی۔",
 "Help — Sale Return",
 "• Choose the customer, product and (optionally) the original bill, and write the return date.\n"
+"• Total returned bags = saleable (back into stock) + damaged (loss counted separately).\n"
+"• A blank rate uses the product's sale price; a return cannot exceed the original quantity.");

// Key "mfg2": manufacturing item roles, the BOM as the source of materials and cost, production
// runs and job work.
HelpText.put("mfg2","مدد — مینوفیکچرنگ",
 "• خام، نیم تیار اور تیار اشیاء کے کردار؛ BOM (ترکیب) سے لاگت اور مواد طے ہوتے ہیں۔\n"
+"• «نئی پیداوار» سے پیداوار درج کریں؛ جاب ورک میں باہر بھیجا گیا مال اور اس کی واپسی۔\n"
+"• ترتیبات میں مینوفیکچرنگ کے اختیارات ہیں۔",
 "Help — Manufacturing",
 "• Raw, semi-finished and finished item roles; the BOM (recipe) sets the materials and cost.\n"
+"• New production records a production run; job work tracks goods sent out and their return.\n"
+"• Settings hold the manufacturing options.");

// Key "alerts" is the key ErpAlertsScr sets; its text names the same three counts and the
// due-party reminders that screen builds, so changes to either side must stay in step.
HelpText.put("alerts","مدد — الرٹس اور یاددہانیاں",
 "• گھنٹی کا نمبر یہی گنتا ہے: کم اسٹاک، منفی اسٹاک اور کھلے چیک۔\n"
+"• کسی سطر کو چھونے سے اس کی اسکرین کھلتی ہے۔\n"
+"• نیچے وہ پارٹیاں ہیں جن سے رقم لینی ہے؛ سطر چھونے سے واٹس ایپ یاددہانی تیار ہوتی ہے، «سب واجب کو یاد دہانی» ایک ایک کر کے۔",
 "Help — Alerts & Reminders",
 "• The bell's number counts exactly these: low stock, negative stock and open cheques.\n"
+"• Tap a row to open its screen.\n"
+"• Below are the parties with money due; tapping one prepares its WhatsApp reminder, Remind All Due walks through them one by one.");
    }
}
