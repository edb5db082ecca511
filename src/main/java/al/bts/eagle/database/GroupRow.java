/*
 * Row for one group, exposing only its name at column 1 of GroupsTable.
 */
package al.bts.eagle.database;

public class GroupRow extends Row {

    public GroupRow(GroupsTable table) {

        super(table);

    }

    public String getName() {

        return (String) this.getField(1);

    }

    public void setName(String name) {

        this.setField(1, name);

    }

}
