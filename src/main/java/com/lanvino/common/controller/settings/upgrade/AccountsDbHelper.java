/*
 * Reads account settings and per-field visibility flags from one SQLite table and turns each row
 * into an Account plus a map of visibilities. The nested open-helper creates the table directly in
 * its version-8 shape, or migrates an older file one version at a time. The outer class opens one
 * writable handle in its constructor and keeps it for every read. getAllAccounts scans all rows
 * and passes each cursor position to constructAccountUsingDb. That method starts from the Branding
 * generic template for the row's account type and overwrites only the values whose columns are
 * non-NULL.
 */
package com.lanvino.common.controller.settings.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Owns the open database for its whole lifetime: the constructor opens it, getAllAccounts reads
 * through it, and deleteDatabase closes it and removes the file. A Branding must be supplied
 * because every AccountDb built here starts from a branding template.
 */
public class AccountsDbHelper {
	/**
	 * Application context, used to create the open-helper and later to delete the database file by
	 * name.
	 */
	private Context mContext;
	/**
	 * Writable handle obtained once in the constructor. Every query goes through it, and it stays
	 * open until deleteDatabase closes the helper that owns it.
	 */
	private SQLiteDatabase mSqliteDb;
	/**
	 * Owns the connection behind mSqliteDb and runs onCreate or onUpgrade when that handle is
	 * first opened.
	 */
	private DatabaseHelper mDbHelper;
	/**
	 * Source of the generic per-type templates that seed each AccountDb. It is read only when
	 * AccountDb objects are built, never while the database is being opened or migrated.
	 */
	private Branding mBranding;

	/**
	 * Pairs an Account with a map from GUI key name to visibility. It is an inner, non-static
	 * class because its constructor reads mBranding, so instances can only be created through an
	 * AccountsDbHelper, as constructAccountUsingDb does.
	 */
	public class AccountDb {
		public Account account;
		public Map<String, EGuiVisibility> visibilities;

		/**
		 * Seeds both members from the branding's generic template for the given type. Any setting
		 * or visibility that the database row later leaves NULL therefore keeps the template
		 * value.
		 */
		public AccountDb(EAccountType accountType) {
			account = new Account(mBranding.getGenericTemplate(accountType));
			visibilities = new HashMap<String, EGuiVisibility>();
			// The template keys its visibilities by IGuiKey objects, but the map built here is
			// keyed by each key's getName() string. A value that constructAccountUsingDb stores
			// replaces a template entry only if its string equals that name; any other string adds
			// a second entry.
			Map<IGuiKey, EGuiVisibility> visibList = 
					mBranding.getGenericTemplate(accountType).getVisibilitiesForEdit();
			
			// If two IGuiKeys return the same name, the one met later in the entry-set iteration
			// wins, because put overwrites the earlier value.
			for (Map.Entry<IGuiKey, EGuiVisibility> iGuiKeyEGuiVisibilityEntry : visibList.entrySet()) {
				visibilities.put(iGuiKeyEGuiVisibilityEntry.getKey().getName(), iGuiKeyEGuiVisibilityEntry.getValue());
			}
		}
		
		
	}


	/**
	 * Static nested open-helper that holds no reference to the outer instance, so it can be built
	 * before mBranding is assigned. On the first getWritableDatabase call, SQLiteOpenHelper
	 * compares the version stored in the file with DATABASE_VERSION and decides whether onCreate
	 * or onUpgrade runs.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Bump this only together with a new upgrade step, a matching branch in onUpgrade and the
		 * same columns in onCreate. Otherwise fresh installs and upgraded installs end up with
		 * different table shapes.
		 */
		private static final int DATABASE_VERSION = 8;

		/**
		 * File name handed to the platform. deleteDatabase uses the same constant, so it removes
		 * exactly this file.
		 */
		private static final String DATABASE_NAME = "com.lanvino.db2";
		/**
		 * The single table, holding one row per account. Every query and ALTER statement here
		 * names it through this constant.
		 */
		private static final String DATABASE_TABLE = "accounts2";

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only for a file with no stored version. It builds the table in its final version-8
		 * shape, so no upgrade step runs on a fresh install. Unlike the columns that upgrades add,
		 * these columns carry no NOT NULL or default. Visibility columns in rows written to a
		 * freshly created table may therefore be NULL, and constructAccountUsingDb reads NULL as
		 * "keep the template value".
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// nickname is the primary key, so two rows cannot share the same non-NULL account
			// name. The column list here must stay equal to what the chain of upgrade steps
			// produces from version 1.
			final String createSql = "CREATE TABLE "  + DATABASE_TABLE + " ("
												   + "nickname TEXT PRIMARY KEY,"
												   + "display_name TEXT,"
												   + "user_name TEXT,"
												   + "password TEXT,"
												   + "domain TEXT,"
												   + "outbound_proxy TEXT,"
												   + "authorization_user TEXT,"
												   + "vm_number TEXT,"
												   + "use_globalip INTEGER,"
												   + "use_globalip_3g INTEGER,"
												   + "registration_interval INTEGER,"
												   + "is_enabled INTEGER,"
												   + "use_single_register INTEGER,"
												   + "sip_transport INTEGER,"
												   + "encrypt_audio INTEGER,"
												   + "use_teluri INTEGER,"
												   + "register_for_incoming INTEGER,"
												   + "udp_keepalive INTEGER,"
												   + "udp_keepalive_3g INTEGER,"
												   + "dp_match_1 TEXT,"
												   + "dp_remove_prefix_1 TEXT,"
												   + "dp_add_prefix_1 TEXT,"
												   + "dp_match_2 TEXT,"
												   + "dp_remove_prefix_2 TEXT,"
												   + "dp_add_prefix_2 TEXT,"
												   + "dp_match_3 TEXT,"
												   + "dp_remove_prefix_3 TEXT,"
												   + "dp_add_prefix_3 TEXT,"
												   + "dp_match_4 TEXT,"
												   + "dp_remove_prefix_4 TEXT,"
												   + "dp_add_prefix_4 TEXT,"
												   + "dp_match_5 TEXT,"
												   + "dp_remove_prefix_5 TEXT,"
												   + "dp_add_prefix_5 TEXT,"
												   + "dp_match_6 TEXT,"
												   + "dp_remove_prefix_6 TEXT,"
												   + "dp_add_prefix_6 TEXT,"
												   + "dp_match_7 TEXT,"
												   + "dp_remove_prefix_7 TEXT,"
												   + "dp_add_prefix_7 TEXT,"
												   + "dp_match_8 TEXT,"
												   + "dp_remove_prefix_8 TEXT,"
												   + "dp_add_prefix_8 TEXT,"
												   + "is_xmpp INTEGER,"
												   + "xmpp_resource TEXT,"
												   + "xmpp_priority INTEGER,"
												   + "xmpp_keepalive INTEGER,"
												   + "is_sms INTEGER,"
												   + "is_presence INTEGER,"
												   + "is_presence_agent INTEGER,"
												   + "account_name_vis INTEGER,"
												   + "display_name_vis INTEGER,"
												   + "user_name_vis INTEGER,"
												   + "password_vis INTEGER,"
												   + "domain_vis INTEGER,"
												   + "outboung_proxy_vis INTEGER,"
												   + "authorization_name_vis INTEGER,"
												   + "voice_mail_number_vis INTEGER,"
												   + "global_ip_vis INTEGER,"
												   + "global_ip_3g_vis INTEGER,"
												   + "sip_transport_vis INTEGER,"
												   + "encrypt_audio_vis INTEGER,"
												   + "incoming_calls_vis INTEGER,"
												   + "single_register_vis INTEGER,"
												   + "refresh_interval_vis INTEGER,"
												   + "use_tel_uri_vis INTEGER,"
												   + "wifi_interval_vis INTEGER,"
												   + "three_g_interval_vis INTEGER,"
												   + "dp_match_1_vis INTEGER,"
												   + "dp_remove_prefix_1_vis INTEGER,"
												   + "dp_add_prefix_1_vis INTEGER,"
												   + "dp_match_2_vis INTEGER,"
												   + "dp_remove_prefix_2_vis INTEGER,"
												   + "dp_add_prefix_2_vis INTEGER,"
												   + "dp_match_3_vis INTEGER,"
												   + "dp_remove_prefix_3_vis INTEGER,"
												   + "dp_add_prefix_3_vis INTEGER,"
												   + "dp_match_4_vis INTEGER,"
												   + "dp_remove_prefix_4_vis INTEGER,"
												   + "dp_add_prefix_4_vis INTEGER,"
												   + "dp_match_5_vis INTEGER,"
												   + "dp_remove_prefix_5_vis INTEGER,"
												   + "dp_add_prefix_5_vis INTEGER,"
												   + "dp_match_6_vis INTEGER,"
												   + "dp_remove_prefix_6_vis INTEGER,"
												   + "dp_add_prefix_6_vis INTEGER,"
												   + "dp_match_7_vis INTEGER,"
												   + "dp_remove_prefix_7_vis INTEGER,"
												   + "dp_add_prefix_7_vis INTEGER,"
												   + "dp_match_8_vis INTEGER,"
												   + "dp_remove_prefix_8_vis INTEGER,"
												   + "dp_add_prefix_8_vis INTEGER,"
												   + "user_details_categ_vis INTEGER,"
												   + "server_details_categ_vis INTEGER,"
												   + "additional_categ_vis INTEGER,"
												   + "account_advanced_screen_vis INTEGER,"
												   + "trav_strategy_categ_vis INTEGER,"
												   + "transp_secur_categ_vis INTEGER,"
												   + "sip_registr_categ_vis INTEGER,"
												   + "uri_format_categ_vis INTEGER,"
												   + "udp_keep_alive_categ_vis INTEGER,"
												   + "pst_number_screen_vis INTEGER,"
												   + "dp_rule_1_categ_vis INTEGER,"
												   + "dp_rule_2_categ_vis INTEGER,"
												   + "dp_rule_3_categ_vis INTEGER,"
												   + "dp_rule_4_categ_vis INTEGER,"
												   + "dp_rule_5_categ_vis INTEGER,"
												   + "dp_rule_6_categ_vis INTEGER,"
												   + "dp_rule_7_categ_vis INTEGER,"
												   + "dp_rule_8_categ_vis INTEGER,"
												   + "account_template_type INTEGER,"
												   + "phytter_points_vis INTEGER,"
												   + "sign_up_for_new_account_vis INTEGER,"
												   + "phytter_settings_vis INTEGER,"
												   + "purchase_phytter_points_vis INTEGER"
												   + ");";

			// SQLiteOpenHelper runs onCreate inside a transaction. If this statement fails, the
			// SQLException rolls the creation back and propagates out of getWritableDatabase in
			// the constructor.
			db.execSQL(createSql);
		}

		/**
		 * Adds the dp columns for rules 5 to 8. Each rule gets three TEXT value columns and four
		 * visibility columns, so 4 × 7 = 28 statements. SQLite's ALTER TABLE adds one column per
		 * statement, hence the repetition.
		 */
		private void upgradeFormVer7ToVer8(SQLiteDatabase db) {
			String upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_5 TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_5 TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_5 TEXT;";
			db.execSQL(upgradeQuery);
			
			// SQLite accepts NOT NULL on an added column only when it also has a non-NULL default.
			// The default 0 fills this column in every existing row, and constructAccountUsingDb
			// later reads it as EGuiVisibility ordinal 0 instead of keeping the template value.
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_5_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_5_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_5_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_rule_5_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_6 TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_6 TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_6 TEXT;";
			db.execSQL(upgradeQuery);

	         upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_6_vis INTEGER NOT NULL DEFAULT 0;";
	         db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_6_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_6_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_rule_6_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_7 TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_7 TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_7 TEXT;";
			db.execSQL(upgradeQuery);

	        upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_7_vis INTEGER NOT NULL DEFAULT 0;";
	        db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_7_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_7_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_rule_7_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_8 TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_8 TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_8 TEXT;";
			db.execSQL(upgradeQuery);

            upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_8_vis INTEGER NOT NULL DEFAULT 0;";
            db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_8_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_8_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_rule_8_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
		}

		/**
		 * Adds three flag columns. Existing rows get 0, which constructAccountUsingDb reads as
		 * false for each of them.
		 */
		private void upgradeFormVer6ToVer7(SQLiteDatabase db) {
			String upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN is_presence INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN is_presence_agent INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN is_sms INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
		}

		/**
		 * The table shape does not change from version 4 to 6. This step and the next stay so that
		 * their branches in onUpgrade can advance oldVersion through those versions.
		 */
		private void upgradeFormVer5ToVer6(SQLiteDatabase db) {
			//no changes
		}

		/**
		 * Empty step. Its branch in onUpgrade still moves oldVersion from 4 to 5 so that the later
		 * branches match.
		 */
		private void upgradeFormVer4ToVer5(SQLiteDatabase db) {
			//no changes
		}

		/**
		 * Adds the xmpp columns. is_xmpp defaults to 0, so every account that existed before
		 * version 4 is rebuilt as EAccountType.Sip.
		 */
		private void upgradeFormVer3ToVer4(SQLiteDatabase db) {
			String upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN is_xmpp INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			// xmpp_resource is TEXT with no default, so existing rows hold NULL here and keep the
			// template's resource when read.
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN xmpp_resource TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN xmpp_priority INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN xmpp_keepalive INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
		}

		/**
		 * Adds the value and visibility columns for dp rule 4: seven statements, laid out like one
		 * rule's block in upgradeFormVer7ToVer8.
		 */
		private void upgradeFormVer2ToVer3(SQLiteDatabase db) {
			String upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_4 TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_4 TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_4 TEXT;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_4_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_4_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_4_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_rule_4_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
		}

		/**
		 * Largest step. It adds the visibility columns for the fields and rules 1 to 3 that
		 * already existed at version 1, plus account_template_type and four more visibility
		 * columns. Each is NOT NULL DEFAULT 0, so every old row holds ordinal 0 in all of them
		 * afterwards.
		 */
		private void upgradeFormVer1ToVer2(SQLiteDatabase db) {

			String upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN account_name_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN display_name_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN user_name_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN password_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN domain_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);

			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN outboung_proxy_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN authorization_name_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN voice_mail_number_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN global_ip_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN global_ip_3g_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN sip_transport_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN encrypt_audio_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN incoming_calls_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN single_register_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN refresh_interval_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN use_tel_uri_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);

			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN wifi_interval_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN three_g_interval_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_1_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_1_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_1_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_2_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_2_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_2_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_match_3_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_remove_prefix_3_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_add_prefix_3_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN user_details_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);

			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN server_details_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN additional_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN account_advanced_screen_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN trav_strategy_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN transp_secur_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN sip_registr_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);

			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN uri_format_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);

			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN udp_keep_alive_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);

			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN pst_number_screen_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_rule_1_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_rule_2_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN dp_rule_3_categ_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
			
			// When read, 0 maps to EAccTemplateType.values()[0], so every account migrated from
			// version 1 gets that template type.
			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN account_template_type INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);

			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN phytter_points_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);

			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN sign_up_for_new_account_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);

			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN phytter_settings_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);

			upgradeQuery = "ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN purchase_phytter_points_vis INTEGER NOT NULL DEFAULT 0;";
			db.execSQL(upgradeQuery);
		}

		/**
		 * Migrates the table in place where it can and otherwise recreates it. SQLiteOpenHelper
		 * calls this inside a transaction, and only when the stored version is lower than
		 * DATABASE_VERSION, so oldVersion is always below newVersion here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any oldVersion outside 1..7 or newVersion outside 2..8 takes the destructive path.
			// With DATABASE_VERSION at 8, every upgrade from 1 through 7 passes this test. For
			// example, old 3 and new 8 go to the else branch.
			if((oldVersion != 1 && oldVersion !=2 && oldVersion !=3 && oldVersion !=4 && oldVersion !=5 && oldVersion !=6 && oldVersion !=7) || 
					(newVersion != 2  && newVersion !=3  && newVersion !=4 && newVersion !=5 && newVersion !=6 && newVersion !=7 && newVersion !=8 )) {
				Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
				// Dropping the table and rerunning onCreate loses every stored account but leaves
				// a table in the current shape.
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE + ";");
				onCreate(db);
			} 
			else {
				// Each branch applies one step and then bumps oldVersion, so the following branch
				// matches and the steps run in sequence. Trace old 3, new 8: the branches for 1
				// and 2 are skipped, then 3→4, 4→5, 5→6, 6→7 and 7→8 run in turn. Order matters: a
				// step run twice fails, because SQLite rejects ADD COLUMN for a name that already
				// exists.
				if(oldVersion == 1 && newVersion >= 2) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to 2" + ", which should preserve old data");
					upgradeFormVer1ToVer2(db);
					// Without this reassignment the version-2 branch would not fire, and the
					// columns for every later version would never be added.
					oldVersion = 2;
				}
				if(oldVersion == 2 && newVersion >= 3) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to 3" + ", which should preserve old data");
					upgradeFormVer2ToVer3(db);
					oldVersion = 3;
				}
				if(oldVersion == 3 && newVersion >= 4) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to 4" + ", which should preserve old data");
					upgradeFormVer3ToVer4(db);
					oldVersion = 4;
				}
				if(oldVersion == 4 && newVersion >= 5) {
					// From here on the message prints newVersion rather than the step's target. An
					// upgrade from 4 to 8 therefore logs "4 to 8", "5 to 8", "6 to 8" and "7 to
					// 8".
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which should preserve old data");
					upgradeFormVer4ToVer5(db);
					oldVersion = 5;
				}
				if(oldVersion == 5 && newVersion >= 6) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which should preserve old data");
					upgradeFormVer5ToVer6(db);
					oldVersion = 6;
				}
				if (oldVersion == 6 && newVersion >= 7) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which should preserve old data");
					upgradeFormVer6ToVer7(db);
					oldVersion = 7;
				}
				// Final step. oldVersion is not bumped because no branch follows; a version 9
				// would need a bump here and a new branch after it.
				if (oldVersion == 7 && newVersion >= 8) {
					Log.w("AccountsDbHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which should preserve old data");
					upgradeFormVer7ToVer8(db);
				}
				
			}
		}
		

	}

	/**
	 * getWritableDatabase runs onCreate or onUpgrade synchronously on the calling thread, so
	 * construction can block on disk work and throws if the schema step fails. mBranding is
	 * assigned after the open, which works because neither schema path reads it.
	 */
	public AccountsDbHelper(Context context, Branding branding) {
		mContext = context;
		mDbHelper = new DatabaseHelper(mContext);
		mSqliteDb = mDbHelper.getWritableDatabase();
		mBranding = branding;
	}

	public void deleteDatabase() {
		// Closes the helper before removing the file, so no connection of this instance still
		// refers to it. mSqliteDb is closed from then on, so this instance must not be queried
		// again. A new AccountsDbHelper finds no file and runs onCreate.
		mDbHelper.close();
		mContext.deleteDatabase(DatabaseHelper.DATABASE_NAME);
	}

	/**
	 * Returns one AccountDb per row that passes constructAccountUsingDb's required-field check, in
	 * cursor order. An empty table gives an empty list. On SQLException it logs the error and
	 * returns whatever accounts were collected before the failure, so callers cannot tell a
	 * partial list from a full one.
	 */
	public ArrayList<AccountDb> getAllAccounts() {
	    ArrayList<AccountDb> accounts = new ArrayList<AccountDb>();
	    Cursor data = null;
	    try {
            // All columns, with no selection, grouping or ordering, so row order is whatever
            // SQLite returns.
            data = mSqliteDb.query(DatabaseHelper.DATABASE_TABLE, null, null, null, null, null, null);
            // The row count drives the loop instead of the return value of moveToNext. Each
            // iteration reads exactly one row.
            int count = data.getCount();
            // On an empty cursor moveToFirst returns false, but count is then 0, so the loop body
            // never reads a row.
            data.moveToFirst();
            for(int i =0; i < count; ++i){
                // The cursor is left on the current row while the row is copied; only the
                // moveToNext below advances it.
                AccountDb account = constructAccountUsingDb(data);
                // A row missing a required field comes back as null and is left out, instead of
                // ending the scan.
                if ( account != null ) { 
                    accounts.add(account); 
                }
                data.moveToNext();
            }
        } 
        catch (SQLException e) {
            // Only SQLException is caught. Other exceptions thrown while building an account, such
            // as an out-of-range ordinal, propagate after the finally block closes the cursor.
            Log.e("AccountsDbHelper", "Unable to query accounts " + e.toString());
        }
	    finally{
            // query can throw before data is assigned, hence the null check before closing.
            if ( data != null ) { 
                data.close(); 
            }
	    }
        return accounts;
	}

	/**
	 * Builds one AccountDb from the cursor's current row without moving the cursor. It returns
	 * null when nickname, display_name, user_name or domain is NULL. Otherwise it overwrites each
	 * template setting and visibility whose column is non-NULL. Integer columns that hold enum
	 * values are ordinals and must lie within that enum's values() range.
	 */
	public AccountDb constructAccountUsingDb(Cursor data) {
		AccountDb	ret = null;
		
		//set generic data
		ContentValues dataValues = new ContentValues();
		// Copies the whole row into a ContentValues keyed by column name. Each lookup below is by
		// name, so the position of a column in the table does not matter.
		DatabaseUtils.cursorRowToContentValues(data, dataValues);
		
		String nickname = dataValues.getAsString("nickname");
		String displayName = dataValues.getAsString("display_name");
		String userName = dataValues.getAsString("user_name");
		String domain = dataValues.getAsString("domain");
		
		// All four must be non-NULL, because they are written below without further checks.
		if ( nickname != null & displayName != null & userName != null & domain != null) {
			Integer isXmppValue = dataValues.getAsInteger("is_xmpp");
			// Any non-zero is_xmpp selects the Xmpp template: 1 gives Xmpp, while 0 or NULL gives
			// Sip. The type decides which template seeds both the account and its visibilities.
			boolean isXmpp = isXmppValue != null && isXmppValue != 0;
			EAccountType type = (isXmpp) ? EAccountType.Xmpp : EAccountType.Sip;
			ret = new AccountDb(type);
		} else {
            Log.e("AccountsDbHelper", "Account database entry is corrupt ");
		}
		
		// ret is non-null here only if the required-field check passed.
		if ( ret != null ) {
			// set Account object
			Account acc = ret.account;
			// The four required values are set unconditionally; the earlier check guarantees that
			// none of them is null.
			acc.set(EAccSetting.AccountName, nickname);
			acc.setDisplayName(displayName);
			acc.setUserName(userName);
			acc.setDomain(domain);
			Integer accTemplType = dataValues.getAsInteger("account_template_type");
            // Stored as an ordinal: 0 maps to values()[0]. A number at or beyond values().length
            // makes the array access throw ArrayIndexOutOfBoundsException.
            if(accTemplType != null) acc.setTemplateType(EAccTemplateType.values()[accTemplType]);

			Integer isSms = dataValues.getAsInteger("is_sms");
            // Flags are stored as integers, and any non-zero value, such as 1 or 2, reads as true.
            if(isSms != null) acc.setIsSms(isSms != 0);
			Integer isIMPresence = dataValues.getAsInteger("is_presence");
            if(isIMPresence != null) acc.setIsIMPresence(isIMPresence != 0);
			Integer isPresenceAgent = dataValues.getAsInteger("is_presence_agent");
            if(isPresenceAgent != null) acc.setIsPresenceAgent(isPresenceAgent != 0);
			
			String password = dataValues.getAsString("password");
			// Optional text settings all follow this pattern: a NULL column leaves the template's
			// value in place.
			if(password != null) acc.setPassword(password);
			
			String outboundProxy = dataValues.getAsString("outbound_proxy");
			if(outboundProxy != null) acc.setOutboundProxy(outboundProxy);
			
			String authName = dataValues.getAsString("authorization_user");
			if(authName != null) acc.setAuthorizationName(authName);
			
			String vmNumber = dataValues.getAsString("vm_number");
			if(vmNumber != null) acc.setVoiceMail(vmNumber);
			
			Integer useGlobalIp = dataValues.getAsInteger("use_globalip");
			if(useGlobalIp != null) acc.setGlobalIp(useGlobalIp != 0);
			
			Integer useGlobalIp3g = dataValues.getAsInteger("use_globalip_3g");
			if(useGlobalIp3g != null) acc.setGlobalIp3G(useGlobalIp3g != 0);
			
			Integer useSingleRegister = dataValues.getAsInteger("use_single_register");
			if(useSingleRegister != null) acc.setSingleRegister(useSingleRegister != 0);

			Integer sipTransport = dataValues.getAsInteger("sip_transport");
			// sip_transport and encrypt_audio are ordinals into their enums and are read the same
			// way as account_template_type.
			if(sipTransport != null) acc.setSipTransport(ESipTransportType.values()[sipTransport]);
			
			Integer encryptAudio = dataValues.getAsInteger("encrypt_audio");
			if(encryptAudio != null) acc.setEncryptAudio(EEncryptAudio.values()[encryptAudio]);
			
			Integer incomingCalls = dataValues.getAsInteger("register_for_incoming");
			if(incomingCalls != null) acc.setIncomingCalls(incomingCalls != 0);
			
			Integer regInterval = dataValues.getAsInteger("registration_interval");
			// Numeric settings are passed through as read, with no range check here.
			if(regInterval != null) acc.setSipRegistrationInterval(regInterval);
			
			Integer useTelUri = dataValues.getAsInteger("use_teluri");
			if(useTelUri != null) acc.setUseTelUri(useTelUri != 0);

			Integer enabled = dataValues.getAsInteger("is_enabled");
			// Enabled goes through the generic set with a boxed Boolean rather than through a
			// dedicated setter.
			if(enabled != null) acc.set(EAccSetting.Enabled, Boolean.valueOf(enabled != 0));
			
			Integer wifiKeepAlive = dataValues.getAsInteger("udp_keepalive");
			// The two keepalive columns are copied as plain integers, independently of the two
			// global-ip flags above.
			if(wifiKeepAlive != null) acc.setKeepAliveWifi(wifiKeepAlive);
			
			Integer threeGKeepAlive = dataValues.getAsInteger("udp_keepalive_3g");
			if(threeGKeepAlive != null) acc.setKeepAlive3G(threeGKeepAlive);
			
			// dp values for rules 1 to 8 are copied one column at a time. The columns for rules 5
			// to 8 exist only at version 8, which the open-helper guarantees before any read.
			String dpMatch1 = dataValues.getAsString("dp_match_1");
			if(dpMatch1 != null) acc.setDpMatch1(dpMatch1);
			
			String dpRemove1 = dataValues.getAsString("dp_remove_prefix_1");
			if(dpRemove1 != null) acc.setDpRemovePrefix1(dpRemove1);
			
			String dpAdd1 = dataValues.getAsString("dp_add_prefix_1");
			if(dpAdd1 != null) acc.setDpAddPrefix1(dpAdd1);
			
			String dpMatch2 = dataValues.getAsString("dp_match_2");
			if(dpMatch2 != null) acc.setDpMatch2(dpMatch2);
			
			String dpRemove2 = dataValues.getAsString("dp_remove_prefix_2");
			if(dpRemove2 != null) acc.setDpRemovePrefix2(dpRemove2);
			
			String dpAdd2 = dataValues.getAsString("dp_add_prefix_2");
			if(dpAdd2 != null) acc.setDpAddPrefix2(dpAdd2);
			
			String dpMatch3 = dataValues.getAsString("dp_match_3");
			if(dpMatch3 != null) acc.setDpMatch3(dpMatch3);
			
			String dpRemove3 = dataValues.getAsString("dp_remove_prefix_3");
			if(dpRemove3 != null) acc.setDpRemovePrefix3(dpRemove3);
			
			String dpAdd3 = dataValues.getAsString("dp_add_prefix_3");
			if(dpAdd3 != null) acc.setDpAddPrefix3(dpAdd3);
			
			String dpMatch4 = dataValues.getAsString("dp_match_4");
			if(dpMatch4 != null) acc.setDpMatch4(dpMatch4);
			
			String dpRemove4 = dataValues.getAsString("dp_remove_prefix_4");
			if(dpRemove4 != null) acc.setDpRemovePrefix4(dpRemove4);
			
			String dpAdd4 = dataValues.getAsString("dp_add_prefix_4");
			if(dpAdd4 != null) acc.setDpAddPrefix4(dpAdd4);

			String dpMatch5 = dataValues.getAsString("dp_match_5");
			if (dpMatch5 != null) acc.setDpMatch5(dpMatch5);
			
			String dpRemove5 = dataValues.getAsString("dp_remove_prefix_5");
			if (dpRemove5 != null) acc.setDpRemovePrefix5(dpRemove5);
			
			String dpAdd5 = dataValues.getAsString("dp_add_prefix_5");
			if (dpAdd5 != null) acc.setDpAddPrefix5(dpAdd5);

			String dpMatch6 = dataValues.getAsString("dp_match_6");
			if (dpMatch6 != null) acc.setDpMatch6(dpMatch6);
			
			String dpRemove6 = dataValues.getAsString("dp_remove_prefix_6");
			if (dpRemove6 != null) acc.setDpRemovePrefix6(dpRemove6);
			
			String dpAdd6 = dataValues.getAsString("dp_add_prefix_6");
			if (dpAdd6 != null) acc.setDpAddPrefix6(dpAdd6);

            String dpMatch7 = dataValues.getAsString("dp_match_7");
            if (dpMatch7 != null) acc.setDpMatch7(dpMatch7);
            
            String dpRemove7 = dataValues.getAsString("dp_remove_prefix_7");
            if (dpRemove7 != null) acc.setDpRemovePrefix7(dpRemove7);
            
            String dpAdd7 = dataValues.getAsString("dp_add_prefix_7");
            if (dpAdd7 != null) acc.setDpAddPrefix7(dpAdd7);

            String dpMatch8 = dataValues.getAsString("dp_match_8");
            if (dpMatch8 != null) acc.setDpMatch8(dpMatch8);
            
            String dpRemove8 = dataValues.getAsString("dp_remove_prefix_8");
            if (dpRemove8 != null) acc.setDpRemovePrefix8(dpRemove8);
            
            String dpAdd8 = dataValues.getAsString("dp_add_prefix_8");
            if (dpAdd8 != null) acc.setDpAddPrefix8(dpAdd8);

			// The xmpp values are copied whatever the account type, so a Sip row with stored xmpp
			// values still carries them.
			String xmppResource = dataValues.getAsString("xmpp_resource");
			if (xmppResource != null) acc.setXmppResource(xmppResource);
			
			Integer xxmppKeepAlive = dataValues.getAsInteger("xmpp_keepalive");
			if (xxmppKeepAlive != null) acc.setXmppKeepalive(xxmppKeepAlive);
			
			Integer xmppPriority = dataValues.getAsInteger("xmpp_priority");
			if (xmppPriority != null) acc.setXmppPriority(xmppPriority);

			// set visibilities
			Map<String, EGuiVisibility> visibilities = ret.visibilities;
			// Each visibility column holds an ordinal into this array. Rows migrated through the
			// upgrade steps hold 0 and so get element 0; rows where the column is NULL keep the
			// template's visibility.
			EGuiVisibility[] visibilityValues = EGuiVisibility.values();
			
			Integer accountName = dataValues.getAsInteger("account_name_vis");
			// The map key is a GUI key name that differs from the column name. It replaces a
			// template entry only if it equals the name the AccountDb constructor took from
			// getName().
			if (accountName != null)  visibilities.put("Nickname", visibilityValues[accountName]);
			
			Integer displayNameVisibility = dataValues.getAsInteger("display_name_vis");
			if (displayNameVisibility != null)  visibilities.put("DisplayName", visibilityValues[displayNameVisibility]);
			
			Integer userNameVisibility = dataValues.getAsInteger("user_name_vis");
			if (userNameVisibility != null)  visibilities.put("UserName", visibilityValues[userNameVisibility]);
			
			Integer passwordVisibility = dataValues.getAsInteger("password_vis");
			if (passwordVisibility != null)  visibilities.put("Password", visibilityValues[passwordVisibility]);
			
			Integer domainVisibility = dataValues.getAsInteger("domain_vis");
			if (domainVisibility != null)  visibilities.put("Domain", visibilityValues[domainVisibility]);
			
			Integer outboundProxyVisibility = dataValues.getAsInteger("outboung_proxy_vis");
			// This column name must match onCreate and upgradeFormVer1ToVer2 character for
			// character. ContentValues lookup is exact, and a mismatch returns null, which
			// silently keeps the template value.
			if (outboundProxyVisibility != null)  visibilities.put("OutProxy", visibilityValues[outboundProxyVisibility]);
			
			Integer authNameVisibility = dataValues.getAsInteger("authorization_name_vis");
			if (authNameVisibility != null)  visibilities.put("AuthName", visibilityValues[authNameVisibility]);
			
			Integer vmNumberVisibility = dataValues.getAsInteger("voice_mail_number_vis");
			if (vmNumberVisibility != null)  visibilities.put("VMNumber", visibilityValues[vmNumberVisibility]);
			
			Integer globalIpVisibility = dataValues.getAsInteger("global_ip_vis");
			if (globalIpVisibility != null)  visibilities.put("GlobalIP", visibilityValues[globalIpVisibility]);
			
			Integer globalIp3gVisibility = dataValues.getAsInteger("global_ip_3g_vis");
			if (globalIp3gVisibility != null)  visibilities.put("GlobalIP3G", visibilityValues[globalIp3gVisibility]);
			
			Integer sipTrans = dataValues.getAsInteger("sip_transport_vis");
			if (sipTrans != null)  visibilities.put("SipTransport", visibilityValues[sipTrans]);
			
			Integer encAudio = dataValues.getAsInteger("encrypt_audio_vis");
			if (encAudio != null)  visibilities.put("EncryptAudio", visibilityValues[encAudio]);
			
			Integer allowIncoming = dataValues.getAsInteger("incoming_calls_vis");
			if (allowIncoming != null)  visibilities.put("AllowIncomingCalls", visibilityValues[allowIncoming]);
			
			Integer singleReg = dataValues.getAsInteger("single_register_vis");
			if (singleReg != null)  visibilities.put("SingleReg", visibilityValues[singleReg]);
			
			Integer regInt = dataValues.getAsInteger("refresh_interval_vis");
			if (regInt != null)  visibilities.put("RegInterval", visibilityValues[regInt]);
			
			Integer telUriVis = dataValues.getAsInteger("use_tel_uri_vis");
			if (telUriVis != null)  visibilities.put("TelUri", visibilityValues[telUriVis]);

			Integer wifiVis = dataValues.getAsInteger("wifi_interval_vis");
			if (wifiVis != null)  visibilities.put("UdpKeepaliveWifi", visibilityValues[wifiVis]);

			Integer threeGVis = dataValues.getAsInteger("three_g_interval_vis");
			if (threeGVis != null)  visibilities.put("UdpKeepalive3G", visibilityValues[threeGVis]);
			
			Integer dpMatch1Vis = dataValues.getAsInteger("dp_match_1_vis");
			if (dpMatch1Vis != null)  visibilities.put("MatchNum1", visibilityValues[dpMatch1Vis]);
			
			Integer dpRemove1Vis = dataValues.getAsInteger("dp_remove_prefix_1_vis");
			if (dpRemove1Vis != null)  visibilities.put("RemovePrefix1", visibilityValues[dpRemove1Vis]);
			
			Integer dpAdd1Vis = dataValues.getAsInteger("dp_add_prefix_1_vis");
			if (dpAdd1Vis != null)  visibilities.put("AddPrefix1", visibilityValues[dpAdd1Vis]);
			
			Integer dpMatch2Vis = dataValues.getAsInteger("dp_match_2_vis");
			if (dpMatch2Vis != null)  visibilities.put("MatchNum2", visibilityValues[dpMatch2Vis]);
			
			Integer dpRemove2Vis = dataValues.getAsInteger("dp_remove_prefix_2_vis");
			if (dpRemove2Vis != null)  visibilities.put("RemovePrefix2", visibilityValues[dpRemove2Vis]);
			
			Integer dpAdd2Vis = dataValues.getAsInteger("dp_add_prefix_2_vis");
			if (dpAdd2Vis != null)  visibilities.put("AddPrefix2", visibilityValues[dpAdd2Vis]);
			
			Integer dpMatch3Vis = dataValues.getAsInteger("dp_match_3_vis");
			if (dpMatch3Vis != null)  visibilities.put("MatchNum3", visibilityValues[dpMatch3Vis]);
			
			Integer dpRemove3Vis = dataValues.getAsInteger("dp_remove_prefix_3_vis");
			if (dpRemove3Vis != null)  visibilities.put("RemovePrefix3", visibilityValues[dpRemove3Vis]);
			
			Integer dpAdd3Vis = dataValues.getAsInteger("dp_add_prefix_3_vis");
			if (dpAdd3Vis != null)  visibilities.put("AddPrefix3", visibilityValues[dpAdd3Vis]);

			Integer dpMatch4Vis = dataValues.getAsInteger("dp_match_4_vis");
			if (dpMatch4Vis != null)  visibilities.put("MatchNum4", visibilityValues[dpMatch4Vis]);
			
			Integer dpRemove4Vis = dataValues.getAsInteger("dp_remove_prefix_4_vis");
			if (dpRemove4Vis != null)  visibilities.put("RemovePrefix4", visibilityValues[dpRemove4Vis]);
			
			Integer dpAdd4Vis= dataValues.getAsInteger("dp_add_prefix_4_vis");
			if (dpAdd4Vis != null)  visibilities.put("AddPrefix4", visibilityValues[dpAdd4Vis]);

			Integer dpMatch5Vis = dataValues.getAsInteger("dp_match_5_vis");
			if (dpMatch5Vis != null) visibilities.put("MatchNum5", visibilityValues[dpMatch5Vis]);
			
			Integer dpRemove5Vis = dataValues.getAsInteger("dp_remove_prefix_5_vis");
			if (dpRemove5Vis != null) visibilities.put("RemovePrefix5", visibilityValues[dpRemove5Vis]);
			
			Integer dpAdd5Vis = dataValues.getAsInteger("dp_add_prefix_5_vis");
			if (dpAdd5Vis != null) visibilities.put("AddPrefix5", visibilityValues[dpAdd5Vis]);
	
			Integer dpMatch6Vis = dataValues.getAsInteger("dp_match_6_vis");
			if (dpMatch6Vis != null) visibilities.put("MatchNum6", visibilityValues[dpMatch6Vis]);
			
			Integer dpRemove6Vis = dataValues.getAsInteger("dp_remove_prefix_6_vis");
			if (dpRemove6Vis != null) visibilities.put("RemovePrefix6", visibilityValues[dpRemove6Vis]);
			
			Integer dpAdd6Vis = dataValues.getAsInteger("dp_add_prefix_6_vis");
			if (dpAdd6Vis != null) visibilities.put("AddPrefix6", visibilityValues[dpAdd6Vis]);
			
            Integer dpMatch7Vis = dataValues.getAsInteger("dp_match_7_vis");
            if (dpMatch7Vis != null) visibilities.put("MatchNum7", visibilityValues[dpMatch7Vis]);
            
            Integer dpRemove7Vis = dataValues.getAsInteger("dp_remove_prefix_7_vis");
            if (dpRemove7Vis != null) visibilities.put("RemovePrefix7", visibilityValues[dpRemove7Vis]);
            
            Integer dpAdd7Vis = dataValues.getAsInteger("dp_add_prefix_7_vis");
            if (dpAdd7Vis != null) visibilities.put("AddPrefix7", visibilityValues[dpAdd7Vis]);

            Integer dpMatch8Vis = dataValues.getAsInteger("dp_match_8_vis");
            if (dpMatch8Vis != null) visibilities.put("MatchNum8", visibilityValues[dpMatch8Vis]);
            
            Integer dpRemove8Vis = dataValues.getAsInteger("dp_remove_prefix_8_vis");
            if (dpRemove8Vis != null) visibilities.put("RemovePrefix8", visibilityValues[dpRemove8Vis]);
            
            Integer dpAdd8Vis = dataValues.getAsInteger("dp_add_prefix_8_vis");
            if (dpAdd8Vis != null) visibilities.put("AddPrefix8", visibilityValues[dpAdd8Vis]);

			// These four visibility columns exist from version 2 onward and hold 0 in migrated
			// rows.
			Integer phytterPoints = dataValues.getAsInteger("phytter_points_vis");
			if(phytterPoints != null) visibilities.put("PhytterPoints", visibilityValues[phytterPoints]);

			Integer signUp = dataValues.getAsInteger("sign_up_for_new_account_vis");
			if(signUp != null) visibilities.put("SignUpForNewAccount", visibilityValues[signUp]);

			Integer pSettings = dataValues.getAsInteger("phytter_settings_vis");
			if(pSettings != null) visibilities.put("PhytterSettings", visibilityValues[pSettings]);

			Integer purchase = dataValues.getAsInteger("purchase_phytter_points_vis");
			if(purchase != null) visibilities.put("PurchasePhytterPoints", visibilityValues[purchase]);
			
			// Category and screen visibilities follow. They are keyed by group names rather than
			// by single fields, and they are read the same way.
			Integer userDetailsCategVis = dataValues.getAsInteger("user_details_categ_vis");
			if(userDetailsCategVis != null) visibilities.put("UserDetails", visibilityValues[userDetailsCategVis]);
			
			Integer serverDetailsCatVis = dataValues.getAsInteger("server_details_categ_vis");
			if(serverDetailsCatVis != null) visibilities.put("ServerDetails", visibilityValues[serverDetailsCatVis]);
			
			Integer additionalCategoryVis = dataValues.getAsInteger("additional_categ_vis");
			if(additionalCategoryVis != null) visibilities.put("Additional", visibilityValues[additionalCategoryVis]);
			
			Integer accountAdvancedScreenVis = dataValues.getAsInteger("account_advanced_screen_vis");
			if(accountAdvancedScreenVis != null) visibilities.put("AccountAdvanced", visibilityValues[accountAdvancedScreenVis]);
			
			Integer travStrategyCategoryVis = dataValues.getAsInteger("trav_strategy_categ_vis");
			if(travStrategyCategoryVis != null) visibilities.put("TravStrategy", visibilityValues[travStrategyCategoryVis]);
			
			Integer transportSecurityCategoryVis = dataValues.getAsInteger("transp_secur_categ_vis");
			if(transportSecurityCategoryVis != null) visibilities.put("TransportSecurity", visibilityValues[transportSecurityCategoryVis]);
			
			Integer sipRegistrationCategoryVis = dataValues.getAsInteger("sip_registr_categ_vis");
			if(sipRegistrationCategoryVis != null) visibilities.put("SipRegistration", visibilityValues[sipRegistrationCategoryVis]);
			
			Integer uriFormatCategoryVis = dataValues.getAsInteger("uri_format_categ_vis");
			if(uriFormatCategoryVis != null) visibilities.put("UriFormat", visibilityValues[uriFormatCategoryVis]);
			
			Integer udpKeepAliveCategoryVis = dataValues.getAsInteger("udp_keep_alive_categ_vis");
			if(udpKeepAliveCategoryVis != null) visibilities.put("UdpKeepAlive", visibilityValues[udpKeepAliveCategoryVis]);
			
			Integer pstNumberScreenVis = dataValues.getAsInteger("pst_number_screen_vis");
			if(pstNumberScreenVis != null) visibilities.put("PstNumberScreen", visibilityValues[pstNumberScreenVis]);
			
			// One variable is reused for the eight rule-group visibilities. Each read is
			// independent, so a NULL in one column leaves only that group at its template value.
			Integer dpRuleCategVis = dataValues.getAsInteger("dp_rule_1_categ_vis");
			if(dpRuleCategVis != null) visibilities.put("Rule1", visibilityValues[dpRuleCategVis]);
			
			dpRuleCategVis = dataValues.getAsInteger("dp_rule_2_categ_vis");
			if(dpRuleCategVis != null) visibilities.put("Rule2", visibilityValues[dpRuleCategVis]);
			
			dpRuleCategVis = dataValues.getAsInteger("dp_rule_3_categ_vis");
			if(dpRuleCategVis != null) visibilities.put("Rule3", visibilityValues[dpRuleCategVis]);
			
			dpRuleCategVis = dataValues.getAsInteger("dp_rule_4_categ_vis");
			if(dpRuleCategVis != null) visibilities.put("Rule4", visibilityValues[dpRuleCategVis]);

			dpRuleCategVis = dataValues.getAsInteger("dp_rule_5_categ_vis");
			if (dpRuleCategVis != null) visibilities.put("Rule5", visibilityValues[dpRuleCategVis]);
			
			dpRuleCategVis = dataValues.getAsInteger("dp_rule_6_categ_vis");
			if (dpRuleCategVis != null) visibilities.put("Rule6", visibilityValues[dpRuleCategVis]);
			
            dpRuleCategVis = dataValues.getAsInteger("dp_rule_7_categ_vis");
            if (dpRuleCategVis != null) visibilities.put("Rule7", visibilityValues[dpRuleCategVis]);
            
            dpRuleCategVis = dataValues.getAsInteger("dp_rule_8_categ_vis");
            if (dpRuleCategVis != null) visibilities.put("Rule8", visibilityValues[dpRuleCategVis]);
		}
		// null for a row that failed the required-field check; getAllAccounts skips such rows.
		return ret;
	}
}
