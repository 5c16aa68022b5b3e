/*
 * Registers the in-app help text for the stock, production, item, batch, location, transfer and
 * price-list screens by passing string literals to HelpText.put. Each call supplies five strings
 * in a fixed order: a lowercase key, the Urdu title, the Urdu body, the English title and the
 * English body. Each body is a run of bullet lines, each starting with "• " and separated by "\n",
 * joined with + into one constant string. The class keeps no fields or state of its own, and load
 * makes 19 put calls, one per key.
 */
package com.ralnoza.app;

/** Screen guides, group 1: stock, production, items, batches, locations, transfers and price lists. */
public class HelpStock {
    /**
     * Each call must keep the five-argument order (key, Urdu title, Urdu body, English title,
     * English body); swapping two of them gives no compile error, since every argument is a
     * String. A key changed here no longer matches any caller that still uses the old key. To add
     * a screen's help, add another put call with its own key, and start each bullet with "• " and
     * end it with "\n" in both languages.
     */
    static void load() {

        // ═══════ Stock & Production ═══════
        HelpText.put("stock",
            "مدد — اسٹاک و پروڈکشن",
            "• اوپر کی قطار: «نئی پروڈکشن» پروڈکشن فارم کھولتا ہے (صرف مینوفیکچرنگ آن ہو تو)؛ «اسٹاک ایڈجسٹمنٹ» سے کسی آئٹم یا خام مال کا اسٹاک بڑھایا یا گھٹایا جاتا ہے۔\n"
          + "• «ری آرڈر» وہ آئٹمز دکھاتا ہے جو ری آرڈر لیول پر یا اس سے نیچے ہیں — کم اسٹاک کی گنتی اس کے نام کے ساتھ نظر آتی ہے۔ «خراب اسٹاک» مال وصولی (GRN) میں درج خراب/مسترد مقدار کی رپورٹ ہے۔ «اسٹاک گنتی» اصل گنتی درج کر کے فرق پوسٹ کرتا ہے۔\n"
          + "• خام مال: ابھی کوئی خام مال شامل نہیں ہو تو پہلے اپنا خام مال شامل کریں (مثلاً سیمنٹ، کیمیکل، ریت وغیرہ) — نیچے والے بٹن سے خام مال بنتا ہے۔ خام مال کارڈ پر کلک سے اس کا کھاتہ کھلتا ہے؛ کارڈ کے «ترمیم» بٹن سے اس کی تفصیل بدلی جاتی ہے۔\n"
          + "• تیار مال سیکشن کے اندر اس کے اعداد (آئٹمز کی تعداد، کم اسٹاک آئٹمز، اسٹاک ویلیو) اور فلٹر چپس (تمام / اسٹاک میں / کم اسٹاک) ہیں — فلٹر صرف تیار مال کی فہرست بدلتا ہے۔\n"
          + "• کسی پروڈکٹ کارڈ پر کلک سے آئٹم کی تفصیل کھلتی ہے۔ اوپر کی شیئر پٹی سے پوری اسٹاک پوزیشن (خام مال + تیار مال) کا دستاویز بھیجا یا پرنٹ کیا جا سکتا ہے۔",
            "Help — Stock & Production",
            "• Top row: New Production opens the production form (only when manufacturing is on); Stock Adjustment increases or decreases the stock of an item or a raw material.\n"
          + "• Reorder lists the items at or below their reorder level — the low-stock count shows beside its name. Damaged Stock is the report of damaged/rejected quantities recorded on goods receipts (GRN). Stock Count posts counted differences.\n"
          + "• Raw materials: if no raw material has been added yet, add your raw material first (e.g. cement, chemical, sand, etc.) — the button below creates one. Tap a material card to open its ledger; the card's Edit button changes its details.\n"
          + "• The Finished Goods section holds its own figures (No. of Items, Low Stock Items, Stock Value) and the filter chips (All / In Stock / Low Stock) — the filter changes only the finished-goods list.\n"
          + "• Tap a product card to open the item's details. The share bar at the top sends or prints the whole stock position (materials + finished goods).");

        // ═══════ Raw Material Ledger ═══════
        HelpText.put("materialledger",
            "مدد — خام مال کھاتہ",
            "• یہ کھاتہ ایک خام مال کی مکمل حرکت دکھاتا ہے: اوپر کے کارڈ میں کل وصولی، کل استعمال اور بیلنس (کلو اور پیک میں) درج ہے؛ کوئی ایڈجسٹمنٹ ہو تو وہ بھی وہیں لکھی آتی ہے۔\n"
          + "• «خریداریوں سے وصولیاں» میں ہر وصولی کی تاریخ، مقدار اور وزن درج ہے۔\n"
          + "• «پروڈکشن میں استعمال» میں ہر پروڈکشن بیچ میں استعمال شدہ مقدار اور پروڈکٹ کا نام ہے۔\n"
          + "• شیئر پٹی سے یہ کھاتہ دستاویز یا متن کے طور پر بھیجا جا سکتا ہے۔",
            "Help — Raw Material Ledger",
            "• This ledger shows one raw material's complete movement: the top card carries total received, total used and the balance (in kg and in packs); any adjustment is also written there.\n"
          + "• Receipts from Purchases lists every receipt with its date, quantity and weight.\n"
          + "• Usage in Production lists the quantity used in each production batch with the product's name.\n"
          + "• The share bar sends this ledger as a document or as text.");

        // ═══════ Production ═══════
        HelpText.put("production",
            "مدد — پروڈکشن",
            "• پہلے پروڈکٹ منتخب کریں۔ ترکیب منتخب ہو تو (فارمولیشن ورژن، ورنہ BOM یا پچھلا بیچ) خام مال کی مقداریں منصوبہ مقدار کے حساب سے خود بھر جاتی ہیں؛ اصل استعمال خود درست کر سکتے ہیں۔ «منصوبہ مقدار» بدلنے پر ترکیب والی لائنیں خود دوبارہ حساب ہوتی ہیں — ہاتھ سے لکھی مقدار کبھی خود نہیں بدلتی۔\n"
          + "• صرف اچھے بیگ اسٹاک میں جاتے ہیں اور لاگت بھی انہی پر تقسیم ہوتی ہے۔\n"
          + "• یونٹ بٹن سے مقداریں پروڈکٹ کے کسی بھی یونٹ میں لکھی جا سکتی ہیں؛ محفوظ ہوتے وقت وہ بنیادی (پرائمری) مقدار میں بدل جاتی ہیں۔ ریکارڈ شدہ بیچ کی ترمیم میں یونٹ مقفل رہتا ہے۔\n"
          + "• اخراجات کے ہیڈز کل رقم کے طور پر لکھیں۔ کرایہ اور مشینری پول اس مہینے کے تمام بیچوں پر پروڈکشن ترتیبات میں منتخب بنیاد سے تقسیم ہوتا ہے؛ پول والی لاگت کسی الگ ہیڈ میں دوبارہ نہ لکھیں — وہ دوہری نہیں گنی جاتی۔\n"
          + "• محفوظ کرنے سے پہلے اسٹاک چیک ہوتا ہے: کسی مال کی کمی پر کم اسٹاک انتباہ آتا ہے اور تصدیق کے بغیر محفوظ نہیں ہوتا۔ مقفل مدت کی تاریخ پر بیچ محفوظ نہیں ہوتا۔\n"
          + "• نیچے «پچھلی پروڈکشن» میں کسی بیچ پر کلک سے اس کی لاگت شیٹ کھلتی ہے؛ ہر بیچ کی ترمیم اور حذف (مالک) وہیں سے ہوتی ہے۔\n"
          + "• اوپر «ترتیبات» بٹن پروڈکشن ترتیبات کھولتا ہے۔",
            "Help — Production",
            "• Choose the product first. When a recipe applies (a formulation version, otherwise the BOM or the last batch), the material quantities fill in from the planned quantity; you can correct the actual usage yourself. Changing the Planned Quantity rescales the recipe lines automatically — a quantity you typed yourself is never overwritten.\n"
          + "• Only good bags go into stock, and the cost is allocated over them too.\n"
          + "• The Unit button lets you enter quantities in either of the product's units; on saving they are converted to the primary quantity. The unit is locked when editing a recorded batch.\n"
          + "• Enter the cost heads as total amounts. The rent and machinery pools are allocated over all of this month's batches on the basis chosen in Production Settings; do not write a pooled cost again under a separate head — it will not be double-counted.\n"
          + "• A stock check runs before saving: a shortage raises the low-stock warning and nothing saves without your confirmation. A batch dated in a locked period cannot be saved.\n"
          + "• Under Previous Production below, tap a batch to open its cost sheet; each batch can be edited and deleted (owner) from there.\n"
          + "• The Settings button at the top opens the Production Settings.");

        // ═══════ Production — Batch Detail ═══════
        HelpText.put("batchdetail",
            "مدد — بیچ لاگت شیٹ",
            "• یہ اسکرین ایک پروڈکشن بیچ کی مکمل لاگت شیٹ ہے: منصوبہ، اچھے، ویسٹیج، ری ورک اور مسترد بیگ، مشین گھنٹے، اور لاگت کی حیثیت (اصل یا تخمینہ) اس کی وجہ کے ساتھ۔\n"
          + "• خام مال کا اصل استعمال اور اخراجات کے ہیڈز الگ کارڈز میں اپنے کل کے ساتھ درج ہیں۔ مشترکہ تقسیم (کرایہ/مشینری) اور اس کی تفصیل بھی وہیں دکھتی ہے۔\n"
          + "• نیچے کل لاگت اور فی اچھا بیگ لاگت ہے؛ ویسٹیج/مسترد بیگوں کی لاگت اچھے بیگوں میں جذب شدہ رقم کے طور پر الگ دکھائی جاتی ہے۔\n"
          + "• شیئر پٹی سے لاگت شیٹ بھیجی جا سکتی ہے۔ «بیچ ترمیم» اسی بیچ کو پروڈکشن فارم میں کھولتا ہے؛ «بیچ حذف» تصدیق کے بعد بیچ حذف کرتا ہے (صرف مالک) — مقفل مدت کے بیچ حذف نہیں ہوتے۔",
            "Help — Batch Cost Sheet",
            "• This screen is one production batch's complete cost sheet: planned, good, wastage, rework and rejected bags, machine hours, and the costing status (actual or estimate) with its reason.\n"
          + "• The raw materials' actual usage and the expense heads are listed in their own cards with their totals. The shared allocation (rent/machinery) and its detail appear there too.\n"
          + "• At the bottom are the total cost and the cost per good bag; the cost of wasted/rejected bags is shown separately as absorbed into the good bags.\n"
          + "• The share bar sends the cost sheet. Edit Batch opens this batch in the production form; Delete Batch deletes it after confirmation (owner only) — batches in a locked period cannot be deleted.");

        // ═══════ Production Settings ═══════
        HelpText.put("mfgsettings",
            "مدد — پروڈکشن ترتیبات",
            "• تقسیم کی بنیاد: مہینے کا کرایہ/مشینری پول اس مہینے کے تمام بیچوں پر اسی بنیاد سے تقسیم ہوتا ہے — مقدار (منصوبہ بیگ)، وزن (خام مال کلو) یا مشین گھنٹے۔ بنیاد بٹن دبا کر بدلی جاتی ہے اور فوراً محفوظ ہو جاتی ہے۔\n"
          + "• معیاری ماہانہ پول (کرایہ اور مشینری/مرمت) یہاں لکھ کر محفوظ کریں؛ یہی رقوم پروڈکشن فارم میں پہلے سے بھری آتی ہیں اور ہر بیچ کا حصہ انہی سے نکلتا ہے۔\n"
          + "• ماہانہ مقررہ لاگت (بجلی + فیکٹری کرایہ) کی ترتیب اکاؤنٹنگ ترتیبات میں ہے — وہ منافع سے کٹتی ہے، فی بیگ لاگت میں شامل نہیں ہوتی۔",
            "Help — Production Settings",
            "• Allocation basis: the month's rent/machinery pool is allocated across all of this month's batches on this basis — quantity (planned bags), weight (raw material kg) or machine hours. Tap the basis button to change it; the change saves at once.\n"
          + "• Save the standard monthly pools (rent and machinery/repairs) here; the same amounts come pre-filled on the production form and every batch's share is computed from them.\n"
          + "• The monthly fixed cost (electricity + factory rent) setting is in the Accounting Settings — it is deducted from profit and does not enter the per-bag cost.");

        // ═══════ Stock Adjustment ═══════
        HelpText.put("stockadjust",
            "مدد — اسٹاک ایڈجسٹمنٹ",
            "• پہلے اوپر سے پروڈکٹ یا خام مال منتخب کریں، پھر «آئٹم منتخب کریں» سے آئٹم چنیں۔ فہرست کے آخر میں «+ نیا شامل کریں» سے نیا آئٹم، خام مال یا لوکیشن وہیں بنایا جا سکتا ہے۔\n"
          + "• قیمت لاگت/خرید قیمت سے پہلے سے بھری آتی ہے — اصل قیمت معلوم ہو تو وہ لکھیں۔ یہ قیمت ایڈجسٹمنٹ کے ساتھ محفوظ ہوتی ہے اور آئٹم تفصیل کی ٹرانزیکشن ٹیبل کی رقمیں اسی سے بنتی ہیں۔\n"
          + "• «اسٹاک شامل کریں / اسٹاک کم کریں» ریڈیو سے سمت چنیں؛ نیچے والا محفوظ بٹن اسی کے مطابق بدل جاتا ہے۔\n"
          + "• پروڈکٹ کی مقدار اس کے کسی بھی یونٹ میں لکھی جا سکتی ہے (یونٹ بٹن)؛ محفوظ ہوتے وقت وہ بنیادی یونٹ میں بدل جاتی ہے۔ خام مال کلو میں درج ہوتا ہے۔\n"
          + "• لوکیشن اختیاری ہے — ڈیفالٹ رہنے پر عالمی اسٹاک حساب میں کچھ نہیں بدلتا؛ یہ صرف اس لوکیشن کے حصے کا ٹیگ ہے۔\n"
          + "• نیچے حالیہ ایڈجسٹمنٹس میں ہر اندراج کی ترمیم موجود ہے اور حذف صرف مالک کر سکتا ہے؛ حذف پر اسٹاک پرانی حالت میں واپس آ جاتا ہے۔ مقفل مدت کی تاریخ پر ایڈجسٹمنٹ محفوظ نہیں ہوتی۔\n"
          + "• شیئر پٹی سے ایڈجسٹمنٹ رجسٹر بھیجا یا پرنٹ کیا جا سکتا ہے۔",
            "Help — Stock Adjustment",
            "• First choose Product or Raw Material at the top, then pick the item with Select Item. At the end of each picker list, + Add New creates a new item, material or location right there.\n"
          + "• The price comes pre-filled from cost/purchase price — if you have the actual price, write that. This price is saved with the adjustment and the amounts in the item details transaction table are built from it.\n"
          + "• Choose the direction with the Add Stock / Reduce Stock radio pair; the pinned save button at the bottom mirrors the selected radio.\n"
          + "• A product's quantity may be entered in either of its units (Unit button); on saving it is converted to the primary unit. Raw materials are entered in kg.\n"
          + "• The location is optional — leaving the default changes nothing in the global stock math; it only tags that location's share.\n"
          + "• Under Recent Adjustments each entry can be edited, and only the owner can delete; deleting returns the stock to its previous state. An adjustment dated in a locked period cannot be saved.\n"
          + "• The share bar sends or prints the adjustment register.");

        // ═══════ Stock Count ═══════
        HelpText.put("stockcount",
            "مدد — اسٹاک گنتی",
            "• ہر آئٹم کے سامنے اس کی کتابی مقدار (Book) لکھی ہے؛ اس کے نیچے اصل گنی ہوئی مقدار لکھیں۔\n"
          + "• فرق اسٹاک ایڈجسٹمنٹ کے طور پر پوسٹ ہوتا ہے — کبھی خاموشی سے اوور رائٹ نہیں ہوتا۔\n"
          + "• جو خانہ خالی چھوڑیں گے وہ «نہیں گنا گیا» سمجھا جائے گا اور چھوڑ دیا جائے گا، اس لیے جزوی گنتی بھی پوسٹ ہو سکتی ہے۔ گنتی منفی نہیں ہو سکتی — منفی لکھنے پر صفر ہو جاتی ہے۔\n"
          + "• «جائزہ» بٹن پہلے تمام فرقوں کی فہرست دکھاتا ہے؛ اس فہرست میں «پوسٹ» دبانے پر ہی ایڈجسٹمنٹس لکھی جاتی ہیں اور اسکرین تازہ ہو جاتی ہے۔ تاریخ اور وجہ/نوٹ اوپر سے بدل سکتے ہیں۔ مقفل مدت کی تاریخ پر پوسٹ نہیں ہوتی۔",
            "Help — Stock Count",
            "• Each item shows its book quantity; write the actually counted quantity in the field under it.\n"
          + "• Differences are posted as stock adjustments — never a silent overwrite.\n"
          + "• A field left empty means not counted and is skipped, so a partial count can be posted. Counted quantities cannot be negative — a negative entry is clamped to zero.\n"
          + "• The Review button first shows the full variance list; only pressing Post in that list writes the adjustments and refreshes the screen. The date and the reason/note can be changed at the top. A count dated in a locked period cannot be posted.");

        // ═══════ Damaged Stock ═══════
        HelpText.put("damaged",
            "مدد — خراب اسٹاک",
            "• یہ رپورٹ ان خراب یا مسترد مقداروں کی ہے جو مال وصولی (GRN) درج کرتے وقت لکھی گئیں — ہر کارڈ پر آئٹم، مقدار، قسم (خراب/مسترد)، ماخذ GRN نمبر، تاریخ اور وجہ درج ہے۔\n"
          + "• یہ اسکرین صرف دیکھنے کے لیے ہے؛ خراب مقدار یہاں درج نہیں ہوتی، وہ GRN میں لکھی جاتی ہے۔\n"
          + "• کسی کارڈ پر کلک سے وہی GRN کھل جاتا ہے۔ شیئر پٹی سے رپورٹ بھیجی یا پرنٹ کی جا سکتی ہے۔",
            "Help — Damaged Stock",
            "• This report lists the damaged or rejected quantities recorded while entering goods receipts (GRN) — each card shows the item, quantity, kind (damaged/rejected), the source GRN number, date and reason.\n"
          + "• This screen is read-only; damaged quantities are not entered here — they are recorded on the GRN.\n"
          + "• Tap a card to open that GRN. The share bar sends or prints the report.");

        // ═══════ Reorder ═══════
        HelpText.put("reorder", "مدد — ری آرڈر",
            "• یہ فہرست ان آئٹمز کی ہے جن کا موجودہ اسٹاک ان کے ری آرڈر لیول پر یا اس سے نیچے ہے — ہر کارڈ پر موجودہ اسٹاک، لیول اور تجویز کردہ آرڈر مقدار درج ہے۔\n• نیچے والا سبز بٹن تمام کم خام مال کو ان کی تجویز کردہ مقدار کے ساتھ خرید آرڈر فارم میں کھولتا ہے؛ سپلائر وہیں منتخب ہوتا ہے اور محفوظ کرنے پر معمول کا کھلا خرید آرڈر بنتا ہے۔\n• خرید آرڈر صرف خام مال کے ہوتے ہیں؛ تیار پروڈکٹس صرف اطلاع کے لیے درج ہیں۔\n• شیئر پٹی سے یہ فہرست بھیجی یا پرنٹ کی جا سکتی ہے۔",
            "Help — Reorder",
            "• This list shows every item whose current stock is at or below its reorder level — each card shows the current stock, the level and the suggested order quantity.\n• The green button at the bottom opens the purchase order form prefilled with every low raw material at its suggested quantity; you pick the supplier in the form, and saving writes the ordinary open purchase order.\n• Purchase orders cover raw materials only; finished products are listed for information.\n• The share bar sends or prints this list.");

        // ═══════ Items ═══════
        HelpText.put("items", "مدد — آئٹمز",
            "• اوپر فوری ربط ہیں: آن لائن اسٹور، اسٹاک خلاصہ، آئٹم ترتیبات اور تمام دکھائیں (یہی اسکرین دوبارہ کھلتی ہے)۔\n"
          + "• تلاش خانے میں نام یا کوڈ لکھیں۔ قیف نشان سے زمرہ فلٹر لگتا ہے اور زمرہ چپس بھی یہی فلٹر چلاتی ہیں۔ ⋮ نشان سے مزید آپشنز کھلتے ہیں: آئٹمز درآمد، آئٹمز برآمد (CSV)، آئٹم وار منافع و نقصان، اضافی فیلڈز، آئٹم تفصیل رپورٹ اور کم اسٹاک خلاصہ۔\n"
          + "• ہر پروڈکٹ کارڈ پر فروخت قیمت، خرید قیمت اور موجودہ اسٹاک ہے؛ تیار کردہ آئٹم پر اس کی تیاری لاگت (MFG. Cost) بھی دکھتی ہے۔ کارڈ پر کلک سے آئٹم تفصیل کھلتی ہے؛ تیر نشان سے آئٹم کھاتہ بھیجا جا سکتا ہے؛ ⋮ مینیو میں ترمیم اور حذف ہے (حذف تصدیق کے بعد ہوتا ہے)۔\n"
          + "• «منتخب موڈ» آن کر کے کارڈز پر کلک سے کئی آئٹمز ایک ساتھ منتخب کیے جا سکتے ہیں؛ دوبارہ دبانے سے انتخاب صاف ہو جاتا ہے۔\n"
          + "• خام مال نیچے اپنے سیکشن میں اسی طرز پر ہیں — کارڈ پر کلک سے خام مال کھاتہ کھلتا ہے اور ترمیم کا نشان (اجازت ہو تو) وہیں ہے۔ «نیا خام مال» بٹن وہیں نیچے ہے۔\n"
          + "• نیچے دائیں تیرتا بٹن «نئی آئٹم» نیا پروڈکٹ بناتا ہے۔ دیکھنے کی اجازت والے کردار کو شامل/ترمیم کے بٹن نظر نہیں آتے۔",
            "Help — Items",
            "• The Quick Links at the top are: Online Store, Stock Summary, Item Settings and Show All (which reopens this screen).\n"
          + "• Type a name or code in the search box. The funnel icon applies the category filter, and the category chips drive the same filter. The ⋮ icon opens More Options: Import Items, Export Items (CSV), Item wise PnL, Additional Fields, the Item Details report and the Low Stock Summary.\n"
          + "• Each product card shows the sale price, purchase price and current stock; a manufactured item also shows its MFG. Cost. Tap a card to open the item details; the arrow icon shares the item ledger; the ⋮ menu carries Edit and Delete (delete asks for confirmation first).\n"
          + "• Turn on Select Mode and tap cards to select several items at once; tapping it again clears the selection.\n"
          + "• Raw materials follow in their own section in the same pattern — tap a card to open the material ledger, and the edit icon appears there for roles allowed to edit. The New Raw Material button is at the bottom of that section.\n"
          + "• The floating New Item button at the bottom right creates a new product. View-only roles do not see the add/edit buttons.");

        // ═══════ Item Detail ═══════
        HelpText.put("itemdetail", "مدد — آئٹم تفصیل",
            "• اوپر گرڈ میں فروخت قیمت، خرید قیمت، موجودہ اسٹاک اور اسٹاک ویلیو ہے؛ تیار کردہ آئٹم پر اوسط تیاری لاگت اور آئٹم کوڈ بھی آتا ہے۔ اسٹاک ویلیو فروخت قیمت کی بنیاد پر ہے — اسٹاک خلاصہ رپورٹ کی طرح، تاکہ دونوں جگہ اعداد ایک ہوں۔\n"
          + "• خرید قیمت «—» نظر آئے تو وہ رازداری ٹوگل سے چھپی ہے — دکھانے کے لیے: مینیو، پھر ترتیبات میں ٹرانزیکشن ترتیبات سے «آئٹم اسکرینوں پر خرید قیمت دکھائیں» آن کریں۔\n"
          + "• نیچے اسٹاک ٹرانزیکشن ٹیبل میں اس آئٹم کی تمام حرکت (فروخت، خرید، پروڈکشن، ایڈجسٹمنٹ، واپسیاں) قسم، تاریخ، مقدار اور رقم کے ساتھ ہے؛ نیچے کل اندر اور کل باہر کا مجموعہ بھی درج ہے۔\n"
          + "• اوپر کے نشانات: سبز XLS نشان سے یہی ٹیبل CSV (Excel) فائل کے طور پر بھیجی جاتی ہے؛ پنسل سے آئٹم کی ترمیم کھلتی ہے؛ شیئر نشان سے آئٹم کھاتہ بھیجا جا سکتا ہے۔ «بارکوڈ لیبل» بٹن آئٹم کے اپنے کوڈ سے لیبل کھولتا ہے۔\n"
          + "• بیچ ٹریکنگ والے آئٹم پر بیچ/سیریل کارڈ آتا ہے — اس کے بٹن سے بیچ وار اسٹاک کھلتا ہے۔ تیار کردہ آئٹم پر ترکیب (فارمولیشن) کارڈ میں موجودہ ورژن دکھتا ہے اور نیا ورژن بنایا جا سکتا ہے۔\n"
          + "• نیچے تیرتے بٹن: «اسٹاک ایڈجسٹ» اسی آئٹم کے منتخب ہونے کے ساتھ ایڈجسٹمنٹ فارم کھولتا ہے؛ «تیار کریں» (مینوفیکچرنگ آن ہو اور آئٹم تیار کردہ ہو یا اس کی ترکیب موجود ہو تو) پروڈکشن فارم کھولتا ہے۔",
            "Help — Item Details",
            "• The grid on top shows the sale price, purchase price, current stock and stock value; a manufactured item also shows its average manufacturing cost and item code. The stock value is based on the sale price — like the Stock Summary report, so the figures match in both places.\n"
          + "• If the purchase price shows as —, it is hidden by the privacy toggle — to show it: Menu, then in Settings open Transaction Settings and switch ON Show purchase price on item screens.\n"
          + "• The Stock Transactions table below lists every movement of this item (sale, purchase, production, adjustment, returns) with type, date, quantity and amount; the totals in and out are written under the table.\n"
          + "• The top icons: the green XLS icon sends this table as a CSV (Excel) file; the pencil opens the item edit form; the share icon sends the item ledger. The Barcode Label button opens a label from the item's own code.\n"
          + "• A batch-tracked item shows a Batch / Serial card — its button opens the stock by batch/lot. A manufactured item shows the Recipe (Formulation) card with the current version, where a new version can be made.\n"
          + "• The floating buttons at the bottom: Adjust Stock opens the adjustment form with this item preselected; Manufacture (when manufacturing is on and the item is manufactured or has a recipe) opens the production form.");

        // ═══════ Item Entry — edit a saved bill line ═══════
        HelpText.put("itementry",
            "مدد — بل لائن ترمیم",
            "• یہ ایڈیٹر بل کی ایک موجودہ لائن کو بدلتا ہے۔ یہ بل فارم کے اپنے خانے ہیں — ہر تبدیلی نیچے کل میں فوراً نظر آتی ہے، الگ سے کچھ محفوظ نہیں ہوتا۔\n"
          + "• لائن کا آئٹم یہاں نہیں بدلتا؛ آئٹم بدلنا ہو تو لائن حذف کر کے نئی لائن شامل کریں۔\n"
          + "• مقدار، ریٹ، تفصیل اور رعایت یہیں درست کریں۔ رعایت فیصد اور روپے دونوں خانوں سے لکھی جا سکتی ہے — جو خانہ آخری بدلیں گے اسی سے دوسرا خود حساب ہو جائے گا۔\n"
          + "• گنتی کا خانہ خالی ہو تو مقدار سے گنتی خود حساب ہوتی ہے؛ گنتی خود لکھ دینے کے بعد وہ خود نہیں بدلتی۔ حساب کی تفصیل گنتی کے نیچے نظر آتی ہے۔\n"
          + "• FBR موڈ میں لائن کی سیل ٹائپ (قسم پر کلک کر کے بدلیں) اور ٹیکس ریٹ بھی یہیں آتے ہیں۔\n"
          + "• اوپر گیئر نشان ترتیبات کھولتا ہے (یہ ایڈیٹر پہلے بند ہوتا ہے)۔ نیچے «محفوظ» واپس بل پر لے جاتا ہے؛ «محفوظ اور نیا» اس لائن کو مکمل کر کے نئی لائن کا خانہ کھولتا ہے۔ مقدار صفر یا خالی ہو تو محفوظ نہیں ہوتا۔",
            "Help — Edit Bill Line",
            "• This editor changes one existing bill line. The fields are the bill form's own — every change shows at once in the totals below; nothing is saved separately.\n"
          + "• The line's item cannot be changed here; to change the item, delete the line and add a new one.\n"
          + "• Correct the quantity, rate, description and discount here. The discount can be written as a percentage or as rupees — whichever field you edited last drives the other.\n"
          + "• If the Count field is empty, the count is derived from the quantity automatically; once you type a count yourself it is never overwritten. The derivation is shown under the Count field.\n"
          + "• In FBR mode the line's sale type (tap the type to change it) and tax rate also appear here.\n"
          + "• The gear icon at the top opens Settings (this editor closes first). Save at the bottom returns to the bill; Save & New completes this line and opens the new-line entry. A zero or empty quantity cannot be saved.");

        // ═══════ Batch / Lot Stock ═══════
        HelpText.put("batch",
            "مدد — بیچ وار اسٹاک",
            "• یہ بیچ/لاٹ کی حوالہ فہرست ہے — لاگت اور اسٹاک حساب ویسے ہی رہتا ہے؛ یہ فہرست FIFO اکاؤنٹنگ نہیں۔ ہر کارڈ پر لکھا «موجودہ کل اسٹاک» آئٹم کا تمام لاٹوں پر کل اسٹاک ہے۔\n"
          + "• خریدے گئے لاٹ ان خرید اندراجوں سے آتے ہیں جن پر بیچ نمبر درج ہو (خرید فارم پر بیچ ٹریکنگ والے آئٹم کے لیے)؛ پروڈکشن لاٹ بیچ ٹریکنگ والے پروڈکٹس کے پروڈکشن بیچ ہیں۔\n"
          + "• جس لاٹ کی میعاد گزر چکی ہو وہ سرخ رنگ میں، اور 30 دن کے اندر ختم ہونے والا نارنجی رنگ میں بقایا دنوں کے ساتھ دکھتا ہے؛ میعاد درج نہ ہو تو وہ بھی لکھا آتا ہے۔\n"
          + "• شیئر پٹی سے فہرست بھیجی یا پرنٹ کی جا سکتی ہے۔",
            "Help — Stock by Batch / Lot",
            "• This is a reference list of lots — costing and stock accounting stay as before; this list is not FIFO accounting. The Current total stock written on each card is the item's total stock across all lots.\n"
          + "• Purchased lots come from purchase entries that carry a batch number (entered on the purchase form for batch-tracked items); production lots are the production batches of batch-tracked products.\n"
          + "• An expired lot shows in red, and one expiring within 30 days in orange with the days left; if no expiry was recorded, that is written too.\n"
          + "• The share bar sends or prints the list.");

        // ═══════ Stock by Location ═══════
        HelpText.put("locations",
            "مدد — مقام وار اسٹاک",
            "• ہر لوکیشن کا اسٹاک الگ نظر آئے گا، لیکن کل اسٹاک اور تمام کھاتے بالکل ویسے ہی رہیں گے — لوکیشن صرف ایک اضافی منظر ہے۔ Central ڈیفالٹ لوکیشن ہے؛ تمام پرانا اسٹاک اسی میں گنا جاتا ہے۔\n"
          + "• «اسٹاک ٹرانسفر» ٹرانسفر رجسٹر کھولتا ہے؛ «نئی لوکیشن شامل کریں» نیا مقام (فیکٹری، گودام، دکان) بناتا ہے۔\n"
          + "• ہر لوکیشن کارڈ پر اس میں موجود آئٹمز کی تعداد، تیار مال مقدار اور خام مال کلو درج ہے۔ «اسٹاک دیکھیں» اس مقام کا اسٹاک کھولتا ہے؛ «نام بدلیں» نام بدلتا ہے؛ ڈیفالٹ کے سوا ہر لوکیشن بند یا چالو کی جا سکتی ہے — بند لوکیشن حذف نہیں ہوتی، اس کا اسٹاک اور تاریخ محفوظ رہتی ہے۔",
            "Help — Stock by Location",
            "• Each location's stock will be visible separately, but total stock and all accounts will stay exactly as before — a location is only an additional view. Central is the default location; all old stock counts in it.\n"
          + "• Stock Transfer opens the transfer register; Add New Location creates a place (factory, godown, shop).\n"
          + "• Each location card shows how many items it holds, the finished-goods quantity and the raw-material kg. View Stock opens that location's stock; Rename changes its name; every location except the default can be deactivated or activated — a deactivated location is never deleted, and its stock and history stay safe.");

        // ═══════ Location Stock ═══════
        HelpText.put("locationstock",
            "مدد — لوکیشن کا اسٹاک",
            "• یہ اس لوکیشن کا حصہ ہے؛ تمام لوکیشنوں کا مجموعہ ہمیشہ کل اسٹاک کے برابر ہوتا ہے۔\n"
          + "• ہر کارڈ پر آئٹم کا اس لوکیشن کا اسٹاک اور ساتھ تمام لوکیشنوں کا کل بھی درج ہے، تاکہ دونوں اعداد ساتھ نظر آئیں۔ صرف وہی آئٹمز دکھتے ہیں جن کا اس لوکیشن میں حصہ صفر نہ ہو۔\n"
          + "• «ٹرانسفر کریں» نیا ٹرانسفر فارم کھولتا ہے۔",
            "Help — Location Stock",
            "• This is this location's share; the sum of all locations always equals the total stock.\n"
          + "• Each card shows the item's stock at this location together with its total across all locations, so both figures are visible side by side. Only items whose share at this location is not zero are listed.\n"
          + "• Make a Transfer opens the new transfer form.");

        // ═══════ Stock Transfers ═══════
        HelpText.put("transfers",
            "مدد — اسٹاک ٹرانسفرز",
            "• یہ رجسٹر ایک لوکیشن سے دوسری لوکیشن بھیجے گئے مال کی مکمل تاریخ ہے، نئی اندراج پہلے۔ ٹرانسفر سے کل اسٹاک نہیں بدلتا — صرف لوکیشنوں کے حصے بدلتے ہیں۔\n"
          + "• ہر کارڈ پر آئٹم، مقدار، ماخذ، منزل اور تاریخ درج ہے۔ اندراج کی ترمیم موجود ہے؛ حذف صرف مالک کر سکتا ہے اور تصدیق کے بعد دونوں لوکیشنوں کے حصے واپس ہو جاتے ہیں۔\n"
          + "• نیچے تیرتا بٹن «نیا ٹرانسفر» نیا ٹرانسفر فارم کھولتا ہے۔",
            "Help — Stock Transfers",
            "• This register is the full history of goods sent from one location to another, newest first. A transfer does not change total stock — only the locations' shares change.\n"
          + "• Each card shows the item, quantity, source, destination and date. An entry can be edited; only the owner can delete, and after confirmation both locations' shares return to what they were.\n"
          + "• The floating New Transfer button at the bottom opens the new transfer form.");

        // ═══════ Transfer Form ═══════
        HelpText.put("transferform",
            "مدد — ٹرانسفر فارم",
            "• پہلے اوپر سے پروڈکٹ یا خام مال منتخب کریں، پھر آئٹم چنیں۔ ماخذ اور منزل بٹنوں سے لوکیشن چنیں — لوکیشن فہرست میں ہر مقام کے ساتھ اس آئٹم کا موجودہ حصہ لکھا آتا ہے، اور آئٹم و ماخذ منتخب ہوتے ہی موجودہ حصہ فارم پر بھی نظر آتا ہے۔\n"
          + "• مقدار ماخذ لوکیشن کے موجودہ حصے سے زیادہ نہیں ہو سکتی؛ ماخذ اور منزل ایک نہیں ہو سکتے؛ مقدار صفر سے زیادہ ہونی چاہیے۔\n"
          + "• ترمیم کی صورت میں جس ٹرانسفر کو بدلا جا رہا ہے اسے نکال کر حصہ ناپا جاتا ہے، تاکہ مقدار بڑھانا درست ناپا جائے۔\n"
          + "• فہرستوں کے آخر میں «+ نیا شامل کریں» سے نیا آئٹم یا لوکیشن وہیں بنایا جا سکتا ہے۔\n"
          + "• «ٹرانسفر محفوظ کریں» سے اندراج لکھا جاتا ہے اور واپس رجسٹر پر آ جاتے ہیں؛ «منسوخ» بغیر محفوظ کیے واپس لے جاتا ہے۔",
            "Help — Transfer Form",
            "• First choose Product or Raw Material at the top, then pick the item. Choose the source and destination with their buttons — the location list writes each place's current share of this item beside its name, and once the item and source are chosen the current share also shows on the form.\n"
          + "• The quantity cannot exceed the source location's current share; source and destination cannot be the same; the quantity must be greater than zero.\n"
          + "• When editing, the transfer being edited is excluded while the share is measured, so raising its quantity is judged correctly.\n"
          + "• At the end of the picker lists, + Add New creates a new item or location right there.\n"
          + "• Save Transfer writes the entry and returns to the register; Cancel returns without saving.");

        // ═══════ Price Lists ═══════
        HelpText.put("pricelists", "مدد — قیمت فہرستیں",
            "• قیمت فہرستیں آپ کی اپنی قیمتیں ہیں — فروخت فہرستوں میں پروڈکٹس کی اور خرید فہرستوں میں خام مال کی قیمتیں ہوتی ہیں۔\n• ہر سیکشن کے اوپر اس کا عنوان اور پھر نئی فہرست کا بٹن ہے؛ بٹن سے اسی قسم کی نئی فہرست کا ترمیمی فارم کھلتا ہے۔\n• ہر کارڈ پر فہرست کا نام، اس میں موجود آئٹمز کی تعداد اور ڈیفالٹ یا غیر فعال ہونے کا نشان درج ہے۔ کارڈ پر کلک سے فہرست ترمیم کے لیے کھلتی ہے۔",
            "Help — Price Lists",
            "• Price lists hold your own prices — sale lists price products and purchase lists price raw materials.\n"
          + "• Each section is headed by its title, followed by its New List button; the button opens the edit form for a new list of that kind.\n"
          + "• Each card shows the list's name, how many items it holds, and a Default or Inactive mark when one applies. Tap a card to open the list for editing.");

        // ═══════ Edit Price List ═══════
        HelpText.put("pricelistedit", "مدد — قیمت فہرست ترمیم",
            "• نام لکھیں، ڈیفالٹ اور فعال خانے منتخب کریں اور محفوظ کریں۔ نئی فہرست محفوظ ہوتے ہی اسی ترمیمی صورت میں دوبارہ کھل جاتی ہے تاکہ آئٹمز کی قیمتیں فوراً لکھی جا سکیں؛ موجودہ فہرست محفوظ کر کے واپس لے جاتی ہے۔\n• موجودہ فہرست اوپر شیئر پٹی سے بھیجی یا پرنٹ بھی کی جا سکتی ہے۔\n• نیچے آئٹمز سیکشن میں «آئٹم شامل کریں» سے آئٹم منتخب کریں — اس کی قیمت ماسٹر قیمت سے پہلے سے بھری آتی ہے، بدل کر ٹھیک (OK) دبائیں۔\n• کسی قیمت سطر پر کلک سے اسی آئٹم کی قیمت دوبارہ بدلی جاتی ہے — تبدیلی فوراً لکھی جاتی ہے۔ سطر کے ✕ سے وہ آئٹم فہرست سے نکل جاتا ہے اور اس کی قیمت واپس ماسٹر قیمت ہو جاتی ہے۔\n• نیچے «حذف» پوری فہرست حذف کرتا ہے (تصدیق کے بعد)۔",
            "Help — Edit Price List",
            "• Write the name, set the Default and Active boxes and save. A new list reopens in this same edit face right after saving so its items can be priced at once; saving an existing list returns you back.\n• An existing list can also be sent or printed from the share bar at the top.\n• In the items section below, Add Item picks an item — its price comes pre-filled from the master price; change it and press OK.\n• Tap a price row to change that item's price again — the change writes immediately. The row's ✕ removes the item from the list, which returns it to the master price.\n• Delete at the bottom deletes the whole list (after confirmation).");

    }
}
