/*
 * Loads the environment's config files in a fixed order: first
 * <configPath>/app/<applicationName>.conf, then each .conf file in <configPath>/shared. Each file
 * goes to a YamlConfigReader that writes into the shared EnvironmentConfigImp. Nothing is read
 * when configPath is null. Because later puts replace earlier ones, shared files override the
 * application file on duplicate keys.
 */
package au.com.velrenex.core.config;

import au.com.velrenex.core.validate.ValidateArg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

class FolderConfigReader {

    private YamlConfigReader reader;
    private EnvironmentConfigImp config;
    private static final String configFileExt = ".conf";
    private static final String configShared  = "shared";
    private static final String configApplication = "app";

    public FolderConfigReader(EnvironmentConfigImp config) {
        ValidateArg.notNull("config", config);

        reader = new YamlConfigReader(config);
        this.config = config;
    }

    public void load() throws IllegalArgumentException, IOException {
        if (config.getConfigPath() != null) {
            loadApplicationConfig();
            loadSharedConfigs();
        }
    }

    private void loadApplicationConfig() throws IllegalArgumentException, IOException {
        if (config.getApplicationName() != null) {
            // For example, configPath /etc/conf and application name billing give
            // /etc/conf/app/billing.conf.
            Path path = config.getConfigPath().resolve(Paths.get(configApplication, config.getApplicationName()+configFileExt));

            // A missing application file is only logged; other I/O errors propagate.
            try {

                reader.readFromFile(path);

            } catch (FileNotFoundException e) {
                Environment.info(String.format("application '%s' config not found", path));
            }
        }
    }

    private void loadSharedConfigs() throws IllegalArgumentException, IOException {
        Path path = config.getConfigPath().resolve(configShared);
        load(path);
    }

    private void load(Path path) throws IllegalArgumentException, IOException {
        ValidateArg.notNull("path", path);

        File sourceFile = path.toFile();

        // File.list returns null when the folder is missing or unreadable; then no shared file is
        // loaded.
        String[] fileNames = sourceFile.list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(configFileExt);
            }
        });

        if (fileNames != null) {
            // File.list gives no order guarantee, so which shared file wins on a duplicate key is
            // unspecified. An open or parse error in one file stops the rest.
            for (String file: fileNames) {
                reader.readFromFile(path.resolve(file));
            }
        }
    }
}
