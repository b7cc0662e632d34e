/*
 * Declares an empty class: no fields, methods or declared supertype.
 */
package cn.norbelix.db.table;

public class SearchKey{
}
