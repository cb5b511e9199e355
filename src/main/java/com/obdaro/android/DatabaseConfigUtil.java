package com.obdaro.android;

import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.session.SessionInfo;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

/**
 * Utility class to generate the ORMLite config file. Add any new ORM classes to the list below.
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * Every ORM entity class must be listed here, or it will be missing from the generated config
     * file.
     */
    private static final Class<?>[] classes = new Class[] {
            SessionInfo.class, Article.class
    };

    /**
     * Standalone entry point that writes ormlite_config.txt from the classes above.
     */
    public static void main(String[] args) throws Exception {
        writeConfigFile("ormlite_config.txt", classes);
    }
}
