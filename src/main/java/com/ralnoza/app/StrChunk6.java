/*
 * Builds, once at class initialization, eight parallel string tables: one of dotted message keys
 * and seven of display labels for those keys. The keys fall under an "hs." group for hospital
 * screens, such as patients, billing, wards and status names, and an "ip." group for invoice print
 * settings. Each static field calls its own private factory exactly once, and no factory reads
 * another field, so the arrays share no state beyond position. A label is found by taking a key's
 * index in K and reading that same index in the chosen language array.
 */
package com.ralnoza.app;

// keys + label arrays, rows in order
final class StrChunk6 {
    /**
     * Dotted keys whose sub-parts name a variant of a parent entry, as in hs.gender,
     * hs.gender.female and hs.gender.male, or hs.status.paid and hs.status.in_consult. Position is
     * the only link to a label. For example, K[4] is "hs.gender.female", and index 4 gives
     * "Female" in E, "عورت" in U, "أنثى" in A and "女" in Z. Static fields initialize in
     * declaration order, so if a factory is ever changed to read another of these fields, that
     * field must be declared above it or the factory will see null.
     */
    static final String[] K = makeKeys();
    /**
     * Urdu labels, read by the same index as K. Right-to-left text is stored in logical order, and
     * display direction is left to the code that renders it. Several entries mix scripts and keep
     * Latin acronyms such as LOINC, MRN, PMDC and OT inside Urdu wording. The discount-limit,
     * price and salary entries also state the currency in Urdu, so the amount unit is part of the
     * label text, not something added at format time.
     */
    static final String[] U = makeUrduLabels();
    /**
     * English labels, read by the same index as K. Many of these strings appear word for word in
     * the Hindi, Arabic, Spanish, French and Chinese arrays, so an edit here does not change those
     * entries. Entries such as "Extra lines (label:Rs amount:included/extra)" and "Implants
     * (name:serial, one per line)" spell out an input format only as display text; nothing in this
     * class parses or enforces that format.
     */
    static final String[] E = makeEnglishLabels();
    /**
     * Hindi labels in Devanagari, read by the same index as K. A number of positions hold the
     * English wording unchanged, for example index 1 "Frequency" and index 7 "Generic name".
     * Distinct keys can share one label, as hs.invoice and hs.invoices both give "चालान". Lookup
     * stays unambiguous only in the direction from key to label.
     */
    static final String[] H = makeHindiLabels();
    /**
     * Arabic labels, read by the same index as K and stored in logical right-to-left order. As in
     * the Hindi array, many positions carry the English strings, such as "Lab Orders" and "Test
     * Library", so every index still yields readable text. A few Arabic words serve more than one
     * key, for example "آخر" for hs.gender.other and hs.ptype.other.
     */
    static final String[] A = makeArabicLabels();
    /**
     * Spanish labels, read by the same index as K. English text remains at many positions, among
     * them "Frequency", "Lab Orders" and the hs.roleConfirmQ prompt. Several status keys keep
     * their own distinct Spanish words, for example hs.status.reversed "Revertido" and
     * hs.status.void "Anulada". Code that compares labels rather than keys must not assume that
     * this distinctness carries over to other languages.
     */
    static final String[] S = makeSpanishLabels();
    /**
     * French labels, read by the same index as K. "Annulé" serves hs.status.cancelled,
     * hs.status.reversed and hs.status.void alike, and "Terminé" serves both hs.status.completed
     * and hs.status.done. A French label therefore cannot be turned back into a single status key;
     * anything that needs the status must hold the key itself.
     */
    static final String[] F = makeFrenchLabels();
    /**
     * Chinese labels, read by the same index as K. Full-width punctuation is used in some entries,
     * such as "名称（英文）" and "体重（公斤）", while English strings fill several positions unchanged.
     * Duplicate labels occur, for example "号码" for both hs.token and hs.tokens and "服务" for
     * hs.service and hs.services, so these labels are display-only and are not usable as
     * identifiers.
     */
    static final String[] Z = makeChineseLabels();

    /**
     * Returns a fresh array on each call, but only the K initializer calls it, so one instance
     * exists for the life of the class. Every other factory in this class is read against this
     * order: the fifth literal here, "hs.gender.female", pairs with the fifth literal of each
     * label factory. Adding a key anywhere other than the end means adding a label at the same
     * spot in all seven label factories, or every later pairing moves by one.
     */
    private static String[] makeKeys() {
        // The five-per-line layout is only for reading; the array is the flat sequence of
        // literals, with length equal to their count. The first eight lines stay aligned across
        // the arrays, so K[35..39] is "hs.method.bank", "hs.method.card", "hs.method.cash",
        // "hs.method.mobile" and "hs.minStock", and E[35..39] is "Bank", "Card", "Cash", "Mobile"
        // and "Minimum stock". The final line holds the ip.* keys for print settings such as
        // sizes, orientation and signature text.
        return new String[] {
            "hs.freeVisits","hs.frequency","hs.from","hs.gender","hs.gender.female",
            "hs.gender.male","hs.gender.other","hs.generic","hs.gross","hs.guarantee",
            "hs.guardian","hs.guardianPhone","hs.history","hs.hospitalName","hs.hospitalShare",
            "hs.implants","hs.investigations","hs.invoice","hs.invoices","hs.issueToken",
            "hs.lab","hs.lab.sub","hs.labOrders","hs.labPending","hs.labTests",
            "hs.limit.admin","hs.limit.cashier","hs.lines","hs.loinc","hs.manualLabel",
            "hs.medName","hs.medications","hs.menu","hs.menu.sub","hs.method",
            "hs.method.bank","hs.method.card","hs.method.cash","hs.method.mobile","hs.minStock",
            "hs.movements","hs.name","hs.nameEn","hs.net","hs.newDoctor",
            "hs.newLabOrder","hs.newPatient","hs.newPrescription","hs.newService","hs.noContract",
            "hs.none","hs.noteText","hs.notes","hs.nursingNote","hs.opNote",
            "hs.opdTime","hs.openInvoice","hs.ot","hs.ot.sub","hs.otCases",
            "hs.otLines","hs.ownRequest","hs.packageRs","hs.paid","hs.paidInPeriod",
            "hs.panel","hs.patient","hs.patients","hs.patients.sub","hs.pay",
            "hs.payDoctor","hs.payments","hs.pendingAmount","hs.pendingApprovals","hs.perConsult",
            "hs.period.month","hs.period.session","hs.pharmacy","hs.pharmacy.sub","hs.phone",
            "hs.pmdcNo","hs.possibleDuplicate","hs.prescriptions","hs.presenting","hs.previousBalance",
            "hs.price","hs.priceRs","hs.procedure","hs.ptype.consultant","hs.ptype.dentist",
            "hs.ptype.doctor","hs.ptype.other","hs.ptype.surgeon","hs.pulse","hs.purchase",
            "hs.qty","hs.qualification","hs.queue","hs.queue.sub","hs.radiology",
            "hs.rate","hs.reason","hs.reason.billing_error","hs.reason.charity","hs.reason.correction",
            "hs.reason.duplicate_entry","hs.reason.emergency","hs.reason.other","hs.reason.patient_request","hs.reason.staff",
            "hs.receipt","hs.receipts","hs.receive","hs.receivedBy","hs.reconcile",
            "hs.refHigh","hs.refLow","hs.refund","hs.regNo","hs.registered",
            "hs.reject","hs.rejectReason","hs.relation","hs.release","hs.removeLine",
            "hs.rent","hs.rentDue","hs.rentPeriod","hs.requestDiscount","hs.requestRefund",
            "hs.requestedBy","hs.resultText","hs.resultValue","hs.returnDispense","hs.reverse",
            "hs.role","hs.role.admin","hs.role.auditor","hs.role.cashier","hs.role.doctor",
            "hs.role.owner","hs.role.reception","hs.roleConfirmQ","hs.roleConfirmYes","hs.roleWarn",
            "hs.room","hs.roomDays","hs.round","hs.roundChargeRs","hs.salary",
            "hs.salaryDue","hs.salePriceRs","hs.saved","hs.scheduleOT","hs.search",
            "hs.searchPatient","hs.selectBed","hs.selectDoctor","hs.selectMed","hs.selectPatient",
            "hs.selectTest","hs.selectWard","hs.sequenceGaps","hs.service","hs.services",
            "hs.setBedStatus","hs.setPrice","hs.settings","hs.settings.sub","hs.settled",
            "hs.setup","hs.setup.needed","hs.shareBase","hs.sharePct","hs.shareTitle",
            "hs.signRx","hs.specialty","hs.specimenType","hs.startProcess","hs.startVisit",
            "hs.statement","hs.statement.sub","hs.status","hs.status.active","hs.status.approved",
            "hs.status.arrived","hs.status.booked","hs.status.cancelled","hs.status.completed","hs.status.done",
            "hs.status.draft","hs.status.finalized","hs.status.in_consult","hs.status.inactive","hs.status.no_show",
            "hs.status.open","hs.status.paid","hs.status.partial","hs.status.pending","hs.status.posted",
            "hs.status.rejected","hs.status.reversed","hs.status.void","hs.status.waiting","hs.stockOnHand",
            "hs.stockValue","hs.strength","hs.supplier","hs.surgeon","hs.svc.consultation",
            "hs.svc.lab","hs.svc.other","hs.svc.pathology","hs.svc.pharmacy","hs.svc.procedure",
            "hs.svc.radiology","hs.svc.room","hs.tariffRs","hs.tempF","hs.testCode",
            "hs.testName","hs.theatre","hs.time","hs.title","hs.to",
            "hs.token","hs.tokens","hs.totalGaps","hs.transferBed","hs.treatment",
            "hs.trialBalance","hs.type","hs.unitCostRs","hs.unitLbl","hs.verify",
            "hs.viewStatement","hs.visit.emergency","hs.visit.follow_up","hs.visit.opd","hs.visitType",
            "hs.visitWord","hs.visits","hs.vitals","hs.waiting","hs.ward",
            "hs.ward.sub","hs.wardName","hs.wards","hs.weightKg","ip.address",
            "ip.avail.points","ip.balance","ip.change.theme","ip.col.disc","ip.col.num",
            "ip.col.rate","ip.col.unit","ip.company.info","ip.company.name","ip.curr.balance",
            "ip.decimal","ip.deliv.by","ip.delivered.by","ip.duplicate","ip.earned.points",
            "ip.email","ip.footer","ip.grouping","ip.landscape","ip.logo",
            "ip.make.default","ip.min.rows","ip.name.size","ip.orientation","ip.orig.dup",
            "ip.original","ip.page.size","ip.party.balance","ip.pay.mode","ip.phone",
            "ip.portrait","ip.prev.balance","ip.print.desc","ip.received","ip.received.by",
            "ip.recv.by","ip.regular","ip.repeat.header","ip.sign.custom","ip.sign.text",
            "ip.size.large","ip.size.medium","ip.size.small","ip.size.xlarge","ip.table.custom",
            "ip.tax.details","ip.terms","ip.terms.hint","ip.text.size","ip.themes"
        };
    }

    /**
     * Called only by the U initializer. Its literals must follow the K order exactly. Later lines
     * do not keep five items each, for instance the role labels run seven to a line, so counting
     * lines is not a reliable way to find an index; count literals instead. The currency word
     * inside the parentheses is fixed text, so switching currencies means editing these strings.
     */
    private static String[] makeUrduLabels() {
        return new String[] {
            "مفت وزٹس","تکرار","از تاریخ","جنس","عورت",
            "مرد","دیگر","عام نام","مجموعی","کم از کم گارنٹی",
            "سرپرست","سرپرست کا فون","ہسٹری","ہسپتال کا نام","ہسپتال کا حصہ",
            "امپلانٹس (نام:سیریل، ہر سطر ایک)","تحقیقات / ٹیسٹ","انوائس","انوائسز","ٹوکن دیں",
            "لیب و ریڈیالوجی","ٹیسٹ، نمونے، رزلٹ، بل","لیب آرڈرز","لیب زیرِ التوا","ٹیسٹ لائبریری",
            "رعایت حد — ایڈمن (روپے)","رعایت حد — کیشیئر (روپے)","لائنیں","LOINC کوڈ","دستی لائن (نام)",
            "دوا کا نام","ادویات","مینیو","مریض، ڈاکٹر، بلنگ اور حصہ داری","طریقہ",
            "بینک","کارڈ","نقد","موبائل","کم از کم اسٹاک",
            "بستر تبدیلیاں","نام","نام (انگریزی)","خالص","نیا ڈاکٹر",
            "نیا لیب آرڈر","نیا مریض","نیا نسخہ","نئی سروس","کوئی معاہدہ نہیں — فیس اور حصہ لاگو نہیں",
            "کچھ نہیں","نوٹ","نوٹس","نرسنگ نوٹ","آپریشن نوٹ",
            "او پی ڈی اوقات","انوائس کھولیں","آپریشن تھیٹر","شیڈول، چیک لسٹ، پیکج بل","OT کیسز",
            "اضافی لائنیں (نام:رقم روپے:شامل/اضافی)","آپ اپنی درخواست کا فیصلہ خود نہیں کر سکتے","پیکج (روپے)","ادا شدہ","اس عرصے میں ادا شدہ",
            "پینل","مریض","مریض","رجسٹریشن، MRN اور ہسٹری","ادائیگی",
            "ڈاکٹر کو ادائیگی","ادائیگیاں","زیرِ التوا رقم","زیرِ التوا منظوریاں","فی وزٹ فیس (ڈاکٹر)",
            "ماہانہ","فی سیشن","فارمیسی","ادویات، اسٹاک، نسخے، ڈسپنس","فون",
            "PMDC / کونسل نمبر","ممکنہ ڈپلیکیٹ","نسخے","موجودہ مسئلہ","پچھلا بقایا",
            "قیمت","قیمت (روپے)","آپریشن/طریقہ کار","کنسلٹنٹ","ڈینٹسٹ",
            "ڈاکٹر","دیگر","سرجن","نبض","خرید درج کریں",
            "تعداد","قابلیت","قطار و ٹوکن","آج کے ٹوکن اور اپوائنٹمنٹس","ریڈیالوجی",
            "شرح","وجہ","بلنگ غلطی","خیرات / زکا\u06c3","درستگی",
            "ڈپلیکیٹ اندراج","ایمرجنسی","دیگر","مریض کی درخواست","عملہ",
            "رسید","رسیدیں","وصول کریں","وصول کنندہ","مفاہمت",
            "معمول زیادہ سے زیادہ","معمول کم از کم","ریفنڈ","رجسٹریشن نمبر","رجسٹر ہو گیا",
            "مسترد کریں","مسترد کرنے کی وجہ","رشتہ","رپورٹ جاری کریں","لائن حذف",
            "کرایہ","واجب الادا کرایہ","کرایے کی مدت","رعایت کی درخواست","ریفنڈ کی درخواست",
            "درخواست دہندہ","رزلٹ / رپورٹ متن","رزلٹ کی قدر","دوا واپس لیں","رسید منسوخ کریں",
            "کردار","ایڈمن","آڈیٹر","کیشیئر","ڈاکٹر","مالک","استقبالیہ",
            "اس کردار میں زیادہ تر اندراج بند ہو جائے گا — جاری رکھیں؟","جی، جاری رکھیں",
            "اس کردار میں اندراج محدود ہے","کمرہ","دن (24 گھنٹے)","راؤنڈ شامل کریں","راؤنڈ چارج (روپے)",
            "ماہانہ تنخواہ","واجب الادا تنخواہ","فروخت قیمت (روپے)","محفوظ ہو گیا","آپریشن شیڈول کریں",
            "تلاش","نام، MRN یا فون سے تلاش","بستر منتخب کریں","ڈاکٹر منتخب کریں","دوا منتخب کریں",
            "مریض منتخب کریں","ٹیسٹ منتخب کریں","وارڈ منتخب کریں","نمبرنگ کے خلا","سروس",
            "خدمات","بستر کی حالت","قیمت مقرر کریں","ترتیبات","ہسپتال پروفائل، کردار اور حدود",
            "طے شدہ وزٹس","ہسپتال سیٹ اپ","پہلے ہسپتال کی معلومات درج کریں","حصے کی بنیاد",
            "حصہ فیصد (%)","ریکارڈ","نسخے پر دستخط","مہارت","نمونے کی قسم",
            "عمل شروع کریں","وزٹ شروع کریں","ڈاکٹر بیان","حصہ، ادائیگیاں اور قابلِ ادا رقم",
            "حالت","فعال","منظور","پہنچ گیا","بک شدہ",
            "منسوخ","مکمل","مکمل","مسودہ","حتمی",
            "مشاورت جاری","غیر فعال","غیر حاضر","کھلا","ادا شدہ",
            "جزوی ادا","زیرِ التوا","درج شدہ","مسترد","منسوخ شدہ",
            "کالعدم","انتظار میں","موجود اسٹاک","اسٹاک مالیت","طاقت",
            "سپلائر","سرجن","مشاورت","لیبارٹری","دیگر",
            "پیتھالوجی","فارمیسی","طریقہ کار","ریڈیالوجی","کمرہ / بستر",
            "روزانہ کرایہ (روپے)","درجہ حرارت °F","کوڈ","ٹیسٹ کا نام","تھیٹر",
            "وقت","ہسپتال نظام","تا تاریخ","ٹوکن","ٹوکنز",
            "کل خلا","بستر منتقل کریں","علاج","ٹرائل بیلنس","قسم",
            "فی یونٹ لاگت (روپے)","یونٹ","تصدیق کریں","بیان دیکھیں","ایمرجنسی",
            "فالو اپ","او پی ڈی","وزٹ کی قسم","وزٹ","وزٹس",
            "اہم علامات","انتظار میں","وارڈ و داخلے","بستر، داخلے، ڈپازٹ، ڈسچارج","وارڈ کا نام",
            "وارڈز","وزن (کلو)","پتہ","دستیاب پوائنٹس","بقایا رقم",
            "تھیم اور رنگ بدلیں","رعایت کالم","نمبر (#) کالم","ریٹ کالم","یونٹ کالم",
            "کمپنی معلومات / ہیڈر","کمپنی کا نام چھاپیں","موجودہ بیلنس","اعشاریے کے ساتھ رقم","ترسیل کنندہ کی تفصیل",
            "ترسیل کنندہ","ڈپلیکیٹ","حاصل پوائنٹس","ای میل","فوٹر",
            "رقم کی گروپنگ (10,000,000)","لیٹا (Landscape)","کمپنی لوگو",
            "عام پرنٹر کو ڈیفالٹ بنائیں","آئٹم ٹیبل میں کم از کم سطریں",
            "کمپنی نام کے متن کا سائز","رخ","اوریجنل/ڈپلیکیٹ چھاپیں","اوریجنل","صفحے کا سائز","پارٹی کا موجودہ بیلنس چھاپیں",
            "ادائیگی کا طریقہ","فون نمبر","کھڑا (Portrait)","پچھلا بیلنس","تفصیل (نوٹ) چھاپیں",
            "وصول شدہ رقم","وصول کنندہ","وصول کنندہ کی تفصیل","عام پرنٹر","ہر صفحے پر ہیڈر دہرائیں",
            "اپنا دستخطی متن مقرر کریں","دستخط کا متن چھاپیں","بڑا","درمیانہ","چھوٹا",
            "بہت بڑا","آئٹم ٹیبل کی ترتیب","ٹیکس کی تفصیل","شرائط و ضوابط","انوائس پر چھپنے والی شرائط یہاں لکھیں",
            "پرنٹ متن کا سائز","تھیمز"
        };
    }

    /**
     * Called only by the E initializer. Its literals follow the K order and start with "Free
     * visits" for hs.freeVisits and "Frequency" for hs.frequency. Because the other language
     * arrays reuse these exact strings where they have no own wording, a search for an English
     * phrase can match the same text in several factories at the same index.
     */
    private static String[] makeEnglishLabels() {
        // The em dash in "Discount limit — Admin" and in the no-contract and role-warning texts is
        // a literal character in the source. The source file must therefore be compiled as UTF-8,
        // or that character and the Urdu, Hindi, Arabic and Chinese text would be read wrongly.
        // The same holds for the "°F" in the temperature label.
        return new String[] {
            "Free visits","Frequency","From","Gender","Female",
            "Male","Other","Generic name","Gross","Minimum guarantee",
            "Guardian","Guardian phone","History","Hospital name","Hospital share",
            "Implants (name:serial, one per line)","Investigations","Invoice","Invoices","Issue Token",
            "Lab & Radiology","Tests, specimens, results, billing","Lab Orders","Lab Pending","Test Library",
            "Discount limit — Admin","Discount limit — Cashier","Lines","LOINC code","Manual line (label)",
            "Medication name","Medications","Menu","Patients, doctors, billing & shares","Method",
            "Bank","Card","Cash","Mobile","Minimum stock",
            "Bed movements","Name","Name (English)","Net","New Doctor",
            "New Lab Order","New Patient","New Prescription","New Service","No contract — no fee or share applies",
            "Nothing here","Note","Notes","Nursing Note","Operation note",
            "OPD timings","Open Invoice","Operation Theatre","Schedule, checklist, package billing","OT Cases",
            "Extra lines (label:Rs amount:included/extra)","You cannot decide your own request","Package (Rs)","Paid","Paid in period",
            "Panel","Patient","Patients","Registration, MRN & history","Pay",
            "Pay Doctor","Payments","Pending amount","Pending approvals","Per-consult fee (doctor)",
            "Per month","Per session","Pharmacy","Medicines, stock, prescriptions, dispensing","Phone",
            "PMDC / Council No","Possible duplicate of","Prescriptions","Presenting problem","Previous balance",
            "Price","Price (Rs)","Procedure","Consultant","Dentist",
            "Doctor","Other","Surgeon","Pulse","Record Purchase",
            "Qty","Qualification","Queue & Tokens","Today's tokens & appointments","Radiology",
            "Rate","Reason","Billing error","Charity / Zakat","Correction",
            "Duplicate entry","Emergency","Other","Patient request","Staff",
            "Receipt","Receipts","Receive","Received by","Reconcile",
            "Reference high","Reference low","Refund","Registration No","Registered",
            "Reject","Rejection reason","Relation","Release Report","Remove line",
            "Rent","Rent due","Rent period","Request Discount","Request Refund",
            "Requested by","Result / report text","Result value","Return Medicine","Reverse Receipt",
            "Role","Admin","Auditor","Cashier","Doctor",
            "Owner","Reception","Most entry will be blocked in this role — continue?","Yes, continue","Entry is restricted in this role",
            "Room","Days (24h blocks)","Add Round","Round charge (Rs)","Monthly salary",
            "Salary due","Sale price (Rs)","Saved","Schedule Operation","Search",
            "Search by name, MRN or phone","Select bed","Select doctor","Select medication","Select patient",
            "Select test","Select ward","Numbering gaps","Service","Services",
            "Bed Status","Set Price","Settings","Hospital profile, role & limits","Settled visits",
            "Hospital Setup","Enter the hospital details first","Share base","Share %","Record",
            "Sign Prescription","Specialty","Specimen type","Start Process","Start Visit",
            "Doctor Statement","Share, payments & payable","Status","Active","Approved",
            "Arrived","Booked","Cancelled","Completed","Done",
            "Draft","Finalized","In consult","Inactive","No-show",
            "Open","Paid","Partially paid","Pending","Posted",
            "Rejected","Reversed","Void","Waiting","Stock on hand",
            "Stock Value","Strength","Supplier","Surgeon","Consultation",
            "Laboratory","Other","Pathology","Pharmacy","Procedure",
            "Radiology","Room / Bed","Daily tariff (Rs)","Temp °F","Code",
            "Test name","Theatre","Time","Hospital System","To",
            "Token","Tokens","Total gaps","Transfer Bed","Treatment",
            "Trial balance","Type","Unit cost (Rs)","Unit","Verify",
            "View Statement","Emergency","Follow-up","OPD","Visit type",
            "visit","Visits","Vitals","Waiting","Wards & Admissions",
            "Beds, admissions, deposits, discharge","Ward name","Wards","Weight (kg)","Address",
            "Available Points","Balance amount","Change Theme and Colors","Discount column","# column",
            "Price/unit column","Unit column","Print Company Info/Header","Print Company Name","Current Balance",
            "Amount with Decimal","Print Delivered by details","Delivered By","Duplicate","Earned Points",
            "Email","Footer","Amount Grouping","Landscape","Company logo",
            "Make Regular Printer Default","Min. No. of rows in Item Table","Company Name Text Size","Orientation","Print Original/Duplicate",
            "Original","Page size","Print Current Balance of Party","Payment mode","Phone number",
            "Portrait","Previous Balance","Print description","Received amount","Received By",
            "Print Received by details","Regular","Print repeat header in all pages","Set Custom Signature Text","Print Signature Text",
            "Large","Medium","Small","Extra Large","Item Table Customization",
            "Tax details","Terms and conditions","Write the terms printed on the invoice","Print text size","Themes"
        };
    }

    /**
     * Called only by the H initializer. Its entries follow the K order one for one. English
     * strings sit at many positions, among them the whole hs.lab.* row from "Lab & Radiology" to
     * "Test Library". As a result, editing the English factory alone leaves those Hindi-array
     * entries showing the old English text.
     */
    private static String[] makeHindiLabels() {
        // The role row places all seven role labels and the three role-prompt strings on one
        // source line, not five per line. This is why position must be counted per literal, as in
        // the K order hs.role through hs.roleWarn, rather than per line.
        return new String[] {
            "मुफ्त विज़िट","Frequency","से","लिंग","महिला",
            "पुरुष","अन्य","Generic name","सकल","न्यूनतम गारंटी",
            "अभिभावक","अभिभावक का फ़ोन","इतिहास","अस्पताल का नाम","अस्पताल का हिस्सा",
            "Implants (name:serial, one per line)","जाँचें","चालान","चालान","टोकन दें",
            "Lab & Radiology","Tests, specimens, results, billing","Lab Orders","Lab Pending","Test Library",
            "छूट सीमा — एडमिन","छूट सीमा — कैशियर","पंक्तियाँ","LOINC code","मैनुअल पंक्ति (नाम)",
            "Medication name","Medications","मेनू","मरीज़, डॉक्टर, बिलिंग और हिस्सेदारी","विधि",
            "बैंक","कार्ड","नकद","मोबाइल","Minimum stock",
            "Bed movements","नाम","नाम (अंग्रेज़ी)","शुद्ध","नया डॉक्टर",
            "New Lab Order","नया मरीज़","New Prescription","नई सेवा","कोई अनुबंध नहीं — कोई शुल्क या हिस्सा लागू नहीं",
            "कुछ नहीं","Note","नोट्स","Nursing Note","Operation note",
            "OPD समय","चालान खोलें","Operation Theatre","Schedule, checklist, package billing","OT Cases",
            "Extra lines (label:Rs amount:included/extra)","आप अपने अनुरोध का निर्णय स्वयं नहीं कर सकते","Package (Rs)","भुगतान किया","अवधि में भुगतान",
            "Panel","मरीज़","मरीज़","पंजीकरण, MRN और इतिहास","भुगतान करें",
            "डॉक्टर को भुगतान","भुगतान","लंबित राशि","लंबित स्वीकृतियाँ","प्रति विज़िट शुल्क (डॉक्टर)",
            "प्रति माह","प्रति सत्र","Pharmacy","Medicines, stock, prescriptions, dispensing","फ़ोन",
            "PMDC / परिषद सं.","संभावित डुप्लिकेट","Prescriptions","वर्तमान समस्या","पिछला शेष",
            "मूल्य","Price (Rs)","Procedure","परामर्शदाता","दंत चिकित्सक",
            "डॉक्टर","अन्य","सर्जन","नाड़ी","Record Purchase",
            "मात्रा","योग्यता","कतार और टोकन","आज के टोकन और अपॉइंटमेंट","Radiology",
            "दर","कारण","बिलिंग त्रुटि","दान / ज़कात","सुधार",
            "डुप्लिकेट प्रविष्टि","आपात","अन्य","मरीज़ का अनुरोध","कर्मचारी",
            "रसीद","रसीदें","Receive","प्राप्तकर्ता","मिलान",
            "Reference high","Reference low","रिफंड","पंजीकरण सं.","पंजीकृत",
            "अस्वीकृत करें","Rejection reason","संबंध","Release Report","पंक्ति हटाएँ",
            "किराया","देय किराया","किराया अवधि","छूट का अनुरोध","रिफंड अनुरोध",
            "अनुरोधकर्ता","Result / report text","Result value","Return Medicine","रसीद उलटें",
            "भूमिका","एडमिन","ऑडिटर","कैशियर","डॉक्टर","मालिक","रिसेप्शन","Most entry will be blocked in this role — continue?","Yes, continue","Entry is restricted in this role",
            "कक्ष","Days (24h blocks)","Add Round","Round charge (Rs)","मासिक वेतन",
            "देय वेतन","Sale price (Rs)","सहेजा गया","Schedule Operation","खोजें",
            "नाम, MRN या फ़ोन से खोजें","Select bed","Select doctor","Select medication","Select patient",
            "Select test","Select ward","नंबरिंग अंतर","सेवा","सेवाएँ",
            "Bed Status","मूल्य तय करें","सेटिंग्स","अस्पताल प्रोफ़ाइल, भूमिका और सीमाएँ","निपटाई विज़िट",
            "अस्पताल सेटअप","पहले अस्पताल का विवरण दर्ज करें","हिस्से का आधार","हिस्सा %","Record",
            "Sign Prescription","विशेषज्ञता","Specimen type","Start Process","विज़िट शुरू करें",
            "डॉक्टर विवरण","हिस्सा, भुगतान और देय","स्थिति","सक्रिय","स्वीकृत",
            "पहुँच गया","बुक","रद्द","पूर्ण","पूर्ण",
            "मसौदा","अंतिम","परामर्श जारी","निष्क्रिय","अनुपस्थित",
            "खुला","भुगतान किया","आंशिक भुगतान","लंबित","दर्ज",
            "अस्वीकृत","उलटा गया","शून्य","प्रतीक्षारत","Stock on hand",
            "Stock Value","Strength","Supplier","Surgeon","परामर्श",
            "प्रयोगशाला","अन्य","पैथोलॉजी","फार्मेसी","प्रक्रिया",
            "रेडियोलॉजी","कक्ष / बिस्तर","Daily tariff (Rs)","तापमान °F","Code",
            "Test name","Theatre","समय","अस्पताल प्रणाली","तक",
            "टोकन","टोकन","कुल अंतर","Transfer Bed","उपचार",
            "ट्रायल बैलेंस","प्रकार","Unit cost (Rs)","Unit","Verify",
            "विवरण देखें","आपात","फॉलो-अप","OPD","विज़िट प्रकार",
            "विज़िट","विज़िट","महत्वपूर्ण संकेत","प्रतीक्षारत","Wards & Admissions",
            "Beds, admissions, deposits, discharge","Ward name","Wards","वज़न (किग्रा)","पता",
            "उपलब्ध अंक","शेष राशि","थीम और रंग बदलें","छूट कॉलम","# कॉलम",
            "दर कॉलम","इकाई कॉलम","कंपनी जानकारी/हेडर","कंपनी का नाम छापें","वर्तमान बैलेंस",
            "दशमलव के साथ राशि","वितरक विवरण","द्वारा वितरित","प्रतिलिपि","अर्जित अंक",
            "ईमेल","फ़ुटर","राशि समूहन","लेटा","कंपनी लोगो",
            "सामान्य प्रिंटर को डिफ़ॉल्ट बनाएं","आइटम तालिका में न्यूनतम पंक्तियाँ",
            "कंपनी नाम टेक्स्ट आकार","दिशा","मूल/प्रतिलिपि छापें","मूल",
            "पेज आकार","पार्टी का वर्तमान बैलेंस छापें","भुगतान मोड",
            "फोन नंबर","खड़ा","पिछला बैलेंस","विवरण छापें","प्राप्त राशि",
            "द्वारा प्राप्त","प्राप्तकर्ता विवरण","सामान्य",
            "सभी पेजों पर हेडर दोहराएं","कस्टम हस्ताक्षर टेक्स्ट सेट करें","हस्ताक्षर टेक्स्ट छापें",
            "बड़ा","मध्यम","छोटा","अतिरिक्त बड़ा","आइटम तालिका अनुकूलन",
            "कर विवरण","नियम व शर्तें","चालान पर छपने वाली शर्तें लिखें","प्रिंट टेक्स्ट आकार","थीम"
        };
    }

    /**
     * Called only by the A initializer. The Arabic literals follow the K order, but after the
     * first few lines most of them sit on a single long source line. An insertion there is hard to
     * place by eye, so the safest way to find index i is to count comma-separated literals from
     * the start.
     */
    private static String[] makeArabicLabels() {
        // Arabic text is stored in logical order. Mixed entries, such as the English "Record
        // Purchase" beside Arabic labels, keep their own direction when rendered. The hs.visit.opd
        // label is the Arabic phrase for outpatient clinic rather than the Latin "OPD" kept in the
        // Hindi and Spanish arrays.
        return new String[] {
            "زيارات مجانية","Frequency","من","الجنس","أنثى",
            "ذكر","آخر","Generic name","الإجمالي","الحد الأدنى المضمون",
            "الوصي","هاتف الوصي","السجل","اسم المستشفى","حصة المستشفى",
            "Implants (name:serial, one per line)","الفحوصات","الفاتورة","الفواتير","إصدار رمز",
            "Lab & Radiology","Tests, specimens, results, billing","Lab Orders","Lab Pending","Test Library",
            "حد الخصم — المسؤول","حد الخصم — أمين الصندوق","البنود","LOINC code","بند يدوي (الاسم)",
            "Medication name","Medications","القائمة","المرضى والأطباء والفوترة والحصص","الطريقة",
            "بنك","بطاقة","نقداً","جوال","Minimum stock",
            "Bed movements","الاسم","الاسم (إنجليزي)","الصافي","طبيب جديد",
            "New Lab Order","مريض جديد","New Prescription","خدمة جديدة","لا عقد — لا رسوم ولا حصة",
            "لا شيء","Note","ملاحظات","Nursing Note","Operation note",
            "مواعيد العيادة","فتح الفاتورة","Operation Theatre","Schedule, checklist, package billing","OT Cases",
            "Extra lines (label:Rs amount:included/extra)","لا يمكنك البت في طلبك","Package (Rs)","المدفوع","المدفوع في الفترة",
            "Panel","المريض","المرضى","التسجيل ورقم الملف والسجل","دفع",
            "دفع للطبيب","المدفوعات","مبلغ معلق","موافقات معلقة","رسوم لكل زيارة (الطبيب)",
            "شهرياً","لكل جلسة","Pharmacy","Medicines, stock, prescriptions, dispensing","الهاتف",
            "رقم المجلس الطبي","احتمال تكرار مع","Prescriptions","المشكلة الحالية","الرصيد السابق",
            "السعر","Price (Rs)","Procedure","استشاري","طبيب أسنان","طبيب","آخر","جراح","النبض","Record Purchase","الكمية","المؤهل","الطابور والرموز","رموز ومواعيد اليوم","Radiology","السعر","السبب","خطأ في الفوترة","صدقة / زكاة","تصحيح","إدخال مكرر","طوارئ","أخرى","طلب المريض","الموظفون","الإيصال","الإيصالات","Receive","استلمها","التسوية","Reference high","Reference low","الاسترداد","رقم التسجيل","تم التسجيل","رفض","Rejection reason","القرابة","Release Report","حذف البند","الإيجار","إيجار مستحق","فترة الإيجار","طلب خصم","طلب استرداد","طلبها","Result / report text","Result value","Return Medicine","عكس الإيصال","الدور","المسؤول","المدقق","أمين الصندوق","الطبيب","المالك","الاستقبال","Most entry will be blocked in this role — continue?","Yes, continue","Entry is restricted in this role","الغرفة","Days (24h blocks)","Add Round","Round charge (Rs)","الراتب الشهري","راتب مستحق","Sale price (Rs)","تم الحفظ","Schedule Operation","بحث","ابحث بالاسم أو رقم الملف أو الهاتف","Select bed","Select doctor","Select medication","Select patient","Select test","Select ward","فجوات الترقيم","الخدمة","الخدمات","Bed Status","تعيين السعر","الإعدادات","ملف المستشفى والدور والحدود","زيارات مُسوّاة","إعداد المستشفى","أدخل بيانات المستشفى أولاً","أساس الحصة","نسبة الحصة %","Record","Sign Prescription","التخصص","Specimen type","Start Process","بدء الزيارة","كشف الطبيب","الحصة والمدفوعات والمستحقات","الحالة","نشطة","معتمدة","وصل","محجوز","أُلغي","اكتمل","تم","مسودة","مُنهاة","قيد الاستشارة","غير نشطة","لم يحضر","مفتوح","مدفوعة","مدفوع جزئياً","معلقة","مُرحَّلة","مرفوضة","معكوسة","ملغاة","في الانتظار","Stock on hand","Stock Value","Strength","Supplier","Surgeon","استشارة","المختبر","أخرى","علم الأمراض","الصيدلية","إجراء","الأشعة","غرفة / سرير","Daily tariff (Rs)","الحرارة °F","Code","Test name","Theatre","الوقت","نظام المستشفى","إلى","الرمز","الرموز","مجموع الفجوات","Transfer Bed","العلاج","ميزان المراجعة","النوع","Unit cost (Rs)","Unit","Verify","عرض الكشف","طوارئ","متابعة","عيادة خارجية","نوع الزيارة","زيارة","الزيارات","العلامات الحيوية","في الانتظار","Wards & Admissions","Beds, admissions, deposits, discharge","Ward name","Wards","الوزن (كغ)","العنوان","النقاط المتاحة","المبلغ المتبقي","تغيير المظهر والألوان","عمود الخصم","عمود الرقم","عمود السعر","عمود الوحدة","معلومات الشركة / الترويسة","طباعة اسم الشركة","الرصيد الحالي","المبلغ مع الكسور","تفاصيل المسلّم","سلّمها","نسخة","النقاط المكتسبة","البريد الإلكتروني","التذييل","تجميع المبالغ","أفقي","شعار الشركة","اجعل الطابعة العادية افتراضية","الحد الأدنى لصفوف جدول الأصناف","حجم نص اسم الشركة","الاتجاه","طباعة الأصل/النسخة","الأصل","حجم الصفحة","طباعة رصيد الطرف الحالي","طريقة الدفع","رقم الهاتف","عمودي","الرصيد السابق","طباعة الوصف","المبلغ المستلم","استلمها","تفاصيل المستلم","عادي","تكرار الترويسة في كل الصفحات","تعيين نص توقيع مخصص","طباعة نص التوقيع","كبير","متوسط","صغير","كبير جداً","تخصيص جدول الأصناف","تفاصيل الضريبة","الشروط والأحكام","اكتب الشروط المطبوعة على الفاتورة","حجم نص الطباعة","المظاهر"
        };
    }

    /**
     * Called only by the S initializer. Its literals follow the K order. Untranslated English
     * entries, such as "Price (Rs)" and "Unit cost (Rs)", keep the Rs currency tag inside the
     * text. Changing how currency is shown therefore means changing these literals too, because
     * nothing here formats amounts.
     */
    private static String[] makeSpanishLabels() {
        // hs.visitWord is lowercase "visita" here, as "visit" is in English and "visite" in
        // French, unlike the capitalized labels around it. Keep that casing if the word is used
        // inside longer text. The ip.size.* entries run large, medium, small and extra large,
        // matching the order of the ip.size.large, medium, small and xlarge keys.
        return new String[] {
            "Visitas gratuitas","Frequency","Desde","Sexo","Femenino",
            "Masculino","Otro","Generic name","Bruto","Garantía mínima",
            "Tutor","Teléfono del tutor","Historial","Nombre del hospital","Parte del hospital",
            "Implants (name:serial, one per line)","Estudios","Factura","Facturas","Emitir turno",
            "Lab & Radiology","Tests, specimens, results, billing","Lab Orders","Lab Pending","Test Library",
            "Límite de descuento — Admin","Límite de descuento — Cajero","Líneas","LOINC code","Línea manual (nombre)",
            "Medication name","Medications","Menú","Pacientes, médicos, facturación y participaciones","Método",
            "Banco","Tarjeta","Efectivo","Móvil","Minimum stock",
            "Bed movements","Nombre","Nombre (inglés)","Neto","Médico nuevo",
            "New Lab Order","Paciente nuevo","New Prescription","Servicio nuevo","Sin contrato: no aplica tarifa ni participación",
            "Nada aquí","Note","Notas","Nursing Note","Operation note",
            "Horario OPD","Abrir factura","Operation Theatre","Schedule, checklist, package billing","OT Cases",
            "Extra lines (label:Rs amount:included/extra)","No puede decidir su propia solicitud","Package (Rs)","Pagado","Pagado en el periodo",
            "Panel","Paciente","Pacientes","Registro, MRN e historial","Pagar",
            "Pagar al médico","Pagos","Importe pendiente","Aprobaciones pendientes","Tarifa por visita (médico)",
            "Por mes","Por sesión","Pharmacy","Medicines, stock, prescriptions, dispensing","Teléfono",
            "N.º de consejo médico","Posible duplicado de","Prescriptions","Problema actual","Saldo anterior",
            "Precio","Price (Rs)","Procedure","Consultor","Dentista",
            "Médico","Otro","Cirujano","Pulso","Record Purchase",
            "Cant.","Titulación","Cola y turnos","Turnos y citas de hoy","Radiology",
            "Tarifa","Motivo","Error de facturación","Caridad / Zakat","Corrección",
            "Entrada duplicada","Emergencia","Otro","Solicitud del paciente","Personal",
            "Recibo","Recibos","Receive","Recibido por","Conciliación",
            "Reference high","Reference low","Reembolso","N.º de registro","Registrado",
            "Rechazar","Rejection reason","Relación","Release Report","Quitar línea",
            "Alquiler","Alquiler debido","Periodo de alquiler","Solicitar descuento","Solicitar reembolso",
            "Solicitado por","Result / report text","Result value","Return Medicine","Revertir recibo","Rol",
            "Administrador","Auditor","Cajero","Médico","Propietario","Recepción","Most entry will be blocked in this role — continue?","Yes, continue","Entry is restricted in this role",
            "Sala","Days (24h blocks)","Add Round","Round charge (Rs)","Salario mensual",
            "Salario debido","Sale price (Rs)","Guardado","Schedule Operation","Buscar",
            "Buscar por nombre, MRN o teléfono","Select bed","Select doctor","Select medication","Select patient",
            "Select test","Select ward","Huecos de numeración","Servicio","Servicios",
            "Bed Status","Fijar precio","Configuración","Perfil, rol y límites","Visitas liquidadas",
            "Configuración del hospital","Ingrese primero los datos del hospital","Base de participación","% de participación","Record",
            "Sign Prescription","Especialidad","Specimen type","Start Process","Iniciar visita",
            "Estado del médico","Participación, pagos y por pagar","Estado","Activa","Aprobada",
            "Llegó","Reservada","Cancelada","Completada","Hecho",
            "Borrador","Finalizada","En consulta","Inactiva","No se presentó",
            "Abierta","Pagada","Pago parcial","Pendiente","Contabilizado",
            "Rechazada","Revertido","Anulada","En espera","Stock on hand",
            "Stock Value","Strength","Supplier","Surgeon","Consulta",
            "Laboratorio","Otro","Patología","Farmacia","Procedimiento",
            "Radiología","Sala / Cama","Daily tariff (Rs)","Temperatura °F","Code",
            "Test name","Theatre","Hora","Sistema hospitalario","Hasta",
            "Turno","Turnos","Huecos totales","Transfer Bed","Tratamiento",
            "Balance de comprobación","Tipo","Unit cost (Rs)","Unit","Verify",
            "Ver estado","Emergencia","Seguimiento","OPD","Tipo de visita",
            "visita","Visitas","Signos vitales","En espera","Wards & Admissions",
            "Beds, admissions, deposits, discharge","Ward name","Wards","Peso (kg)","Dirección",
            "Puntos disponibles","Saldo","Cambiar tema y colores","Columna descuento","Columna #",
            "Columna precio","Columna unidad","Info de empresa / encabezado","Imprimir nombre de empresa","Saldo actual",
            "Importe con decimales","Detalles de entregado por","Entregado por","Duplicado","Puntos ganados",
            "Correo","Pie de página","Agrupación de importes","Horizontal","Logotipo",
            "Hacer impresora normal predeterminada","Mín. filas en tabla","Tamaño del nombre","Orientación","Imprimir Original/Duplicado",
            "Original","Tamaño de página","Imprimir saldo actual del cliente","Modo de pago","Teléfono",
            "Vertical","Saldo anterior","Imprimir descripción","Importe recibido","Recibido por",
            "Detalles de recibido por","Normal","Repetir encabezado en todas las páginas","Texto de firma personalizado","Imprimir texto de firma",
            "Grande","Mediano","Pequeño","Extra grande","Personalización de tabla","Detalles de impuestos",
            "Términos y condiciones","Escribe los términos de la factura","Tamaño del texto","Temas"
        };
    }

    /**
     * Called only by the F initializer. Its literals follow the K order. The apostrophes in
     * strings such as "Nom de l'hôpital" are plain characters inside Java string literals and need
     * no escaping there. Any code that later places them into quoted formats must handle them on
     * its own.
     */
    private static String[] makeFrenchLabels() {
        // The status block shows how positional pairing carries meaning: indices for cancelled,
        // reversed and void all hold "Annulé". Only the index, meaning the key, tells them apart.
        // Reordering any of them within this array would silently swap meanings without changing
        // what the user sees.
        return new String[] {
            "Visites gratuites","Frequency","Du","Sexe","Femme",
            "Homme","Autre","Generic name","Brut","Garantie minimale",
            "Tuteur","Téléphone du tuteur","Historique","Nom de l'hôpital","Part de l'hôpital",
            "Implants (name:serial, one per line)","Examens","Facture","Factures","Délivrer un jeton",
            "Lab & Radiology","Tests, specimens, results, billing","Lab Orders","Lab Pending","Test Library",
            "Limite de remise — Admin","Limite de remise — Caissier","Lignes","LOINC code","Ligne manuelle (libellé)",
            "Medication name","Medications","Menu","Patients, médecins, facturation et parts","Méthode",
            "Banque","Carte","Espèces","Mobile","Minimum stock",
            "Bed movements","Nom","Nom (anglais)","Net","Nouveau médecin",
            "New Lab Order","Nouveau patient","New Prescription","Nouveau service","Aucun contrat — aucun tarif ni part ne s'applique",
            "Rien ici","Note","Notes","Nursing Note","Operation note",
            "Horaires OPD","Ouvrir la facture","Operation Theatre","Schedule, checklist, package billing","OT Cases",
            "Extra lines (label:Rs amount:included/extra)","Vous ne pouvez pas décider de votre propre demande","Package (Rs)","Payé","Payé sur la période",
            "Panel","Patient","Patients","Inscription, MRN et historique","Payer",
            "Payer le médecin","Paiements","Montant en attente","Approbations en attente","Tarif par visite (médecin)",
            "Par mois","Par séance","Pharmacy","Medicines, stock, prescriptions, dispensing","Téléphone",
            "N° du conseil médical","Doublon possible de","Prescriptions","Problème actuel","Solde précédent",
            "Prix","Price (Rs)","Procedure","Consultant","Dentiste",
            "Médecin","Autre","Chirurgien","Pouls","Record Purchase",
            "Qté","Qualification","File et jetons","Jetons et rendez-vous du jour","Radiology",
            "Tarif","Motif","Erreur de facturation","Charité / Zakat","Correction",
            "Saisie en double","Urgence","Autre","Demande du patient","Personnel",
            "Reçu","Reçus","Receive","Reçu par","Rapprochement",
            "Reference high","Reference low","Remboursement","N° d'enregistrement","Inscrit",
            "Rejeter","Rejection reason","Lien","Release Report","Retirer la ligne",
            "Loyer","Loyer dû","Période de loyer","Demander une remise","Demander un remboursement",
            "Demandé par","Result / report text","Result value","Return Medicine","Annuler le reçu","Rôle",
            "Admin","Auditeur","Caissier","Médecin","Propriétaire","Accueil","Most entry will be blocked in this role — continue?","Yes, continue","Entry is restricted in this role",
            "Salle","Days (24h blocks)","Add Round","Round charge (Rs)","Salaire mensuel",
            "Salaire dû","Sale price (Rs)","Enregistré","Schedule Operation","Rechercher",
            "Rechercher par nom, MRN ou téléphone","Select bed","Select doctor","Select medication","Select patient",
            "Select test","Select ward","Écarts de numérotation","Service","Services",
            "Bed Status","Définir le prix","Paramètres","Profil, rôle et limites","Visites réglées",
            "Configuration de l'hôpital","Saisissez d'abord les coordonnées de l'hôpital","Base de la part","% de part","Record",
            "Sign Prescription","Spécialité","Specimen type","Start Process","Commencer la visite",
            "Relevé du médecin","Part, paiements et montant dû","Statut","Actif","Approuvé",
            "Arrivé","Réservé","Annulé","Terminé","Terminé",
            "Brouillon","Finalisé","En consultation","Inactif","Absent",
            "Ouvert","Payé","Partiellement payé","En attente","Comptabilisé",
            "Rejeté","Annulé","Annulé","En attente","Stock on hand",
            "Stock Value","Strength","Supplier","Surgeon","Consultation",
            "Laboratoire","Autre","Pathologie","Pharmacie","Procédure",
            "Radiologie","Chambre / Lit","Daily tariff (Rs)","Température °F","Code",
            "Test name","Theatre","Heure","Système hospitalier","Au",
            "Jeton","Jetons","Écarts totaux","Transfer Bed","Traitement",
            "Balance de vérification","Type","Unit cost (Rs)","Unit","Verify",
            "Voir le relevé","Urgence","Suivi","Consultation externe","Type de visite",
            "visite","Visites","Signes vitaux","En attente","Wards & Admissions",
            "Beds, admissions, deposits, discharge","Ward name","Wards","Poids (kg)","Adresse",
            "Points disponibles","Solde","Changer le thème et les couleurs","Colonne remise","Colonne #",
            "Colonne prix/unité","Colonne unité","Infos entreprise / en-tête","Imprimer le nom de l'entreprise","Solde actuel",
            "Montant avec décimales","Détails du livreur","Livré par","Duplicata","Points gagnés",
            "E-mail","Pied de page","Regroupement des montants","Paysage","Logo de l'entreprise",
            "Définir l'imprimante standard par défaut","Nb min. de lignes du tableau","Taille du nom de l'entreprise","Orientation","Imprimer Original/Duplicata",
            "Original","Format de page","Imprimer le solde actuel du client","Mode de paiement","Téléphone",
            "Portrait","Solde précédent","Imprimer la description","Montant reçu","Reçu par",
            "Détails du réceptionnaire","Standard","Répéter l'en-tête sur toutes les pages","Texte de signature personnalisé","Imprimer le texte de signature",
            "Grand","Moyen","Petit","Très grand","Personnalisation du tableau",
            "Détails des taxes","Conditions générales","Écrivez les conditions de la facture","Taille du texte d'impression","Thèmes"
        };
    }

    /**
     * Called only by the Z initializer. Its literals follow the K order, though the line breaks
     * drift from the five-per-line pattern in the status and print-setting blocks. One line also
     * has a stray space after a comma, which Java ignores between literals. Count literals, not
     * lines, when locating an entry.
     */
    private static String[] makeChineseLabels() {
        // Chinese labels use full-width parentheses and the em dash "——" as in the no-contract
        // label. Both are literal characters that need UTF-8 source encoding like the other
        // non-ASCII arrays. Duplicated words such as "收据" for hs.receipt and hs.receipts mean that
        // plural and singular keys can display identically in this language.
        return new String[] {
            "免费就诊","Frequency","自","性别","女",
            "男","其他","Generic name","总额","最低保障",
            "监护人","监护人电话","历史","医院名称","医院分成",
            "Implants (name:serial, one per line)","化验","发票","发票","发放号码",
            "Lab & Radiology","Tests, specimens, results, billing","Lab Orders","Lab Pending","Test Library",
            "折扣限额—管理员","折扣限额—收银员","明细","LOINC code","手动明细（名称）",
            "Medication name","Medications","菜单","患者、医生、账单与分成","方式",
            "银行","银行卡","现金","移动支付","Minimum stock",
            "Bed movements","姓名","名称（英文）","净额","新医生",
            "New Lab Order","新患者","New Prescription","新服务","无合同——不适用费用或分成",
            "暂无","Note","备注","Nursing Note","Operation note",
            "门诊时间","打开发票","Operation Theatre","Schedule, checklist, package billing","OT Cases",
            "Extra lines (label:Rs amount:included/extra)","您不能审批自己的申请","Package (Rs)","已付","本期已付",
            "Panel","患者","患者","登记、MRN 与病史","付款",
            "付给医生","付款记录","待收金额","待审批","每次就诊费（医生）",
            "每月","每场","Pharmacy","Medicines, stock, prescriptions, dispensing","电话",
            "医师执照号","可能与此重复","Prescriptions","现病史","上期余额",
            "价格","Price (Rs)","Procedure","顾问医师","牙医",
            "医生","其他","外科医生","脉搏","Record Purchase",
            "数量","资质","排队与号码","今日号码与预约","Radiology",
            "单价","原因","账单错误","慈善/天课","更正",
            "重复录入","紧急","其他","患者请求","员工",
            "收据","收据","Receive","收款人","对账",
            "Reference high","Reference low","退款","注册号","已登记",
            "拒绝","Rejection reason","关系","Release Report","删除明细",
            "租金","应付租金","租金周期","申请折扣","申请退款",
            "申请人","Result / report text","Result value","Return Medicine","冲销收据","角色",
            "管理员","审计员","收银员","医生","院长/所有者",
            "前台","Most entry will be blocked in this role — continue?","Yes, continue","Entry is restricted in this role",
            "诊室","Days (24h blocks)","Add Round","Round charge (Rs)","月薪",
            "应付工资","Sale price (Rs)","已保存","Schedule Operation","搜索",
            "按姓名、MRN 或电话搜索","Select bed","Select doctor","Select medication","Select patient",
            "Select test","Select ward","编号缺口","服务","服务",
            "Bed Status","设定价格","设置","医院资料、角色与限额","已结清就诊",
            "医院设置","请先填写医院信息","分成基数","分成 %","Record",
            "Sign Prescription","专科","Specimen type","Start Process","开始就诊","医生对账单",
            "分成、付款与应付","状态","启用","已批准","已到达",
            "已预约","已取消","已完成","完成","草稿",
            "已定稿","就诊中","停用","未到","开放",
            "已付清","部分付款","待处理","已过账","已拒绝",
            "已冲销","作废","等待中","Stock on hand","Stock Value",
            "Strength","Supplier","Surgeon","诊察","实验室","其他",
            "病理科","药房","操作","放射科","病房/床位",
            "Daily tariff (Rs)","体温 °F","Code","Test name","Theatre",
            "时间","医院系统","至","号码","号码","缺口总数","Transfer Bed","治疗","试算表","类型",
            "Unit cost (Rs)","Unit","Verify","查看对账单","急诊",
            "复诊","门诊","就诊类型","就诊","就诊数","生命体征","等待中","Wards & Admissions",
            "Beds, admissions, deposits, discharge","Ward name","Wards","体重（公斤）","地址",
            "可用积分","余额","更改主题和颜色","折扣列","序号列",
            "单价列","单位列","公司信息/页眉","打印公司名称","当前余额","金额带小数","打印送货人信息","送货人","副本",
            "获得积分","电子邮件","页脚","金额分组","横向","公司标志", "将普通打印机设为默认","商品表最少行数","公司名称字号","方向",
            "打印原件/副本","原件","页面大小","打印客户当前余额","付款方式",
            "电话号码","纵向","上期余额","打印备注","已收金额","收款人","打印收款人信息",
            "普通","每页重复页眉","设置自定义签名文字","打印签名文字","大","中","小","特大",
            "商品表自定义","税费明细","条款与条件","填写发票上打印的条款","打印文字大小","主题"
        };
    }
}
