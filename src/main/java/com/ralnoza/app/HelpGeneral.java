/*
 * Fills the HelpText registry with 38 bilingual help entries, one HelpText.put call per screen
 * key, all made from the single static load method. Every body is a chain of string literals
 * joined with +, so it is a constant expression with no placeholders. Any figure it quotes, such
 * as a 24-hour interval or a count of checks, is plain prose that must be edited by hand in both
 * languages. Bodies share one layout: an optional lead sentence ended by a blank line, then points
 * that each begin with a bullet character and end with a newline except the last. No key is passed
 * twice, and the class keeps no fields, so HelpText is the only state these calls touch.
 */
package com.ralnoza.app;

/** Registers the Urdu and English help texts for a further set of screens. */
public class HelpGeneral {
    /**
     * Registers every help entry of this group. Each HelpText.put call passes five strings in a
     * fixed order: the key, the Urdu title, the Urdu body, the English title and the English body.
     * Swapping a pair would show one language's text under the other language. The method keeps no
     * state of its own, so calling it again repeats the same puts with the same values. Being
     * package-private and static, it can only be called from inside com.ralnoza.app.
     */
    static void load() {
// The menu entry shows the full body layout: a lead sentence, two newlines that leave a blank
// line, then four bullet points. The last point has no trailing newline, so the body ends on text.
// Urdu and English carry the same four points in the same order, which keeps the two languages in
// step when a point is added to one of them.
HelpText.put("menu","مدد — مینیو",
 "مینیو ایپ کے تمام حصوں کی فہرست ہے، گروپس میں بندھی ہوئی۔\n\n"
+"• کسی گروپ کے عنوان کو چھونے سے اس کے آپشن کھلتے یا بند ہوتے ہیں۔\n"
+"• کسی سطر کو چھونے سے وہ اسکرین کھل جاتی ہے۔\n"
+"• جو حصے ترتیبات میں بند ہوں وہ یہاں نظر نہیں آتے — ان کا ڈیٹا حذف نہیں ہوتا، صرف چھپتا ہے۔\n"
+"• آپ کے کردار (رول) کو جو حصے دیکھنے کی اجازت نہیں، وہ بھی یہاں نہیں آتے۔",
 "Help — Menu",
 "The Menu lists every part of the app, grouped.\n\n"
+"• Tap a group heading to open or close its options.\n"
+"• Tap a row to open that screen.\n"
+"• Parts switched off in Settings do not appear here — their data is never deleted, only hidden.\n"
+"• Parts your role may not see are also not listed.");

// Inside the Urdu body, English words in parentheses such as Categories and Items, and button
// labels set in «» marks, sit inside right-to-left text. Unicode's bidirectional rules lay those
// Latin runs out left-to-right within the line. The English body names the same button, Create
// Expense, by capitalising it instead of using marks, and the other entries follow the same
// convention.
HelpText.put("expenses","مدد — اخراجات",
 "یہاں منتخب مہینے کے کاروباری اخراجات درج ہوتے ہیں۔\n\n"
+"• اوپر مہینے کا کل خرچ لال رنگ میں دکھتا ہے۔\n"
+"• زمرے (Categories) اور آئٹمز (Items) ٹیب سے خلاصہ دونوں انداز میں دیکھیں۔\n"
+"• بار بار ہونے والا خرچ واجب ہو تو اوپر اس کا خانہ آتا ہے؛ «خرچ بنائیں» دبانے سے اس مہینے کا خرچ بن جاتا ہے۔\n"
+"• کسی خرچ کے کارڈ سے ترمیم، حذف اور شیئر ہو سکتا ہے۔ نیا خرچ شامل کرنے کا بٹن نیچے ہے۔",
 "Help — Expenses",
 "Business expenses for the selected month are recorded here.\n\n"
+"• The month's total expense shows at the top in red.\n"
+"• Use the Categories / Items tabs to see the summary both ways.\n"
+"• When a recurring expense falls due, its box appears at the top; tap Create Expense to post this month's entry.\n"
+"• Each expense card offers edit, delete and share. The add button is at the bottom.");

// This entry has no lead sentence, so its body starts straight with a bullet and has no blank
// line. The 24-hour auto-backup interval it mentions is written only as text. Nothing in this
// method links it to a setting, so a change in behaviour needs a matching edit to both bodies
// here.
HelpText.put("backup","مدد — بیک اپ / بحالی",
 "• «بیک اپ بنائیں»: موجودہ فرم کا مکمل کھاتہ ایک فائل میں محفوظ ہوتا ہے۔ فائل کا نام فرم اور تاریخ کے ساتھ بنتا ہے، تاکہ دو فرموں کی فائلیں نہ ٹکرائیں۔\n"
+"• «بیک اپ بحال کریں»: فائل چنیں؛ بحالی سے پہلے تصدیقی خانہ خلاصہ اور فرم کا نام دکھاتا ہے۔ دوسری فرم کی فائل یہاں بحال نہیں ہوتی۔\n"
+"• «CSV درآمد»: پارٹیاں اور آئٹمز CSV فائل سے لانے کے لیے الگ اسکرین کھلتی ہے۔\n"
+"• خودکار بیک اپ: ایک بار فولڈر منتخب کریں؛ ایپ شروع ہونے پر، اگر آخری کامیاب بیک اپ کو 24 گھنٹے سے زیادہ ہو گئے ہوں تو نیا بیک اپ اسی فولڈر میں بن جاتا ہے۔ «ابھی بیک اپ کریں» سے فوراً بھی بن سکتا ہے۔ حیثیت (کامیابی/ناکامی) ہمیشہ اسی خانے میں لکھی رہتی ہے۔",
 "Help — Backup / Restore",
 "• Create Backup: saves the active firm's complete ledger into one file. The file name carries the firm and date, so two firms' files never collide.\n"
+"• Restore Backup: pick a file; before restoring, a confirmation shows the summary and the firm name. A file belonging to another firm will not restore here.\n"
+"• CSV Import: opens the separate screen for bringing parties and items in from a CSV file.\n"
+"• Auto-backup: choose a folder once; when the app starts, if the last successful auto-backup is over 24 hours old, a new one is written into that folder. Backup Now does it immediately. The status (success/failure) always stays written in that box.");

// The two numbered steps sit inside ordinary bullets rather than a separate numbered list, and
// three bullets follow the lead sentence in each language. The English lead writes ALL in capitals
// for emphasis, since the body holds no markup. The Urdu lead has no capitals to mirror it.
HelpText.put("reset","مدد — مکمل ری سیٹ",
 "یہ اسکرین صرف موجودہ (فعال) فرم کا سارا ڈیٹا مٹاتی ہے؛ دوسری فرم محفوظ رہتی ہے۔\n\n"
+"• مرحلہ 1: پہلے حتمی بیک اپ بنانا لازمی ہے — جب تک بیک اپ فائل واقعی نہ لکھی جائے، مٹانے کا بٹن کام نہیں کرتا۔\n"
+"• مرحلہ 2: تصدیق کے لیے دیا گیا لفظ ہو بہو لکھنا ہوتا ہے۔\n"
+"• اس کے بعد ایپ بالکل نئی حالت میں آ جاتی ہے۔",
 "Help — Full Reset",
 "This screen erases ALL data of the active firm only; another firm stays safe.\n\n"
+"• Step 1: a final backup must be created first — the erase button does not work until that backup file is actually written.\n"
+"• Step 2: type the confirmation word exactly as shown.\n"
+"• Afterwards the app returns to a completely fresh state.");

// The second bullet lists the settings rows in one sentence, so it is much longer than the rest.
// The Urdu list names the same twelve destinations in the same order as the English one. Several
// of them have their own entries below under keys starting with settings-, and App Parts uses
// settings-modules.
HelpText.put("settings","مدد — ترتیبات",
 "یہ فہرست تمام ترتیبات کے دروازے ہیں۔\n\n"
+"• ہر سطر اپنے حصے کی الگ اسکرین کھولتی ہے: عمومی، لین دین، پرنٹ، ٹیکس، ٹیم و کردار، پارٹی، آئٹم، سیکیورٹی، فرم، آن لائن اسٹور، ایپ کے حصے (Parts) اور خطرے کا حصہ (ری سیٹ)۔\n"
+"• اوپر ظاہری شکل (Appearance) سے ایپ کا تھیم منتخب ہوتا ہے۔\n"
+"• کسی حصے کو بند کرنے سے اس کا ڈیٹا حذف نہیں ہوتا، صرف وہ حصہ چھپ جاتا ہے۔",
 "Help — Settings",
 "This list is the door to every setting.\n\n"
+"• Each row opens its own screen: General, Transactions, Print, Taxes, Team & Roles, Party, Item, Security, Firm, Online Store, App Parts and the Danger Zone (Reset).\n"
+"• Appearance at the top chooses the app theme.\n"
+"• Switching a part off never deletes its data; the part is only hidden.");

// The settings- prefix groups the keys for pages opened from the settings list, but it is plain
// text inside each key. Nothing here derives it, so every key is spelled out in full, and
// partspreset and profile sit outside the pattern.
HelpText.put("settings-general","مدد — عمومی ترتیبات",
 "• زبان، کرنسی، تاریخ کی ترتیب اور اعشاریہ کے ہندسے یہیں سے بدلتے ہیں۔\n"
+"• ڈیفالٹ شیئر فارمیٹ اور یاددہانی کا متن بھی اسی حصے میں ہے۔\n"
+"• تبدیلی محفوظ کرتے ہی لاگو ہو جاتی ہے؛ زبان بدلنے پر ایپ دوبارہ بنتی ہے تاکہ ہر اسکرین نئی زبان میں آئے۔",
 "Help — General Settings",
 "• Language, currency, date format and decimal places are changed here.\n"
+"• The default share format and the reminder text also live in this section.\n"
+"• Changes apply as soon as they are saved; changing the language rebuilds the app so every screen appears in the new language.");

// The key shortens transactions to txn while the titles spell the word out. Keys and titles are
// separate string arguments, so renaming a title never changes the key. There are three bullets in
// each language and no lead.
HelpText.put("settings-txn","مدد — لین دین کی ترتیبات",
 "• یہاں بل/لین دین سے متعلق ڈیفالٹ رویے طے ہوتے ہیں، جیسے ادائیگی کی شرائط، اضافی فیلڈز، ٹرانسپورٹ کی ترتیبات اور ٹیکس سے متعلق اختیارات۔\n"
+"• ہر سطر اپنے متعلقہ حصے کی اسکرین کھولتی ہے۔\n"
+"• یہ ترتیبات نئے بننے والے دستاویزات پر لاگو ہوتی ہیں؛ پرانے ریکارڈ نہیں بدلتے۔",
 "Help — Transaction Settings",
 "• Defaults for bills and transactions are set here, such as payment terms, custom fields, transport settings and tax options.\n"
+"• Each row opens its related screen.\n"
+"• These settings apply to newly created documents; old records do not change.");

// The first bullet sends the reader to a box further down the same screen, naming it by its Urdu
// and English labels. Those quoted labels are literal text, so they must be kept in line with what
// the screen shows.
HelpText.put("settings-print","مدد — پرنٹ ترتیبات",
 "• دستاویز نمبروں کے سابقے (prefixes) یہاں طے ہوتے ہیں — نیچے «دستاویز نمبر کے سابقے» والا خانہ۔\n"
+"• انوائس کی ظاہری شکل اور پرنٹ سے متعلق اختیارات اسی اسکرین پر ہیں۔\n"
+"• سابقہ بدلنے سے صرف آئندہ بننے والے نمبر بدلتے ہیں؛ پرانے نمبر ویسے ہی رہتے ہیں۔",
 "Help — Print Settings",
 "• Document-number prefixes are set here — see the Document Number Prefixes box below.\n"
+"• Invoice appearance and print-related options are on this screen.\n"
+"• Changing a prefix only affects numbers created afterwards; old numbers stay as they are.");

// There are three bullets in each language. The entry names two separate passcodes, the app
// passcode and the edit/delete one, and the Urdu sentence lists them in the same order as the
// English.
HelpText.put("settings-security","مدد — سیکیورٹی ترتیبات",
 "• ایپ کا پاس کوڈ اور ترمیم/حذف کا الگ پاس کوڈ یہاں سے لگایا یا بدلا جاتا ہے۔\n"
+"• پاس کوڈ بھول جائیں تو بحالی کا راستہ بھی اسی حصے کی ہدایات میں ہے۔\n"
+"• ٹیم کے پروفائل اور کردار بھی اسی دروازے سے کھلتے ہیں۔",
 "Help — Security Settings",
 "• The app passcode and the separate edit/delete passcode are set or changed here.\n"
+"• What to do if you forget the passcode is explained in this section.\n"
+"• Team profiles and roles also open from this door.");

// This is one of the shortest entries, with two bullets and no lead. Even a short entry passes all
// five arguments, because each call fills both languages at once.
HelpText.put("settings-firm","مدد — فرم ترتیبات",
 "• یہاں فرم سے متعلق اختیارات ہیں اور دوسری فرم بنانے/منتخب کرنے کا راستہ بھی۔\n"
+"• ہر فرم کا کھاتہ بالکل الگ ہوتا ہے؛ ایک فرم کا ڈیٹا دوسری میں نظر نہیں آتا۔",
 "Help — Firm Settings",
 "• Firm-related options live here, along with the way to create or switch to a second firm.\n"
+"• Each firm has a completely separate ledger; one firm's data never appears in the other.");

// The key is settings-modules, while both titles call the feature App Parts. The Urdu title adds
// the word Parts in parentheses after the Urdu name, so both languages show one shared visible
// term.
HelpText.put("settings-modules","مدد — ایپ کے حصے (Parts)",
 "• ایپ کے ہر بڑے حصے کو یہاں سے آن/آف کیا جا سکتا ہے۔\n"
+"• بند حصہ مینیو اور متعلقہ اسکرینوں سے چھپ جاتا ہے؛ اس کا سارا ڈیٹا محفوظ رہتا ہے اور حصہ دوبارہ آن کرتے ہی واپس آ جاتا ہے۔\n"
+"• کچھ بنیادی حصے بند نہیں ہو سکتے کیونکہ باقی نظام ان پر چلتا ہے۔",
 "Help — App Parts",
 "• Every major part of the app can be switched on or off here.\n"
+"• A switched-off part hides from the menu and related screens; all its data stays safe and returns when the part is switched back on.\n"
+"• A few core parts cannot be switched off because the rest of the system runs on them.");

// The key partspreset has no settings- prefix even though it concerns the same parts as
// settings-modules. Its second bullet lists the special systems that the special entry below also
// lists, so an edit to that list belongs in both entries.
HelpText.put("partspreset","مدد — حصوں کا پری سیٹ",
 "• پری سیٹ ایک تیار شدہ مجموعہ ہے: ایک چھونے سے متعلقہ حصے ایک ساتھ آن/آف ہو جاتے ہیں۔\n"
+"• «خصوصی نظام» چنیں تو اسپیشل سسٹمز (مسجد، اسکول، اسپتال، کلینک، ٹائل وغیرہ) میں سے انتخاب ہوتا ہے۔\n"
+"• آخری مرحلے پر جائزہ آتا ہے؛ لاگو کرنے سے پہلے دیکھ لیں کہ کون سے حصے آن اور کون سے آف ہوں گے۔\n"
+"• پری سیٹ لگانے سے کوئی ڈیٹا حذف نہیں ہوتا — صرف حصے چھپتے/ظاہر ہوتے ہیں۔",
 "Help — Parts Preset",
 "• A preset is a ready-made combination: one tap switches the related parts on/off together.\n"
+"• Choose Special Systems to pick among the special systems (mosque, school, hospital, clinic, tiles, etc.).\n"
+"• The last step shows a review; check which parts will be on and which off before applying.\n"
+"• Applying a preset never deletes data — parts are only hidden or shown.");

// There are two bullets per language. The Urdu text glosses party with customer and supplier in
// parentheses, matching the English wording.
HelpText.put("settings-party","مدد — پارٹی ترتیبات",
 "• پارٹی (کسٹمر/سپلائر) سے متعلق ڈیفالٹ اور اختیارات یہاں ہیں۔\n"
+"• یہ ترتیبات پارٹی فارم اور کھاتوں کے رویے پر اثر ڈالتی ہیں؛ موجودہ پارٹیوں کا ڈیٹا نہیں بدلتا۔",
 "Help — Party Settings",
 "• Defaults and options relating to parties (customers/suppliers) live here.\n"
+"• They affect the party form and ledger behaviour; existing parties' data does not change.");

// This entry is built line for line like settings-party just above, with item and stock in place
// of party and ledger. A wording change to one of the pair may therefore belong in the other.
HelpText.put("settings-item","مدد — آئٹم ترتیبات",
 "• آئٹم/پروڈکٹ سے متعلق ڈیفالٹ اور اختیارات یہاں ہیں۔\n"
+"• یہ ترتیبات آئٹم فارم اور اسٹاک کے رویے پر اثر ڈالتی ہیں؛ موجودہ آئٹمز کا ڈیٹا نہیں بدلتا۔",
 "Help — Item Settings",
 "• Defaults and options relating to items/products live here.\n"
+"• They affect the item form and stock behaviour; existing items' data does not change.");

// The examples in the first bullet, electricity, rent and machinery repairs, are only
// illustrations inside the text. The last bullet ties these heads to BOM costing, which has its
// own entry further down under the key bom.
HelpText.put("settings-costheads","مدد — لاگت کے عنوانات (Cost Heads)",
 "• پروڈکشن کی اضافی لاگتوں کے عنوان یہاں بنتے اور بدلتے ہیں (مثلاً بجلی، کرایہ، مشینری مرمت)۔\n"
+"• «اپنا نیا عنوان شامل کریں» سے نیا ہیڈ بنتا ہے۔\n"
+"• یہ عنوانات BOM اور پروڈکشن لاگت میں استعمال ہوتے ہیں۔",
 "Help — Cost Heads",
 "• Headings for additional production costs are created and edited here (for example electricity, rent, machinery repairs).\n"
+"• Add Your Own New Cost creates a new head.\n"
+"• These heads are used in BOM and production costing.");

// This entry has three bullets. The third says the first-run setup shows this same form, and the
// wizard entry's first step describes that form again, so the two texts cover one form from two
// places.
HelpText.put("profile","مدد — کاروباری پروفائل",
 "• کاروبار کا نام، پتہ، فون اور دیگر تفصیلات یہاں لکھی جاتی ہیں — یہی تفصیلات بلوں اور دستاویزات پر چھپتی ہیں۔\n"
+"• لوگو بھی یہیں سے لگتا ہے۔\n"
+"• پہلی بار سیٹ اپ (وزرڈ) میں یہی فارم آتا ہے۔",
 "Help — Business Profile",
 "• Business name, address, phone and other details are written here — these same details print on bills and documents.\n"
+"• The logo is also set here.\n"
+"• The first-run setup (wizard) shows this same form.");

// This is the longest body: a lead sentence and six bullets in each language, covering name,
// pricing, unit, the More Options strip, the Manufacturing strip and the digital-invoicing fields.
// Each Urdu bullet matches the English one at the same position, so for example the sixth point in
// one language is the sixth in the other.
HelpText.put("productform","مدد — پروڈکٹ فارم",
 "اس فارم سے تیار مال (پروڈکٹ) بنتا یا بدلتا ہے۔\n\n"
+"• نام: اردو اور انگریزی نام کے خانے؛ نام لازمی ہے۔\n"
+"• قیمتوں کا حصہ: خرید قیمت (اختیاری)، فروخت قیمت فی یونٹ، ہول سیل قیمت (اختیاری) اور فروخت قیمت پر رعایت — یہ رعایت بلوں میں پہلے سے آتی ہے۔\n"
+"• یونٹ: فہرست سے چنیں یا اپنا یونٹ لکھیں؛ پیک سائز/وزن بھی یہیں ہے۔\n"
+"• «مزید اختیارات» پٹی کے اندر: ابتدائی اسٹاک اور اس کی تاریخ، کم اسٹاک الرٹ کی حد، ری آرڈر مقدار، آئٹم کوڈ/بارکوڈ، زمرہ، برانڈ، تصویر، پرائیویٹ جھنڈا اور — اسٹاک حصہ آن ہو تو — بیچ/لاٹ ٹریکنگ۔ جس پٹی میں ڈیٹا ہو، ترمیم پر وہ خود کھل جاتی ہے۔\n"
+"• مینوفیکچرنگ پٹی صرف تب آتی ہے جب مینوفیکچرنگ حصہ آن ہو۔ اس میں BOM کا ربط ہے: نئے آئٹم کو پہلے محفوظ کریں، پھر «مینوفیکچرنگ تفصیل شامل کریں» سے نسخہ (BOM) بنائیں۔ BOM موجود ہو تو اس کی موجودہ لاگت پٹی میں لکھی آتی ہے۔\n"
+"• FBR خانے (HS کوڈ، فروخت کی قسم، یونٹ) ڈیجیٹل انوائسنگ کے لیے ہیں۔",
 "Help — Product Form",
 "This form creates or edits a finished product.\n\n"
+"• Name: Urdu and English name fields; a name is required.\n"
+"• Pricing section: purchase price (optional), sale price per unit, wholesale price (optional) and the discount on sale price — that discount comes pre-filled on bills.\n"
+"• Unit: pick from the list or write your own unit; pack size/weight is here too.\n"
+"• Inside the More Options strip: opening stock and its date, low-stock alert level, reorder quantity, item code/barcode, category, brand, photo, the private flag and — when the Stock part is on — batch/lot tracking. A strip that carries data re-opens by itself when editing.\n"
+"• The Manufacturing strip appears only when the Manufacturing part is on. It holds the BOM link: save a new item first, then use Add Manufacturing Details to build its recipe (BOM). When a BOM exists, its current cost is written inside the strip.\n"
+"• The FBR fields (HS code, sale type, unit) are for digital invoicing.");

// Six bullets follow the lead in each language, as in productform, but the points differ. They
// cover name, usage unit, pack weight and price, a low-stock limit given in kg, photo with batch
// tracking, and the delete button. The kg unit is part of the prose, not a value this code
// converts.
HelpText.put("materialform","مدد — خام مال فارم",
 "اس فارم سے خام مال بنتا یا بدلتا ہے۔\n\n"
+"• نام لازمی ہے؛ زمرہ اور برانڈ چن سکتے ہیں۔\n"
+"• استعمال کا یونٹ: جس یونٹ میں مال خرچ ہوتا ہے (مثلاً کلو) — فہرست سے چنیں یا اپنا لکھیں۔\n"
+"• پیک وزن اور پیک قیمت: خرید کی پیکنگ کے حساب کے لیے۔\n"
+"• کم اسٹاک حد (کلو) اور ری آرڈر مقدار: حد سے نیچے اسٹاک پر الرٹ آتا ہے۔\n"
+"• تصویر اختیاری ہے۔ بیچ/لاٹ ٹریکنگ کا اختیار بھی اسی فارم میں ہے۔\n"
+"• نیچے حذف کا بٹن خام مال مٹاتا ہے — پہلے تصدیق آتی ہے۔",
 "Help — Raw Material Form",
 "This form creates or edits a raw material.\n\n"
+"• A name is required; category and brand can be picked.\n"
+"• Usage unit: the unit the material is consumed in (for example kg) — pick from the list or write your own.\n"
+"• Pack weight and pack price: for purchase packing calculations.\n"
+"• Low-stock limit (kg) and reorder quantity: stock below the limit raises an alert.\n"
+"• Photo is optional. The batch/lot tracking option is also in this form.\n"
+"• The delete button at the bottom removes the material — a confirmation comes first.");

// The systems here are written as examples, so the list does not claim to be complete. The third
// bullet refers back to the Parts settings and presets covered by settings-modules and
// partspreset.
HelpText.put("special","مدد — خصوصی نظام",
 "• یہاں اسپیشل سسٹمز کی فہرست ہے (مثلاً مسجد و مدرسہ، اسکول، اسپتال، سولو کلینک، ٹائل)۔\n"
+"• کسی نظام کو چھونے سے اس کا اپنا حصہ کھلتا ہے۔\n"
+"• کون سے نظام نظر آئیں گے، یہ حصوں (Parts) کی ترتیبات اور پری سیٹ سے طے ہوتا ہے۔",
 "Help — Special Systems",
 "• This is the list of special systems (for example mosque & madrasa, school, hospital, solo clinic, tiles).\n"
+"• Tap a system to open its own section.\n"
+"• Which systems appear is decided by the Parts settings and presets.");

// There is a lead sentence and four bullets per language. The quick-links bullet names five jobs
// in the same order in both languages, separated by Urdu commas in one body and Latin commas in
// the other.
HelpText.put("home","مدد — ہوم",
 "ہوم اسکرین روزانہ کی جھلک ہے۔\n\n"
+"• اوپر فرم کارڈ میں فرم کا نام اور لائسنس/یاددہانی/ترتیبات کے نشانات ہیں۔\n"
+"• آج کی فروخت، وصولیاں، دینا/لینا اور حالیہ لین دین یہیں دکھتا ہے۔\n"
+"• فوری ربط (quick links) سے عام کام — نیا لین دین، اسٹیمیٹ، رپورٹس، پارٹی اسٹیٹمنٹ، ایجنگ — ایک چھو سے کھلتے ہیں۔\n"
+"• کسی کارڈ یا سطر کو چھونے سے اس کی تفصیل کھلتی ہے۔",
 "Help — Home",
 "The Home screen is the daily snapshot.\n\n"
+"• The firm card at the top carries the firm name and the licence / reminders / settings icons.\n"
+"• Today's sales, receipts, payables/receivables and recent transactions show here.\n"
+"• Quick links open common jobs in one tap — add transaction, estimates, reports, party statement, aging.\n"
+"• Tap any card or row to open its detail.");

// There are four bullets and no lead. The licence status line described here is described again in
// erpdash, and both point to the licence entry, whose key is spelled license while its English
// title reads Licence.
HelpText.put("dashboard","مدد — ڈیش بورڈ",
 "• ڈیش بورڈ منتخب مدت کے اعداد، چارٹ اور خلاصے دکھاتا ہے۔\n"
+"• مدت بدلنے سے تمام اعداد اسی مدت کے ہو جاتے ہیں۔\n"
+"• اوپر لائسنس کی حالت کی سطر بھی دکھتی ہے — اسے چھونے سے لائسنس اسکرین کھلتی ہے۔\n"
+"• کسی بلاک کو چھونے سے متعلقہ رپورٹ یا تفصیل کھلتی ہے۔",
 "Help — Dashboard",
 "• The Dashboard shows figures, charts and summaries for the selected period.\n"
+"• Changing the period re-computes every figure for that period.\n"
+"• The licence status line at the top opens the Licence screen when tapped.\n"
+"• Tap a block to open its report or detail.");

// The first bullet describes profit as sales reduced by returns, discounts, cost, delivery and
// expenses. That is wording only and this method computes nothing, so the description has to be
// checked against the real calculation when either one changes.
HelpText.put("erpdash","مدد — ERP ڈیش بورڈ",
 "• یہ ڈیش بورڈ پورے کاروبار کی جامع تصویر دیتا ہے: فروخت، خرید، منافع کا حساب (فروخت سے واپسی، رعایت، لاگت، ترسیل اور اخراجات کٹ کر)، اسٹاک اور پارٹیوں کے خلاصے۔\n"
+"• مدت منتخب کرنے والے بٹن سے مدت بدلتی ہے اور تمام اعداد اسی مدت کے ہو جاتے ہیں۔\n"
+"• الرٹس اسکرین میں توجہ طلب باتیں (کم اسٹاک وغیرہ) جمع ہوتی ہیں۔\n"
+"• اوپر لائسنس کی حالت کی سطر لائسنس اسکرین کھولتی ہے۔",
 "Help — ERP Dashboard",
 "• This dashboard gives the whole-business picture: sales, purchases, the profit build-up (sales minus returns, discounts, cost, delivery and expenses), stock and party summaries.\n"
+"• The period button changes the period and every figure follows it.\n"
+"• The Alerts screen collects things needing attention (such as low stock).\n"
+"• The licence status line at the top opens the Licence screen.");

// The lead announces three steps, and three bullets follow for them plus a fourth about skipping.
// Adding a step to the setup would mean changing the word three in both leads as well as adding a
// bullet in each language.
HelpText.put("wizard","مدد — ابتدائی سیٹ اپ",
 "پہلی بار ایپ کھولنے پر تین مرحلے آتے ہیں۔\n\n"
+"• مرحلہ 1: کاروباری پروفائل (نام، پتہ، فون) — یہی تفصیلات بلوں پر چھپتی ہیں۔\n"
+"• مرحلہ 2: ترجیحات — زبان، کرنسی، تاریخ کی ترتیب، اعشاریہ کے ہندسے۔\n"
+"• مرحلہ 3: اختیاری دروازے — پاس کوڈ لگانا، پہلی پارٹی یا پہلا آئٹم بنانا، یا بیک اپ بحال کرنا۔\n"
+"• ہر مرحلے پر «بعد میں» (Skip) موجود ہے؛ آخری مرحلہ مکمل یا چھوڑنے سے سیٹ اپ مکمل نشان زد ہو جاتا ہے اور وزرڈ دوبارہ نہیں آتا۔ کوئی نمونہ ڈیٹا نہیں بنتا — ایپ خالی شروع ہوتی ہے۔",
 "Help — First-Run Setup",
 "Three steps appear the first time the app opens.\n\n"
+"• Step 1: business profile (name, address, phone) — these details print on bills.\n"
+"• Step 2: preferences — language, currency, date format, decimal places.\n"
+"• Step 3: optional doors — set a passcode, create the first party or first item, or restore a backup.\n"
+"• Every step has Skip; finishing or skipping the last step marks setup done and the wizard never returns. No sample data is created — the app starts empty.");

// There are three bullets. The second says results are grouped under the three kinds named in the
// first, parties, items and documents, so those two bullets must name the same kinds.
HelpText.put("search","مدد — تلاش",
 "• اوپر کے خانے میں نام یا نمبر لکھیں؛ تلاش پارٹیوں، آئٹمز اور دستاویزات تینوں میں ہوتی ہے۔\n"
+"• نتائج انہی تین عنوانوں کے نیچے گروپ ہو کر آتے ہیں۔\n"
+"• کسی نتیجے کو چھونے سے وہ ریکارڈ کھل جاتا ہے۔",
 "Help — Search",
 "• Type a name or number in the box at the top; the search covers parties, items and documents.\n"
+"• Results arrive grouped under those three headings.\n"
+"• Tap a result to open that record.");

// There are four bullets. Three button labels are quoted, Restore, Delete Forever and Empty Bin,
// in «» marks in Urdu and capitalised in English. The last two bullets end with the same
// confirmation phrase in each language.
HelpText.put("trash","مدد — کچرا خانہ (Recycle Bin)",
 "• حذف شدہ اندراجات یہاں آتے ہیں؛ فہرست میں ہر اندراج کی قسم، نام اور حذف کی تاریخ لکھی ہے۔\n"
+"• «بحال کریں»: اندراج واپس اپنے اصل ریکارڈ میں چلا جاتا ہے۔ اگر اسی نام/نمبر کا ریکارڈ پہلے سے موجود ہو تو بحالی نہیں ہوتی اور وجہ بتائی جاتی ہے۔\n"
+"• «ہمیشہ کے لیے حذف»: اندراج مستقل مٹتا ہے — پہلے تصدیق آتی ہے۔\n"
+"• «خانہ خالی کریں»: سارے اندراجات مستقل مٹتے ہیں — پہلے تصدیق آتی ہے۔",
 "Help — Recycle Bin",
 "• Deleted entries land here; each row shows its type, name and deletion date.\n"
+"• Restore: the entry returns to its original record. If a record with the same name/number already exists, restore does not happen and the reason is shown.\n"
+"• Delete Forever: permanently erases the entry — a confirmation comes first.\n"
+"• Empty Bin: permanently erases every entry — a confirmation comes first.");

// Five bullets in each language follow the import in order: kind, file, column mapping, duplicate
// policy and preview. The second bullet's minimum, a header row plus one data row, means a file of
// at least two lines. The upper-case ONE in English stresses the single transaction.
HelpText.put("import","مدد — CSV درآمد",
 "• پہلے قسم چنیں: کسٹمر، سپلائر، پروڈکٹ یا خام مال۔\n"
+"• پھر CSV فائل چنیں۔ فائل میں کم از کم سرخی (header) والی سطر اور ایک ڈیٹا سطر ہونی چاہیے۔\n"
+"• اگلی اسکرین پر کالموں کی میپنگ آتی ہے — فائل کے کالم ایپ کے خانوں سے خودکار اندازے سے جڑتے ہیں، غلط ہو تو بدل لیں۔\n"
+"• ڈپلیکیٹ پالیسی چنیں: چھوڑ دیں (skip) یا موجودہ ریکارڈ تازہ کریں (update) — مماثلت نام سے ہوتی ہے۔\n"
+"• پیش نظارہ (preview) میں قطاروں کی تعداد اور پہلی قطاریں دکھتی ہیں؛ درآمد ایک ہی لین دین (transaction) میں ہوتی ہے، اس لیے آدھی درآمد نہیں ہوتی۔",
 "Help — CSV Import",
 "• First choose the kind: customers, suppliers, products or materials.\n"
+"• Then pick the CSV file. It must have at least a header row and one data row.\n"
+"• The next screen shows column mapping — the file's columns are auto-guessed to the app's fields; change any that are wrong.\n"
+"• Choose the duplicate policy: skip, or update the existing record — matching is by name.\n"
+"• The preview shows the row count and first rows; the import runs as ONE transaction, so there is never a half-import.");

// There are four bullets. The Urdu title writes the English word update in Urdu script, and a term
// such as APK stays in Latin letters inside the Urdu body.
HelpText.put("update","مدد — ایپ اپ ڈیٹ",
 "• جب نیا ورژن آتا ہے تو یہ اسکرین سب سے پہلے آتی ہے: نیا ورژن نمبر اور «اس میں نیا کیا ہے» لکھا ہوتا ہے۔\n"
+"• «اپ ڈیٹ کریں» تازہ ترین APK کھولتا ہے — ہمیشہ سیدھا سب سے نئے ورژن پر جائیں، درمیانی ورژن نہیں ہوتے۔\n"
+"• اختیاری اپ ڈیٹ میں «بعد میں» دبانے سے اس دن کے لیے یاددہانی بند ہو جاتی ہے۔\n"
+"• لازمی اپ ڈیٹ (کم از کم ورژن سے نیچے) میں «اپنا ڈیٹا دیکھیں» سے صرف دیکھنے کی سہولت ملتی ہے — ریکارڈ نہ بند ہوتا ہے نہ مٹتا ہے، صرف نئی انٹری رکتی ہے۔",
 "Help — App Update",
 "• When a new version arrives, this screen comes first: it names the new version and shows the what's-new notes.\n"
+"• Update opens the latest APK — always jump straight to the newest build; there is no version chain.\n"
+"• For an optional update, Later silences the reminder for that day.\n"
+"• For a forced update (below the minimum version), View My Data gives read-only entry — records are never locked or deleted; only new entries stop.");

// There are five bullets. The first uses Android ID, a platform term, in Latin letters within the
// Urdu text. The key is spelled license and the English title Licence, so searching the source for
// one spelling does not find the other.
HelpText.put("license","مدد — لائسنس",
 "• اوپر کے خانے میں موجودہ لائسنس حالت لکھی ہے (ٹرائل، فعال، رعایتی مدت وغیرہ) اور اس ڈیوائس کی شناختی ہیش — اصل Android ID کبھی ظاہر نہیں ہوتا۔\n"
+"• لائسنس سرور کا پتہ صرف مالک (Owner) پروفائل بدل سکتا ہے؛ باقی پروفائل اسے صرف دیکھ سکتے ہیں۔\n"
+"• «مفت ٹرائل شروع کریں» سے ٹرائل فعال ہوتا ہے؛ ٹرائل سرور وقت کے مطابق چلتا ہے۔\n"
+"• خریدا ہوا لائسنس کی (key) لکھ کر «لائسنس فعال کریں» دبائیں۔ «دوبارہ تصدیق» سرور سے حالت تازہ کرتی ہے۔\n"
+"• محدود حالت میں نئی انٹریاں رک جاتی ہیں، لیکن لائسنس فعال کرنے کا یہ دروازہ ہر پروفائل کے لیے کھلا رہتا ہے۔",
 "Help — Licence",
 "• The top box shows the current licence state (trial, active, grace, etc.) and this device's identity hash — the original Android ID is never shown.\n"
+"• Only the Owner profile can change the licence server address; other profiles see it read-only.\n"
+"• Start Free Trial activates the trial; the trial runs on server time.\n"
+"• Type a purchased licence key and tap Activate Licence. Re-validate refreshes the state from the server.\n"
+"• In a restricted state new entries stop, but this activation door stays open to every profile.");

// There are five bullets: Ask, Actions, Drafts, Audit and the rule about tools of switched-off
// parts. READ appears in capitals in both bodies, so it reads as a label there rather than an
// ordinary word.
HelpText.put("brain","مدد — AI برین",
 "• پوچھیں: اپنا سوال لکھ کر پوچھیں دبائیں؛ جواب آپ کے اپنے کھاتے کے اعداد سے بنتا ہے۔ سوال سمجھ نہ آئے تو مثال کے جملے نیچے لکھے آتے ہیں۔\n"
+"• ایکشنز: ہر ایجنٹ کے اوزار کارڈوں میں ہیں۔ READ اوزار فوراً چلتے ہیں؛ لکھنے والے اوزار پہلے مسودہ (draft) بناتے ہیں۔\n"
+"• مسودے: بنے ہوئے مسودے یہاں آتے ہیں — منظور کرنے پر ہی اصل اندراج بنتا ہے۔\n"
+"• آڈٹ: ایجنٹ کی ہر کارروائی کا ریکارڈ یہاں دکھتا ہے۔\n"
+"• جو حصے ترتیبات میں بند ہوں، ان کے اوزار یہاں پیش نہیں ہوتے۔",
 "Help — AI Brain",
 "• Ask: write your question and tap Ask; the answer is built from your own ledger's figures. If a question is not understood, example phrasings appear below.\n"
+"• Actions: each agent's tools are shown as cards. READ tools run immediately; writing tools first create a draft.\n"
+"• Drafts: drafts land here — a real entry is created only when you approve.\n"
+"• Audit: every agent action is recorded here.\n"
+"• Tools of parts switched off in Settings are not offered here.");

// There is a lead sentence and four bullets. The third bullet lists eleven sub-screens in one
// sentence, from the transaction list through the interview, and the Urdu list has the same eleven
// in the same order.
HelpText.put("homeagent","مدد — گھر کا ایجنٹ (Home Agent)",
 "یہ حصہ گھر کے مالی معاملات کے لیے ہے — کاروباری کھاتے سے الگ۔\n\n"
+"• ڈیش بورڈ: اس مہینے کی آمدن، خرچ، بچت اور زمروں کے حساب سے تقسیم؛ مشورے والا خانہ بھی یہیں آتا ہے۔\n"
+"• چیٹ: اپنا خرچ یا آمدن عام زبان میں لکھیں یا بولیں (مائیک بٹن)، رسید کی تصویر سے بھی اندراج بن سکتا ہے (رسید والا نشان)۔ بھیجنے سے اندراج درج ہوتا ہے۔ فوری اندراج (quick entry) پِل سے خانوں والا فارم کھلتا ہے۔\n"
+"• ذیلی اسکرینیں: لین دین کی فہرست، اکاؤنٹس، زمرے، بجٹ، بار بار کے اندراجات، اہداف، قرضے، گاڑیاں، گھر کے افراد، ترتیبات اور انٹرویو (ابتدائی سوالات سے پروفائل بنتا ہے)۔\n"
+"• بجٹ سے آگے خرچ ہو تو اسی اسکرین پر اس کا اشارہ آتا ہے۔",
 "Help — Home Agent",
 "This section is for household money — separate from the business ledger.\n\n"
+"• Dashboard: this month's income, spending, remaining amount and the category breakdown; the advice box also appears here.\n"
+"• Chat: write or speak (mic button) an expense or income in plain words; a receipt photo can also create an entry (receipt icon). Sending records the entry. The quick-entry pill opens the field-by-field form.\n"
+"• Sub-screens: transaction list, accounts, categories, budgets, recurring entries, goals, debts, vehicles, household members, settings and the interview (the opening questions build the profile).\n"
+"• Spending beyond a budget is flagged on its own screen.");

// There are four bullets. The label fields named in the first, name, price and code, appear in the
// same order in both languages.
HelpText.put("barcode","مدد — بارکوڈ لیبل",
 "• یہ اسکرین آئٹم کا بارکوڈ لیبل بناتی ہے: نام، قیمت اور کوڈ لیبل پر آتا ہے۔\n"
+"• لیبل کی چوڑائی منتخب کوڈ کے مطابق ہوتی ہے۔\n"
+"• اگر آئٹم کا کوڈ خالی ہو تو پہلے کوڈ لکھ کر محفوظ کریں؛ نمبر والا لیبل بھی بن سکتا ہے جو اسٹاک میں وہ آئٹم خود لے آتا ہے۔\n"
+"• لیبل بھیجنے/پرنٹ کے اختیارات اسی اسکرین پر ہیں۔",
 "Help — Barcode Label",
 "• This screen builds the item's barcode label: name, price and code appear on it.\n"
+"• The label width follows the chosen code.\n"
+"• If the item has no code, write and save a code first; a numbered label can also be made, which brings up that item in stock.\n"
+"• Send/print options for the label are on this screen.");

// There are four bullets. Bluetooth is written in Urdu script in the Urdu body and as the English
// word in the other, while the labels Refresh List and Test Print are quoted in «» marks in Urdu.
HelpText.put("printer","مدد — پرنٹر منتخب کریں",
 "• یہ فہرست فون کے پہلے سے پیئر (paired) شدہ بلوٹوتھ آلات کی ہے۔ پرنٹر یہاں نظر نہ آئے تو پہلے فون کی بلوٹوتھ ترتیبات میں پرنٹر پیئر کریں، پھر «فہرست تازہ کریں» دبائیں۔\n"
+"• کسی آلے کو چھونے سے وہ ایپ کا پرنٹر بن جاتا ہے اور انتخاب محفوظ ہو جاتا ہے (بیک اپ کے ساتھ بھی رہتا ہے)۔\n"
+"• بلوٹوتھ اجازت نہ ہو تو پہلے اجازت والا بٹن آتا ہے۔\n"
+"• «ٹیسٹ پرنٹ» سے پرنٹر کی جانچ ہوتی ہے۔",
 "Help — Select Printer",
 "• This list shows the phone's already-paired Bluetooth devices. If the printer is not listed, pair it first in the phone's Bluetooth settings, then tap Refresh List.\n"
+"• Tap a device to make it the app's printer; the choice is saved (and rides the backup).\n"
+"• Without Bluetooth permission, the grant-permission button appears first.\n"
+"• Test Print checks the printer.");

// The lead promises six checks, and six bullets follow, then a seventh bullet that reports the
// overall result rather than a check. So 6 checks plus 1 summary gives the 7 bullets, and adding a
// check means changing the word six in both leads too. The figure 2 in the second check is a digit
// in both languages.
HelpText.put("verify","مدد — ڈیٹا جانچ",
 "یہ اسکرین صرف پڑھتی ہے — کچھ لکھا، ٹھیک یا حذف نہیں ہوتا۔ چھ جانچیں آپ کے ڈیٹا کی اندرونی مطابقت گنتی کر کے دکھاتی ہیں:\n\n"
+"• پورے جرنل کا ڈیبٹ = کریڈٹ ہے یا نہیں۔\n"
+"• ہر جرنل انٹری متوازن اور کم از کم 2 سطروں کی ہے یا نہیں۔\n"
+"• مٹے ہوئے اکاؤنٹ کی طرف اشارہ کرتی سطریں۔\n"
+"• یتیم قطاریں (جن کا والد دستاویز مٹ چکا ہو)۔\n"
+"• ایک ہی مزدور کی ایک ہی دن کی دوہری انٹریاں۔\n"
+"• منفی اسٹاک والے آئٹمز۔\n"
+"• نیچے آخری سطر بتاتی ہے کہ تمام جانچیں پاس ہوئیں یا کچھ ناکام۔",
 "Help — Verify Data",
 "This screen is read-only — nothing is written, repaired or deleted. Six checks recount your data's internal consistency:\n\n"
+"• Whether the whole journal's debits equal its credits.\n"
+"• Whether every journal entry balances and has at least 2 lines.\n"
+"• Lines pointing at a deleted account.\n"
+"• Orphan rows (whose parent document is gone).\n"
+"• Duplicate day entries for the same worker on the same date.\n"
+"• Items with negative stock.\n"
+"• The last line states whether all checks passed or some failed.");

// There are five bullets. The last packs two screens, Product Profile and Settings, into one
// bullet by splitting it with a full stop: the Urdu stop in one body and a period in the other.
HelpText.put("tiles","مدد — ٹائل نظام",
 "• اوپر والے کارڈ سے ٹائل ماڈیول آن/آف ہوتا ہے اور دکان کی قسم دکھتی ہے؛ نیچے شیڈ الرٹس اور خالی لاٹس کی گنتی آتی ہے۔\n"
+"• لاٹس (Lots): ٹائل کے لاٹ اور ان کا اسٹاک۔\n"
+"• کیلکولیٹر: پیمائش لکھیں — رقبہ، درکار ٹائل/کارٹن کا حساب آتا ہے؛ حسابی (arithmetic) ٹیب بھی اسی میں ہے۔\n"
+"• لائبریری: تیار ڈیزائنوں کی لائبریری اور مینوفیکچرر لائبریری؛ میرے مسودے (drafts) بھی یہیں ہیں۔\n"
+"• پروڈکٹ پروفائل: ٹائل پروڈکٹ کی تفصیل۔ ترتیبات: ماڈیول کی اپنی ترتیبات۔",
 "Help — Tiles System",
 "• The top card switches the tiles module on/off and shows the shop type; shade alerts and the empty-lot count appear below.\n"
+"• Lots: tile lots and their stock.\n"
+"• Calculator: enter measurements — area and the tiles/cartons needed are computed; the arithmetic tab is in the same screen.\n"
+"• Library: the ready-design library and the manufacturer library; my drafts are here too.\n"
+"• Product Profile: a tile product's details. Settings: the module's own settings.");

// There are four bullets. The first names the hub's sections in one long list, and the Urdu keeps
// some of them, such as workers and measurement, as English words in parentheses beside the Urdu.
HelpText.put("contractor","مدد — ٹھیکیدار نظام",
 "• یہ حب ٹھیکیدار کے تمام حصوں کا دروازہ ہے: مزدور (workers)، حاضری، پے رول، کھاتہ، ورک آرڈر، ٹھیکے اور ان کا رجسٹر، پراجیکٹس، پیمائش (measurement)، رپورٹس اور ترتیبات۔\n"
+"• مزدور کارڈ سے اس مزدور کی مکمل تفصیل، حاضری اور ادائیگیاں کھلتی ہیں۔\n"
+"• پیمائش میں کام کی مقدار اور ریٹ سے حساب بنتا ہے؛ حسابی کیلکولیٹر کا بٹن بھی یہیں ہے۔\n"
+"• ہر ذیلی اسکرین کا اپنا عنوان اوپر آتا ہے؛ « واپس سے حب پر لوٹیں۔",
 "Help — Contractor System",
 "• This hub is the door to all contractor sections: workers, attendance, payroll, khata (ledger), work orders, contracts and their register, projects, measurement, reports and settings.\n"
+"• A worker card opens that worker's full detail, attendance and payments.\n"
+"• Measurement builds amounts from work quantity and rate; the arithmetic calculator button is here too.\n"
+"• Every sub-screen carries its own title at the top; Back returns to the hub.");

// There are four bullets in each language, in the same order: worker list, weekly card, worker
// form and detail screen. Each bullet speaks of a single worker.
HelpText.put("labour","مدد — مزدوری (Labour)",
 "• مزدوروں کی فہرست یہاں ہے؛ نیا مزدور شامل کریں یا کسی کو چھو کر اس کا ہفتہ وار کارڈ کھولیں۔\n"
+"• ہفتہ وار کارڈ میں دن بھر کی انٹریاں (کام/حاضری اور مقدار) درج ہوتی ہیں اور ہفتے کی ادائیگی اسی سے بنتی ہے۔\n"
+"• مزدور فارم میں نام اور رابطہ وغیرہ لکھا جاتا ہے۔\n"
+"• تفصیل اسکرین میں مزدور کا مکمل حساب اور اس کا کارڈ شیئر کرنے کا اختیار ہے۔",
 "Help — Labour",
 "• The workers list is here; add a new worker or tap one to open his weekly card.\n"
+"• Day entries (work/attendance and quantities) are recorded on the weekly card, and the week's payment is built from it.\n"
+"• The worker form holds the name and contact details.\n"
+"• The detail screen shows the worker's full account and the option to share his card.");

// A lead sentence defines the term, then four bullets follow. The first gives the cost rule in
// words: the purchase rate when one exists, otherwise the entered basis. That rule is prose here
// and is not evaluated.
HelpText.put("bom","مدد — BOM (نسخہ)",
 "BOM کسی پروڈکٹ کا نسخہ ہے: ایک یونٹ بنانے میں کون سا خام مال کتنا لگتا ہے۔\n\n"
+"• مواد کی سطروں میں خام مال اور اس کی مقدار فی یونٹ آتی ہے؛ تخمینی لاگت خود بنتی ہے — خرید ریٹ موجود ہو تو اسی سے، ورنہ درج بنیاد سے۔\n"
+"• اضافی لاگتوں کے خانے (cost heads) نیچے والے کارڈ میں ہیں۔\n"
+"• بینک/نقد انتخاب ادائیگی کے ذریعے کے لیے ہے۔\n"
+"• BOM محفوظ ہونے کے بعد پروڈکشن اسی نسخے سے مال خرچ کرتی ہے۔",
 "Help — BOM (Recipe)",
 "A BOM is a product's recipe: how much of each raw material goes into one unit.\n\n"
+"• Material rows hold the raw material and its quantity per unit; the estimated cost builds itself — from the purchase rate when present, otherwise from the entered basis.\n"
+"• Additional cost heads are in the card below.\n"
+"• The bank/cash choice is the payment source.\n"
+"• Once the BOM is saved, production consumes material by this same recipe.");

// This is the last entry, with four bullets and no lead. The second bullet says gram quantities
// are converted to kg and that an unknown rate adds no cost. Both rules are text only, and nothing
// in this method checks them against the screen's actual behaviour.
HelpText.put("formulation","مدد — فارمولیشن",
 "• فارمولیشن کسی پروڈکٹ کی ترکیب ہے اور ہر ورژن الگ محفوظ ہوتا ہے — پرانے ورژن مٹتے نہیں، نئے ورژن پر «موجودہ» لکھا آتا ہے اور اس کی مؤثر تاریخ بھی دکھتی ہے۔\n"
+"• ہر ورژن کے کارڈ میں اجزا کی سطریں (خام مال، مقدار فی یونٹ، گریڈ) اور فی یونٹ مواد لاگت آتی ہے — لاگت خام مال کے موجودہ ریٹ سے بنتی ہے؛ گرام والی مقدار کلو میں بدل کر گنی جاتی ہے۔ ریٹ نامعلوم ہو تو لاگت نہیں جڑتی اور ویسا لکھا آتا ہے۔\n"
+"• ہر ورژن کا کارڈ شیئر بھی ہو سکتا ہے۔\n"
+"• «نیا ورژن بنائیں» سے فارم کھلتا ہے جس میں اجزا کی سطریں اور مؤثر تاریخ درج ہوتی ہے۔",
 "Help — Formulation",
 "• A formulation is a product's composition, and every version is saved separately — old versions are never erased; the newest is marked Current and its effective-from date is shown.\n"
+"• Each version card lists its ingredient lines (material, quantity per unit, grade) and the material cost per unit — the cost is built from each material's current rate; gram quantities are converted to kg. When a rate is unknown, no cost is added and that is stated.\n"
+"• Each version card can also be shared.\n"
+"• Create New Version opens the form where ingredient rows and the effective date are entered.");

    }
}
