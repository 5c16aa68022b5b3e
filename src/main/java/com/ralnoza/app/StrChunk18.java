/*
 * Holds a fixed table of translation lookup keys in the static array K, filled once during class
 * initialization by makeK, along with seven more static arrays, each filled by its own factory
 * method. Each key is a dotted string whose first segment (ui, unit, update, v310, v311, v3111)
 * forms a group, and a marker comment opens each group in the literal. A key's position in K comes
 * only from where it sits in that literal. The class has no code that changes these fields after
 * initialization.
 */
package com.ralnoza.app;

/**
 * The class is final and package-private, so only code in com.ralnoza.app can reach these arrays
 * and no subclass can add to them. It declares no instance members, so all of its data lives in
 * the static fields.
 */
final class StrChunk18 {

    // Translation lookup keys.
    static final String[] K = makeK();

    /**
     * Returns one array literal, so each key's index in K is its position here; inserting a key
     * shifts the index of every key after it. The entries run in ascending String.compareTo order
     * across all groups, not just within each group. For example,
     * "ui.your.word.before.each.document" comes just before "unit.add.extra" because "ui." sorts
     * below "uni". Likewise "v311.ungrouped" precedes "v3111.add.address" because '.' is below
     * '1'. Blank lines and the group comments inside the literal have no effect on the array.
     */
    private static String[] makeK() { return new String[]{
        /*ui*/"ui.units.bags","ui.units.bags.made","ui.units.production.cost","ui.unknown","ui.unlock",

        "ui.unlock.2","ui.unlock.with.the.passcode.first","ui.unsaved.changes","ui.unusual.expenses","ui.up.to.this.date",
        "ui.update.sale.price.from.bill","ui.usage.unit","ui.usage.unit.2","ui.usage.unit.3","ui.usage.unit.in.which.unit",
        "ui.usage.unit.kg","ui.used.today","ui.valid.rows","ui.value","ui.verification.that.debit.credit",
        "ui.version","ui.view.all.orders","ui.view.all.parties","ui.view.created.bill","ui.view.created.bill.no",
        "ui.view.full.account","ui.view.stock","ui.warn.when.leaving.an.unsaved","ui.was.not.found.in.your","ui.wastage",
        "ui.wastage.2","ui.wastage.3","ui.wastage.analysis","ui.wastage.bags","ui.wastage.cost.absorbed",
        "ui.wastage.percentage","ui.wasted.rejected.bags.cost.per","ui.website","ui.week.card","ui.week.detail",
        "ui.weight","ui.weight.raw.material.kg","ui.welcome","ui.whatsapp.number","ui.when.on.batch.number.and",
        "ui.when.on.this.item.s","ui.which.record.was.created.changed","ui.white.label.mode.your.own","ui.wholesale","ui.wholesale.price",
        "ui.wholesale.price.2","ui.wholesale.price.3","ui.wholesale.price.optional","ui.whose.balance.is.how.old","ui.withdrawal",
        "ui.worker.not.found","ui.workers.weekly.cards.payments","ui.working.days","ui.write.new.order","ui.write.the.code.e.g",
        "ui.write.the.item.name.or","ui.write.the.name.and.enter","ui.write.the.new.rates.leave","ui.write.the.party.name","ui.write.the.raw.material.item",
        "ui.write.the.raw.material.name","ui.write.your.details.once.these","ui.write.your.own.unit","ui.write.your.own.unit.2","ui.write.your.own.unit.3",
        "ui.wrong.passcode","ui.wrong.passcode.try.again","ui.year.s.profit.loss.summary","ui.yes","ui.yes.erase.everything",
        "ui.yes.save","ui.you.are.to.receive","ui.you.changed.this.form.without","ui.your.name","ui.your.name.owner",
        "ui.your.word.before.each.document",
        /*unit*/"unit.add.extra","unit.add.new","unit.assign","unit.base","unit.bulk.applied",

        "unit.bulk.apply","unit.bulk.history.warn","unit.bulk.ok","unit.bulk.preview","unit.bulk.problems",
        "unit.category","unit.change.title","unit.choose","unit.conv.hint","unit.custom.manager",
        "unit.custom.name","unit.custom.none","unit.custom.symbol","unit.delete","unit.display",
        "unit.err.bad.conv","unit.err.generic","unit.err.unknown.base","unit.err.unreachable","unit.extra",
        "unit.factor","unit.factor.to.ref","unit.history","unit.item.units","unit.maund.kg",
        "unit.maund.note","unit.neg.allow","unit.neg.block","unit.neg.blocked.msg","unit.neg.stock",
        "unit.neg.warn","unit.neg.warn.msg","unit.none","unit.prices","unit.purchase.default",
        "unit.purchase.price","unit.qty.decimals","unit.rel.to","unit.sale.default","unit.sale.price",
        "unit.save","unit.saved","unit.search.hint","unit.secondary","unit.select.mode",
        "unit.settings","unit.title","unit.view.base","unit.view.display","unit.wholesale.price",
        /*update*/"update.forced.note","update.grace.note","update.later","update.new.version","update.now",

        "update.open.failed","update.readonly.blocked","update.screen.title","update.title","update.view.data",
        "update.whats.new","update.your.version",
        /*v310*/"v310.all","v310.brain.advanced","v310.brain.create.draft","v310.brain.form.title","v310.brain.pick",

        "v310.category","v310.category.pick","v310.choose.unit","v310.chq.done","v310.chq.note",
        "v310.chq.offer.msg","v310.chq.offer.title","v310.chq.record","v310.chq.skip","v310.cross.add",
        "v310.cross.factor","v310.cross.from","v310.cross.invalid","v310.cross.none","v310.cross.title",
        "v310.cross.to","v310.delete","v310.group","v310.group.pick","v310.hold",
        "v310.hold.none","v310.hold.resume","v310.hold.saved","v310.holds","v310.items.count",
        "v310.pay.account","v310.po.convert","v310.po.converted","v310.po.new","v310.po.no",
        "v310.po.none","v310.po.status.closed","v310.po.status.open","v310.po.title","v310.search",
        "v310.search.docs","v310.search.hint","v310.search.items","v310.search.none","v310.search.parties",

        "v310.time",
        /*v311*/"v311.costheads.sub","v311.discount.pct","v311.empty.items","v311.empty.parties","v311.expiry.expired",

        "v311.expiry.soon","v311.expiry.title","v311.f.address","v311.f.category","v311.f.city",
        "v311.f.code","v311.f.direction","v311.f.group","v311.f.lowStock","v311.f.name",
        "v311.f.opening","v311.f.openingStock","v311.f.phone","v311.f.price","v311.f.purchasePrice",
        "v311.f.salePrice","v311.free.qty","v311.import.bad","v311.import.customers","v311.import.do",
        "v311.import.done","v311.import.empty","v311.import.hint","v311.import.mapping","v311.import.mapping.hint",
        "v311.import.materials","v311.import.none","v311.import.pick","v311.import.policy","v311.import.policy.skip",
        "v311.import.policy.update","v311.import.preview","v311.import.products","v311.import.rows","v311.import.skipped",
        "v311.import.suppliers","v311.import.title","v311.import.valid","v311.items.count","v311.line.edit",
        "v311.open.items","v311.orders.converted","v311.orders.open","v311.quick.actions","v311.remind.all",
        "v311.remind.done","v311.remind.none","v311.remind.skip","v311.reminder.days","v311.reminder.template",
        "v311.reminder.template.hint","v311.reminders","v311.set.danger","v311.set.danger.sub","v311.set.firm",

        "v311.set.firm.sub","v311.set.general","v311.set.general.sub","v311.set.modules","v311.set.modules.sub",
        "v311.set.partyitems","v311.set.partyitems.sub","v311.set.print","v311.set.print.sub","v311.set.security",
        "v311.set.security.sub","v311.set.transactions","v311.set.transactions.sub","v311.sig.add","v311.sig.change",
        "v311.sig.remove","v311.signature","v311.status","v311.theme.4","v311.theme.5",
        "v311.theme.6","v311.ungrouped",
        /*v3111*/"v3111.add.address","v3111.address.label","v3111.address.text","v3111.addresses","v3111.autobak.done",

        "v3111.autobak.fail.toast","v3111.autobak.failed","v3111.autobak.last","v3111.autobak.never","v3111.autobak.none",
        "v3111.autobak.pick","v3111.autobak.title","v3111.brand","v3111.brand.pick","v3111.default.addr",
        "v3111.loans.add","v3111.loans.balance","v3111.loans.empty","v3111.loans.sub","v3111.loans.title",
        "v3111.loans.total","v3111.make.po","v3111.no.addresses","v3111.rate.add",
    }; }

    /**
     * Java initializes static fields top to bottom on first use of the class. So K is already
     * assigned when makeU runs, and these six calls run one at a time in the order written. A
     * factory called here that read a field declared further down would still find it null.
     */
    static final String[] U = makeU();
    static final String[] E = makeE();
    static final String[] H = makeH();
    static final String[] A = makeA();
    static final String[] S = makeS();
    static final String[] F = makeF();
    /**
     * Z is the last field assigned. If any factory above throws, class initialization fails with
     * ExceptionInInitializerError. The fields after that point are never set, and later uses of
     * the class fail with NoClassDefFoundError.
     */
    static final String[] Z = makeZ();


  /**
   * Builds a new array on every call, so a caller that changes an element does not affect what
   * later calls return. Being private and static, it can be called only from inside this class and
   * needs no instance. Nothing is cached, so each call allocates the full array again.
   */
  private static String[] makeE() {
    // Entries run alphabetically from "Units/Bags" to "Your word before each document number…";
    // from "Add Extra Unit" onward the order is not alphabetical. Repeated texts such as "Unlock",
    // "Wholesale Price", "Category", "Delete", "Open" and "Write your own unit" are separate
    // elements, so removing one changes the array length and shifts every later index by one.
    // Entries that begin or end with a space, bullet or colon, such as " units • Production cost:
    // ", are fragments joined to other text, and trimming them runs words together. In the
    // reminder template, {name}, {amount} and {company} stay as literal characters here. The
    // multi-line entry built with + is a single compile-time constant.
    return new String[] {
      "Units/Bags",
      "Units/bags made",
      " units • Production cost: ",
      "Unknown",
      "Unlock",
      "Unlock",
      "Unlock with the passcode first",
      "Unsaved changes",
      "Unusual Expenses",
      "Up to this date",
      "Update sale price from bill rate",
      " • Usage unit: ",
      "Usage Unit",
      "Usage unit: ",
      "Usage unit: in which unit will quantities be written in production? For chemicals etc., select grams",
      "Usage unit: kg",
      " • Used today ",
      "Valid rows: ",
      " • Value ",
      "Verification that Debit = Credit",
      "Version ",
      ") — View all orders ←",
      ") — View all parties ←",
      "View Created Bill",
      "View Created Bill — No. ",
      "View Full Account",
      "View Stock",
      "Warn when leaving an unsaved form",
      " was not found in your list — it must be created before recording.",
      " • Wastage: ",
      ", wastage ",
      "Wastage",
      "Wastage Analysis",
      "Wastage (bags)",
      "Wastage cost absorbed: ",
      "Wastage percentage: ",
      " wasted/rejected bags × cost per bag) — this cost is already included in the good bags' price",
      "Website",
      "Week Card — ",
      "Week Detail",
      "Weight",
      "Weight (raw material kg)",
      "Welcome",
      "WhatsApp Number",
      "When ON, batch number and expiry fields will appear on this raw material's purchase lines and the lot will show in the \"Batch-wise Stock\" list.",
      "When ON, this item's production batches will appear in the \"Batch-wise Stock\" list. This is a reference list only — it does not change cost/stock accounting.",
      "Which record was created, changed or deleted when — with proof",
      "White Label mode — your own branding",
      " • Wholesale ",
      "Wholesale Price",
      "Wholesale Price",
      "Wholesale price — ",
      "Wholesale price (optional)",
      "Whose balance is how old — with collection priority",
      "Withdrawal: ",
      "Worker not found",
      "Workers, weekly cards, payments",
      "Working days: ",
      "Write New Order",
      "Write the code (e.g. 890123456789)",
      "Write the item name or pick from below",
      "Write the name and enter quantity and rate",
      "Write the new rates (leave blank what should not change) — the impact is calculated "
          + "from each product's current recipe (formulation). The suggested price is only a "
          + "suggestion; it is not applied automatically.",
      "Write the party name",
      "Write the raw material/item name or pick from below",
      "Write the raw material name or pick from below",
      "Write your details once — these details will appear at the top of every bill (invoice) and on the app's first screen. You can change them any time later from Setup.",
      "Write your own unit",
      "Write your own unit…",
      "Write your own unit",
      "Wrong passcode",
      "Wrong passcode — try again",
      "Year's Profit & Loss (Summary)",
      "Yes",
      "Yes, erase everything",
      "Yes, Save",
      "You Are to Receive",
      "You changed this form without saving. Go back without saving?",
      "Your Name",
      "Your Name (Owner)",
      "Your word before each document number — leave empty for plain numbers.",
      "Add Extra Unit",
      "Add New Custom Unit",
      "Assign Units",
      "Base Unit",
      "Units applied",
      "Apply to All",
      "This item has past records — old lines will not change",
      "OK",
      "Preview — before applying",
      "Problems",
      "Category",
      "Change Item Unit",
      "Choose Unit",
      "1 secondary unit = how many base units?",
      "Custom Units",
      "Unit Name",
      "No custom units yet",
      "Symbol (e.g. drum)",
      "Delete",
      "Display Unit",
      "The conversion must be a positive number",
      "There is a problem in the unit setup",
      "The base unit is not valid",
      "Some units cannot reach the base unit — fix the conversion",
      "Extra Packaging Units",
      "Factor",
      "Amount in reference unit (e.g. 1 unit = how many kg)",
      "Unit Change History",
      "Item Units",
      "One maund = how many kg (blank = not set)",
      "Note: the system assumes nothing — maund converts only when you enter kg here.",
      "Allow (legacy)",
      "Block",
      "Stock would go negative — the bill cannot be saved under the negative-stock policy",
      "Negative Stock Policy",
      "Warn, then continue",
      "Some items' stock will go negative. Save anyway?",
      "None",
      "Per-Unit Prices",
      "Default Purchase Unit",
      "Purchase Price",
      "Quantity Decimals",
      "Relative To",
      "Default Sale Unit",
      "Sale Price",
      "Save Units",
      "Units saved",
      "Search for a Unit",
      "Secondary Unit",
      "Select Items",
      "Unit Settings",
      "Units",
      "View in Base Units",
      "View in Display Units",
      "Wholesale Price",
      "This update is required. Update to start new entries — all your existing data is safe and you can view it.",
      "Warning: this version will stop working soon. Days left: ",
      "Later",
      "New version: ",
      "Update now",
      "The link could not open — open app-updates.example/download in your browser to update",
      "Old version: new entries are paused — please update the app first. Your data is safe.",
      "App Update",
      "A new version is available",
      "View my data (read only)",
      "What's new",
      "Your current version: ",
      "All",
      "Advanced: edit JSON",
      "Create Draft",
      "Fill in the details",
      "Select",
      "Category",
      "Pick an existing category",
      "Choose Unit",
      "Payment recorded",
      "Cheque cleared — ",
      "Record the matching payment for this cheque too?",
      "Cheque Cleared",
      "Record Payment",
      "No, register only",
      "Add Cross Rule",
      "Factor (1 first = ? second)",
      "From Unit",
      "Invalid rule: pick two different units and a factor above 0",
      "No cross rules yet",
      "Cross-Unit Rules",
      "To Unit",
      "Delete",
      "Group",
      "Pick an existing group",
      "Hold Bill",
      "No held bills",
      "Resume",
      "Bill held",
      "Held Bills",
      "Items: ",
      "Payment Account",
      "Convert to Purchase Bill",
      "Converted to purchase bill",
      "New Purchase Order",
      "PO No. ",
      "No purchase orders yet",
      "Closed",
      "Open",
      "Purchase Orders",
      "Search",
      "Documents",
      "Search a party, item or document",
      "Items",
      "Nothing found",
      "Parties",
      "Time",
      "Per-bag cost rates",
      "Discount %",
      "No items yet",
      "No parties yet",
      "Expired",
      "Expiring in 30 days",
      "Expiry Alert",
      "Address",
      "Category",
      "City",
      "Code",
      "Direction (receive/give)",
      "Group",
      "Low-Stock Level",
      "Name",
      "Opening Balance",
      "Opening Stock",
      "Phone",
      "Price (per pack)",
      "Purchase Price",
      "Sale Price",
      "Free Qty",
      "Bad rows",
      "Customers",
      "Import Now",
      "Imported:",
      "No data found in the file",
      "Add parties and items in bulk from an Excel/CSV file. Columns are mapped and previewed before importing.",
      "Map Columns",
      "Pick the right file column for each field. A best guess is already set.",
      "Raw Materials",
      "— None —",
      "Pick CSV File",
      "Duplicate policy",
      "Skip duplicates",
      "Update duplicates",
      "Preview",
      "Products",
      "Rows",
      "Skipped",
      "Suppliers",
      "CSV Import (Parties / Items)",
      "Valid",
      "Count",
      "Edit Line",
      "Open the items list",
      "Converted",
      "Open",
      "Quick Actions",
      "Remind All Due",
      "Reminder list complete",
      "No due parties",
      "Skip",
      "Due threshold days (highlight only)",
      "Reminder message (template)",
      "Write your message — {name} party name, {amount} amount, {company} your company. Leave empty for the standard message.",
      "Payment Reminder Settings",
      "Danger Zone",
      "Full reset",
      "Firm & Licence",
      "Firm switch, licence, branding",
      "General",
      "Profile, language, date, reminders",
      "Modules",
      "Turn off sections you do not use",
      "Party & Items",
      "Products, raw materials, cost heads",
      "Print & Theme",
      "Invoice theme, printer, document prefixes",
      "Security & Team",
      "Passcodes and team profiles",
      "Transactions",
      "Bill rules, terms, transport, custom fields",
      "Add Signature",
      "Change Signature",
      "Remove Signature",
      "Signature Image",
      "Status",
      "4: Slim Band",
      "5: Ruled",
      "6: Two-Tone",
      "Ungrouped",
      "Add Address",
      "Address label (e.g. Home / Shop)",
      "Full address",
      "Addresses",
      "Auto-backup completed",
      "Auto-backup failed: ",
      "Last attempt failed: ",
      "Last auto-backup: ",
      "No auto-backup yet",
      "No folder chosen — auto-backup is off",
      "Choose Auto-Backup Folder",
      "Auto-Backup",
      "Brand",
      "Pick an existing brand",
      "Default address",
      "Add Loan Entry",
      "Balance: ",
      "No loan entries yet",
      "Journal view of loan accounts",
      "Loans",
      "Total loan balance: ",
      "Make PO",
      "No extra addresses yet",
      "Set Price",
    };
  }


    /**
     * Returns a newly allocated array on each call, so a caller that keeps the result owns it, and
     * changes to it do not reach later calls. Lookup works by subtracting 1500 from a key, so key
     * 1637 is read from slot 137.
     */
    private static String[] makeH() {
        // Sizes the array from the first and last key so the bounds stay readable: 1799 - 1500 + 1
        // = 300 slots, indexed 0 to 299. Adding a key above 1799 without raising the upper bound
        // here throws ArrayIndexOutOfBoundsException, because Java arrays cannot grow after
        // creation.
        String[] h = new String[1799 - 1500 + 1];
        // Every key from 1500 to 1799 below is assigned exactly once, so no slot is left holding
        // null. A key skipped in an edit would leave its slot null, and any caller joining that
        // slot with other text would then get the literal word null.
        h[1500 - 1500] = "इकाइयाँ/बैग";                              // Units/bag
        h[1501 - 1500] = "बनाई गई इकाइयाँ/बैग";                              // Units/bag produced
        // Starts with a space and a bullet and ends with a colon and a space, so the text before
        // it supplies a number and the text after it supplies a cost. Trimming either end would
        // run the words together.
        h[1502 - 1500] = " इकाइयाँ • उत्पादन लागत: ";               // "units • production cost"
        h[1503 - 1500] = "अज्ञात";                                // unknown
        // Slots 1504 and 1505 hold the same text, but they are separate strings; editing one does
        // not change the other. The same holds for the other repeated pairs and triples in this
        // table, such as 1549 and 1550.
        h[1504 - 1500] = "अनलॉक करें";                               // unlock
        h[1505 - 1500] = "अनलॉक करें";                               // unlock
        // A complete sentence; it ends without a space or colon and so is shown alone rather than
        // joined to a value.
        h[1506 - 1500] = "पहले पासकोड से अनलॉक करें";                               // unlock with passcode first
        h[1507 - 1500] = "बिना सहेजे बदलाव";                               // unsaved changes
        h[1508 - 1500] = "असामान्य खर्च";                               // unusual expense
        h[1509 - 1500] = "इस तारीख़ तक";                               // up to this date
        h[1510 - 1500] = "बिल दर से बिक्री कीमत अपडेट करें";                               // update sale price from bill rate
        // One of three strings for the same label. This one has a leading bullet and a trailing
        // colon and space for use in the middle of a line, slot 1512 is the bare label, and slot
        // 1513 keeps only the trailing separator.
        h[1511 - 1500] = " • उपयोग इकाई: ";               // "use-unit"
        h[1512 - 1500] = "उपयोग इकाई";                               // use-unit
        h[1513 - 1500] = "उपयोग इकाई: ";               // "use-unit", short
        // The longest entry in this stretch. It holds a question followed by a hint, so the whole
        // text belongs in one display string and should not be split across keys.
        h[1514 - 1500] = "उपयोग इकाई: उत्पादन में मात्रा किस इकाई में लिखी जाएगी? रसायनों आदि के लिए ग्राम चुनें";
        // Contains the Latin unit symbol kg inside Hindi text. The value is fixed here and not
        // built from any unit setting.
        h[1515 - 1500] = "उपयोग इकाई: kg";                                    // "use-unit: kg"
        // Starts and ends with a space, so it is meant to sit between a preceding value and a
        // following one, such as a count and a unit.
        h[1516 - 1500] = " • आज उपयोग किया गया ";
        // Ends with a colon and a space, ready for a count to be appended; key 1517 lands in slot
        // 17.
        h[1517 - 1500] = "मान्य पंक्तियाँ: ";
        h[1518 - 1500] = " • मूल्य ";
        h[1519 - 1500] = "डेबिट = क्रेडिट का सत्यापन";                                // debit = credit check
        // Only a word and a trailing space, so it depends on a version string being appended after
        // it to form a full label.
        h[1520 - 1500] = "संस्करण ";
        // Starts with a closing parenthesis, so the text placed before it must open the bracket,
        // for example with a count. The arrow at the end is part of the stored string.
        h[1521 - 1500] = ") — सभी ऑर्डर देखें ←";
        h[1522 - 1500] = ") — सभी पार्टियाँ देखें ←";
        h[1523 - 1500] = "बनाया गया बिल देखें";
        h[1524 - 1500] = "बनाया गया बिल देखें — सं. ";
        h[1525 - 1500] = "पूरा खाता देखें";
        h[1526 - 1500] = "स्टॉक देखें";
        h[1527 - 1500] = "बिना सहेजा फ़ॉर्म छोड़ते समय चेतावनी दें";                                // unsaved-form-warning
        // The word for this value appears in four forms across slots 1529 to 1531: with a bullet
        // and colon, with a leading comma and trailing space, and bare. Each form is chosen for
        // where it sits in a sentence, so they cannot be merged.
        h[1528 - 1500] = " आपकी सूची में नहीं मिला — दर्ज करने से पहले उसे बनाना होगा।";
        h[1529 - 1500] = " • बर्बादी: ";                                      // wastage
        h[1530 - 1500] = ", बर्बादी ";                                      // wastage, short
        h[1531 - 1500] = "बर्बादी";                               // wastage
        h[1532 - 1500] = "बर्बादी विश्लेषण";                               // wastage analysis
        h[1533 - 1500] = "बर्बादी (बैग)";                               // wastage (bags)
        h[1534 - 1500] = "बर्बादी लागत समाहित: ";                               // wastage cost included
        h[1535 - 1500] = "बर्बादी प्रतिशत: ";                               // wastage percent
        // Starts with a space and contains a multiplication sign and a closing parenthesis with no
        // opening one, so the preceding text must supply an opening bracket and a number. The
        // sentence then runs to its own end.
        h[1536 - 1500] = " बर्बाद/अस्वीकृत बैग × प्रति बैग लागत) — यह लागत अच्छे बैगों की कीमत में पहले से शामिल है";
        h[1537 - 1500] = "वेबसाइट";                                    // website
        h[1538 - 1500] = "सप्ताह कार्ड — ";                               // week card —
        h[1539 - 1500] = "सप्ताह विवरण";                               // week detail
        h[1540 - 1500] = "वज़न";                                    // weight
        h[1541 - 1500] = "वज़न (कच्चा माल kg)";                               // weight (raw material kg)
        h[1542 - 1500] = "स्वागत है";                                    // welcome
        h[1543 - 1500] = "WhatsApp नंबर";                               // WhatsApp number
        // Contains a quoted list name written with escaped double quotes; removing the backslashes
        // would end the Java literal early and the file would not compile.
        h[1544 - 1500] = "चालू होने पर, इस कच्चे माल की खरीद पंक्तियों पर बैच नंबर और समाप्ति फ़ील्ड आएँगे और लॉट \"बैच अनुसार स्टॉक\" सूची में दिखेगा।";
        // Uses the same escaped quoted list name as slot 1544, so a change to that name in one
        // entry should be matched in the other for the two to agree.
        h[1545 - 1500] = "चालू होने पर, इस आइटम के उत्पादन बैच \"बैच अनुसार स्टॉक\" सूची में आएँगे। यह केवल संदर्भ सूची है — यह लागत/स्टॉक लेखा नहीं बदलती।";
        h[1546 - 1500] = "कौन सा रिकॉर्ड कब बनाया, बदला या हटाया गया — प्रमाण सहित";
        h[1547 - 1500] = "व्हाइट लेबल मोड — आपकी अपनी ब्रांडिंग";  // white-label
        // Padded on both sides with spaces and led by a bullet, so it is used in the middle of a
        // line between other values.
        h[1548 - 1500] = " • थोक ";                                      // "wholesale"
        h[1549 - 1500] = "थोक कीमत";                                // wholesale price
        h[1550 - 1500] = "थोक कीमत";                                // wholesale price
        h[1551 - 1500] = "थोक कीमत — ";                               // wholesale price —
        h[1552 - 1500] = "थोक कीमत (वैकल्पिक)";                               // wholesale price (optional)
        h[1553 - 1500] = "किसका शेष कितना पुराना है — वसूली प्राथमिकता के साथ";
        h[1554 - 1500] = "निकासी: ";                                   // withdrawal
        h[1555 - 1500] = "मज़दूर नहीं मिला";                               // worker not found
        h[1556 - 1500] = "मज़दूर, साप्ताहिक कार्ड, भुगतान";
        h[1557 - 1500] = "कार्य दिवस: ";                                     // work days
        h[1558 - 1500] = "नया ऑर्डर लिखें";                       // write a new order
        // The digits inside the parentheses are part of the sample shown to the user; the code
        // does not check or use them.
        h[1559 - 1500] = "कोड लिखें (जैसे 890123456789)";           // write a code (e.g...)
        h[1560 - 1500] = "आइटम का नाम लिखें या नीचे से चुनें";
        h[1561 - 1500] = "नाम लिखें और मात्रा व दर दर्ज करें";
        // A long message with brackets and a dash kept in one string, so the whole explanation is
        // shown as one block under a single key.
        h[1562 - 1500] = "नई दरें लिखें (जो न बदलना हो उसे खाली छोड़ दें) — प्रभाव प्रत्येक उत्पाद की वर्तमान विधि (फ़ॉर्मूलेशन) से गिना जाता है। सुझाई गई कीमत केवल सुझाव है; यह अपने आप लागू नहीं होती।";
        h[1563 - 1500] = "पार्टी का नाम लिखें";                       // write party name
        h[1564 - 1500] = "कच्चे माल/आइटम का नाम लिखें या नीचे से चुनें";
        h[1565 - 1500] = "कच्चे माल का नाम लिखें या नीचे से चुनें";
        // Mentions a Latin-script screen name inside the Hindi text; the stored word is fixed and
        // is not looked up from anywhere else.
        h[1566 - 1500] = "अपना विवरण एक बार लिखें — यही विवरण हर बिल (इनवॉइस) के ऊपर और ऐप की पहली स्क्रीन पर दिखेगा। आप बाद में Setup से कभी भी बदल सकते हैं।";
        h[1567 - 1500] = "अपनी इकाई लिखें";
        // Differs from slots 1567 and 1569 only by a trailing ellipsis character, which makes it
        // the variant for hint text; the other two are identical to each other.
        h[1568 - 1500] = "अपनी इकाई लिखें…";                                // write your unit...
        h[1569 - 1500] = "अपनी इकाई लिखें";
        h[1570 - 1500] = "गलत पासकोड";
        h[1571 - 1500] = "गलत पासकोड — फिर से कोशिश करें";             // wrong passcode — try again
        h[1572 - 1500] = "वर्ष का लाभ और हानि (सारांश)";
        h[1573 - 1500] = "हाँ";
        h[1574 - 1500] = "हाँ, सब कुछ मिटा दें";
        h[1575 - 1500] = "हाँ, सहेजें";
        h[1576 - 1500] = "आपको प्राप्त करना है";
        h[1577 - 1500] = "आपने यह फ़ॉर्म बिना सहेजे बदला है। बिना सहेजे वापस जाएँ?";
        h[1578 - 1500] = "आपका नाम";
        h[1579 - 1500] = "आपका नाम (मालिक)";
        // The message says a blank value gives plain numbers, so the entry describes how an empty
        // setting is read; the string itself holds no logic.
        h[1580 - 1500] = "प्रत्येक दस्तावेज़ नंबर से पहले आपका शब्द — सादे नंबरों के लिए खाली छोड़ दें।";
        h[1581 - 1500] = "अतिरिक्त इकाई जोड़ें";
        h[1582 - 1500] = "नई कस्टम इकाई जोड़ें";
        h[1583 - 1500] = "इकाइयाँ सौंपें";
        h[1584 - 1500] = "आधार इकाई";
        h[1585 - 1500] = "इकाइयाँ लागू हुईं";
        h[1586 - 1500] = "सभी पर लागू करें";
        h[1587 - 1500] = "इस आइटम के पुराने रिकॉर्ड हैं — पुरानी लाइनें नहीं बदलेंगी";
        h[1588 - 1500] = "ठीक";                                  // okay
        h[1589 - 1500] = "पूर्वावलोकन";                                // preview
        h[1590 - 1500] = "समस्याएँ";                                  // problems
        h[1591 - 1500] = "श्रेणी";                                    // category
        h[1592 - 1500] = "आइटम की इकाई बदलें";                               // change the item's unit
        h[1593 - 1500] = "इकाई चुनें";                               // choose a unit
        // Written as a question with the number 1 on the left side of the equals sign, so the
        // user's answer is the count of base units in one secondary unit.
        h[1594 - 1500] = "1 द्वितीयक इकाई = कितनी आधार इकाइयाँ?";
        h[1595 - 1500] = "कस्टम इकाइयाँ";                               // custom units
        h[1596 - 1500] = "इकाई का नाम";                               // unit name
        h[1597 - 1500] = "अभी कोई कस्टम इकाई नहीं";                               // no custom unit yet
        h[1598 - 1500] = "प्रतीक (जैसे ड्रम)";                              // symbol (e.g...)
        h[1599 - 1500] = "हटाएँ";                                 // remove
        h[1600 - 1500] = "प्रदर्शन इकाई";
        h[1601 - 1500] = "रूपांतरण धनात्मक संख्या होना चाहिए";
        h[1602 - 1500] = "इकाई सेटअप में समस्या है";
        h[1603 - 1500] = "आधार इकाई मान्य नहीं है";                       // base unit is not valid
        h[1604 - 1500] = "कुछ इकाइयाँ आधार इकाई तक नहीं पहुँचतीं";
        h[1605 - 1500] = "अतिरिक्त पैकेजिंग इकाइयाँ";                   // extra packaging units
        h[1606 - 1500] = "गुणक";                                  // multiplier
        h[1607 - 1500] = "संदर्भ इकाई में मात्रा";
        h[1608 - 1500] = "इकाई परिवर्तन इतिहास";                       // unit change history
        h[1609 - 1500] = "आइटम इकाइयाँ";                               // item units
        // The parenthesised part says a blank field means not set, so an empty input is a distinct
        // state rather than zero.
        h[1610 - 1500] = "एक मन = कितने किग्रा (खाली = सेट नहीं)";
        // Pairs with slot 1610: a full sentence saying the conversion changes only when the user
        // enters a kilogram value there.
        h[1611 - 1500] = "नोट: सिस्टम कुछ भी नहीं मानता — मन तभी बदलेगा जब आप यहाँ किग्रा लिखेंगे।";
        h[1612 - 1500] = "अनुमति (पुराना तरीका)";                      // allow (old way)
        h[1613 - 1500] = "रोकें";                                 // block
        // An error sentence for the blocking choice, slot 1613, while slot 1617 is the question
        // for the warning choice, slot 1616; the three choices in this group start at slot 1612.
        h[1614 - 1500] = "स्टॉक नकारात्मक हो जाएगा — बिल सहेजा नहीं जा सकता";
        h[1615 - 1500] = "नकारात्मक स्टॉक नीति";                       // negative stock policy
        h[1616 - 1500] = "चेतावनी देकर आगे बढ़ें";                       // warn and continue
        // Ends with a question mark, so it is shown as a confirmation prompt rather than a plain
        // notice.
        h[1617 - 1500] = "कुछ आइटम का स्टॉक नकारात्मक हो जाएगा। फिर भी सहेजें?";
        h[1618 - 1500] = "कोई नहीं";                                // none
        h[1619 - 1500] = "प्रति-इकाई कीमतें";                           // per-unit prices
        h[1620 - 1500] = "डिफ़ॉल्ट क्रय इकाई";                          // default purchase unit
        h[1621 - 1500] = "क्रय मूल्य";                              // purchase price
        h[1622 - 1500] = "मात्रा दशमलव";                              // quantity decimals
        h[1623 - 1500] = "किस इकाई के सापेक्ष";
        h[1624 - 1500] = "डिफ़ॉल्ट विक्रय इकाई";                        // default sale unit
        h[1625 - 1500] = "विक्रय मूल्य";                              // sale price
        h[1626 - 1500] = "इकाइयाँ सहेजें";                             // save units
        h[1627 - 1500] = "इकाइयाँ सहेजी गईं";                           // units saved
        h[1628 - 1500] = "इकाई खोजें";                               // search unit
        h[1629 - 1500] = "द्वितीयक इकाई";                             // secondary unit
        h[1630 - 1500] = "आइटम चुनें";                               // choose item
        h[1631 - 1500] = "इकाई सेटिंग्स";                              // unit settings
        h[1632 - 1500] = "इकाइयाँ";                                 // units
        h[1633 - 1500] = "आधार इकाइयों में देखें";
        h[1634 - 1500] = "प्रदर्शन इकाइयों में देखें";
        h[1635 - 1500] = "थोक मूल्य";                              // "wholesale price"
        // A full paragraph kept in one entry; it reads as a self-contained notice and takes no
        // appended value.
        h[1636 - 1500] = "यह अपडेट आवश्यक है। नई प्रविष्टियाँ शुरू करने के लिए अपडेट करें — आपका सारा पुराना डेटा सुरक्षित है और आप उसे देख सकते हैं।";
        // Ends with a colon and a space so that a day count can follow, for example the count 5
        // joined right after the colon.
        h[1637 - 1500] = "चेतावनी: यह संस्करण जल्द बंद हो जाएगा। शेष दिन: ";
        h[1638 - 1500] = "बाद में";                                // later
        // Ends with a colon and a space for a version string; slot 1647 uses the same pattern for
        // the current version.
        h[1639 - 1500] = "नया संस्करण: ";                                // new version
        h[1640 - 1500] = "अभी अपडेट करें";                                // update now
        h[1641 - 1500] = "लिंक नहीं खुल सका — अपडेट करने के लिए ब्राउज़र में app.example/download खोलें";
        // A full sentence that ends with its own full stop, so nothing is appended after it.
        h[1642 - 1500] = "पुराना संस्करण: नई प्रविष्टियाँ बंद हैं — कृपया पहले ऐप अपडेट करें। आपका डेटा सुरक्षित है।";
        h[1643 - 1500] = "ऐप अपडेट";                                // app update
        h[1644 - 1500] = "नया संस्करण उपलब्ध है";                                // new version available
        h[1645 - 1500] = "मेरा डेटा देखें (केवल पढ़ें)";
        h[1646 - 1500] = "नया क्या है";
        h[1647 - 1500] = "आपका वर्तमान संस्करण: ";                                // your current version
        h[1648 - 1500] = "सभी";                                       // all
        // Keeps the Latin acronym JSON inside the Hindi text as written.
        h[1649 - 1500] = "उन्नत: JSON बदलें";
        h[1650 - 1500] = "ड्राफ़्ट बनाएँ";                                     // create draft
        h[1651 - 1500] = "विवरण भरें";                          // fill details
        h[1652 - 1500] = "चुनें";                                    // choose
        h[1653 - 1500] = "श्रेणी";                                    // category
        h[1654 - 1500] = "मौजूदा श्रेणी चुनें";
        h[1655 - 1500] = "इकाई चुनें";
        h[1656 - 1500] = "भुगतान दर्ज हो गया";                    // payment recorded
        // Ends with a dash and a space, so a value such as an amount or a name is expected to
        // follow on the same line.
        h[1657 - 1500] = "चेक क्लियर — ";
        // A yes-or-no question; slots 1660 and 1661 hold the two answer labels that follow it.
        h[1658 - 1500] = "क्या इस चेक का भुगतान भी दर्ज करें?";
        h[1659 - 1500] = "चेक क्लियर हो गया";                         // cheque cleared
        h[1660 - 1500] = "भुगतान दर्ज करें";
        h[1661 - 1500] = "नहीं, केवल रजिस्टर";                   // no, only register
        h[1662 - 1500] = "क्रॉस नियम जोड़ें";                         // add a cross rule
        // The parenthesised formula with a question mark is a hint for a ratio field and is not
        // parsed by this table.
        h[1663 - 1500] = "अनुपात (1 पहला = ? दूसरा)";
        h[1664 - 1500] = "इस इकाई से";                               // from this unit
        // States the rule for a valid cross rule: two different units and a ratio greater than 0.
        // The string only describes the rule; the check itself is not made here.
        h[1665 - 1500] = "अमान्य नियम: दो अलग इकाइयाँ और 0 से बड़ा अनुपात चुनें";
        h[1666 - 1500] = "कोई क्रॉस नियम नहीं";                             // no cross rule
        h[1667 - 1500] = "क्रॉस-यूनिट नियम";                         // cross-unit rules
        h[1668 - 1500] = "इस इकाई में";                             // in this unit
        h[1669 - 1500] = "हटाएँ";                                 // remove
        h[1670 - 1500] = "समूह";                                 // group
        h[1671 - 1500] = "मौजूदा समूह चुनें";                      // choose an existing group
        h[1672 - 1500] = "बिल रोकें";                                // stop bills
        h[1673 - 1500] = "कोई रोका बिल नहीं";                               // no stopped bill
        h[1674 - 1500] = "फिर शुरू करें";                               // restart
        h[1675 - 1500] = "बिल रोक दिया गया";                       // bill stopped
        h[1676 - 1500] = "रोके गए बिल";                       // stopped bills
        // Ends with a colon and a space, ready for an item name to be appended.
        h[1677 - 1500] = "आइटम: ";               // item:
        h[1678 - 1500] = "भुगतान खाता";                       // payment account
        h[1679 - 1500] = "खरीद बिल बनाएँ";                         // create a purchase bill
        h[1680 - 1500] = "खरीद बिल बन गया";                       // purchase bill created
        h[1681 - 1500] = "नया खरीद ऑर्डर";                         // new purchase order
        h[1682 - 1500] = "खरीद ऑर्डर नं. ";                         // purchase order no.
        h[1683 - 1500] = "कोई खरीद ऑर्डर नहीं";                            // no purchase order
        h[1684 - 1500] = "बंद";                                  // closed
        h[1685 - 1500] = "खुला";                                 // open
        h[1686 - 1500] = "खरीद ऑर्डर";                         // purchase order
        h[1687 - 1500] = "खोजें";
        h[1688 - 1500] = "दस्तावेज़";                               // document
        h[1689 - 1500] = "पार्टी, आइटम या दस्तावेज़ खोजें";                  // search party, item or doc
        h[1690 - 1500] = "आइटम";                                 // item
        h[1691 - 1500] = "कुछ नहीं मिला";                            // nothing found
        h[1692 - 1500] = "पार्टियाँ";                              // parties
        h[1693 - 1500] = "समय";                                  // time
        h[1694 - 1500] = "प्रति बैग लागत दरें";                   // cost rates per bag
        h[1695 - 1500] = "छूट %";                                  // "discount %"
        h[1696 - 1500] = "अभी कोई आइटम नहीं";                             // no item yet
        h[1697 - 1500] = "अभी कोई पार्टी नहीं";                            // no party yet
        h[1698 - 1500] = "समाप्त हो गया";                         // expired
        h[1699 - 1500] = "30 दिनों में समाप्त";                         // expiring within 30 days
        h[1700 - 1500] = "समाप्ति चेतावनी";                         // expiry warning
        h[1701 - 1500] = "पता";                                    // address
        h[1702 - 1500] = "श्रेणी";                                    // category
        h[1703 - 1500] = "शहर";                                    // city
        h[1704 - 1500] = "कोड";                                    // code
        h[1705 - 1500] = "दिशा (लेना/देना)";                      // direction
        h[1706 - 1500] = "समूह";                                 // group
        h[1707 - 1500] = "कम स्टॉक स्तर";                            // low stock level
        h[1708 - 1500] = "नाम";                                    // name
        h[1709 - 1500] = "प्रारंभिक शेष";                         // opening balance
        h[1710 - 1500] = "प्रारंभिक स्टॉक";                           // opening stock
        h[1711 - 1500] = "फ़ोन";                                    // phone
        h[1712 - 1500] = "मूल्य (प्रति पैक)";                     // price (per pack)
        h[1713 - 1500] = "खरीद मूल्य";                         // purchase price
        h[1714 - 1500] = "बिक्री मूल्य";                           // sale price
        h[1715 - 1500] = "मुफ़्त मात्रा";                          // free quantity
        h[1716 - 1500] = "खराब पंक्तियाँ";                           // bad rows
        h[1717 - 1500] = "ग्राहक";                                 // client/customer
        h[1718 - 1500] = "अभी आयात करें";                                // import now
        // Ends with a colon but no trailing space, unlike most other label-plus-value entries
        // here, so any value joined directly after it will touch the colon.
        h[1719 - 1500] = "आयात पूर्ण:";                // import complete:
        h[1720 - 1500] = "फ़ाइल में डेटा नहीं मिला";                           // no data found in file
        // Names two file types in Latin script and lays out a two-step order, match and preview
        // first and then import, in a single sentence.
        h[1721 - 1500] = "Excel या CSV फ़ाइल से पार्टी और आइटम एक साथ जोड़ें। पहले कॉलम मिलान और पूर्वावलोकन होगा, फिर आयात।";
        h[1722 - 1500] = "कॉलम मिलाएँ";                               // match columns
        // A two-sentence hint kept as one entry, so both sentences always appear together.
        h[1723 - 1500] = "प्रत्येक फ़ील्ड के लिए सही फ़ाइल कॉलम चुनें। स्वचालित अनुमान लगा दिया गया है।";
        h[1724 - 1500] = "कच्चा माल";                             // raw material
        h[1725 - 1500] = "— कोई नहीं —";                             // none
        h[1726 - 1500] = "CSV फ़ाइल चुनें";                         // choose a CSV file
        h[1727 - 1500] = "डुप्लिकेट नीति";                        // duplicate policy
        h[1728 - 1500] = "डुप्लिकेट छोड़ें";                        // skip duplicates
        h[1729 - 1500] = "डुप्लिकेट अपडेट करें";                        // update duplicates
        h[1730 - 1500] = "पूर्वावलोकन";                                // preview
        h[1731 - 1500] = "उत्पाद";                                // product
        h[1732 - 1500] = "पंक्तियाँ";                           // rows
        h[1733 - 1500] = "छोड़े गए";                                // skipped
        h[1734 - 1500] = "आपूर्तिकर्ता";                              // supplier
        h[1735 - 1500] = "CSV आयात (पार्टी / आइटम)";   // CSV import (party / item)
        h[1736 - 1500] = "वैध";                                   // valid
        h[1737 - 1500] = "संख्या";                                // number
        h[1738 - 1500] = "पंक्ति बदलें";                                // change row
        h[1739 - 1500] = "आइटम सूची खोलें";                      // open item list
        h[1740 - 1500] = "बिल बन गया";                       // bill created
        h[1741 - 1500] = "खुला";                                 // open
        h[1742 - 1500] = "त्वरित कार्य";                                   // quick actions
        h[1743 - 1500] = "सभी बकायादारों को याद दिलाएँ";                   // remind all debtors
        h[1744 - 1500] = "अनुस्मारक सूची पूर्ण";                      // reminder list complete
        h[1745 - 1500] = "कोई बकाया पार्टी नहीं";                          // no outstanding party
        h[1746 - 1500] = "छोड़ें";                                  // skip
        h[1747 - 1500] = "देय सीमा दिन (केवल हाइलाइट)";               // due limit days (highlight only)
        h[1748 - 1500] = "अनुस्मारक संदेश (टेम्प्लेट)";               // reminder message (template)
        // Holds three brace-wrapped tokens, {name}, {amount} and {company}, which the sentence
        // itself describes as standing for the party name, the amount and the user's company. The
        // braces and the Latin words inside them are plain characters here, and the sentence also
        // says a blank template falls back to a standard message.
        h[1749 - 1500] = "अपना संदेश लिखें — {name} पार्टी का नाम, {amount} राशि, {company} आपकी कंपनी। खाली छोड़ने पर मानक संदेश चलेगा।";
        h[1750 - 1500] = "भुगतान अनुस्मारक सेटिंग्स";               // payment reminder settings
        h[1751 - 1500] = "खतरनाक क्षेत्र";                           // "danger zone"
        h[1752 - 1500] = "पूर्ण रीसेट";                                // full reset
        h[1753 - 1500] = "फर्म और लाइसेंस";                      // firm and license
        h[1754 - 1500] = "फर्म बदलें, लाइसेंस, ब्रांडिंग";
        h[1755 - 1500] = "सामान्य";                                 // general
        h[1756 - 1500] = "प्रोफ़ाइल, भाषा, तिथि, अनुस्मारक";
        h[1757 - 1500] = "मॉड्यूल";                                // modules
        h[1758 - 1500] = "जो भाग उपयोग नहीं, बंद करें";
        h[1759 - 1500] = "पार्टी और आइटम";                      // parties and items
        h[1760 - 1500] = "उत्पाद, कच्चा माल, लागत मदें";
        h[1761 - 1500] = "प्रिंट और थीम";                           // print and theme
        h[1762 - 1500] = "चालान थीम, प्रिंटर, दस्तावेज़ उपसर्ग";
        h[1763 - 1500] = "सुरक्षा और टीम";                            // security and team
        h[1764 - 1500] = "पासकोड और टीम प्रोफ़ाइल";
        h[1765 - 1500] = "लेन-देन";                              // transactions
        h[1766 - 1500] = "बिल नियम, शर्तें, परिवहन, कस्टम फ़ील्ड";
        h[1767 - 1500] = "हस्ताक्षर जोड़ें";                         // add signature
        h[1768 - 1500] = "हस्ताक्षर बदलें";                         // change signature
        h[1769 - 1500] = "हस्ताक्षर हटाएँ";                         // remove signature
        h[1770 - 1500] = "हस्ताक्षर छवि";                           // signature image
        h[1771 - 1500] = "स्थिति";                                  // status
        // The leading digit and colon are part of the stored text, so moving this entry to another
        // key does not renumber it. The same holds for slots 1773 and 1774.
        h[1772 - 1500] = "4: पतली पट्टी";                              // "4: thin strip"
        h[1773 - 1500] = "5: रेखांकित";                            // "5: underlined"
        h[1774 - 1500] = "6: दो-रंगा";                                      // "6: two-colour"
        h[1775 - 1500] = "असमूहित";                                     // ungrouped
        h[1776 - 1500] = "पता जोड़ें";                                   // add address
        h[1777 - 1500] = "पते का नाम (जैसे घर / दुकान)";       // address name
        h[1778 - 1500] = "पूरा पता";                                    // full address
        h[1779 - 1500] = "पते";                                     // addresses
        h[1780 - 1500] = "स्वचालित बैकअप पूर्ण";
        // Ends with a colon and a space so that a failure reason can be appended; slot 1782
        // follows the same pattern.
        h[1781 - 1500] = "स्वचालित बैकअप विफल: ";                                // auto backup failed
        h[1782 - 1500] = "अंतिम प्रयास विफल: ";                                // last attempt failed
        h[1783 - 1500] = "अंतिम स्वचालित बैकअप: ";                                   // last auto backup:
        h[1784 - 1500] = "अभी तक कोई स्वचालित बैकअप नहीं"; // no auto backup yet
        h[1785 - 1500] = "कोई फ़ोल्डर नहीं चुना — स्वचालित बैकअप बंद है"; // no folder chosen
        h[1786 - 1500] = "स्वचालित बैकअप फ़ोल्डर चुनें";          // choose auto-backup folder
        h[1787 - 1500] = "स्वचालित बैकअप";                         // automatic backup
        h[1788 - 1500] = "ब्रांड";                                      // "brand"
        h[1789 - 1500] = "मौजूदा ब्रांड चुनें";                      // choose an existing brand
        h[1790 - 1500] = "डिफ़ॉल्ट पता";                                  // default address
        h[1791 - 1500] = "ऋण प्रविष्टि जोड़ें";                            // "add a loan entry"
        // A short label ending in a colon and a space, ready for an amount to be joined after it.
        h[1792 - 1500] = "शेष: ";                               // balance:
        h[1793 - 1500] = "अभी कोई ऋण प्रविष्टि नहीं";                          // no loan entries yet
        h[1794 - 1500] = "ऋण खातों का जर्नल दृश्य";                       // journal view of loan accounts
        h[1795 - 1500] = "ऋण";                                     // debt
        // Ends with a colon and a space for a total amount, the same pattern as slot 1792.
        h[1796 - 1500] = "कुल ऋण शेष: ";
        h[1797 - 1500] = "PO बनाएँ";                                 // create PO
        h[1798 - 1500] = "अभी कोई अतिरिक्त पता नहीं";                       // no extra address yet
        // The last key, 1799, lands in slot 1799 - 1500 = 299, the final index allowed by the size
        // set at the top of the method.
        h[1799 - 1500] = "मूल्य तय करें";                            // set the price
        // Every slot from 0 to 299 has been assigned by this point, so the caller receives a fully
        // filled array.
        return h;
    }

    /**
     * Returns a freshly allocated array on every call, so a caller that changes an element never
     * affects the next call's result. Being private and static, it can be called only from inside
     * StrChunk18 and needs no instance.
     */
    private static String[] makeS() {
        // Entries are kept exactly as written, repeats included ("Desbloquear", "Eliminar",
        // "Categoría" and "Precio al por mayor" each appear more than once), so the array's length
        // and each element's position depend on every literal staying in place. A lookup by value
        // would return the first match. Leading and trailing spaces and separators, as in " •
        // Merma: " or "Saldo: ", let a value be appended directly, so trimming them would run text
        // together. The recordatorio template names {name}, {amount} and {company} as fill-in
        // markers, and the quotes around "Inventario por lotes" are escaped to stay inside their
        // literals.
        return new String[]{
            "Unidades/Bolsas", "Unidades/bolsas fabricadas",
            " unidades • Coste de producción: ", "Desconocido", "Desbloquear", "Desbloquear", "Desbloquea primero con el código de acceso", "Cambios sin guardar", "Gastos inusuales",
            "Hasta esta fecha", "Actualizar el precio de venta desde la tarifa de la factura", " • Unidad de uso: ", "Unidad de uso", "Unidad de uso: ", "Unidad de uso: ¿en qué unidad se escribirán las cantidades en producción? Para productos químicos, etc., selecciona gramos", "Unidad de uso: kg",
            " • Usado hoy ", "Filas válidas: ", " • Valor ", "Verificación de que Débito = Crédito", "Versión ",
            ") — Ver todos los pedidos ←", ") — Ver todos los terceros ←", "Ver factura creada", "Ver factura creada — N.º ", "Ver cuenta completa", "Ver inventario",
            "Avisar al salir de un formulario sin guardar", " no se encontró en tu lista — debe crearse antes de registrarlo.", " • Merma: ",
            ", merma ", "Merma", "Análisis de mermas", "Merma (bolsas)", "Coste de merma absorbido: ",
            "Porcentaje de merma: ", " bolsas desperdiciadas/rechazadas × coste por bolsa) — este coste ya está incluido en el precio de las bolsas buenas", "Sitio web", "Tarjeta semanal — ", "Detalle de la semana", "Peso",
            "Peso (materia prima en kg)",
            "Bienvenido", "Número de WhatsApp",
            "Cuando esté ACTIVADO, aparecerán los campos de número de lote y caducidad en las líneas de compra de esta materia prima y el lote se mostrará en la lista \"Inventario por lotes\".",
            "Cuando esté ACTIVADO, los lotes de producción de este artículo aparecerán en la lista \"Inventario por lotes\". Esto es solo una lista de referencia — no cambia la contabilidad de costes/inventario.",
            "Qué registro se creó, cambió o eliminó y cuándo — con prueba", "Modo de marca blanca — tu propia marca", " • Al por mayor ",
            "Precio al por mayor", "Precio al por mayor", "Precio al por mayor — ", "Precio al por mayor (opcional)",
            "De quién es el saldo y qué antigüedad tiene — con prioridad de cobro",
            "Retirada: ", "Trabajador no encontrado", "Trabajadores, tarjetas semanales, pagos",
            "Días laborables: ", "Escribir nuevo pedido", "Escribe el código (p. ej. 890123456789)",
            "Escribe el nombre del artículo o elige uno de abajo",
            "Escribe el nombre e introduce la cantidad y la tarifa",
            "Escribe las nuevas tarifas (deja en blanco lo que no deba cambiar) — el impacto se calcula a partir de la fórmula (formulación) actual de cada producto. El precio sugerido es solo una sugerencia; no se aplica automáticamente.", "Escribe el nombre del tercero",
            "Escribe el nombre de la materia prima/artículo o elige uno de abajo",
            "Escribe el nombre de la materia prima o elige uno de abajo",
            "Escribe tus datos una vez — estos datos aparecerán en la parte superior de cada factura y en la primera pantalla de la app. Puedes cambiarlos en cualquier momento después desde Configuración.",
            "Escribe tu propia unidad", "Escribe tu propia unidad…", "Escribe tu propia unidad",
            "Código de acceso incorrecto", "Código de acceso incorrecto — inténtalo de nuevo", "Resumen de ganancias y pérdidas del año", "Sí", "Sí, borrar todo",
            "Sí, guardar", "Tienes por cobrar", "Cambiaste este formulario sin guardar. ¿Volver sin guardar?",
            "Tu nombre", "Tu nombre (Propietario)", "Tu palabra antes de cada número de documento — déjalo vacío para solo números.",
            "Añadir unidad extra", "Añadir unidad personalizada", "Asignar unidades", "Unidad base",
            "Unidades aplicadas", "Aplicar a todos", "Este artículo tiene registros; las líneas antiguas no cambiarán", "Correcto",
            "Vista previa", "Problemas", "Categoría", "Cambiar unidad del artículo", "Elegir unidad",
            "1 unidad secundaria = ¿cuántas unidades base?", "Unidades personalizadas",
            "Nombre de la unidad", "Aún no hay unidades personalizadas", "Símbolo", "Eliminar",
            "Unidad de visualización", "La conversión debe ser un número positivo", "Hay un problema en la configuración", "La unidad base no es válida",
            "Algunas unidades no llegan a la unidad base", "Unidades de embalaje extra", "Factor",
            "Cantidad en unidad de referencia", "Historial de cambios de unidades", "Unidades del artículo",
            "Un maund = cuántos kg (vacío = sin definir)",
            "Nota: el sistema no supone nada; el maund solo se convierte si introduce los kg aquí.",
            "Permitir (heredado)", "Bloquear", "El stock quedaría negativo; no se puede guardar",
            "Política de stock negativo", "Advertir y continuar",
            "El stock de algunos artículos quedará negativo. ¿Guardar?", "Ninguna",
            "Precios por unidad", "Unidad de compra predeterminada", "Precio de compra", "Decimales de cantidad",
            "Relativo a", "Unidad de venta predeterminada", "Precio de venta", "Guardar unidades",
            "Unidades guardadas", "Buscar una unidad", "Unidad secundaria", "Seleccionar artículos",
            "Ajustes de unidades", "Unidades", "Ver en unidades base", "Ver en unidades de visualización",
            "Precio mayorista",
            "Esta actualización es obligatoria. Actualiza para crear nuevas entradas: todos tus datos actuales están seguros y puedes verlos.", "Aviso: esta versión dejará de funcionar pronto. Días restantes: ", "Más tarde", "Nueva versión: ",
            "Actualizar ahora", "No se pudo abrir el enlace: abre tradebook.example/download en tu navegador para actualizar", "Versión antigua: las nuevas entradas están pausadas — actualiza primero la aplicación. Tus datos están seguros.",
            "Actualización de la app", "Hay una nueva versión disponible", "Ver mis datos (solo lectura)", "Novedades", "Tu versión actual: ",
            "Todo", "Avanzado: editar JSON", "Crear borrador", "Complete los datos", "Seleccionar", "Categoría",
            "Elegir categoría existente", "Elegir unidad", "Pago registrado", "Cheque compensado — ", "¿Registrar también el pago correspondiente a este cheque?",
            "Cheque compensado", "Registrar pago", "No, solo el registro", "Añadir regla cruzada", "Factor (1 primero = ? segundo)", "Desde la unidad",
            "Regla no válida: elija dos unidades distintas y un factor mayor que 0", "Aún no hay reglas cruzadas", "Reglas entre unidades", "A la unidad", "Eliminar", "Grupo",
            "Elegir grupo existente", "Retener factura", "Sin facturas retenidas", "Reanudar", "Factura retenida", "Facturas retenidas",
            "Artículos: ", "Cuenta de pago", "Convertir en factura de compra", "Convertido en factura de compra", "Nueva orden de compra",
            "N.º de orden ", "Aún no hay órdenes de compra", "Cerrada", "Abierta", "Órdenes de compra", "Buscar",
            "Documentos", "Busque un cliente, artículo o documento", "Artículos", "Sin resultados", "Clientes", "Hora",
            "Tarifas de coste por saco", "Descuento %",
            "Aún no hay artículos", "Aún no hay contactos", "Caducado", "Caduca en 30 días", "Alerta de caducidad",
            "Dirección", "Categoría", "Ciudad", "Código",
            "Dirección (recibir/dar)", "Grupo", "Nivel de stock bajo", "Nombre", "Saldo inicial", "Stock inicial", "Teléfono",
            "Precio (por paquete)", "Precio de compra", "Precio de venta",
            "Cant. gratis", "Filas con error", "Clientes", "Importar ahora", "Importado:",
            "Sin datos en el archivo",
            "Añada contactos y artículos en lote desde Excel/CSV. Las columnas se asignan y previsualizan antes.",
            "Asignar columnas", "Elija la columna correcta para cada campo. Ya hay una sugerencia.",
            "Materias primas", "— Ninguna —", "Elegir archivo CSV",
            "Política de duplicados", "Omitir duplicados", "Actualizar duplicados", "Vista previa",
            "Productos", "Filas", "Omitidos", "Proveedores", "Importar CSV (contactos/artículos)",
            "Válidas", "Cantidad", "Editar línea", "Abrir la lista de artículos", "Convertido", "Abierto",
            "Acciones rápidas", "Recordar a todos los deudores", "Lista de recordatorios completa",
            "No hay deudores", "Omitir", "Días límite (solo resaltar)", "Mensaje recordatorio (plantilla)",
            "Escriba su mensaje: {name} nombre, {amount} importe, {company} su empresa. Vacío = mensaje estándar.",
            "Ajustes de recordatorio de pago", "Zona de peligro", "Restablecimiento completo",
            "Empresa y licencia", "Cambio de empresa, licencia, marca",
            "General", "Perfil, idioma, fecha, recordatorios",
            "Módulos", "Desactive secciones que no use",
            "Contactos y artículos", "Productos, materias primas, costes",
            "Impresión y tema", "Tema de factura, impresora, prefijos",
            "Seguridad y equipo", "Códigos y perfiles de equipo",
            "Transacciones", "Reglas de factura, términos, transporte, campos",
            "Añadir firma", "Cambiar firma", "Quitar firma", "Imagen de firma", "Estado",
            "4: Banda fina", "5: Rayado", "6: Dos tonos",
            "Sin grupo", "Añadir dirección", "Nombre de la dirección (ej. Casa / Tienda)", "Dirección completa",
            "Direcciones", "Copia automática completada", "La copia automática falló: ",
            "El último intento falló: ", "Última copia automática: ", "Aún no hay copia automática",
            "Sin carpeta — copia automática desactivada", "Elegir carpeta de copia automática",
            "Copia automática",
            "Marca", "Elegir una marca existente", "Dirección predeterminada",
            "Añadir asiento de préstamo", "Saldo: ", "Aún no hay asientos de préstamo",
            "Vista de diario de cuentas de préstamo", "Préstamos",
            "Saldo total de préstamos: ", "Crear orden de compra", "Aún no hay direcciones adicionales",
            "Fijar precio"
        };
    }


    /**
     * Builds a new array from an array creation expression on every call and caches nothing. A
     * caller that overwrites an element therefore changes only its own copy, and the next call
     * returns the original text again at the cost of a fresh allocation. Every element is a
     * non-null, non-empty literal, so a caller does not need to guard against null or blank
     * entries coming from here.
     */
    private static String[] makeF() {
        // Elements are identified by position, not by text. "Déverrouiller", "Catégorie",
        // "Supprimer" and "Prix de gros" each appear more than once as separate entries, so
        // deleting or inserting any literal shifts every later index by one. The blank lines
        // inside the initializer add no elements, because only comma-separated literals count
        // toward the length. Leading and trailing spaces in fragments such as " • Perte: " belong
        // to the text and must be kept. The {name}, {amount} and {company} tokens in the reminder
        // help text are meant to be typed by the user, so they must stay exactly as written.
        return new String[]{
        "Unités/Sacs", "Unités/sacs fabriqués", " unités • Coût de production: ",
        "Inconnu", "Déverrouiller", "Déverrouiller", "Déverrouillez d'abord avec le code d'accès",
        "Modifications non enregistrées", "Dépenses inhabituelles", "Jusqu'à cette date",
        "Mettre à jour le prix de vente à partir du taux de la facture", " • Unité d'utilisation: ",
        "Unité d'utilisation", "Unité d'utilisation: ",
        "Unité d'utilisation: dans quelle unité les quantités seront-elles écrites en production? Pour les produits chimiques, etc., sélectionnez les grammes",
        "Unité d'utilisation: kg", " • Utilisé aujourd'hui ", "Lignes valides: ",
        " • Valeur ", "Vérification que Débit = Crédit", "Version ",
        ") — Voir toutes les commandes ←", ") — Voir tous les tiers ←",
        "Voir la facture créée", "Voir la facture créée — N° ", "Voir le compte complet",
        "Voir le stock", "Avertir en quittant un formulaire non enregistré",
        " introuvable dans votre liste — il doit être créé avant l'enregistrement.",
        " • Perte: ", ", perte ", "Perte", "Analyse des pertes",
        "Perte (sacs)", "Coût des pertes absorbé: ", "Pourcentage de perte: ",
        " sacs perdus/rejetés × coût par sac) — ce coût est déjà inclus dans le prix des bons sacs", "Site web",
        "Carte de la semaine — ", "Détail de la semaine", "Poids", "Poids (matière première kg)",
        "Bienvenue", "Numéro WhatsApp",
        "Lorsqu'il est ACTIVÉ, les champs numéro de lot et date d'expiration apparaîtront sur les lignes d'achat de cette matière première et le lot apparaîtra dans la liste \"Stock par lot\".",
        "Lorsqu'il est ACTIVÉ, les lots de production de cet article apparaîtront dans la liste \"Stock par lot\". Il s'agit uniquement d'une liste de référence — elle ne modifie pas la comptabilité des coûts/du stock.",
        "Quel enregistrement a été créé, modifié ou supprimé quand — avec preuve", "Mode Marque blanche — votre propre image de marque", " • Vente en gros ", "Prix de gros",
        "Prix de gros", "Prix de gros — ", "Prix de gros (facultatif)",
        "Quel solde a quel âge — avec priorité d'encaissement", "Retrait: ",
        "Ouvrier introuvable", "Ouvriers, cartes hebdomadaires, paiements", "Jours travaillés: ",
        "Saisir une nouvelle commande", "Écrivez le code (par ex. 890123456789)",
        "Écrivez le nom de l'article ou choisissez ci-dessous",
        "Écrivez le nom et saisissez la quantité et le taux",
        "Écrivez les nouveaux taux (laissez vide ce qui ne doit pas changer) — l'impact est calculé à partir de la recette actuelle (formulation) de chaque produit. Le prix suggéré n'est qu'une suggestion; il n'est pas appliqué automatiquement.",
        "Écrivez le nom du tiers",
        "Écrivez le nom de la matière première/de l'article ou choisissez ci-dessous",
        "Écrivez le nom de la matière première ou choisissez ci-dessous",
        "Écrivez vos informations une fois — ces informations apparaîtront en haut de chaque facture et sur le premier écran de l'application. Vous pouvez les modifier à tout moment plus tard depuis la Configuration.",
        "Écrivez votre propre unité", "Écrivez votre propre unité…",
        "Écrivez votre propre unité", "Code d'accès incorrect",
        "Code d'accès incorrect — réessayez",
        "Bénéfice et perte de l'année (Résumé)", "Oui", "Oui, tout effacer",
        "Oui, Enregistrer", "Vous devez recevoir",
        "Vous avez modifié ce formulaire sans l'enregistrer. Revenir sans enregistrer?", "Votre nom",
        "Votre nom (Propriétaire)", "Votre mot avant chaque numéro de document — laissez vide pour des numéros simples.", "Ajouter une unité", "Ajouter une unité personnalisée",
        "Attribuer les unités", "Unité de base", "Unités appliquées", "Appliquer à tous",
        "Cet article a un historique ; les anciennes lignes ne changeront pas", "OK",
        "Aperçu avant application", "Problèmes", "Catégorie", "Changer l'unité de l'article",
        "Choisir l'unité", "1 unité secondaire = combien d'unités de base ?", "Unités personnalisées",
        "Nom de l'unité", "Aucune unité personnalisée", "Symbole", "Supprimer", "Unité d'affichage",
        "La conversion doit être un nombre positif", "Problème dans la configuration des unités",
        "L'unité de base n'est pas valide", "Certaines unités n'atteignent pas l'unité de base",
        "Unités d'emballage supplémentaires",
        "Facteur", "Quantité en unité de référence",
        "Historique des unités", "Unités de l'article", "Un maund = combien de kg (vide = non défini)",
        "Remarque : le système ne suppose rien ; le maund ne se convertit que si vous saisissez les kg ici.",
        "Autoriser (ancien)", "Bloquer",
        "Le stock deviendrait négatif ; facture non enregistrable", "Politique de stock négatif",
        "Avertir puis continuer", "Le stock de certains articles deviendra négatif. Enregistrer ?",
        "Aucune", "Prix par unité", "Unité d'achat par défaut", "Prix d'achat",
        "Décimales de quantité", "Par rapport à", "Unité de vente par défaut", "Prix de vente",
        "Enregistrer les unités", "Unités enregistrées",

        "Rechercher une unité", "Unité secondaire", "Sélectionner", "Paramètres des unités",
        "Unités", "Voir en unités de base", "Voir en unités d'affichage", "Prix de gros",
        "Cette mise à jour est obligatoire. Mettez à jour pour créer de nouvelles entrées — toutes vos données actuelles sont en sécurité et vous pouvez les consulter.",
        "Attention : cette version cessera bientôt de fonctionner. Jours restants : ", "Plus tard", "Nouvelle version : ",
        "Mettre à jour",
        "Impossible d'ouvrir le lien — ouvrez updates.example/download dans votre navigateur pour mettre à jour",
        "Ancienne version : les nouvelles entrées sont suspendues — veuillez d'abord mettre à jour l'application. Vos données sont en sécurité.",
        "Mise à jour de l'app", "Une nouvelle version est disponible", "Voir mes données (lecture seule)", "Nouveautés",
        "Votre version actuelle : ", "Tout", "Avancé : modifier le JSON", "Créer le brouillon", "Remplissez les détails",
        "Sélectionner", "Catégorie", "Choisir une catégorie existante", "Choisir l'unité", "Paiement enregistré",
        "Chèque encaissé — ", "Enregistrer aussi le paiement correspondant à ce chèque ?", "Chèque encaissé",
        "Enregistrer le paiement", "Non, registre seulement", "Ajouter une règle croisée", "Facteur (1 premier = ? second)",
        "De l'unité", "Règle invalide : choisissez deux unités différentes et un facteur supérieur à 0", "Aucune règle croisée",
        "Règles inter-unités", "À l'unité", "Supprimer", "Groupe", "Choisir un groupe existant", "Mettre en attente",
        "Aucune facture en attente", "Reprendre", "Facture mise en attente", "Factures en attente", "Articles : ",
        "Compte de paiement", "Convertir en facture d'achat", "Converti en facture d'achat", "Nouvelle commande d'achat",
        "N° de commande ", "Aucune commande d'achat", "Fermée", "Ouverte", "Commandes d'achat", "Rechercher",
        "Documents", "Rechercher un client, un article ou un document", "Articles", "Aucun résultat", "Clients",
        "Heure", "Tarifs de coût par sac", "Remise %", "Aucun article pour l'instant", "Aucun contact pour l'instant",
        "Expiré", "Expire dans 30 jours", "Alerte d'expiration", "Adresse", "Catégorie", "Ville", "Code",
        "Direction (recevoir/donner)", "Groupe", "Seuil de stock bas", "Nom", "Solde initial", "Stock initial",

        "Téléphone", "Prix (par paquet)", "Prix d'achat", "Prix de vente", "Qté gratuite",
        "Lignes erronées", "Clients", "Importer maintenant", "Importé :", "Aucune donnée dans le fichier",
        "Ajoutez contacts et articles en masse depuis Excel/CSV. Colonnes mappées et prévisualisées avant import.",
        "Mapper les colonnes",
        "Choisissez la bonne colonne pour chaque champ. Une suggestion est déjà définie.",
        "Matières premières", "— Aucune —", "Choisir le fichier CSV",
        "Politique de doublons", "Ignorer les doublons", "Mettre à jour les doublons", "Aperçu",
        "Produits", "Lignes", "Ignorés", "Fournisseurs", "Import CSV (contacts/articles)", "Valides",
        "Nombre", "Modifier la ligne", "Ouvrir la liste des articles", "Converti", "Ouvert", "Actions rapides",
        "Rappeler tous les débiteurs", "Liste de rappels terminée", "Aucun débiteur", "Ignorer",
        "Seuil en jours (surbrillance uniquement)", "Message de rappel (modèle)",
        "Écrivez votre message — {name} nom, {amount} montant, {company} votre entreprise. Vide = message standard.",
        "Paramètres de rappel de paiement", "Zone de danger", "Réinitialisation complète",
        "Entreprise et licence", "Changement d'entreprise, licence, marque", "Général",
        "Profil, langue, date, rappels", "Modules", "Désactivez les sections inutilisées",
        "Contacts et articles", "Produits, matières premières, coûts",
        "Impression et thème", "Thème de facture, imprimante, préfixes",
        "Sécurité et équipe", "Codes et profils d'équipe", "Transactions",
        "Règles de facture, conditions, transport, champs", "Ajouter la signature", "Changer la signature",
        "Retirer la signature", "Image de signature", "Statut", "4 : Bande fine", "5 : Ligné",
        "6 : Deux tons", "Sans groupe", "Ajouter une adresse", "Nom de l'adresse (ex. Maison / Boutique)",
        "Adresse complète", "Adresses", "Sauvegarde automatique terminée",
        "Échec de la sauvegarde auto : ", "Le dernier essai a échoué : ",
        "Dernière sauvegarde auto : ", "Aucune sauvegarde auto pour l'instant",
        "Aucun dossier — sauvegarde auto désactivée", "Choisir le dossier de sauvegarde auto",
        "Sauvegarde automatique", "Marque", "Choisir une marque existante", "Adresse par défaut",
        "Ajouter une écriture de prêt", "Solde : ", "Aucune écriture de prêt",
        "Vue journal des comptes de prêt", "Prêts", "Solde total des prêts : ",
        "Créer la commande", "Aucune adresse supplémentaire", "Définir le prix"
        };
    }


    /**
     * A new array is built from the literal on every call, so a caller changing one element does
     * not affect the next call's result. Entries carry no keys, so each text is identified only by
     * its position in the literal, and inserting or removing an element moves every later entry.
     * Duplicates such as "解锁", "删除" and "批发价" appear more than once, so the array cannot be
     * treated as a set. Fragments with leading or trailing spaces or " • " are pieces meant to be
     * joined with values, and the reminder template holds the {name}, {amount} and {company}
     * placeholders.
     */
    private static String[] makeZ() { return new String[]{"单位/袋","已制作的单位/袋"," 单位 • 生产成本: ","未知","解锁","解锁","先用密码解锁","未保存的更改","异常支出","截至此日期","根据账单费率更新销售价"," • 使用单位: ","使用单位","使用单位: ","使用单位: 生产中将以哪种单位写数量? 对于化学品等，请选择克","使用单位: kg"," • 今日已使用 ","有效行数: ", " • 价值 ","验证借方 = 贷方","版本 ",") — 查看所有订单 ←",") — 查看所有往来单位 ←","查看已创建的账单","查看已创建的账单 — 编号 ","查看完整账户","查看库存","离开未保存的表单时发出警告"," 未在您的列表中找到 — 必须先创建它才能记录。"," • 损耗: ",", 损耗 ","损耗","损耗分析","损耗 (袋)","已吸收的损耗成本: ","损耗百分比: "," 损耗/拒收袋 × 每袋成本) — 此成本已包含在好袋的价格中","网站","周卡 — ","周详情","重量","重量 (原材料kg)","欢迎","WhatsApp号码","开启后，批次编号和到期字段将出现在此原材料的采购行中，批次将显示在“按批次库存”列表中。","开启后，此商品的生产批次将出现在“按批次库存”列表中。这只是一个参考列表 — 它不会更改成本/库存会计。","哪条记录何时被创建、更改或删除 — 附证明","白标模式 — 您自己的品牌"," • 批发 ","批发价","批发价","批发价 — ","批发价 (可选)","谁的余额有多旧 — 附收款优先级","提款: ","未找到工人","工人、周卡、付款","工作日: ","写新订单","写下代码 (如 890123456789)","写下商品名称或从下方选择","写下名称并输入数量和费率","写下新费率 (不想更改的留空) — 影响根据每个产品当前的配方 (配方) 计算。建议价格仅为建议；不会自动应用。","写下往来单位名称","写下原材料/商品名称或从下方选择","写下原材料名称或从下方选择","写一次您的详情 — 这些详情将出现在每张账单 (发票) 的顶部和应用的首屏上。以后可随时从设置中更改。","写下您自己的单位","写下您自己的单位…","写下您自己的单位","密码错误","密码错误 — 请再试一次","年度损益 (摘要)","是","是，删除所有内容","是，保存","您应收取","您更改了此表单但未保存。不保存返回?","您的姓名","您的姓名 (业主)","每个单据编号前您的词 — 留空则为纯数字。","添加额外单位","添加自定义单位","分配单位","基本单位","单位已应用","应用到全部","此商品有历史记录——旧行不会改变","正常","预览——应用前","问题","类别","更改商品单位","选择单位",
"1 个第二单位 = 多少个基本单位？","自定义单位","单位名称","暂无自定义单位","符号","删除","显示单位","换算必须为正数","单位设置有问题","基本单位无效","某些单位无法换算到基本单位","额外包装单位","系数","参考单位数量","单位变更历史","商品单位","一担 = 多少公斤（空 = 未设置）","注意：系统不做任何假设——只有在此输入公斤后担才会换算。","允许（旧方式）","阻止","库存将变为负数——无法保存账单","负库存政策","警告后继续","某些商品库存将变为负数。仍要保存吗？","无","每单位价格","默认采购单位","进价","数量小数位","相对于","默认销售单位","售价","保存单位","单位已保存","搜索单位","第二单位","选择商品","单位设置","单位","以基本单位查看","以显示单位查看","批发价","此更新为强制更新。更新后即可开始新录入——您的所有现有数据都安全无虞，可随时查看。","警告：此版本即将停用。剩余天数：","稍后","新版本：","立即更新","无法打开链接——请在浏览器中打开 downloads.example/download 进行更新","旧版本：新录入已暂停——请先更新应用。您的数据是安全的。","应用更新","有新版本可用","查看我的数据（只读）","更新内容","您当前的版本：","全部","高级：编辑 JSON","创建草稿","填写详情","选择","类别","选择已有类别","选择单位","付款已登记","支票已承兑 — ","是否同时登记这张支票的付款？","支票已承兑","登记付款","否，仅登记","添加跨单位规则","系数（1个前者 = ?个后者）","从单位","规则无效：请选择两个不同单位且系数大于0","暂无跨单位规则","跨单位规则","到单位",
"删除","分组","选择已有分组","挂单","没有挂单","恢复","已挂单","已挂单据","数量： ","付款账户","转为采购单","已转为采购单","新建采购订单","订单号 ","暂无采购订单","已结","未结","采购订单","搜索","单据","搜索客户、商品或单据","商品","无结果",
"往来方","时间","每袋成本费率","折扣 %","暂无商品","暂无往来方","已过期","30天内到期","到期提醒","地址","类别","城市","编码","方向（应收/应付）","分组","低库存警戒","名称","期初余额","期初库存","电话","价格（每包）",
"进价","售价","免费数量","错误行","客户","立即导入","已导入：",
"文件中没有数据","从 Excel/CSV 文件批量添加往来方和商品。导入前先映射列并预览。","映射列",
"为每个字段选择正确的文件列。已自动猜测。","原材料","— 无 —",
"选择 CSV 文件","重复策略","跳过重复","更新重复",
"预览","产品","行数","已跳过","供应商","CSV导入（往来方/商品）",
"有效","数量","编辑行","打开商品列表","已转账单","未结",
"快速操作","提醒所有欠款方","提醒名单完成","没有欠款方","跳过",
"到期天数阈值（仅高亮）","提醒消息（模板）","填写消息 — {name} 名称，{amount} 金额，{company} 您的公司。留空则使用标准消息。","付款提醒设置","危险区域","完全重置","公司与许可证","切换公司、许可证、品牌","通用","资料、语言、日期、提醒","模块","关闭不使用的部分","往来方与商品","产品、原材料、成本项目","打印与主题","发票主题、打印机、单据前缀","安全与团队","密码与团队资料","交易","账单规则、条款、运输、自定义字段","添加签名","更换签名","删除签名","签名图片","状态","4：细条幅","5：线条","6：双色",
"未分组","添加地址","地址名称（如 家 / 店铺）","完整地址","地址","自动备份完成","自动备份失败： ","上次尝试失败： ","上次自动备份： ","尚无自动备份","未选择文件夹 — 自动备份已关闭","选择自动备份文件夹","自动备份","品牌","选择已有品牌","默认地址","添加贷款分录","余额： ","暂无贷款分录","贷款账户日记账视图","贷款","贷款总余额： ","创建采购订单","暂无其他地址","设置价格" };
    }

    // Urdu text, the base column: one entry for each key in K, in the same order.
    private static String[] makeU() { return new String[]{
        "یونٹ/بیگ",
        "بنائے گئے یونٹ/بیگ",
        " یونٹ • پیداواری لاگت: ",
        "نامعلوم",
        "کھولیں",
        "کھولیں",
        "پہلے پاس کوڈ سے کھولیں",
        "غیر محفوظ تبدیلیاں",
        "غیر معمولی اخراجات",
        "اس تاریخ تک",
        "بل کے ریٹ سے فروخت قیمت اپڈیٹ کریں",
        " • استعمال کی اکائی: ",
        "استعمال کی اکائی",
        "استعمال کی اکائی: ",
        "استعمال کی اکائی: پیداوار میں مقدار کس اکائی میں لکھی جائے گی؟ کیمیکل وغیرہ کے لیے گرام چنیں",
        "استعمال کی اکائی: کلو",
        " • آج استعمال ہوا ",
        "درست قطاریں: ",
        " • مالیت ",
        "تصدیق کہ ڈیبٹ = کریڈٹ",
        "ورژن ",
        ") — تمام آرڈر دیکھیں ←",
        ") — تمام پارٹیاں دیکھیں ←",
        "بنا ہوا بل دیکھیں",
        "بنا ہوا بل دیکھیں — نمبر ",
        "پورا کھاتہ دیکھیں",
        "اسٹاک دیکھیں",
        "غیر محفوظ فارم چھوڑتے وقت خبردار کریں",
        " آپ کی فہرست میں نہیں ملا — اندراج سے پہلے اسے بنانا ضروری ہے۔",
        " • ضیاع: ",
        "، ضیاع ",
        "ضیاع",
        "ضیاع کا تجزیہ",
        "ضیاع (بیگ)",
        "جذب شدہ ضیاع لاگت: ",
        "ضیاع فیصد: ",
        " ضائع/مسترد بیگ × فی بیگ لاگت) — یہ لاگت اچھے بیگوں کی قیمت میں پہلے ہی شامل ہے",
        "ویب سائٹ",
        "ہفتہ وار کارڈ — ",
        "ہفتے کی تفصیل",
        "وزن",
        "وزن (خام مال کلو)",
        "خوش آمدید",
        "واٹس ایپ نمبر",
        "آن ہونے پر اس خام مال کی خریداری لائنوں میں بیچ نمبر اور میعاد کے خانے آئیں گے اور لاٹ \"بیچ وار اسٹاک\" فہرست میں دکھے گا۔",
        "آن ہونے پر اس آئٹم کے پیداواری بیچ \"بیچ وار اسٹاک\" فہرست میں آئیں گے۔ یہ صرف حوالہ جاتی فہرست ہے — اس سے لاگت/اسٹاک کا حساب نہیں بدلتا۔",
        "کون سا ریکارڈ کب بنا، بدلا یا حذف ہوا — ثبوت کے ساتھ",
        "وائٹ لیبل موڈ — آپ کی اپنی برانڈنگ",
        " • تھوک ",
        "تھوک قیمت",
        "تھوک قیمت",
        "تھوک قیمت — ",
        "تھوک قیمت (اختیاری)",
        "کس کا بیلنس کتنا پرانا ہے — وصولی کی ترجیح کے ساتھ",
        "نکلوائی: ",
        "کاریگر نہیں ملا",
        "کاریگر، ہفتہ وار کارڈ، ادائیگیاں",
        "کام کے دن: ",
        "نیا آرڈر لکھیں",
        "کوڈ لکھیں (مثلاً 890123456789)",
        "آئٹم کا نام لکھیں یا نیچے سے چنیں",
        "نام لکھیں اور مقدار و ریٹ درج کریں",
        "نئے ریٹ لکھیں (جو نہ بدلنا ہو وہ خالی چھوڑیں) — اثر ہر پروڈکٹ کی موجودہ ترکیب (فارمولیشن) سے نکالا جاتا ہے۔ تجویز کردہ قیمت صرف تجویز ہے؛ خود بخود لاگو نہیں ہوتی۔",
        "پارٹی کا نام لکھیں",
        "خام مال/آئٹم کا نام لکھیں یا نیچے سے چنیں",
        "خام مال کا نام لکھیں یا نیچے سے چنیں",
        "اپنی تفصیل ایک بار لکھیں — یہ ہر بل (انوائس) کے اوپر اور ایپ کی پہلی اسکرین پر آئے گی۔ بعد میں سیٹ اپ سے کبھی بھی بدل سکتے ہیں۔",
        "اپنی اکائی لکھیں",
        "اپنی اکائی لکھیں…",
        "اپنی اکائی لکھیں",
        "غلط پاس کوڈ",
        "غلط پاس کوڈ — دوبارہ کوشش کریں",
        "سال کا نفع و نقصان (خلاصہ)",
        "ہاں",
        "ہاں، سب کچھ مٹا دیں",
        "ہاں، محفوظ کریں",
        "آپ نے لینا ہے",
        "آپ نے یہ فارم بدلا مگر محفوظ نہیں کیا۔ محفوظ کیے بغیر واپس جائیں؟",
        "آپ کا نام",
        "آپ کا نام (مالک)",
        "ہر دستاویز نمبر سے پہلے آپ کا لفظ — سادہ نمبروں کے لیے خالی چھوڑیں۔",
        "اضافی اکائی شامل کریں",
        "نئی اپنی اکائی شامل کریں",
        "اکائیاں مقرر کریں",
        "بنیادی اکائی",
        "اکائیاں لاگو ہو گئیں",
        "سب پر لاگو کریں",
        "اس آئٹم کا پرانا ریکارڈ موجود ہے — پرانی لائنیں نہیں بدلیں گی",
        "ٹھیک ہے",
        "پیش منظر — لاگو کرنے سے پہلے",
        "مسائل",
        "زمرہ",
        "آئٹم کی اکائی بدلیں",
        "اکائی چنیں",
        "1 ثانوی اکائی = کتنی بنیادی اکائیاں؟",
        "اپنی اکائیاں",
        "اکائی کا نام",
        "ابھی کوئی اپنی اکائی نہیں",
        "علامت (مثلاً ڈرم)",
        "حذف کریں",
        "دکھانے کی اکائی",
        "تبدیلی کی شرح مثبت عدد ہونی چاہیے",
        "اکائیوں کی ترتیب میں مسئلہ ہے",
        "بنیادی اکائی درست نہیں",
        "کچھ اکائیاں بنیادی اکائی تک نہیں پہنچتیں — تبدیلی کی شرح درست کریں",
        "اضافی پیکنگ اکائیاں",
        "ضرب عدد",
        "حوالہ اکائی میں مقدار (مثلاً 1 یونٹ = کتنے کلو)",
        "اکائی تبدیلی کی تاریخ",
        "آئٹم کی اکائیاں",
        "ایک من = کتنے کلو (خالی = مقرر نہیں)",
        "نوٹ: سسٹم کچھ فرض نہیں کرتا — من صرف تب بدلتا ہے جب آپ یہاں کلو درج کریں۔",
        "اجازت دیں (پرانا طریقہ)",
        "روکیں",
        "اسٹاک منفی ہو جائے گا — منفی اسٹاک پالیسی کے تحت بل محفوظ نہیں ہو سکتا",
        "منفی اسٹاک پالیسی",
        "خبردار کریں، پھر جاری رکھیں",
        "کچھ آئٹمز کا اسٹاک منفی ہو جائے گا۔ پھر بھی محفوظ کریں؟",
        "کوئی نہیں",
        "فی اکائی قیمتیں",
        "پہلے سے طے خرید اکائی",
        "خرید قیمت",
        "مقدار کے اعشاریے",
        "کس کے لحاظ سے",
        "پہلے سے طے فروخت اکائی",
        "فروخت قیمت",
        "اکائیاں محفوظ کریں",
        "اکائیاں محفوظ ہو گئیں",
        "اکائی تلاش کریں",
        "ثانوی اکائی",
        "آئٹمز چنیں",
        "اکائی کی ترتیبات",
        "اکائیاں",
        "بنیادی اکائیوں میں دیکھیں",
        "دکھانے کی اکائیوں میں دیکھیں",
        "تھوک قیمت",
        "یہ اپڈیٹ ضروری ہے۔ نئے اندراج شروع کرنے کے لیے اپڈیٹ کریں — آپ کا سارا موجودہ ڈیٹا محفوظ ہے اور آپ اسے دیکھ سکتے ہیں۔",
        "خبردار: یہ ورژن جلد کام کرنا بند کر دے گا۔ باقی دن: ",
        "بعد میں",
        "نیا ورژن: ",
        "ابھی اپڈیٹ کریں",
        "لنک نہیں کھل سکا — اپڈیٹ کے لیے اپنے براؤزر میں app-updates.example/download کھولیں",
        "پرانا ورژن: نئے اندراج رکے ہوئے ہیں — پہلے ایپ اپڈیٹ کریں۔ آپ کا ڈیٹا محفوظ ہے۔",
        "ایپ اپڈیٹ",
        "نیا ورژن دستیاب ہے",
        "میرا ڈیٹا دیکھیں (صرف پڑھنے کے لیے)",
        "نیا کیا ہے",
        "آپ کا موجودہ ورژن: ",
        "سب",
        "ایڈوانس: JSON میں ترمیم",
        "مسودہ بنائیں",
        "تفصیل بھریں",
        "چنیں",
        "زمرہ",
        "موجودہ زمرہ چنیں",
        "اکائی چنیں",
        "ادائیگی درج ہو گئی",
        "چیک کلیئر ہو گیا — ",
        "اس چیک کی متعلقہ ادائیگی بھی درج کریں؟",
        "چیک کلیئر",
        "ادائیگی درج کریں",
        "نہیں، صرف رجسٹر",
        "کراس اصول شامل کریں",
        "ضرب عدد (1 پہلی = ? دوسری)",
        "کس اکائی سے",
        "غلط اصول: دو مختلف اکائیاں اور 0 سے بڑا ضرب عدد چنیں",
        "ابھی کوئی کراس اصول نہیں",
        "کراس اکائی اصول",
        "کس اکائی تک",
        "حذف کریں",
        "گروپ",
        "موجودہ گروپ چنیں",
        "بل روکیں",
        "کوئی روکا ہوا بل نہیں",
        "دوبارہ شروع کریں",
        "بل روک لیا گیا",
        "روکے ہوئے بل",
        "آئٹمز: ",
        "ادائیگی کا کھاتہ",
        "خرید بل میں بدلیں",
        "خرید بل میں بدل دیا گیا",
        "نیا خرید آرڈر",
        "PO نمبر ",
        "ابھی کوئی خرید آرڈر نہیں",
        "بند",
        "کھلا",
        "خرید آرڈر",
        "تلاش",
        "دستاویزات",
        "پارٹی، آئٹم یا دستاویز تلاش کریں",
        "آئٹمز",
        "کچھ نہیں ملا",
        "پارٹیاں",
        "وقت",
        "فی بیگ لاگت ریٹ",
        "رعایت %",
        "ابھی کوئی آئٹم نہیں",
        "ابھی کوئی پارٹی نہیں",
        "میعاد ختم",
        "30 دن میں میعاد ختم",
        "میعاد کی اطلاع",
        "پتہ",
        "زمرہ",
        "شہر",
        "کوڈ",
        "سمت (لینا/دینا)",
        "گروپ",
        "کم اسٹاک کی حد",
        "نام",
        "ابتدائی بیلنس",
        "ابتدائی اسٹاک",
        "فون",
        "قیمت (فی پیک)",
        "خرید قیمت",
        "فروخت قیمت",
        "مفت مقدار",
        "خراب قطاریں",
        "گاہک",
        "ابھی درآمد کریں",
        "درآمد شدہ:",
        "فائل میں کوئی ڈیٹا نہیں ملا",
        "Excel/CSV فائل سے پارٹیاں اور آئٹمز اکٹھے شامل کریں۔ درآمد سے پہلے کالم ملائے اور دکھائے جاتے ہیں۔",
        "کالم ملائیں",
        "ہر خانے کے لیے فائل کا صحیح کالم چنیں۔ بہترین اندازہ پہلے سے لگا ہوا ہے۔",
        "خام مال",
        "— کوئی نہیں —",
        "CSV فائل چنیں",
        "دہرے اندراج کی پالیسی",
        "دہرے چھوڑ دیں",
        "دہرے اپڈیٹ کریں",
        "پیش منظر",
        "پروڈکٹس",
        "قطاریں",
        "چھوڑے گئے",
        "سپلائرز",
        "CSV درآمد (پارٹیاں / آئٹمز)",
        "درست",
        "تعداد",
        "لائن میں ترمیم",
        "آئٹمز کی فہرست کھولیں",
        "تبدیل شدہ",
        "کھلا",
        "فوری کام",
        "تمام واجب الادا کو یاد دلائیں",
        "یاد دہانی فہرست مکمل",
        "کوئی واجب الادا پارٹی نہیں",
        "چھوڑیں",
        "واجب الادا حد کے دن (صرف نمایاں کرنے کے لیے)",
        "یاد دہانی پیغام (سانچہ)",
        "اپنا پیغام لکھیں — {name} پارٹی کا نام، {amount} رقم، {company} آپ کی کمپنی۔ معیاری پیغام کے لیے خالی چھوڑیں۔",
        "ادائیگی یاد دہانی کی ترتیبات",
        "خطرناک حصہ",
        "مکمل ری سیٹ",
        "فرم اور لائسنس",
        "فرم بدلیں، لائسنس، برانڈنگ",
        "عمومی",
        "پروفائل، زبان، تاریخ، یاد دہانیاں",
        "ماڈیول",
        "جو حصے استعمال نہیں کرتے انہیں بند کریں",
        "پارٹی اور آئٹمز",
        "پروڈکٹس، خام مال، لاگت کی مدیں",
        "پرنٹ اور تھیم",
        "انوائس تھیم، پرنٹر، دستاویز سابقے",
        "حفاظت اور ٹیم",
        "پاس کوڈ اور ٹیم پروفائل",
        "لین دین",
        "بل کے اصول، شرائط، ٹرانسپورٹ، اضافی خانے",
        "دستخط شامل کریں",
        "دستخط بدلیں",
        "دستخط ہٹائیں",
        "دستخط کی تصویر",
        "حیثیت",
        "4: پتلی پٹی",
        "5: لکیر دار",
        "6: دو رنگی",
        "بغیر گروپ",
        "پتہ شامل کریں",
        "پتے کا عنوان (مثلاً گھر / دکان)",
        "مکمل پتہ",
        "پتے",
        "خودکار بیک اپ مکمل ہو گیا",
        "خودکار بیک اپ ناکام: ",
        "آخری کوشش ناکام: ",
        "آخری خودکار بیک اپ: ",
        "ابھی کوئی خودکار بیک اپ نہیں",
        "کوئی فولڈر نہیں چنا — خودکار بیک اپ بند ہے",
        "خودکار بیک اپ فولڈر چنیں",
        "خودکار بیک اپ",
        "برانڈ",
        "موجودہ برانڈ چنیں",
        "پہلے سے طے پتہ",
        "قرض اندراج شامل کریں",
        "بیلنس: ",
        "ابھی کوئی قرض اندراج نہیں",
        "قرض کھاتوں کا جرنل منظر",
        "قرضے",
        "کل قرض بیلنس: ",
        "PO بنائیں",
        "ابھی کوئی اضافی پتہ نہیں",
        "قیمت مقرر کریں",
    }; }

    // Arabic carries the English text for now. E is assigned before A, so it is filled here.
    private static String[] makeA() {
        return E.clone();
    }
}
