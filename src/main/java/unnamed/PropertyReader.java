/*
 * Looks up string properties in asset files, operamini.properties by default. Each file is loaded
 * once, under a lock on a static map keyed by asset path.
 */
package unnamed;

import com.opera.mini.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class PropertyReader {
	
    private static Map cache = new HashMap();
    
	public static String get(String key) {
		return get("operamini.properties", key);
	}
	
	private static String get(String path, String key) {
		Properties properties;
		synchronized (cache) {
			properties = (Properties) cache.get(path);
			if (properties == null) {
				  properties = new Properties();
				  InputStream is = null;
				  try {
					  is = AppContext.getContext().getAssets().open(path);
					  properties.load(is);
				  } catch (IOException ex) {
					  ; // suppressed
				  } finally {
					  AppUtils.closeQuietly(is);
				  }
          // A file that fails to open or load is still cached in whatever state it reached, so it
          // is never retried and missing keys give null.
          cache.put(path, properties);
			}
		}
		return properties.getProperty(key, null);
	}

}
