/*
 * Wraps an EventCursor so that only columns named by EventCursor.allowedColumnNames() can be read
 * from a projection. Permissions are worked out once in the constructor. Numeric and blob getters
 * throw NullPointerException for any other column, while getString and isNull answer null and
 * true.
 */
package app.backplane.store;

import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

public class ProjectedEventCursor extends EventCursor {

  // marks which of the projected columns may be read
  public final boolean[] allowedColumns;

  public ProjectedEventCursor(final Cursor cursor, String userId, String[] projection) {
    super(cursor, userId, projection);
    // One flag per projected column, matched by the name the cursor reports at that index, so the
    // cursor must expose at least projection.length columns.
    int requestedColumnLengths = projection.length;
    allowedColumns = new boolean[requestedColumnLengths];
    List<String> allowedColumnNames = Arrays.asList(EventCursor.allowedColumnNames());
    for (int i = 0; i < requestedColumnLengths; i++) {
      allowedColumns[i] = allowedColumnNames.contains(getColumnName(i));
    }
  }

  /**
   * Indexes at or past the projection length count as not allowed; a negative index reaches the
   * array and throws.
   */
  public boolean isAllowedColumn(int columnIndex) {
    return (columnIndex < allowedColumns.length && allowedColumns.length > 0 && allowedColumns[columnIndex]);
  }

  @Override
  public byte[] getBlob( int columnIndex) {
    if (!isAllowedColumn(columnIndex)) throw new NullPointerException();
    return super.getBlob(columnIndex);
  }

  @Override
  public String getString( int columnIndex) {
    if (isAllowedColumn(columnIndex) && isColumnReadable(columnIndex)) {
      return super.getString(columnIndex);
    } else {
      return null;
    }
  }

  @Override
  public double getDouble( int columnIndex) {
    if (!isAllowedColumn(columnIndex)) throw new NullPointerException();
    return super.getDouble(columnIndex);
  }

  @Override
  public float getFloat( int columnIndex) {
    if (!isAllowedColumn(columnIndex)) throw new NullPointerException();
    return super.getFloat(columnIndex);
  }

  @Override
  public int getInt( int columnIndex) {
    if (!isAllowedColumn(columnIndex)) throw new NullPointerException();
    return super.getInt(columnIndex);
  }

  @Override
  public long getLong( int columnIndex) {
    if (!isAllowedColumn(columnIndex)) throw new NullPointerException();
    return super.getLong(columnIndex);
  }

  @Override
  public short getShort( int columnIndex) {
    if (!isAllowedColumn(columnIndex)) throw new NullPointerException();
    return super.getShort(columnIndex);
  }

  /**
   * Blocked or unreadable columns report null, consistent with getString.
   */
  @Override
  public boolean isNull( int columnIndex) {
    if (isAllowedColumn(columnIndex) && isColumnReadable(columnIndex)) {
      return super.isNull(columnIndex);
    }
    return true;
  }
}
