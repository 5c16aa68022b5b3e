/*
 * Adds a labelled text input with a button that fills it from values returned by a query, and
 * offers the same filtered value list on its own. Both methods read a column named v from each
 * row, drop empty strings and repeats, and keep first-seen order.
 */
package com.ralnoza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Tag field: a text input plus a pick button offering previously-used values. */
class TagField {

	/**
	 * The query runs on each tap rather than at build time, so values saved since the field was
	 * built also appear.
	 */
	static EditText add(final MainActivity m, LinearLayout parent, String label, String pickTitle,
						final String sql, String value) {
		final EditText f = Ui.input(m, label, false);
		if (value != null) f.setText(value);
		Button pick = Ui.smallButton(m, pickTitle, Ui.GREY);
		pick.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			List<String> opts = new ArrayList<String>();
			for (SkyDb.Row r : m.db.query(sql)) {
				String x = r.s("v");
				if (!x.isEmpty() && !opts.contains(x)) opts.add(x);
			}
			// With no values, a toast is shown instead of an empty dialog.
			if (opts.isEmpty()) { Ui.toast(m, pickTitle); return; }
			new AlertDialog.Builder(m).setTitle(pickTitle).setItems(opts.toArray(new String[0]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int w) { f.setText(opts.get(w)); }
			}).show();
		} });
		// Views are added as label, input, then pick button, and the input is returned so the
		// caller can read it later.
		parent.addView(Ui.label(m, label));
		parent.addView(f);
		parent.addView(pick);
		return f;
	}

	/**
	 * Example: rows yielding "a", "", "b", "a" return [a, b].
	 */
	static List<String> distinct(SkyDb db, String sql) {
		List<String> out = new ArrayList<String>();
		for (SkyDb.Row r : db.query(sql)) {
			String s = r.s("v");
			if (!s.isEmpty() && !out.contains(s)) out.add(s);
		}
		return out;
	}
}
