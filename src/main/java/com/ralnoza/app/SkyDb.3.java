package com.ralnoza.app;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The schema statements are public static arrays. Each array is a batch of statements that are
 * applied one at a time; no statement depends on another within the same array.
 */
public class SkyDb extends SQLiteOpenHelper {

    /**
     * Every statement uses CREATE TABLE IF NOT EXISTS, so rerunning the array is harmless, but it
     * also never changes a table that already exists. Adding or renaming a column here does not
     * reach databases that already ran it; that needs an ALTER. Apart from sc_settings, every
     * table has the same shape: a TEXT id, TEXT timestamps, a status, and a data column. A TEXT
     * PRIMARY KEY is not a rowid alias, so SQLite still accepts NULL ids in these ordinary rowid
     * tables, and NULLs never clash with each other. Timestamps stored as TEXT compare as strings,
     * so ordering by created_at or updated_at follows time only if every writer uses one
     * fixed-width format. No statement refers to another table, so the order of the list does not
     * matter.
     */
    public static final String[] V319_CREATES = {
        "CREATE TABLE IF NOT EXISTS sc_campuses(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_academic_years(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_terms(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_grade_levels(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_programs(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_departments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_classes(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_sections(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_subjects(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_classrooms(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_periods(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_admission_applications(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_students(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_guardians(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_student_guardians(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_admission_documents(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_student_documents(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_enrollments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_student_status_history(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_staff(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_staff_documents(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_staff_contracts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_salary_structures(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_payroll_runs(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_payroll_records(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_payslips(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_leave_balances(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_teacher_allocations(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_timetables(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_timetable_slots(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_curriculum_units(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_lesson_plans(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_assignments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_learning_resources(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_submissions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_attendance_sessions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_attendance_records(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_leave_requests(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_discipline_records(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_authorized_pickups(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_exam_sessions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_exam_schedules(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_question_bank(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_questions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_marks(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_grade_scales(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_result_approvals(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_report_cards(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_transcripts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_accounts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_fee_heads(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_fee_structures(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_challans(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_challan_lines(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_fee_payments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_concessions(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_expenses(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_budgets(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_budget_lines(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_journal_entries(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_bank_accounts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_library_items(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_book_loans(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_inventory_items(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_stock_movements(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_vendors(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_purchase_requests(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_purchase_orders(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_assets(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_vehicles(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_drivers(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_transport_routes(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_route_stops(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_transport_assignments(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_maintenance_tickets(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_service_records(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_announcements(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_message_templates(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_message_logs(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_audit_log(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_import_jobs(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS sc_settings(key TEXT PRIMARY KEY, value TEXT, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT)",
    };

    /**
     * Like the other ALTER arrays, this fails if the column already exists, so it must run only
     * once, and only after productionBatches exists. The new column has no default, so every
     * existing row reads NULL, not 0. Unlike the INTEGER money columns added elsewhere, it is
     * declared REAL, so its values are floating point.
     */
    public static final String[] V312_ALTERS = {
        "ALTER TABLE productionBatches ADD COLUMN prevPurchasePricePkr REAL",
    };

    /**
     * As with V319_CREATES, IF NOT EXISTS makes these safe to run again, but a column change here
     * does not alter a table that already exists. tl_settings is keyed by key and has a value
     * column instead of id and data, so inserting the same key twice conflicts unless the insert
     * replaces.
     */
    public static final String[] V320_CREATES = {
        "CREATE TABLE IF NOT EXISTS tl_lots(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS tl_stock_counts(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS tl_cash_closings(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS tl_price_lists(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS tl_product_specs(id TEXT PRIMARY KEY, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT, data TEXT)",
        "CREATE TABLE IF NOT EXISTS tl_settings(key TEXT PRIMARY KEY, value TEXT, created_at TEXT, updated_at TEXT, deleted_at TEXT, status TEXT)",
    };
    /**
     * SQLite has no IF NOT EXISTS for ADD COLUMN, so running any of these on a table that already
     * has the column fails with a duplicate column error. Each statement must therefore run at
     * most once per database, and bills, estimates, orders, billItems, orderItems, estimateItems
     * and products must already exist. Existing rows read the DEFAULT, so old bills show
     * freightMode 'none' and both freight amounts 0 rather than NULL. The lotId and libraryId
     * columns have no default and are NULL on existing rows. No foreign key is declared, so SQLite
     * does not check lotId against tl_lots, nor enforce any link to the tl_ tables created
     * alongside. The statements are independent of each other, so their order within the array
     * does not matter.
     */
    public static final String[] V320_ALTERS = {
        "ALTER TABLE bills ADD COLUMN freightMode TEXT DEFAULT 'none'",
        "ALTER TABLE bills ADD COLUMN freightPaisa INTEGER DEFAULT 0",
        "ALTER TABLE bills ADD COLUMN freightExpense INTEGER DEFAULT 0",
        "ALTER TABLE estimates ADD COLUMN freightMode TEXT DEFAULT 'none'",
        "ALTER TABLE estimates ADD COLUMN freightPaisa INTEGER DEFAULT 0",
        "ALTER TABLE estimates ADD COLUMN freightExpense INTEGER DEFAULT 0",
        "ALTER TABLE orders ADD COLUMN freightMode TEXT DEFAULT 'none'",
        "ALTER TABLE orders ADD COLUMN freightPaisa INTEGER DEFAULT 0",
        "ALTER TABLE orders ADD COLUMN freightExpense INTEGER DEFAULT 0",
        "ALTER TABLE billItems ADD COLUMN lotId TEXT",
        "ALTER TABLE orderItems ADD COLUMN lotId TEXT",
        "ALTER TABLE estimateItems ADD COLUMN lotId TEXT",
        "ALTER TABLE products ADD COLUMN libraryId TEXT",
    };
}
