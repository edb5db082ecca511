package al.bts.eagle.database;

public class SettingRow extends IdRow {
    final SentRequestsTable payload;

    public SettingRow(SentRequestsTable table) {
        super(table);
        payload = table;
    }

    public void setText(String str) {
        setField(2, str);
    }
}
