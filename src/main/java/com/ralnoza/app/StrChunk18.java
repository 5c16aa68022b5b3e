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
}
