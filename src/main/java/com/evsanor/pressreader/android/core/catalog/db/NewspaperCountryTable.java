/*
 * Stores and removes the links between catalog issues and countries in the newspapers_to_countries
 * table. insertCountries writes rows keyed by service id and cid, one per listed country, and
 * falls back to the issue's own country code when an issue lists none. deleteByServiceId clears
 * every link of one service. INDEX_STATEMENTS supplies index DDL for both lookup directions.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.DatabaseUtils.InsertHelper;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;

import java.util.List;

public final class NewspaperCountryTable extends BaseTable {
	/**
	 * Two CREATE INDEX statements, one on newspaper_cid and one on country_iso_code, so lookups by
	 * newspaper or by country avoid a full table scan.
	 */
	public static final String[] INDEX_STATEMENTS = { "CREATE INDEX " + "newspapers_to_countries_idx_by_newspaper_cid" + " ON " + "newspapers_to_countries" + "(" + "newspaper_cid" + ")" + ";"
			, "CREATE INDEX " + "newspapers_to_countries_idx_by_country_iso_code" + " ON " + "newspapers_to_countries" + "(" + "country_iso_code" + ")" + ";" };

	/**
	 * A null or empty list returns before an InsertHelper is opened. No transaction is started
	 * here, so batching the inserts is left to the caller.
	 */
	public static void insertCountries(final SQLiteDatabase db, final List<CatalogIssue> issues) {
		if (issues == null || issues.isEmpty()) {
			return;
		}

		// The insert statement is prepared once and the column indexes are read once, then reused
		// for every row in the loop.
		final InsertHelper iHelper = new InsertHelper(db, "newspapers_to_countries");
		try {
			int serviceId = iHelper.getColumnIndex("newspaper_service_id");
			int newspaperCid = iHelper.getColumnIndex("newspaper_cid");
			int countryCode = iHelper.getColumnIndex("country_iso_code");

			for (final CatalogIssue issue : issues) {
				// An issue with countries CA and US gives two rows with the same service id and
				// cid. An issue with no countries gives one row carrying getCountryIsoCode().
				if (issue.countries == null || issue.countries.size() == 0) {
					iHelper.prepareForInsert();
					iHelper.bind(serviceId, issue.getServiceId());
					iHelper.bind(newspaperCid, issue.cid);
					iHelper.bind(countryCode, issue.getCountryIsoCode());

					iHelper.execute();
				} else {
					for (CountryInfo country : issue.countries) {
						iHelper.prepareForInsert();
						iHelper.bind(serviceId, issue.getServiceId());
						iHelper.bind(newspaperCid, issue.cid);
						iHelper.bind(countryCode, country.isoCode);

						iHelper.execute();
					}
				}
			}
		} finally {
			// Runs even when a bind or execute throws, so the prepared statement is released.
			iHelper.close();
		}
	}

	public static void deleteByServiceId(final SQLiteDatabase db, long serviceId) {
		// Deletes every row whose newspaper_service_id equals serviceId. The id is written into
		// the where clause as number text.
		db.delete("newspapers_to_countries", "newspaper_service_id=" + serviceId, null);
	}

}
