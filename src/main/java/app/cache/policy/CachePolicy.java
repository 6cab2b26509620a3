/*
 * Four cache modes, plus an entries list built once from values() when the enum loads.
 */
package app.cache.policy;

import app.enums.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

public enum CachePolicy {
   DEFAULT,
   RELOAD,
   FORCE_CACHE,
   ONLY_IF_CACHED;

   private static final EnumEntries entries;

   static {
      entries = EnumEntriesFactory.enumEntries(values());
   }
}
