/*
 * Builds the create/edit form for a stock transfer of one product or raw material between two
 * locations. State lives in one-element arrays (kind flag, item id, source and destination ids)
 * that the click listeners change, and the shared paint runnable then redraws every button label
 * and the source balance from that state. The pick dialogs for item and locations each end with an
 * extra entry that creates a new record inline and selects it. Saving checks the fields in order,
 * rejects a quantity above the source balance, then inserts a new row or updates the loaded one
 * and returns to the previous screen.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

// ---------------------------------------------------------------------------
// Stock transfer form (create/edit). Shows the balance at the source location
// and does not allow a transfer beyond it.
// ---------------------------------------------------------------------------
class TransferFormScr {
    public static View create(final MainActivity activity, long transferId) {
        activity.setHelpKey("transferform");
        final SkyDb db = activity.db;
        // t is null for a new transfer or when no row has this id, and every field below then
        // starts from its default.
        SkyDb.Row t = (transferId > 0) ? db.one("SELECT * FROM locationTransfers WHERE id=?", String.valueOf(transferId)) : null;
        if (!LicenseGuard.checkWrite(activity)) return LicenseGuard.restrictedView(activity, Str.t("ui.stock.transfer"));
        LinearLayout body = Ui.page(activity);
        body.addView(Ui.pageTitle(activity, Str.t(transferId == 0 ? "ui.new.transfer.2" : "ui.edit.transfer")));

        // Only the exact kind "mat" means raw material; any other stored value is treated as a
        // product.
        final boolean[] isMat = {t != null && "mat".equals(t.s("itemKind"))};
        // One-element arrays are used because the anonymous listeners can only capture final
        // locals, and the array lets them change the shared value.
        final long[] itemId = {t != null ? t.l("itemId") : 0};
        // A new transfer starts with the default location as source, while the destination stays 0
        // until the user picks one, which the save check requires.
        final long[] fromId = {t != null ? t.l("fromLocId") : db.defaultLocationId()};
        final long[] toId = {t != null ? t.l("toLocId") : 0};

        final Button miProd = Ui.smallButton(activity, Str.t("ui.product.4"), Ui.BLUE);
        final Button miMat = Ui.smallButton(activity, Str.t("ui.raw.material.6"), Ui.GREY);
        body.addView(Ui.buttonRow(activity, new Button[]{miProd, miMat}));

        final Button itemBtn = Ui.bigButton(activity, Str.t("ui.select.item"), Ui.ORANGE);
        final Button fromBtn = Ui.bigButton(activity, Str.t("ui.from.where.source"), Ui.GREY);
        final Button toBtn = Ui.bigButton(activity, Str.t("ui.to.where.destination"), Ui.GREY);
        final TextView balTv = Ui.small(activity, "");

        // Redraws all state-dependent labels; it runs after every change and once before the view
        // is returned, so an edited transfer shows its loaded values at once.
        final Runnable paint = new Runnable() { public void run() {
            Ui.paintButton(miProd, isMat[0] ? Ui.GREY : Ui.BLUE);
            Ui.paintButton(miMat, isMat[0] ? Ui.BLUE : Ui.GREY);
            if (itemId[0] > 0) {
                if (isMat[0]) {
                    SkyDb.Row m = db.one("SELECT name FROM rawMaterials WHERE id=?", String.valueOf(itemId[0]));
                    // If the item row no longer exists, "#" follows the label instead of a name.
                    itemBtn.setText(Str.t("ui.raw.material.5") + (m != null ? m.s("name") : "#"));
                } else {
                    SkyDb.Row p = db.one("SELECT nameUr FROM products WHERE id=?", String.valueOf(itemId[0]));
                    itemBtn.setText(Str.t("ui.product.3") + (p != null ? p.s("nameUr") : "#"));
                }
            } else itemBtn.setText(Str.t("ui.select.item"));
            fromBtn.setText(Str.t("ui.from.2") + (fromId[0] > 0 ? db.locationName(fromId[0]) : Str.t("ui.select")));
            toBtn.setText(Str.t("ui.to.3") + (toId[0] > 0 ? db.locationName(toId[0]) : Str.t("ui.select")));
            if (itemId[0] > 0 && fromId[0] > 0) {
                // Uses the same call as the save check, so the balance shown matches the limit
                // enforced on save.
                double bal = db.locationQtyEx(isMat[0] ? "mat" : "prod", itemId[0], fromId[0], transferId);
                balTv.setText("«" + db.locationName(fromId[0]) + Str.t("ui.this.item.s.current.share") + Ui.num(bal) + (isMat[0] ? Str.t("ui.kg") : ""));
            } else balTv.setText("");
        }};
        // Switching kind clears the item because product and material ids come from different
        // tables.
        miProd.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ isMat[0]=false; itemId[0]=0; paint.run(); }});
        miMat.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ isMat[0]=true; itemId[0]=0; paint.run(); }});

        itemBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            if (isMat[0]) {
                final List<SkyDb.Row> ms = db.query("SELECT * FROM rawMaterials WHERE isActive=1 ORDER BY sortOrder");
                // The last entry sits at index ms.size() and opens inline creation; with 3
                // materials, picks 0-2 select rows and pick 3 adds a new one, whose id then
                // becomes the selection.
                final int addIdxM=ms.size(); String[] names=new String[ms.size()+1]; for(int i=0;i<ms.size();i++) names[i]=ms.get(i).s("name")+Str.t("ui.total.remaining")+Ui.num(db.materialRemainingKg(ms.get(i).id))+Str.t("ui.kg"); names[ms.size()]="+ "+Str.t("ha.add.new");
                new AlertDialog.Builder(activity).setTitle(Str.t("ui.select.raw.material")).setItems(names, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){ if(w==addIdxM){ InlineAdd.createMaterialInline(activity, new ContractorScr.PickCb(){ public void onPick(long id,String n){ itemId[0]=id; paint.run(); }}); return; } itemId[0]=ms.get(w).id; paint.run(); }}).show();
            } else {
                final List<SkyDb.Row> ps = db.query("SELECT * FROM products WHERE isActive=1 ORDER BY sortOrder");
                final int addIdxP=ps.size(); String[] names=new String[ps.size()+1]; for(int i=0;i<ps.size();i++) names[i]=ps.get(i).s("nameUr")+Str.t("ui.total.stock")+Ui.num(db.productStock(ps.get(i).id)); names[ps.size()]="+ "+Str.t("ha.add.new");
                new AlertDialog.Builder(activity).setTitle(Str.t("ui.select.product")).setItems(names, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){ if(w==addIdxP){ InlineAdd.createProductInline(activity, new ContractorScr.PickCb(){ public void onPick(long id,String n){ itemId[0]=id; paint.run(); }}); return; } itemId[0]=ps.get(w).id; paint.run(); }}).show();
            }
        }});
        // One listener serves both location buttons; comparing the clicked view with fromBtn
        // decides which id the pick fills.
        View.OnClickListener pickLoc = new View.OnClickListener(){ public void onClick(final View v){
            final boolean isFrom = (v==fromBtn);
            final List<SkyDb.Row> ls = db.query("SELECT * FROM locations WHERE isActive=1 ORDER BY isDefault DESC, sortOrder, id");
            final int addIdxL=ls.size(); String[] names=new String[ls.size()+1];
            // Once an item is chosen, each location name carries that item's balance there, so the
            // user can see where stock exists before choosing a source.
            for(int i=0;i<ls.size();i++) names[i]=ls.get(i).s("name")+(itemId[0]>0?Str.t("ui.share")+Ui.num(db.locationQtyEx(isMat[0]?"mat":"prod", itemId[0], ls.get(i).id, transferId))+(isMat[0]?Str.t("ui.kg"):""):"");
            names[ls.size()]="+ "+Str.t("ha.add.new");
            new AlertDialog.Builder(activity).setTitle(Str.t(isFrom?"ui.source.location":"ui.destination.location")).setItems(names, new DialogInterface.OnClickListener(){ public void onClick(DialogInterface d,int w){ if(w==addIdxL){ InlineAdd.createLocationInline(activity, new ContractorScr.PickCb(){ public void onPick(long id,String n){ if(isFrom) fromId[0]=id; else toId[0]=id; paint.run(); }}); return; } if(isFrom) fromId[0]=ls.get(w).id; else toId[0]=ls.get(w).id; paint.run(); }}).show();
        }};
        fromBtn.setOnClickListener(pickLoc); toBtn.setOnClickListener(pickLoc);

        body.addView(itemBtn); body.addView(fromBtn); body.addView(toBtn); body.addView(balTv);
        final EditText qtyEt = Ui.input(activity, Str.t("document.quantity"), true);
        if (t != null) qtyEt.setText(Ui.num(t.d("qty")));
        final Ui.DateField dateF = new Ui.DateField(activity, t != null ? t.s("transferDate") : SkyDb.today());
        final EditText noteEt = Ui.input(activity, Str.t("ui.note.optional"), false);
        if (t != null) noteEt.setText(t.s("note"));
        body.addView(Ui.label(activity, Str.t("ui.quantity.product.units.raw.material"))); body.addView(qtyEt);
        body.addView(Ui.label(activity, Str.t("ui.date.2"))); body.addView(dateF.view);
        body.addView(Ui.label(activity, Str.t("ui.note"))); body.addView(noteEt);

        LinearLayout bar = Ui.bottomBar(activity);
        Button cancel = Ui.barButton(activity, Str.t("ui.cancel"), Ui.GREY);
        cancel.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ activity.back(); }});
        bar.addView(cancel, Ui.barBtnLp(activity));
        Button ok = Ui.barButton(activity, Str.t("ui.save.transfer"), Ui.BLUE);
        ok.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){
            Ui.safe(activity, new Runnable(){ public void run(){
                // Checks run in order and stop at the first failure: item, both locations,
                // distinct locations, then a positive quantity.
                if (itemId[0]==0){ Ui.toast(activity, Str.t("toast.select.an.item.first")); return; }
                if (fromId[0]==0 || toId[0]==0){ Ui.toast(activity, Str.t("toast.select.both.the.source.and")); return; }
                if (fromId[0]==toId[0]){ Ui.toast(activity, Str.t("toast.origin.and.destination.cannot.be")); return; }
                double qty = Ui.parse(qtyEt.getText().toString(), 0);
                // Zero and negative values are rejected here, and so is the fallback value 0 given
                // to Ui.parse.
                if (qty<=0){ Ui.toast(activity, Str.t("toast.write.the.quantity")); return; }
                String kind = isMat[0] ? "mat" : "prod";
                // enforce not exceeding source balance (this transfer itself excluded when editing)
                double avail = db.locationQtyEx(kind, itemId[0], fromId[0], transferId);
                // The 1e-9 margin absorbs floating-point error: an available 2.9999999999 still
                // allows a quantity of 3, while 3.1 against 3 is refused. Math.max keeps a
                // negative balance from being shown in the message.
                if (qty > avail + 1e-9){ Ui.toast(activity, "«" + db.locationName(fromId[0]) + Str.t("toast.this.item.s.stock.is") + Ui.num(Math.max(0,avail)) + (isMat[0]?Str.t("ui.kg"):"") + Str.t("toast.the.transfer.cannot.exceed.this")); return; }
                ContentValues cv = new ContentValues();
                cv.put("itemKind", kind); cv.put("itemId", itemId[0]); cv.put("fromLocId", fromId[0]); cv.put("toLocId", toId[0]);
                // The note is trimmed before saving, so a note of only spaces is stored empty.
                cv.put("qty", qty); cv.put("transferDate", dateF.getIso()); cv.put("note", noteEt.getText().toString().trim());
                // createdAt is set only on insert; the update values omit it, so an edit keeps the
                // original creation time.
                if (transferId==0){ cv.put("createdAt", SkyDb.nowIso()); db.insert("locationTransfers", cv); }
                else db.update("locationTransfers", cv, transferId);
                Ui.toast(activity, Str.t("toast.transfer.saved")); activity.back();
            }});
        }});
        bar.addView(ok, Ui.barBtnLp(activity));

        paint.run();
        return Ui.withBar(activity, body, bar);
    }
}
