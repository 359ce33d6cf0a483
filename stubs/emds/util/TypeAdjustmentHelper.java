// Stand-in for the server platform's class emds.util.TypeAdjustmentHelper.
package emds.util;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Base64;

/**
 * Turns JDBC column values into plain Java values whose toString() is the text to show.
 */
public class TypeAdjustmentHelper {

    public TypeAdjustmentHelper() {
    }

    /**
     * CLOB and SQLXML become String, BLOB and byte[] a Base64 String, Oracle's own types their
     * standard JDBC value; anything else and null come back unchanged.
     */
    public Object adjustDatbaseObject(Object value) throws SQLException {
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            long length = clob.length();
            if (length > Integer.MAX_VALUE) {
                throw new SQLException("CLOB of " + length + " characters is too large");
            }
            return length == 0 ? "" : clob.getSubString(1, (int) length);
        }
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            long length = blob.length();
            if (length > Integer.MAX_VALUE) {
                throw new SQLException("BLOB of " + length + " bytes is too large");
            }
            return Base64.getEncoder().encodeToString(length == 0 ? new byte[0] : blob.getBytes(1, (int) length));
        }
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        if (value instanceof SQLXML) {
            return ((SQLXML) value).getString();
        }
        if (value instanceof oracle.sql.Datum) {
            Object standard = ((oracle.sql.Datum) value).toJdbc();
            return standard == value ? value : adjustDatbaseObject(standard);
        }
        return value;
    }
}
