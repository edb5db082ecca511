package al.bts.eagle.database;

public class SettingRow extends IdRow {
    final SentRequestsTable table;

    public SettingRow(SentRequestsTable table) {
        super(table);
        this.table = table;
    }

    public void setText(String secret) {
        setField(2, secret);
    }
}
