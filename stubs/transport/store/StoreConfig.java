// Base type of the bundled event store's transport.store.EventStoreConfig (not served): the five
// limits an event store is configured with, compared through these getters.
package transport.store;

public abstract class StoreConfig {
    public abstract long getMaxStorageSizeInBytes();

    public abstract int getLoadBatchSize();

    public abstract int getCriticalSectionEnterTimeoutMs();

    public abstract long getEventCleanUpAge();

    public abstract int getMaxBlobByteSizePerRow();
}
