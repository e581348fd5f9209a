/*
 * Declares one method that returns a table name as a String.
 */
package app.cytelin.com.bluedanble.database;

public interface TableNameHolder
{
    public String getTableName();
}
