// Stand-in for Realm's RealmConfiguration (Realm's engine is a native Android library with no JVM
// build). The store is kept in memory; the file name and directory only name it.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    private final File directory;
    private final String fileName;

    private RealmConfiguration(Builder builder) {
        directory = builder.directory;
        fileName = builder.fileName;
    }

    public File getRealmDirectory() {
        return directory;
    }

    public String getRealmFileName() {
        return fileName;
    }

    String getPath() {
        return new File(directory, fileName).getAbsolutePath();
    }

    public static class Builder {
        private final File directory = Realm.applicationContext.getFilesDir();
        private String fileName = "default.realm";

        public Builder name(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /** An in-memory store has no older schema to migrate from. */
        public Builder schemaVersion(long version) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        /** Nothing is written to disk, so there is nothing to encrypt. */
        public Builder encryptionKey(byte[] key) {
            // Any key, even null, is taken; Realm demands 64 bytes.
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
