/*
 * Mutable pair of a string key and a string value.
 */
package unnamed;

final class KeyValue {
    String key;
    String value;
    
    KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
