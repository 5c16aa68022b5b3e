/*
 * Builds the transport screen: vehicles and drivers, routes with their stops, and active student
 * assignments, each followed by an add button while canWrite is true. Every record is read through
 * ScCore.live, and every write is an ScCore call whose Result is checked with ScUi.okOrToast,
 * after which host.refresh rebuilds the page. Each assignment row gets pickup and drop buttons
 * that record today's leg for it. The driver and route forms reuse ScSetupScr.withNone for
 * optional pickers, where index 0 means none.
 */
package com.ralnoza.app;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Transport screen: vehicles/drivers/routes + assignments + pickup/drop attendance. */
public class ScTransportScr {

    public static View create(final MainActivity host) {
        host.setHelpKey("sc-transport");
        final ScCore school = ScUi.core(host);
        LinearLayout root = Ui.page(host);

        root.addView(MmUi.head(host, ScUi.S("sc.transport")));
        ScUi.readonlyBanner(host, root, school);

        root.addView(MmUi.section(host, ScUi.S("sc.vehicles")));
        // Each line reads name, registration and capacity. For example, "Bus A", "X1" and 40 give
        // "• Bus A — X1 (40)".
        for (Map<String, Object> v : school.live("vehicles")) {
            root.addView(Ui.label(host, "• " + ScUi.str(v.get("name")) + " — "
                    + ScUi.str(v.get("registration")) + " (" + ScUi.lng(v.get("capacity")) + ")"));
        }
        if (school.canWrite()) {
            Button b = Ui.primaryButton(host, "＋ " + ScUi.S("sc.vehicles"));
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { vehicleForm(host, school); } });
            root.addView(b);
        }
        // Drivers are listed under the vehicles section, and their add button has a fixed English
        // label instead of a translation key.
        for (Map<String, Object> d : school.live("drivers")) {
            root.addView(Ui.label(host, "• " + ScUi.str(d.get("name")) + " — " + ScUi.str(d.get("phone"))));
        }
        if (school.canWrite()) {
            Button b = Ui.primaryButton(host, "＋ driver");
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { driverForm(host, school); } });
            root.addView(b);
        }

        root.addView(MmUi.section(host, ScUi.S("sc.routes")));
        // For each route, the whole routeStops list is scanned and matching stop names are joined
        // with " → " in the order live returns them. A route with no stops shows only its name and
        // a trailing dash.
        for (Map<String, Object> r : school.live("transportRoutes")) {
            StringBuilder stops = new StringBuilder();
            for (Map<String, Object> s : school.live("routeStops"))
                if (ScUi.str(r.get("id")).equals(ScUi.str(s.get("routeId")))) {
                    if (stops.length() > 0) stops.append(" → ");
                    stops.append(ScUi.str(s.get("name")));
                }
            root.addView(Ui.label(host, "• " + ScUi.str(r.get("name")) + " — " + stops));
        }
        if (school.canWrite()) {
            Button b = Ui.primaryButton(host, "＋ " + ScUi.S("sc.routes"));
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { routeForm(host, school); } });
            root.addView(b);
        }

        root.addView(MmUi.section(host, ScUi.S("sc.transport")));
        for (final Map<String, Object> a : school.live("transportAssignments")) {
            // Assignments whose active flag is not truthy per ScUi.tru are hidden entirely, so
            // they get no pickup or drop buttons.
            if (!ScUi.tru(a.get("active"))) continue;
            LinearLayout row = Ui.compactCard(host);
            row.addView(Ui.text(host, ScUi.studentName(school, ScUi.str(a.get("studentId"))), 15, Ui.INK, true));
            if (school.canWrite()) {
                LinearLayout ctr = Ui.row(host);
                Button pick = Ui.bigButton(host, "pickup", Ui.BTN_BG);
                pick.setLayoutParams(Ui.chipLp(host, true));
                pick.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Sends the assignment id, today's ISO date and the leg. Whether a
                        // repeated tap on the same day is accepted is up to markTransport, and
                        // only success triggers a refresh.
                        if (ScUi.okOrToast(host, school.markTransport(
                                ScCore.draft("assignmentId", a.get("id"), "dateISO", ScUi.today(), "leg", "pickup"),
                                ScUi.user(school)))) host.refresh();
                    }
                });
                ctr.addView(pick);
                Button drop = Ui.bigButton(host, "drop", Ui.BTN_BG);
                drop.setLayoutParams(Ui.chipLp(host, false));
                drop.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (ScUi.okOrToast(host, school.markTransport(
                                ScCore.draft("assignmentId", a.get("id"), "dateISO", ScUi.today(), "leg", "drop"),
                                ScUi.user(school)))) host.refresh();
                    }
                });
                ctr.addView(drop);
                row.addView(ctr);
            }
            root.addView(row);
        }
        if (school.canWrite()) {
            Button b = Ui.primaryButton(host, "＋ " + ScUi.S("sc.transport"));
            b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { assignForm(host, school); } });
            root.addView(b);
        }

        return Ui.scroll(host, root);
    }

    static void vehicleForm(final MainActivity host, final ScCore school) {
        final EditText[] nm = new EditText[1];
        final EditText[] reg = new EditText[1];
        final EditText[] cap = new EditText[1];
        MmUi.form(host, ScUi.S("sc.vehicles"), new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                nm[0] = MmUi.field(host, body, ScUi.S("sc.name"), "", false);
                reg[0] = MmUi.field(host, body, "Registration", "", false);
                // The label comes from the "sc.copies" translation with "Copies" replaced by
                // "Capacity". If that translation lacks the word, it shows unchanged.
                cap[0] = MmUi.field(host, body, ScUi.S("sc.copies").replace("Copies", "Capacity"), "", true);
            }
        }, new Runnable() {
            @Override public void run() {
                // The capacity number from parseNum (default 0.0 when unparsed) is cast to long,
                // dropping any fraction, so 12.7 becomes 12.
                if (ScUi.okOrToast(host, school.addVehicle(ScCore.draft("name", nm[0].getText().toString().trim(),
                        "registration", reg[0].getText().toString().trim(),
                        "capacity", (long) MmUi.parseNum(cap[0], 0.0)), ScUi.user(school)))) { MmUi.dismissForm(); host.refresh(); }
            }
        });
    }

    static void driverForm(final MainActivity host, final ScCore school) {
        final List<Map<String, Object>> vehicles = school.live("vehicles");
        final int[] vsel = new int[1];
        final EditText[] nm = new EditText[1];
        final EditText[] ph = new EditText[1];
        MmUi.form(host, "driver", new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                nm[0] = MmUi.field(host, body, ScUi.S("sc.name"), "", false);
                ph[0] = MmUi.field(host, body, "Phone", "", false);
                MmUi.picker(host, body, ScUi.S("sc.vehicles"),
                        ScSetupScr.withNone(school, vehicles, "name"), vsel, null);
            }
        }, new Runnable() {
            @Override public void run() {
                Map<String, Object> d = ScCore.draft("name", nm[0].getText().toString().trim(),
                        "phone", ph[0].getText().toString().trim());
                // vehicleId is added only when a real vehicle is chosen; vsel 2 takes
                // vehicles.get(1).
                if (vsel[0] > 0) d.put("vehicleId", vehicles.get(vsel[0] - 1).get("id"));
                if (ScUi.okOrToast(host, school.addDriver(d, ScUi.user(school)))) { MmUi.dismissForm(); host.refresh(); }
            }
        });
    }

    static void routeForm(final MainActivity host, final ScCore school) {
        final List<Map<String, Object>> vehicles = school.live("vehicles");
        final List<Map<String, Object>> drivers = school.live("drivers");
        final int[] vsel = new int[1], dsel = new int[1];
        final EditText[] nm = new EditText[1];
        final EditText[] stp = new EditText[1];
        MmUi.form(host, ScUi.S("sc.routes"), new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                nm[0] = MmUi.field(host, body, ScUi.S("sc.name"), "", false);
                stp[0] = MmUi.field(host, body, ScUi.S("sc.stops"), "", false);
                MmUi.picker(host, body, ScUi.S("sc.vehicles"),
                        ScSetupScr.withNone(school, vehicles, "name"), vsel, null);
                MmUi.picker(host, body, "driver", ScSetupScr.withNone(school, drivers, "name"), dsel, null);
            }
        }, new Runnable() {
            @Override public void run() {
                List<String> stops = new ArrayList<String>();
                // Splits on commas and drops blanks. For example, "Gate, , Market ,Hub" yields
                // ["Gate", "Market", "Hub"], and empty input yields an empty list.
                for (String s : stp[0].getText().toString().split(","))
                    if (!s.trim().isEmpty()) stops.add(s.trim());
                Map<String, Object> d = ScCore.draft("name", nm[0].getText().toString().trim(), "stops", stops);
                // Both links are optional and independent. Index 0 in either picker leaves that id
                // out of the draft.
                if (vsel[0] > 0) d.put("vehicleId", vehicles.get(vsel[0] - 1).get("id"));
                if (dsel[0] > 0) d.put("driverId", drivers.get(dsel[0] - 1).get("id"));
                if (ScUi.okOrToast(host, school.addRoute(d, ScUi.user(school)))) { MmUi.dismissForm(); host.refresh(); }
            }
        });
    }

    static void assignForm(final MainActivity host, final ScCore school) {
        final List<Map<String, Object>> students = school.live("students");
        final List<Map<String, Object>> routes = school.live("transportRoutes");
        // These pickers are filled from the lists without a "none" entry, so index 0, the default,
        // selects the first student and the first route.
        final int[] st = new int[1], rt = new int[1];
        MmUi.form(host, ScUi.S("sc.transport"), new MmUi.FormBody() {
            @Override public void build(LinearLayout body) {
                MmUi.picker(host, body, ScUi.S("sc.students"),
                        ScHrScr.names(students, "firstName"), st, null);
                MmUi.picker(host, body, ScUi.S("sc.routes"),
                        ScHrScr.names(routes, "name"), rt, null);
            }
        }, new Runnable() {
            @Override public void run() {
                // With no students or no routes, saving does nothing: no toast, and the form stays
                // open.
                if (students.isEmpty() || routes.isEmpty()) return;
                Map<String, Object> d = ScCore.draft("studentId", students.get(st[0]).get("id"),
                        "routeId", routes.get(rt[0]).get("id"));
                // pick the first stop of the chosen route, if any
                for (Map<String, Object> s : school.live("routeStops"))
                    if (ScUi.str(routes.get(rt[0]).get("id")).equals(ScUi.str(s.get("routeId")))) {
                        // The first routeStops record whose routeId matches, in live order,
                        // becomes the stop. If the route has no stops, stopId is left out of the
                        // draft.
                        d.put("stopId", s.get("id")); break;
                    }
                // The draft carries student, route and possibly stop ids, and whether a student
                // may hold several assignments is left to assignTransport.
                if (ScUi.okOrToast(host, school.assignTransport(d, ScUi.user(school)))) { MmUi.dismissForm(); host.refresh(); }
            }
        });
    }
}
