/*
 * A row of a SentRequestsTable whose only own setter writes a secret string into field index 2.
 */
package al.bts.eagle.database;

public class SentRequestRow extends IdRow {
    final SentRequestsTable table;

    public SentRequestRow(SentRequestsTable table) {
        super(table);
        this.table = table;
    }

    public void setSecret(String secret) {
        setField(2, secret);
    }
}
