package com.zalnera.waiyutu.utils;

import java.util.List;

/**
 * A local table's name and its columns, in the order the table holds them.
 */
public class TableSchema {
    public String tableName;
    public List<String> columns;
}
