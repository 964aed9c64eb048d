package com.velrotor.reader.ui;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * A helper class for searching catalogs
 */
public class SearchHelper {

    /**
     * Searches the given catalogs for the given query. The method uses the local database to perform the search.
     * The catalogs are sorted by date. Date 1 > Date 2. Therefore, the query will be performed on up to date catalogs first.
     *
     * @param listOfCatalogsToSearchIn The catalogs to be searched in (Using the local database)
     * @param query The search query
     * @return an ArrayList of articles matching the query
     */
    public static ArrayList<Article> searchLocal(ArrayList<Catalog> listOfCatalogsToSearchIn, String query) {
        ArrayList<Article> resultArticles = new ArrayList<>();
        DatabaseHelper db = DatabaseHelper.getDatabaseHelper();


        // This sorts the caller's list in place, newest first, so results from the most recent
        // catalogs come first in the returned list.
        sortCatalogsByDate(listOfCatalogsToSearchIn);

        for (Catalog catalogToSearchIn : listOfCatalogsToSearchIn) {
            // Catalogs with no downloaded articles are skipped rather than searched.
            if (db.hasArticles(catalogToSearchIn, null)) {
                ArrayList<Article> articlesInCataLog = db.search(query, catalogToSearchIn);
                if (articlesInCataLog.size() > 0) {
                    resultArticles.addAll(articlesInCataLog);
                }
            }

        }

        return resultArticles;
    }

    /**
     * Sorts the catalogs by date
     * @param listOfCatalogsToSearchIn The catalogs to sort
     */
    private static void sortCatalogsByDate(ArrayList<Catalog> listOfCatalogsToSearchIn) {
        Collections.sort(listOfCatalogsToSearchIn, new Comparator<Catalog>() {
            @Override
            public int compare(Catalog catalog1, Catalog catalog2) {
                int compare = 0;
                try {
                    String published1 = catalog1.getPublished();
                    String published2 = catalog2.getPublished();
                    // A formatter is built per comparison because SimpleDateFormat is not
                    // thread-safe. Only the leading yyyy-MM-dd part is parsed.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date2 = simpleDateFormat.parse(published2);
                    Date date1 = simpleDateFormat.parse(published1);
                    // Comparing catalog2 to catalog1 gives a descending order, for example
                    // 2020-05-02 before 2020-05-01.
                    compare = date2.compareTo(date1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return compare;
            }
        });
    }

}
