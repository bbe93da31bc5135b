// Stand-in for the platform's kd.bos.form.IPageCache: string values kept for one page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    java.util.Map<String, String> getAll();

    void put(java.util.Map<String, String> values);
}
