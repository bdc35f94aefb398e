/*
 * Holds a table name together with its columns, indexed by each column's field name so that
 * columns can be checked and fetched by name.
 */
package com.lordevan.base.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public  class Table {
    private String tableName;

    private Map<String,Column> columnsMap;

    public Table(String tableName,List<Column> columnList){
        this.tableName = tableName;

        columnsMap = new HashMap<String,Column>();
        for(Column column:columnList){
            // If two columns share a field name, the later one replaces the earlier.
            columnsMap.put(column.getField(),column);
        }
    }

    public boolean existColumn(String key){
        return columnsMap.containsKey(key);
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Returns null for a name that is not present.
     */
    public Column getColumn(String columnName) {
        if(columnsMap.containsKey(columnName)) {
            return columnsMap.get(columnName);
        }else{
            return null;
        }
    }

}
