/*
 * Keeps each service's catalog in local SQLite tables and answers the app's catalog queries from
 * them. importCatalog rewrites one service's rows in a single transaction and then bumps
 * CatalogStore's version. getIssues builds one SQL query from a NewspaperFilter, reads each row
 * into a CatalogIssue, and then folds rows of the same cid from several services into one entry.
 * It then collapses rows that share a group name into one group entry and finally cuts out the
 * requested page. The count, category, country and language queries reuse the same WHERE builder,
 * so they apply the filter in the same way as the issue list.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.DatabaseManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.RecentOrder;
import com.evsanor.pressreader.android.core.catalog.store.CatalogStore;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibrary2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The local copy of the services' catalogs, in the app's database: Catalog imports each
 * service's catalog here when it loads it, and the store, the issue page and the side menu ask
 * it for publications with a NewspaperFilter. It is reached as PressReaderApp.getCatalog(), which
 * is DEFAULT.
 * <p>
 * A publication listed by several services is returned once, as the entry of the first service
 * of the filter that lists it; the others are its variants.
 */
public class ServiceCatalog {
    public static final ServiceCatalog DEFAULT = new ServiceCatalog();

    /** The columns of the newspapers table that a filter without columns reads. */
    public static final String[] DEFAULT_COLUMNS = {
            "service_id", "cid", "title", "alternate_title", "date_latest", "issue_number", "sequence",
            "publication_type", "issue_type", "frequency", "language", "country", "provider", "rate",
            "featured_order", "parent_cid", "group_name", "width", "height", "free", "favorite", "owned",
            "is_new", "has_radio", "restricted", "smart", "catalog_order"};

    /**
     * Replaces the service's entries with those of its newly loaded catalog, with their
     * countries and categories, and its recent orders; recentOrders null leaves those as they
     * are.
     */
    public void importCatalog(Service service, List<CatalogIssue> issues, List<RecentOrder> recentOrders) {
        // The deletes and the inserts share one transaction, so a failure anywhere rolls the whole
        // import back. The old rows are never mixed with the new ones.
        SQLiteDatabase db = DatabaseManager.getDatabase();
        db.beginTransaction();
        try {
            String[] serviceArg = {String.valueOf(service.id)};
            // The service's publications and their category links are cleared first, so entries
            // dropped from the new catalog disappear. Other services' rows keep the same cids and
            // stay untouched.
            db.delete("newspapers", "service_id=?", serviceArg);
            db.delete("newspapers_to_categories", "newspaper_service_id=?", serviceArg);
            NewspaperCountryTable.deleteByServiceId(db, service.id);

            // order records each entry's position in the reply as catalog_order. The title sort
            // and the featured sort use it to break ties in the order the server sent.
            int order = 0;
            for (CatalogIssue issue : issues) {
                db.insert("newspapers", null, toValues(issue, order++));
                for (Category category : issue.categories) {
                    ContentValues values = new ContentValues();
                    values.put("newspaper_service_id", service.id);
                    values.put("newspaper_cid", issue.cid);
                    values.put("category_code", category.code);
                    values.put("category_title", category.title);
                    db.insert("newspapers_to_categories", null, values);
                }
            }
            // The country links are written after the newspapers loop, from the whole list at
            // once, still inside the transaction.
            NewspaperCountryTable.insertCountries(db, issues);
            if (recentOrders != null) {
                RecentOrdersTable.replaceRecentOrders(recentOrders, service.id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // This is reached only after endTransaction with no exception, so a failed import leaves
        // the catalog version unchanged.
        CatalogStore.onCatalogImported();
    }

    private static ContentValues toValues(CatalogIssue issue, int order) {
        ContentValues values = new ContentValues();
        // The row stores plain column values: dates as epoch milliseconds, enums by name, the
        // provider by its name, and booleans as 1 or 0. read turns each of them back the same way.
        values.put("service_id", issue.getServiceId());
        values.put("cid", issue.cid);
        values.put("title", issue.title);
        values.put("alternate_title", issue.alternateTitle);
        values.put("date_latest", issue.issueDate != null ? issue.issueDate.getTime() : null);
        values.put("issue_number", issue.issueNumber);
        values.put("sequence", issue.sequence);
        values.put("publication_type", issue.publicationType != null ? issue.publicationType.name() : null);
        values.put("issue_type", issue.issueType);
        values.put("frequency", issue.frequency);
        values.put("language", issue.language);
        values.put("country", issue.getCountryIsoCode());
        values.put("provider", issue.provider != null ? issue.provider.name : null);
        values.put("rate", issue.rate);
        values.put("featured_order", issue.featuredOrder);
        values.put("parent_cid", issue.parentCid);
        values.put("group_name", issue.groupName);
        values.put("width", issue.width);
        values.put("height", issue.height);
        values.put("free", issue.free ? 1 : 0);
        values.put("favorite", issue.favorite ? 1 : 0);
        values.put("owned", issue.owned ? 1 : 0);
        values.put("is_new", issue.isNew ? 1 : 0);
        values.put("has_radio", issue.hasRadio ? 1 : 0);
        values.put("restricted", issue.restricted ? 1 : 0);
        // The three smart flags are packed as bits 1, 2 and 4. For example, available and visible
        // but not enabled gives 1 | 4 = 5, and read tests each bit again.
        values.put("smart", (issue.smartAvailable ? 1 : 0) | (issue.smartEnabled ? 2 : 0) | (issue.smartVisible ? 4 : 0));
        values.put("catalog_order", order);
        return values;
    }

    /**
     * The entries the filter takes, in its order. Supplements are listed only as the
     * supplements of a parent or as one publication by cid. The library's filters (Downloaded,
     * PurchaseAdvices) give the library's issues.
     */
    public List<CatalogIssue> getIssues(NewspaperFilter filter) {
        // The library filters skip SQL altogether. Their other fields, and the offset and count,
        // are not applied on this path.
        if (filter.type == NewspaperFilter.FilterType.Downloaded || filter.type == NewspaperFilter.FilterType.PurchaseAdvices) {
            MyLibrary2 library = PressReaderApp.App.getMyLibrary();
            return toCatalogIssues(filter.type == NewspaperFilter.FilterType.Downloaded ? library.getDownloaded() : library.getPurchased());
        }
        List<Service> services = servicesOf(filter);
        if (services.isEmpty()) {
            return new ArrayList<>();
        }
        // Recently lists the account's recent orders joined to their catalog rows, newest order
        // first.
        boolean recently = filter.type == NewspaperFilter.FilterType.Recently;
        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        // A caller can ask for fewer columns. service_id and cid are always selected, because read
        // looks them up with getColumnIndexOrThrow.
        String[] columns = filter.columns != null ? filter.columns : DEFAULT_COLUMNS;
        sql.append("n.service_id, n.cid");
        for (String column : columns) {
            // Only names found in DEFAULT_COLUMNS are appended to the SQL text; any other
            // requested column is dropped. service_id and cid are skipped here because they are
            // already selected.
            if (!column.equals("service_id") && !column.equals("cid") && isColumn(column)) {
                sql.append(", n.").append(column);
            }
        }
        if (recently) {
            // recent_date carries the order's date. read prefers it over date_latest, so a
            // Recently entry shows the date of the ordered issue.
            sql.append(", r.issue_date AS recent_date FROM my_library_recent_orders r JOIN newspapers n"
                    + " ON n.service_id = r.service_id AND n.cid = r.CID");
        } else {
            sql.append(" FROM newspapers n");
        }
        // where() appends one bound argument to args for each ? it writes, in the same order. args
        // must therefore be filled only through these calls, in this sequence.
        sql.append(" WHERE ").append(where(filter, services, args));
        sql.append(" ORDER BY ").append(recently ? "r.issue_date DESC, n.title COLLATE NOCASE" : orderBy(filter.sortMode));

        List<CatalogIssue> rows = new ArrayList<>();
        Cursor cursor = DatabaseManager.getDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                rows.add(read(cursor));
            }
        } finally {
            cursor.close();
        }

        // Recently rows are kept as they come, one per recent order. Every other type is merged to
        // one entry per cid, in query order.
        List<CatalogIssue> issues = recently ? rows : merge(rows, services);
        // Grouping runs before paging, so offset and maxCount count group entries, not the
        // publications inside them.
        if (filter.canGroup()) {
            issues = group(issues);
        }
        return page(issues, filter.offset, filter.maxCount);
    }

    /** How many entries the filter takes, without its offset and count. */
    public int getIssueCount(NewspaperFilter filter) {
        // The clone keeps every condition of the filter. Offset 0 and maxCount -1 make page()
        // return everything, since page only limits when maxCount > 0. The count is taken after
        // merging and grouping, so it matches what getIssues lists.
        NewspaperFilter all = (NewspaperFilter) filter.clone();
        all.offset = 0;
        all.maxCount = -1;
        return getIssues(all).size();
    }

    /** How many publications the catalogs of the services list. */
    public int getCatalogCount(List<Service> services) {
        if (services == null || services.isEmpty()) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        // DISTINCT cid counts a publication once even when several services list it. Supplements,
        // which have a parent_cid, are left out.
        String sql = "SELECT COUNT(DISTINCT cid) FROM newspapers WHERE " + inServices("service_id", services, args)
                + " AND parent_cid IS NULL";
        return count(sql, args);
    }

    /** How many publications of the services are among "My publications". */
    public int getFavoriteCount(List<Service> services) {
        if (services == null || services.isEmpty()) {
            return 0;
        }
        List<String> args = new ArrayList<>();
        // Supplements are counted too here, since parent_cid is not tested.
        String sql = "SELECT COUNT(DISTINCT cid) FROM newspapers WHERE " + inServices("service_id", services, args)
                + " AND favorite = 1";
        return count(sql, args);
    }

    /**
     * The categories of the filter's services, by title. With onlyMatching only those of the
     * publications the filter takes (its own category aside), else all of them.
     */
    public List<Category> getCategories(NewspaperFilter filter, boolean onlyMatching) {
        List<Service> services = servicesOf(filter);
        List<Category> categories = new ArrayList<>();
        if (services.isEmpty()) {
            return categories;
        }
        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT DISTINCT c.category_code, c.category_title FROM newspapers_to_categories c"
                + " JOIN newspapers n ON n.service_id = c.newspaper_service_id AND n.cid = c.newspaper_cid WHERE ");
        if (onlyMatching) {
            // The filter's own category is cleared on a clone, so the list still offers the other
            // categories of the matching publications instead of only the selected one.
            NewspaperFilter other = (NewspaperFilter) filter.clone();
            other.category = null;
            sql.append(where(other, services, args));
        } else {
            sql.append(inServices("n.service_id", services, args));
        }
        sql.append(" ORDER BY c.category_title COLLATE NOCASE");
        Cursor cursor = DatabaseManager.getDatabase().rawQuery(sql.toString(), args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                Category category = new Category(cursor.getString(0), cursor.getString(1));
                // Rows that differ in their text can still be equal as Category objects; contains
                // keeps only the first of those.
                if (!categories.contains(category)) {
                    categories.add(category);
                }
            }
        } finally {
            cursor.close();
        }
        return categories;
    }

    /** The countries of the publications the filter takes (its own country aside), by name. */
    public List<CountryInfo> getCountries(NewspaperFilter filter) {
        List<CountryInfo> countries = new ArrayList<>();
        // The own country is cleared on a clone, so choosing a country does not shrink the country
        // list to that country alone.
        NewspaperFilter other = (NewspaperFilter) filter.clone();
        other.country = null;
        for (String code : distinct("n.country", other)) {
            // Codes that findByCode does not know are skipped, as are duplicates.
            CountryInfo country = CountryInfo.findByCode(code);
            if (country != null && !countries.contains(country)) {
                countries.add(country);
            }
        }
        Collections.sort(countries, new Comparator<CountryInfo>() {
            @Override
            public int compare(CountryInfo a, CountryInfo b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return countries;
    }

    /** The languages of the publications the filter takes (its own language aside), by name. */
    public List<Language> getLanguages(NewspaperFilter filter) {
        List<Language> languages = new ArrayList<>();
        NewspaperFilter other = (NewspaperFilter) filter.clone();
        other.language = null;
        for (String code : distinct("n.language", other)) {
            languages.add(new Language("", code));
        }
        Collections.sort(languages, new Comparator<Language>() {
            @Override
            public int compare(Language a, Language b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return languages;
    }

    /** The values of a column among the publications the filter takes, nulls left out. */
    private static List<String> distinct(String column, NewspaperFilter filter) {
        List<String> values = new ArrayList<>();
        List<Service> services = servicesOf(filter);
        if (services.isEmpty()) {
            return values;
        }
        List<String> args = new ArrayList<>();
        // The column name is joined into the SQL text as given. The callers in this class pass
        // only the fixed names n.country and n.language.
        String sql = "SELECT DISTINCT " + column + " FROM newspapers n WHERE " + where(filter, services, args)
                + " AND " + column + " IS NOT NULL";
        Cursor cursor = DatabaseManager.getDatabase().rawQuery(sql, args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /** The entry of the publication in the service's catalog, or in any catalog for no service. */
    public CatalogIssue findIssue(Long serviceId, String cid) {
        // Setting cid makes where() match that publication whether or not it has a parent, so a
        // supplement can be found as well.
        NewspaperFilter filter = new NewspaperFilter();
        // With no service, the filter covers all registered services, and merge picks the entry of
        // the first of them, in ServiceRegistry's order, that lists the cid.
        if (serviceId != null) {
            filter.setService(ServiceRegistry.get(serviceId));
        }
        filter.cid = cid;
        List<CatalogIssue> issues = getIssues(filter);
        return issues.isEmpty() ? null : issues.get(0);
    }

    /** Puts the publication among "My publications" of the service, or takes it out. */
    public void setFavorite(String cid, Service service, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("favorite", favorite ? 1 : 0);
        // Only the row of the given service changes. The same cid under another service keeps its
        // own favorite flag.
        DatabaseManager.getDatabase().update("newspapers", values, "service_id=? AND cid=?",
                new String[] {String.valueOf(service.id), cid});
    }

    /** The registered services whose catalogs list the publication. */
    public static List<Service> forIssue(String productId) {
        List<Service> services = new ArrayList<>();
        Cursor cursor = DatabaseManager.getDatabase().rawQuery("SELECT DISTINCT service_id FROM newspapers WHERE cid=?",
                new String[] {productId});
        try {
            while (cursor.moveToNext()) {
                // Service ids stored in the table that the registry no longer resolves are left
                // out.
                Service service = ServiceRegistry.get(cursor.getLong(0));
                if (service != null) {
                    services.add(service);
                }
            }
        } finally {
            cursor.close();
        }
        return services;
    }

    /** The library's issues as entries of the store's rows, newest library entry first. */
    public static List<CatalogIssue> toCatalogIssues(List<LibraryIssue> libraryIssues) {
        List<CatalogIssue> issues = new ArrayList<>();
        if (libraryIssues == null) {
            return issues;
        }
        for (LibraryIssue libraryIssue : libraryIssues) {
            CatalogIssue issue = new CatalogIssue(libraryIssue.getServiceId());
            issue.cid = libraryIssue.getCid();
            issue.id = issue.cid;
            issue.productId = issue.cid;
            issue.title = libraryIssue.getTitle();
            issue.setIssueDate(libraryIssue.getDate());
            // Every library issue counts as owned. The fields not set here keep CatalogIssue's
            // defaults.
            issue.owned = true;
            issues.add(issue);
        }
        return issues;
    }

    private static List<Service> servicesOf(NewspaperFilter filter) {
        // A non-null groupId narrows the query to that one service. Otherwise the filter's
        // services are used, or every registered service when that field is null.
        if (filter.groupId != null) {
            List<Service> services = new ArrayList<>();
            services.add(filter.groupId);
            return services;
        }
        return filter.services != null ? filter.services : ServiceRegistry.getServices();
    }

    private static boolean isColumn(String column) {
        for (String known : DEFAULT_COLUMNS) {
            if (known.equals(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This writes one placeholder per service and adds its id to args in the same order. For
     * services with ids 3 and 7, it gives "service_id IN (?,?)" with args "3", "7".
     */
    private static String inServices(String column, List<Service> services, List<String> args) {
        StringBuilder in = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < services.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
            args.add(String.valueOf(services.get(i).id));
        }
        return in.append(")").toString();
    }

    private static String where(NewspaperFilter filter, List<Service> services, List<String> args) {
        StringBuilder where = new StringBuilder(inServices("n.service_id", services, args));
        if (!TextUtils.isEmpty(filter.searchText)) {
            // Every word must appear in the title. LIKE wildcards in a word are escaped, so "a_b"
            // becomes the pattern %a\_b% and matches a literal underscore. Text of only spaces
            // becomes one empty word whose pattern %% matches any non-null title.
            for (String word : filter.searchText.trim().split("\\s+")) {
                where.append(" AND n.title LIKE ? ESCAPE '\\'");
                args.add("%" + word.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
            }
        }
        if (filter.category != null) {
            where.append(" AND EXISTS (SELECT 1 FROM newspapers_to_categories c WHERE c.newspaper_service_id = n.service_id"
                    + " AND c.newspaper_cid = n.cid AND c.category_code = ?)");
            args.add(filter.category.code);
        }
        if (filter.language != null) {
            where.append(" AND n.language = ?");
            args.add(filter.language.isoCode);
        }
        if (filter.country != null) {
            where.append(" AND (n.country = ? OR EXISTS (SELECT 1 FROM newspapers_to_countries t WHERE t.newspaper_service_id = n.service_id"
                    + " AND t.newspaper_cid = n.cid AND t.country_iso_code = ?))");
            args.add(filter.country.isoCode);
            args.add(filter.country.isoCode);
        }
        if (filter.publicationType != null) {
            where.append(" AND n.publication_type = ?");
            args.add(filter.publicationType.name());
        }
        // Supplements appear only when asked for by cid or by parent; every other query lists
        // top-level publications only.
        if (filter.cid != null) {
            where.append(" AND n.cid = ?");
            args.add(filter.cid);
        } else if (filter.parent != null) {
            where.append(" AND n.parent_cid = ?");
            args.add(filter.parent.cid);
        } else {
            where.append(" AND n.parent_cid IS NULL");
        }
        if (filter.groupName != null) {
            where.append(" AND n.group_name = ?");
            args.add(filter.groupName);
        }
        if (filter.onlyAvailable) {
            where.append(" AND n.date_latest IS NOT NULL");
        }
        // Only one type condition can apply. Other types, such as Recently, add no condition here.
        if (filter.type == NewspaperFilter.FilterType.Featured) {
            where.append(" AND n.featured_order > 0");
        } else if (filter.type == NewspaperFilter.FilterType.Favorites) {
            where.append(" AND n.favorite = 1");
        } else if (filter.type == NewspaperFilter.FilterType.Free) {
            where.append(" AND n.free = 1");
        }
        return where.toString();
    }

    private static String orderBy(NewspaperFilter.SortMode sortMode) {
        // A null sort mode is treated as Title.
        if (sortMode == null) {
            sortMode = NewspaperFilter.SortMode.Title;
        }
        switch (sortMode) {
            case Rate:
                return "n.rate DESC, n.title COLLATE NOCASE";
            case Date:
                // "date_latest IS NULL" is 0 for dated rows and 1 for undated ones, so dated
                // publications come first, newest first, and undated ones end the list by title.
                return "n.date_latest IS NULL, n.date_latest DESC, n.title COLLATE NOCASE";
            case FeaturedOrder:
                return "n.featured_order, n.catalog_order";
            default:
                return "n.title COLLATE NOCASE, n.catalog_order";
        }
    }

    private static CatalogIssue read(Cursor cursor) {
        // Only service_id and cid must be present. Every other column goes through string() or
        // integer(), which give null or 0 when the filter did not select it.
        CatalogIssue issue = new CatalogIssue(cursor.getLong(cursor.getColumnIndexOrThrow("service_id")));
        issue.cid = cursor.getString(cursor.getColumnIndexOrThrow("cid"));
        issue.id = issue.cid;
        issue.productId = issue.cid;
        issue.title = string(cursor, "title");
        issue.alternateTitle = string(cursor, "alternate_title");
        int recent = cursor.getColumnIndex("recent_date");
        // The Recently query has a recent_date column, and it is used instead of date_latest.
        int latest = recent >= 0 ? recent : cursor.getColumnIndex("date_latest");
        issue.setIssueDate(latest >= 0 && !cursor.isNull(latest) ? new Date(cursor.getLong(latest)) : null);
        issue.issueNumber = string(cursor, "issue_number");
        issue.sequence = integer(cursor, "sequence");
        String type = string(cursor, "publication_type");
        // The stored text is the enum name that toValues wrote with name(), so valueOf maps it
        // back to the same constant.
        issue.publicationType = type != null ? CatalogIssue.PublicationType.valueOf(type) : null;
        issue.issueType = integer(cursor, "issue_type");
        issue.frequency = string(cursor, "frequency");
        issue.language = string(cursor, "language");
        issue.countryCode = string(cursor, "country");
        String provider = string(cursor, "provider");
        issue.provider = provider != null ? new CatalogIssue.Provider(provider) : null;
        issue.rate = integer(cursor, "rate");
        issue.featuredOrder = integer(cursor, "featured_order");
        issue.parentCid = string(cursor, "parent_cid");
        issue.groupName = string(cursor, "group_name");
        issue.width = integer(cursor, "width");
        issue.height = integer(cursor, "height");
        issue.free = integer(cursor, "free") != 0;
        issue.favorite = integer(cursor, "favorite") != 0;
        issue.owned = integer(cursor, "owned") != 0;
        issue.isNew = integer(cursor, "is_new") != 0;
        issue.hasRadio = integer(cursor, "has_radio") != 0;
        issue.restricted = integer(cursor, "restricted") != 0;
        int smart = integer(cursor, "smart");
        issue.smartAvailable = (smart & 1) != 0;
        issue.smartEnabled = (smart & 2) != 0;
        issue.smartVisible = (smart & 4) != 0;
        // Each entry read costs two more queries, one counting its supplements and one loading its
        // categories.
        issue.supplementCount = supplementCount(issue);
        readCategories(issue);
        return issue;
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column and an SQL NULL are both read as null.
        return index >= 0 && !cursor.isNull(index) ? cursor.getString(index) : null;
    }

    private static int integer(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // A missing column and an SQL NULL are both read as 0, which makes the boolean flags above
        // false.
        return index >= 0 && !cursor.isNull(index) ? cursor.getInt(index) : 0;
    }

    private static void readCategories(CatalogIssue issue) {
        Cursor cursor = DatabaseManager.getDatabase().rawQuery("SELECT category_code, category_title FROM newspapers_to_categories"
                + " WHERE newspaper_service_id = ? AND newspaper_cid = ?", new String[] {String.valueOf(issue.getServiceId()), issue.cid});
        try {
            while (cursor.moveToNext()) {
                issue.categories.add(new Category(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        // The first linked category, in the order the query returns it, becomes the entry's main
        // category code.
        issue.category = issue.categories.isEmpty() ? null : issue.categories.get(0).code;
    }

    private static int supplementCount(CatalogIssue issue) {
        // Supplements are counted within the same service only, by their parent_cid.
        return count("SELECT COUNT(*) FROM newspapers WHERE service_id = ? AND parent_cid = ?",
                java.util.Arrays.asList(String.valueOf(issue.getServiceId()), issue.cid));
    }

    private static int count(String sql, List<String> args) {
        Cursor cursor = DatabaseManager.getDatabase().rawQuery(sql, args.toArray(new String[0]));
        try {
            // A query that returns no row counts as 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** One entry per publication: the first service's; the others become its variants. */
    private static List<CatalogIssue> merge(List<CatalogIssue> rows, List<Service> services) {
        Map<String, CatalogIssue> byCid = new LinkedHashMap<>();
        for (CatalogIssue row : rows) {
            // Entries are keyed by cid. A LinkedHashMap keeps each cid at the position of its
            // first row, so the SQL sort order survives merging.
            CatalogIssue first = byCid.get(row.cid);
            if (first == null) {
                byCid.put(row.cid, row);
            } else {
                // The row whose service comes earlier in the filter's list becomes the main entry,
                // and the tie goes to the one already kept. For example, with services [A, B], B's
                // row first and A's second: rank(B) = 1 > rank(A) = 0, so A's row is kept and B's
                // row becomes its variant.
                CatalogIssue main = rank(first, services) <= rank(row, services) ? first : row;
                CatalogIssue other = main == first ? row : first;
                main.addVariant(other);
                byCid.put(row.cid, main);
            }
        }
        return new ArrayList<>(byCid.values());
    }

    /**
     * The rank is the service's index in the list. A service not in the list gets services.size()
     * and loses to every listed one.
     */
    private static int rank(CatalogIssue issue, List<Service> services) {
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).id == issue.getServiceId()) {
                return i;
            }
        }
        return services.size();
    }

    /**
     * The publications of one group as one entry, where its first publication stands: it shows
     * that publication's cover and date under the group's name, and lists them all as children.
     */
    private static List<CatalogIssue> group(List<CatalogIssue> issues) {
        List<CatalogIssue> result = new ArrayList<>();
        Map<String, CatalogIssue> groups = new LinkedHashMap<>();
        for (CatalogIssue issue : issues) {
            // Entries without a group name pass through at their own position.
            if (issue.groupName == null) {
                result.add(issue);
                continue;
            }
            CatalogIssue group = groups.get(issue.groupName);
            if (group == null) {
                // The group entry is made from its first member's copy, so it takes that member's
                // place in the list and shows its fields. id, title, isGroup and children are then
                // set for the group itself.
                group = (CatalogIssue) issue.clone();
                group.id = "group:" + issue.groupName;
                group.title = issue.groupName;
                group.isGroup = true;
                group.children = new ArrayList<>();
                groups.put(issue.groupName, group);
                result.add(group);
            }
            group.children.add(issue);
        }
        // A group of one publication is that publication.
        for (int i = 0; i < result.size(); i++) {
            CatalogIssue entry = result.get(i);
            // A group left with a single child is replaced by that child, so no group entry with
            // one member remains.
            if (entry.isGroup && entry.children.size() == 1) {
                result.set(i, entry.children.get(0));
            }
        }
        return result;
    }

    private static List<CatalogIssue> page(List<CatalogIssue> issues, int offset, int maxCount) {
        // offset is clamped to 0..size. maxCount <= 0 means no limit. For example, with 10
        // entries, offset 8 and maxCount 5 give from 8 and to min(10, 13) = 10, so two entries are
        // returned.
        int from = Math.min(Math.max(0, offset), issues.size());
        int to = maxCount > 0 ? Math.min(issues.size(), from + maxCount) : issues.size();
        // When the page covers the whole list, the list itself is returned rather than a copy.
        return from == 0 && to == issues.size() ? issues : new ArrayList<>(issues.subList(from, to));
    }
}
