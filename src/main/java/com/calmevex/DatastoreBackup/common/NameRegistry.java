/*
 * Maps names to int ids and back, plus a byte code per id.
 */
package com.calmevex.DatastoreBackup.common;

public interface NameRegistry {

    int lookupId(String name);
    String lookupName(int id);
    byte lookupCode(int id);
}
