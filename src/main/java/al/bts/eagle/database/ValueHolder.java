/*
 * Holds one column value with a set flag, which setValue raises and the one-argument constructor
 * leaves false.
 */
package al.bts.eagle.database;

final class ValueHolder {

    Object value;
    boolean set;

    ValueHolder (Object value) {

        this.value = value;
        set = false;

    }

    ValueHolder (Object value, boolean set) {

        this.value = value;
        this.set = set;

    }

    void setValue (Object value) {

        this.value = value;
        set = true;

    }

}
