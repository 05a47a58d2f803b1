/*
 * Opens stores by name; the example opens one with create set to true and closes it through the
 * store itself.
 */
package com.jalnetec.pal.store;

/**
 * Opens and deletes stores by name.
 */
public interface IStoreFactory {
    IStore openStore(String storeName, boolean create) throws NimStoreException;

    IHashStore openHashStore(String storeName, boolean create);

    void deleteStore(String storeName) throws NimStoreException;

    void destroy();
}
