/*
 * Mutable pair of a string key and a string value with plain accessors; both fields stay null
 * until set.
 */
package comTest.example.mobile.analytics.models;

public class KeyValue {
    private String mKey;
    private String mValue;

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

}
