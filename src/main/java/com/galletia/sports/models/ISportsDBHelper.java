/*
 * Storage operations on sports records: insert, fetch or update by id, paged filtered listing,
 * filtered delete and raw SQL.
 */
package com.galletia.sports.models;

import java.util.List;

public interface ISportsDBHelper {

    void insert(SportsHistory sportsHistory);

    SportsHistory getSportsById(String sportsId);

    void updateItemByID(SportsHistory sportsHistory);

    List<SportsHistory> getSportsList(String where, int offset, int limit);

    void deleteData(String where);

    void execSQL(String sql);
}
